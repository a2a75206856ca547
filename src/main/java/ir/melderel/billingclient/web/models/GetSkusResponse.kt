/*
 * Gson-mapped result of a SKU query: a plain list of SKU strings.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class GetSkusResponse(
    @SerializedName("skus") val skus: List<String>
)
