package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

/**
 * The payment page to open in the Custom Tab.
 */
data class PaymentUrlResponse(
    @SerializedName("url")
    val url: String,
)
