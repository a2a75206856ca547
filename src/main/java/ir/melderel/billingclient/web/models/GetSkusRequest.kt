/*
 * Gson-serialised SKU query by ids and type, with an allSkus flag that may be null.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class GetSkusRequest(
    @SerializedName("skus") val skus: List<String>,
    @SerializedName("type") val type: String,
    @SerializedName("allSkus") val allSkus: Boolean?
)
