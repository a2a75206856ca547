/*
 * Hands out one OkHttpClient per process, built lazily on the first get() call, so every caller
 * shares the same client.
 */
package ir.melderel.billingclient.network

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

internal object OkHttpClientProvider {
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    private fun provideHttpLoggingInterceptor(): HttpLoggingInterceptor {
        return HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    fun get(): OkHttpClient = okHttpClient
}
