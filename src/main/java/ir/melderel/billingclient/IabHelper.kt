/*
 * Consumes a purchase without blocking the caller: consumeAsync runs the blocking
 * MelderelWebPayment.consumeSync on a new thread. It turns either the response or a thrown error
 * into an IabResult. It then posts that result, with the purchase, to the listener on the main
 * looper.
 */
package ir.melderel.billingclient

import android.content.Context
import android.os.Handler
import android.os.Looper
import ir.melderel.billingclient.network.errorDataFromThrowable
import ir.melderel.billingclient.util.IabResult
import ir.melderel.billingclient.util.Purchase
import ir.melderel.billingclient.web.MelderelWebPayment
import kotlin.concurrent.thread

class IabHelper(private val context: Context) {

    interface OnConsumeFinishedListener {
        fun onConsumeFinished(purchase: Purchase, result: IabResult)
    }

    /**
     * consumeSync blocks, so it runs on a background thread; the listener is called on the main
     * thread.
     */
    fun consumeAsync(purchase: Purchase, listener: OnConsumeFinishedListener) {
        val mainHandler = Handler(Looper.getMainLooper())
        thread {
            val result = try {
                val response = MelderelWebPayment.consumeSync(
                    context.packageName,
                    purchase.token,
                    purchase.sku
                )
                IabResult(response.code, response.translatedMessage)
            } catch (t: Throwable) {
                // errorDataFromThrowable yields a code and message pair, so a failure reaches the
                // listener shaped like a response.
                val (code, message) = errorDataFromThrowable(t)
                IabResult(code, message)
            }
            mainHandler.post { listener.onConsumeFinished(purchase, result) }
        }
    }
}
