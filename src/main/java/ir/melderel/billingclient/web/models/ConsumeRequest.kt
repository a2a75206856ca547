/*
 * Gson-serialised request to consume a purchase, named by package name, token and SKU id.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class ConsumeRequest(
    @SerializedName("packageName")
    val packageName: String,
    @SerializedName("token")
    val token: String,
    @SerializedName("skuId")
    val skuId: String,
)
