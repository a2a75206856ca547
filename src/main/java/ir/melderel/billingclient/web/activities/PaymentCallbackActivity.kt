/*
 * Receives a melderel-sdk callback URI and passes its payment, session and SKU ids to
 * MelderelWebPayment.paymentCallback. It then closes at once without showing any UI.
 */
package ir.melderel.billingclient.web.activities

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import ir.melderel.billingclient.web.MelderelWebPayment

class PaymentCallbackActivity : Activity() {

    companion object {
        private const val PAYMENT_CALLBACK_SCHEME = "melderel-sdk"
        private const val PAYMENT_CALLBACK_PATH = "/payment-callback"
        private const val QUERY_PAYMENT_ID = "id"
        private const val QUERY_SESSION_ID = "sessionId"
        private const val QUERY_SKU_ID = "skuId"
    }

    /**
     * Accepts only melderel-sdk URIs with a non-blank host and a path starting with
     * /payment-callback, the shape callbackIntentUri builds.
     */
    private fun isPaymentCallbackShape(uri: Uri?): Boolean {
        if (uri == null || uri.scheme != PAYMENT_CALLBACK_SCHEME) return false
        val host = uri.host
        if (host.isNullOrBlank()) return false
        return uri.path?.startsWith(PAYMENT_CALLBACK_PATH) == true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A URI of the wrong shape becomes null here, so every id below is null and no callback
        // fires.
        val data = intent?.data.takeIf { isPaymentCallbackShape(it) }
        val paymentId = data?.getQueryParameter(QUERY_PAYMENT_ID)
        val sessionId = data?.getQueryParameter(QUERY_SESSION_ID)
        val skuId = data?.getQueryParameter(QUERY_SKU_ID)

        // All three ids must be non-blank. For example, ?id=7&sessionId=s1 with no skuId reports
        // nothing, yet the activity still finishes.
        if (!paymentId.isNullOrBlank() && !sessionId.isNullOrBlank() && !skuId.isNullOrBlank()) {
            MelderelWebPayment.paymentCallback(paymentId, sessionId, skuId)
        }

        finish()
    }
}
