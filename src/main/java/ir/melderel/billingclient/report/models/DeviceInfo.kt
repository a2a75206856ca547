/*
 * Device details that Gson writes under these keys as the deviceInfo of an SDK error report.
 */
package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

data class DeviceInfo(
    @SerializedName("adId") val adId: String,
    @SerializedName("androidId") val androidId: String,
    @SerializedName("brand") val brand: String,
    @SerializedName("model") val model: String,
    @SerializedName("sdkInt") val sdkInt: Int
)
