/*
 * Status code plus message, with Gson names matching the property names.
 */
package ir.melderel.billingclient.network.models

import com.google.gson.annotations.SerializedName

data class ErrorDto(
    @SerializedName("httpStatusCode") val httpStatusCode: Int,
    @SerializedName("message") val message: String
)
