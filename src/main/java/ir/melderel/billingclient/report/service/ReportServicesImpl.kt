/*
 * Implements ReportServices on top of one ReportRequestExecutor built from the app package, app
 * version code and SDK version, so both calls carry the same identifying headers. initReport
 * builds its own GET request and relies on the executor to parse the reply into
 * InitReportResponse. reportSdkError adds nothing of its own and forwards all its arguments to
 * postIgnoringResponse.
 */
package ir.melderel.billingclient.report.service

import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.network.ReportRequestExecutor
import okhttp3.Request

internal class ReportServicesImpl(
    appPackage: String,
    appVersionCode: String,
    sdkVersion: String
) : ReportServices {

    /**
     * Created once per instance; its header values cannot change afterwards.
     */
    private val requestExecutor = ReportRequestExecutor(
        appPackage = appPackage,
        appVersionCode = appVersionCode,
        sdkVersion = sdkVersion
    )

    override fun initReport(
        onSuccess: (InitReportResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit
    ) {
        try {
            // The JVM system property melderel.reportInitUrl overrides the init URL; when that
            // property is unset, INIT_REPORT_URL is used.
            val request = requestExecutor.allHeaders(
                Request.Builder().url(System.getProperty("melderel.reportInitUrl", INIT_REPORT_URL))
            ).get().build()
            // The response class is passed explicitly here because this path does not go through
            // the reified get.
            requestExecutor.enqueue(
                request,
                onSuccess,
                onFailure,
                InitReportResponse::class.java
            )
        } catch (t: Throwable) {
            // This catches failures raised before sending, such as a malformed override URL, so
            // they reach onFailure.
            onFailure(t.errorFromThrowable())
        }
    }

    override fun reportSdkError(
        reportUrl: String,
        installId: String,
        webSessionId: String?,
        request: ReportSdkErrorRequest,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit
    ) {
        requestExecutor.postIgnoringResponse(
            url = reportUrl,
            requestBody = request,
            installId = installId,
            webSessionId = webSessionId,
            onSuccess = onSuccess,
            onFailure = onFailure
        )
    }

    private companion object {
        const val INIT_REPORT_URL = "https://sdk-report.example/v1/init"
    }
}
