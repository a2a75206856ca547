package ir.melderel.billingclient.web

import android.content.Context
import android.content.pm.PackageManager

import com.google.gson.Gson

import ir.melderel.billingclient.network.errorDataFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.report.ReportManager
import ir.melderel.billingclient.report.models.LogLevel
import ir.melderel.billingclient.report.models.Method
import ir.melderel.billingclient.report.models.Scenario
import ir.melderel.billingclient.utils.getAppVersionCodeSafe
import ir.melderel.billingclient.utils.IdManager
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity
import ir.melderel.billingclient.web.helpers.IntentHelper
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PurchaseData
import ir.melderel.billingclient.web.service.OkHttpServices
import ir.melderel.billingclient.web.service.Services

import java.util.UUID

/**
 * Entry point for Melderel web-based payments.
 *
 * ## Payment Flow
 *
 * ```
 * 1. Initialize SDK
 *    MelderelWebPayment.init(
 *        context = context,
 *        sdkVersion = 1,
 *        onSuccess = { },
 *        onFailure = { }
 *    )
 *
 * 2. Start payment
 *    MelderelWebPayment.startWebPayment(
 *        packageName = "com.example.app",
 *        skuId = "sku_id",
 *        developerPayload = "payload",
 *        onPurchaseFinished = { },
 *        onPurchaseLoading = { },
 *        onPurchaseError = { },
 *        onPaymentDismissed = { }
 *    )
 *
 * 3. Handle deep link callback
 *    MelderelWebPayment.paymentCallback(paymentId, sessionId, skuId)
 *
 * 4. Handle Custom Tab dismissal
 *    MelderelWebPayment.paymentDismissCallback()
 * ```
 */
object MelderelWebPayment {
    private lateinit var appContext: Context
    /**
     * Lazy because appContext is only assigned in init(). Touching this before init() throws
     * UninitializedPropertyAccessException, which the guards prevent.
     */
    private val sharedPreferencesHelper by lazy {
        SharedPreferencesHelper(context = appContext)
    }

    private val gson = Gson()

    private lateinit var services: Services

    // Initialization state. A failed init leaves the SDK uninitialized so init() can be called again.
    private var baseUrl: String? = null
    private var initInProgress = false
    private var initialized = false

    // Callbacks queued by init() calls made while a request is in flight;
    // all of them are notified once the request completes.
    private val pendingOnSuccess = mutableListOf<(Boolean) -> Unit>()
    private val pendingOnFailure = mutableListOf<(ErrorDto) -> Unit>()

    /**
     * Set by paymentCallback(), reset by startWebPayment(). It separates a tab closed by the flow
     * from one closed by the user.
     */
    private var paymentCallbackReceived = false

    // Callback references for Custom Tab dismissal handling
    private var onPurchaseCallback: ((PurchaseData) -> Unit)? = null
    private var onPurchaseLoadingCallback: (() -> Unit)? = null
    private var onPurchaseErrorCallback: ((ErrorDto) -> Unit)? = null
    private var onPaymentDismissCallback: (() -> Unit)? = null
    private var closeCustomTabCallback: (() -> Unit)? = null


    /**
     * Synchronously consumes a previously purchased item.
     *
     * **Warning:** Must be called from a background thread.
     * Uses [Services.consumeSync] internally (OkHttp blocking call).
     *
     * @param packageName Package name of the app to consume the purchase for.
     * @param token Purchase token from the purchase data.
     * @param skuId SKU ID of the item to consume.
     * @return ConsumeResponse containing the consume result.
     */
    @JvmStatic
    fun consumeSync(
        packageName: String,
        token: String,
        skuId: String
    ): ConsumeResponse {
        Logger.i { "consumeSync() called with packageName=$packageName, token=$token, skuId=$skuId" }

        // Read into a local so the null check smart-casts it, and the request uses the same value
        // that was checked.
        val currentBaseUrl = baseUrl
        // The lateinit check comes first so the later accesses to appContext and services cannot
        // fail.
        if (!::appContext.isInitialized || !initialized || currentBaseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        val sharedPreferencesModel = sharedPreferencesHelper.load()
        Logger.v { "SharedPreferencesHelper: Loaded purchase data: $sharedPreferencesModel" }
        // The consume request reuses the paymentId and sessionId stored by paymentCallback(), so
        // the skuId must match that saved record.
        if (sharedPreferencesModel.skuId != skuId) {
            Logger.e { "consumeSync failed: skuId mismatch" }
            throw IllegalArgumentException(
                "skuId not equal to last purchase"
            )
        }

        val paymentId = sharedPreferencesModel.paymentId
        val sessionId = sharedPreferencesModel.sessionId

        // Failures are reported, then getOrThrow() rethrows the original throwable to the caller
        // unchanged.
        return runCatching {
            services.consumeSync(
                baseUrl = currentBaseUrl,
                installId = IdManager.installId,
                sdkSessionId = sessionId,
                paymentId = paymentId,
                packageName = packageName,
                token = token,
                skuId = skuId
            ).also {
                Logger.i { "consumeSync success: $it" }
            }
        }.onFailure { throwable ->
            Logger.e { "consumeSync failed: $throwable" }
            val (errorCode, errorMessage) = errorDataFromThrowable(throwable)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.CONSUME,
                errorCode = errorCode,
                message = "consumeSync() failed: $errorMessage",
                webSessionId = sessionId,
                host = baseUrl,
                logLevel = LogLevel.DEBUG
            )
        }.getOrThrow()
    }

