/*
 * Gson-mapped SDK initialisation result, carrying only a base URL.
 */
package ir.melderel.billingclient.web.models

import com.google.gson.annotations.SerializedName

data class InitSdkResponse(
    @SerializedName("baseUrl")
    val baseUrl: String,
)
