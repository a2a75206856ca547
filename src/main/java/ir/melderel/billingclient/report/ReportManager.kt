/*
 * Sends SDK error reports to a remote service, gated by a config fetched at startup. init() sets
 * up the ids and the service, records the market app's version code and asks the service for a
 * config; until that request succeeds, the DEFAULT config applies. Each reportErrorIfNeeded call
 * must pass an init check, an error-code filter and the config's enabled, URL, sampling and level
 * checks. Only then does it build a request with device info and hand it to the service.
 */
package ir.melderel.billingclient.report

import android.content.Context
import android.os.Build
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.models.DeviceInfo
import ir.melderel.billingclient.report.models.InitReportResponse
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.ReportSdkErrorRequest
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.report.service.ReportServices
import ir.melderel.billingclient.report.service.ReportServicesImpl
import ir.melderel.billingclient.utils.GoogleAdIdUtil
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import kotlin.random.Random
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ReportManager {

    /**
     * Set only in init(). reportErrorIfNeeded checks isInitialized, so calls made before init()
     * are logged and dropped instead of throwing.
     */
    private lateinit var reportService: ReportServices

    @Volatile
    private var reportConfig: InitReportResponse = InitReportResponse.DEFAULT

    /**
     * Version code of the app named by marketId; it stays -1 until init() runs.
     */
    private var marketVersion = -1

    @JvmStatic
    fun init(context: Context, marketId: String) {
        // The ids and the ad id are set up first because each sent report reads IdManager and
        // GoogleAdIdUtil.
        IdManager.init(context)
        GoogleAdIdUtil.initAdId(context)

        val pkg = context.packageName
        val versionCode = context.getAppVersionCodeSafe()
        reportService = ReportServicesImpl(pkg, versionCode.toString(), "202")

        marketVersion = context.getAppVersionCodeSafe(marketId)

        Logger.i { "reportService initialization started" }

        // On failure the config stays DEFAULT, so reporting keeps following the default settings.
        reportService.initReport(
            onSuccess = { response: InitReportResponse ->
                Logger.i { "reportService is initialized" }
                reportConfig = response
            },
            onFailure = { error: ErrorDto ->
                Logger.e { "reportService initializing failed: $error" }
            }
        )
    }

    @JvmStatic
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        message: String
    ) {
        reportErrorIfNeeded(scenario, method, errorCode, message, null, null, LogLevel.ERROR)
    }

    @JvmStatic
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        message: String,
        webSessionId: String?
    ) {
        reportErrorIfNeeded(scenario, method, errorCode, message, webSessionId, null, LogLevel.ERROR)
    }

    @JvmStatic
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        message: String,
        webSessionId: String?,
        host: String?
    ) {
        reportErrorIfNeeded(scenario, method, errorCode, message, webSessionId, host, LogLevel.ERROR)
    }

    @JvmStatic
    fun reportErrorIfNeeded(
        scenario: Scenario,
        method: Method,
        errorCode: Int,
        message: String,
        webSessionId: String? = null,
        host: String? = null,
        logLevel: LogLevel = LogLevel.ERROR
    ) {
        if (!::reportService.isInitialized) {
            Logger.e { "reportError() called before init()." }
            return
        }

        // Error codes -1005 and 0 are never reported
        if (errorCode == -1005 || errorCode == 0) {
            Logger.v { "reportError() called with errorCode=$errorCode, no need to report" }
            return
        }

        Logger.i { "reporting an error to SPIX..." }
        Logger.v { "reportError() called with scenario=$scenario, method=$method, errorCode=$errorCode, message=$message" }

        if (!shouldProceedReport(logLevel)) {
            Logger.i { "reportError() skipped" }
            return
        }

        val deviceInfo = DeviceInfo(
            adId = GoogleAdIdUtil.getAdId(),
            androidId = "android_id",
            brand = Build.MANUFACTURER,
            model = Build.MODEL,
            sdkInt = Build.VERSION.SDK_INT
        )

        // Stack-trace diagnostics are attached only when the current config asks for them.
        val requestData = ReportSdkErrorRequest(
            marketVersion = marketVersion,
            scenario = scenario,
            method = method,
            errorCode = errorCode,
            errorMessage = message,
            sdkSessionId = IdManager.sdkSessionId,
            host = host,
            deviceInfo = deviceInfo,
            diagnostics = if (reportConfig.includeStackTrace)
                Logger.getDiagnostics()
            else
                null
        )

        // Sent to the config's reportUrl, which shouldProceedReport has already checked parses as
        // an HTTP URL.
        reportService.reportSdkError(
            reportUrl = reportConfig.reportUrl,
            installId = IdManager.installId,
            webSessionId = webSessionId,
            request = requestData,
            onSuccess = {
                Logger.i { "reportError success" }
            },
            onFailure = { error: ErrorDto ->
                Logger.e { "reportError failed: $error" }
            }
        )
    }

    /**
     * All four conditions must hold. Because && short-circuits, the random draw happens only when
     * reporting is enabled and the URL parses.
     */
    private fun shouldProceedReport(logLevel: LogLevel): Boolean {
        // Read the volatile config once so all checks see the same snapshot
        val config = reportConfig
        // Random.nextInt(0, 99) yields 0..98, so a sample rate of 0 never passes, a rate of 30
        // passes for 30 of the 99 draws, and a rate of 99 or more always passes. The level check
        // compares enum ordinals, so a level passes when it is declared at or after the configured
        // one.
        return config.reportEnabled &&
            config.reportUrl.toHttpUrlOrNull() != null &&
            Random.nextInt(0, 99) < config.reportSampleRate &&
            logLevel.ordinal >= config.reportLogLevel.ordinal
    }
}