    /**
     * Synchronously retrieves SKU information from the server.
     *
     * **Warning:** Must be called from a background thread.
     * Uses [Services.getSkusSync] internally (OkHttp blocking call).
     *
     * @param packageName Package name of the app to retrieve SKUs for.
     * @param skus List of SKU IDs to retrieve.
     * @param type Type of the SKU.
     * @param allSkus Optional flag to retrieve all available SKUs.
     * @return GetSkusResponse containing the SKU information.
     */
    @JvmStatic
    fun getSkusSync(
        packageName: String,
        skus: List<String>,
        type: String = "",
        allSkus: Boolean? = null
    ): GetSkusResponse {
        Logger.v { "getSkusSync() called with packageName=$packageName, skus=$skus, type=$type, allSkus=$allSkus" }

        val currentBaseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || currentBaseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        return runCatching {
            services.getSkusSync(
                baseUrl = currentBaseUrl,
                installId = IdManager.installId,
                packageName = packageName,
                skus = skus,
                type = type,
                allSkus = allSkus
            ).also {
                Logger.i { "getSkusSync success: $it" }
            }
        }.onFailure { throwable ->
            Logger.e { "getSkusSync failed: $throwable" }
            val (errorCode, errorMessage) = errorDataFromThrowable(throwable)
            ReportManager.reportErrorIfNeeded(
                scenario = Scenario.WEB,
                method = Method.GET_SKUS,
                errorCode = errorCode,
                message = "getSkusSync() failed: $errorMessage",
                host = baseUrl,
                logLevel = LogLevel.DEBUG
            )
        }.getOrThrow()
    }

