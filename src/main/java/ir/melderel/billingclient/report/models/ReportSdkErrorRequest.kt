package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

/**
 * host and diagnostics may be null, and Gson then leaves them out.
 */
data class ReportSdkErrorRequest(
    @SerializedName("marketVersion") val marketVersion: Int,
    @SerializedName("scenario") val scenario: Scenario,
    @SerializedName("method") val method: Method,
    @SerializedName("errorCode") val errorCode: Int,
    @SerializedName("errorMessage") val errorMessage: String,
    @SerializedName("sdkSessionId") val sdkSessionId: String,
    @SerializedName("host") val host: String?,
    @SerializedName("deviceInfo") val deviceInfo: DeviceInfo,
    @SerializedName("diagnostics") val diagnostics: String?
)
