package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * callbackIntent is the deep link the payment page returns to.
 */
data class PaymentUrlRequest(
    @SerializedName("callbackIntent")
    val callbackIntent: String,
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("skuId")
    val skuId: String,
    @SerializedName("developerPayload")
    val developerPayload: String?,
)