    /**
     * Initializes the Melderel Web Payment SDK.
     *
     * Thread-safe. If already initialized, [onSuccess] is invoked immediately.
     * If called during initialization, the callback is queued until it's ready.
     *
     * @param context Application or activity context.
     * @param sdkVersion Version code of the SDK bundle.
     * @param onSuccess Called with `true` if an activity can handle the Custom Tab intent, `false` otherwise.
     * @param onFailure Called on error with the error details.
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun init(
        context: Context,
        sdkVersion: Int,
        onSuccess: (Boolean) -> Unit = {},
        onFailure: (ErrorDto) -> Unit = {}
    ) {
        Logger.i { "MelderelPayment.init() called" }

        IdManager.init(context)
        appContext = context.applicationContext
        Logger.i { "MelderelPayment installId=${IdManager.installId} sdkVersion=$sdkVersion" }

        // Computed on every call, even when already initialized. Callbacks queued by concurrent
        // init() calls receive the value computed by the call that started the request, not their
        // own.
        val customTabAvailable = context.packageManager.queryIntentActivities(
            IntentHelper.customTabIntent("https://store.example"), PackageManager.MATCH_DEFAULT_ONLY
        ).isNotEmpty()

        // Once initialized, only onSuccess is called, synchronously, and nothing is queued.
        if (initialized) {
            onSuccess(customTabAvailable)
            return
        }
        // Queued before the in-flight check, so the call that starts the request is notified
        // through the same lists as later callers.
        pendingOnSuccess.add(onSuccess)
        pendingOnFailure.add(onFailure)

        if (initInProgress) {
            Logger.i { "MelderelPayment.init() — request already in-flight, queued callback" }
            return
        }
        // Set before the request starts. A concurrent init() waits on the @Synchronized monitor
        // and then only queues its callbacks.
        initInProgress = true
        // Rebuilt on every attempt that starts a request, including a retry after a failed init.
        services = OkHttpServices(
            appPackage = appContext.packageName,
            appVersionCode = appContext.getAppVersionCodeSafe().toString(),
            sdkVersion = sdkVersion.toString()
        )
        services.initSdk(
            installId = IdManager.installId,
            onSuccess = { response ->
                Logger.i { "SDK initialized: ${response.baseUrl}" }
                // The class object is the monitor that @Synchronized takes on this static init().
                val callbacks = synchronized(MelderelWebPayment::class.java) {
                    // baseUrl is set together with initialized. Every guard requires both, so a
                    // non-null baseUrl alone never counts as initialized.
                    baseUrl = response.baseUrl
                    initialized = true
                    initInProgress = false
                    val callbacks = pendingOnSuccess.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                    callbacks
                }
                callbacks.forEach { it(customTabAvailable) }
            },
            onFailure = { error ->
                Logger.e { "SDK init failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.CONNECT,
                    errorCode = error.httpStatusCode,
                    message = "Web SDK init failed: ${error.message}",
                    host = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                val callbacks = synchronized(MelderelWebPayment::class.java) {
                    // baseUrl stays null and initialized stays false, so the guards keep rejecting
                    // calls and a later init() starts a fresh request. Success callbacks queued
                    // for this attempt are dropped without being called.
                    initInProgress = false
                    val callbacks = pendingOnFailure.toList()
                    pendingOnSuccess.clear()
                    pendingOnFailure.clear()
                    callbacks
                }
                callbacks.forEach { it(error) }
            }
        )
    }

    /**
     * Starts the web-based payment flow for a SKU.
     *
     * **Requires:** [init] must succeed before calling this method.
     *
     * @param packageName Package name of the app.
     * @param skuId SKU ID of the item to purchase.
     * @param developerPayload Developer-defined token.
     * @param onPurchaseFinished Called on successful purchase with [PurchaseData].
     * @param onPurchaseLoading Called when loading invoice after callback receipt.
     * @param onPurchaseError Called on purchase error with [ErrorDto].
     * @param onPaymentDismissed Called when user dismisses the Custom Tab without completing payment.
     */
    @JvmStatic
    fun startWebPayment(
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onPurchaseFinished: (PurchaseData) -> Unit,
        onPurchaseLoading: () -> Unit = {},
        onPurchaseError: (ErrorDto) -> Unit = {},
        onPaymentDismissed: () -> Unit = {}
    ) {
        Logger.i { "startWebPayment() called with packageName=$packageName, skuId=$skuId, developerPayload=$developerPayload" }

        val currentBaseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || currentBaseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        // Store callbacks for later use in paymentCallback()
        onPurchaseCallback = onPurchaseFinished
        onPurchaseLoadingCallback = onPurchaseLoading
        onPurchaseErrorCallback = onPurchaseError
        onPaymentDismissCallback = onPaymentDismissed

        // Reset state for new payment attempt
        paymentCallbackReceived = false

        // Drops the record saved by the previous paymentCallback(), so consumeSync() cannot match
        // a SKU from an older flow against this one.
        sharedPreferencesHelper.remove()
        Logger.v { "SharedPreferencesHelper: Saved purchase data cleared" }
        val customCallbackUriString = IntentHelper.callbackIntentUri(packageName)

        // A new session per attempt. The same id is sent with the payment URL request and attached
        // to its error report.
        val sessionId = UUID.randomUUID().toString()

        services.getPaymentUrl(
            baseUrl = currentBaseUrl,
            installId = IdManager.installId,
            webSessionId = sessionId,
            callbackIntent = customCallbackUriString,
            packageName = packageName,
            skuId = skuId,
            developerPayload = developerPayload,
            onSuccess = { paymentUrlResponse ->
                Logger.i { "Payment URL received: $paymentUrlResponse" }
                appContext.startActivity(
                    CustomTabLauncherActivity.createIntent(
                        context = appContext,
                        url = paymentUrlResponse.url
                    )
                )
            },
            onFailure = { error ->
                Logger.e { "Payment URL fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.PURCHASE,
                    errorCode = error.httpStatusCode,
                    message = "Payment URL fetch failed: ${error.message}",
                    webSessionId = sessionId,
                    host = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                // Notify user of failure and clean up
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
            },
        )
    }

    /**
     * Callback invoked after the payment deep link is received.
     *
     * Saves the purchase data, closes the Custom Tab and fetches the invoice.
     *
     * @param paymentId Payment identifier from the deep link.
     * @param sessionId Session identifier from the deep link.
     * @param skuId SKU ID from the deep link.
     */
    fun paymentCallback(paymentId: String, sessionId: String, skuId: String) {
        Logger.i { "paymentCallback() called with paymentId=$paymentId, sessionId=$sessionId, skuId=$skuId" }

        val currentBaseUrl = baseUrl
        if (!::appContext.isInitialized || !initialized || currentBaseUrl == null) {
            throw IllegalStateException("Call MelderelPayment.init() first")
        }

        // Set before the Custom Tab is closed below, so a paymentDismissCallback() that follows
        // the close returns early and onPaymentDismissed is not called for a payment that reached
        // its deep link.
        paymentCallbackReceived = true

        // Persisted before the invoice request, so consumeSync() can find the paymentId and
        // sessionId even if the invoice fetch fails.
        sharedPreferencesHelper.save(
            skuId = skuId,
            sessionId = sessionId,
            paymentId = paymentId
        )
        Logger.v { "SharedPreferencesHelper: Saved purchase data" }

        // Invoked at most once, then dropped so a second deep link cannot close a tab again.
        closeCustomTabCallback?.invoke()
        closeCustomTabCallback = null
        onPurchaseLoadingCallback?.invoke()
        services.getInvoice(
            baseUrl = currentBaseUrl,
            installId = IdManager.installId,
            webSessionId = sessionId,
            paymentId = paymentId,
            onSuccess = { invoiceResponse ->
                Logger.i { "Invoice received: $invoiceResponse" }
                val purchaseData =
                    gson.fromJson(invoiceResponse.invoice, PurchaseData::class.java)
                        .also {
                            it.invoiceResponse = InvoiceResponse(
                                invoice = invoiceResponse.invoice,
                                signature = invoiceResponse.signature
                            )
                        }
                onPurchaseCallback?.invoke(purchaseData)
                onPurchaseCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseErrorCallback = null
                onPaymentDismissCallback = null
            },
            onFailure = { error ->
                Logger.e { "Invoice fetch failed: $error" }
                ReportManager.reportErrorIfNeeded(
                    scenario = Scenario.WEB,
                    method = Method.GET_INVOICE,
                    errorCode = error.httpStatusCode,
                    message = "Invoice fetch failed: ${error.message}",
                    webSessionId = sessionId,
                    host = baseUrl,
                    logLevel = LogLevel.DEBUG
                )
                // Notify user of failure and clean up
                onPurchaseErrorCallback?.invoke(error)
                onPurchaseErrorCallback = null
                onPurchaseLoadingCallback = null
                onPurchaseCallback = null
                onPaymentDismissCallback = null
            }
        )
    }

    /**
     * Registers a callback to close the Custom Tab programmatically.
     *
     * - [paymentCallback] calls this automatically and sets it to null
     * - [paymentDismissCallback] skips this (nothing to close)
     *
     * @param callback Method reference to close the Custom Tab.
     */
    fun registerCloseCustomTabCallback(callback: () -> Unit) {
        closeCustomTabCallback = callback
    }

    /**
     * Unregisters the close Custom Tab callback.
     */
    fun unregisterCloseCustomTabCallback() {
        closeCustomTabCallback = null
    }

    /**
     * Callback invoked when the user dismisses the Custom Tab without completing payment.
     *
     * Ignored once a payment callback was received. Notifies the dismissal callback
     * passed to [startWebPayment] and clears all callback references.
     */
    fun paymentDismissCallback() {
        // After a deep link, the close is part of completing the purchase, not a user dismissal.
        if (paymentCallbackReceived) {
            return
        }
        Logger.i { "paymentDismissCallback() called — user dismissed Custom Tab" }

        // Nothing to close; drop the registered callback
        closeCustomTabCallback = null

        onPaymentDismissCallback?.invoke()
        onPaymentDismissCallback = null

        onPurchaseCallback = null
        onPurchaseLoadingCallback = null
        onPurchaseErrorCallback = null
    }
}
