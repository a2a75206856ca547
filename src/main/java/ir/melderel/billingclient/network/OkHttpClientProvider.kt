package ir.melderel.billingclient.network

import b4.a0_2
import s4.a_2

/**
 * A single client is built on first get() and then shared by every caller.
 */
internal object OkHttpClientProvider {
    private val okHttpClient: a0_2 by lazy {
        a0_2()
    }

    private fun provideHttpLoggingInterceptor(): a_2 {
        return a_2().f(a_2.b_2.BODY)
    }

    fun get(): a0_2 = okHttpClient
}
