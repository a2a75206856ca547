package ir.melderel.billingclient.report.models

import com.google.gson.annotations.SerializedName

/**
 * The report server's settings. reportSampleRate is a percentage; reports below reportLogLevel are
 * dropped.
 */
data class InitReportResponse(
    @SerializedName("reportEnabled") val reportEnabled: Boolean,
    @SerializedName("reportUrl") val reportUrl: String,
    @SerializedName("reportSampleRate") val reportSampleRate: Int,
    @SerializedName("reportLogLevel") val reportLogLevel: LogLevel,
    @SerializedName("includeStackTrace") val includeStackTrace: Boolean
) {
    companion object {
        /**
         * Reporting stays off until the server says otherwise.
         */
        val DEFAULT = InitReportResponse(
            reportEnabled = false,
            reportUrl = "",
            reportSampleRate = 0,
            reportLogLevel = LogLevel.ERROR,
            includeStackTrace = false
        )
    }
}
