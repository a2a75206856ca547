/*
 * Gson-mapped invoice paired with its signature, both kept as raw strings.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class InvoiceResponse(
    @SerializedName("invoice")
    val invoice: String,
    @SerializedName("signature")
    val signature: String,
)
