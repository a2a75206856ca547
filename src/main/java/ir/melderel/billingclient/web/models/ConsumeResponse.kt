/*
 * Gson-mapped result of a consume call: a numeric code, a message key and translated text.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class ConsumeResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("messageCode")
    val messageCode: String,
    @SerializedName("translatedMessage")
    val translatedMessage: String,
)
