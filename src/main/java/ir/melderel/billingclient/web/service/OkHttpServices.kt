/*
 * Implements Services over OkHttp: each method builds a Request with RequestExecutor.allHeaders,
 * turns any body into JSON with the executor's gson, and passes the request to that executor.
 * initSdk, getPaymentUrl and getInvoice enqueue the request and answer through callbacks; an
 * exception while building or enqueuing becomes an ErrorDto sent to onFailure. consumeSync and
 * getSkusSync block in executeSync and let its exceptions reach the caller. Only getPaymentUrl and
 * getInvoice add HEADER_SESSION_ID.
 */
package ir.melderel.billingclient.web.service

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import ir.melderel.billingclient.network.HEADER_SESSION_ID
import ir.melderel.billingclient.network.JSON_MEDIA_TYPE
import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.utils.Logger
import ir.melderel.billingclient.web.models.ConsumeRequest
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusRequest
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlRequest
import ir.melderel.billingclient.web.models.PaymentUrlResponse
import ir.melderel.billingclient.web.network.RequestExecutor

/**
 * appPackage, appVersionCode and sdkVersion are used only to build the one RequestExecutor that
 * every call here shares.
 */
class OkHttpServices(appPackage: String, appVersionCode: String, sdkVersion: String) : Services {

    private companion object {
        /**
         * Init is the only endpoint with a fixed host (the melderel.initUrl system property can
         * point it elsewhere); every other call builds its URL from the caller's baseUrl.
         */
        const val INIT_URL: String = "https://iap.melderel.ir/api/v1/init"
    }

    /**
     * Every request from this instance goes through this executor, and every request body is
     * serialised with its gson.
     */
    private val requestExecutor: RequestExecutor = RequestExecutor(appPackage, appVersionCode, sdkVersion)

    // Strips trailing slashes from the base URL before appending the endpoint path
    private infix fun String.join(endpoint: String): String {
        return this.trimEnd('/') + endpoint
    }

    override fun initSdk(
        installId: String,
        onSuccess: (InitSdkResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit
    ) {
        runCatching {
            // System.getProperty returns INIT_URL when melderel.initUrl is unset. A malformed URL
            // makes Request.Builder.url throw IllegalArgumentException, which runCatching turns
            // into an onFailure call.
            val request = requestExecutor.allHeaders(
                builder = Request.Builder().url(System.getProperty("melderel.initUrl", INIT_URL)),
                installId = installId,
            ).get().build()

            requestExecutor.enqueue(
                request = request,
                onSuccess = onSuccess,
                onFailure = onFailure,
                modelClass = InitSdkResponse::class.java,
            )
        }.onFailure { throwable ->
            onFailure(
                throwable.errorFromThrowable(),
            )
        }
    }

    override fun getPaymentUrl(
        baseUrl: String,
        installId: String,
        webSessionId: String,
        callbackIntent: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        val url = baseUrl join "/api/v1/payment-configs/purchase-in-app"
        val requestBody = PaymentUrlRequest(
            callbackIntent = callbackIntent,
            packageName = packageName,
            skuId = skuId,
            developerPayload = developerPayload,
        )

        // header is called after allHeaders, so it replaces any value allHeaders set under
        // HEADER_SESSION_ID. The JSON body is tagged with JSON_MEDIA_TYPE.
        runCatching {
            val request = requestExecutor.allHeaders(
                builder = Request.Builder().url(url),
                installId = installId,
            ).header(HEADER_SESSION_ID, webSessionId)
                .post(requestExecutor.gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE))
                .build()
            requestExecutor.enqueue(
                request = request,
                onSuccess = onSuccess,
                onFailure = onFailure,
                modelClass = PaymentUrlResponse::class.java,
            )
        }.onFailure { throwable ->
            onFailure(
                throwable.errorFromThrowable(),
            )
        }
    }

    override fun getInvoice(
        baseUrl: String,
        installId: String,
        webSessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    ) {
        val url = baseUrl join "/api/v1/purchases/$paymentId"

        runCatching {
            // apply runs header on the builder and returns that same builder, so this works like
            // the plain chaining in getPaymentUrl and yields a GET that carries the session
            // header.
            val request = requestExecutor.allHeaders(
                builder = Request.Builder().url(url),
                installId = installId,
            ).apply { header(HEADER_SESSION_ID, webSessionId) }
                .get()
                .build()

            requestExecutor.enqueue(
                request = request,
                onSuccess = onSuccess,
                onFailure = onFailure,
                modelClass = InvoiceResponse::class.java,
            )
        }.onFailure { throwable ->
            onFailure(
                throwable.errorFromThrowable(),
            )
        }
    }

    /**
     * Runs on the calling thread and has no runCatching, so a malformed URL or any exception from
     * executeSync reaches the caller instead of becoming an ErrorDto.
     */
    @Throws(HttpException::class, InvalidJsonResponseException::class)
    override fun consumeSync(
        baseUrl: String,
        installId: String,
        sdkSessionId: String,
        paymentId: String,
        packageName: String,
        token: String,
        skuId: String,
    ): ConsumeResponse {
        val url = baseUrl join "/api/v1/purchases/$paymentId/consume"

        val requestBody = ConsumeRequest(
            packageName = packageName,
            token = token,
            skuId = skuId,
        )

        // Only the allHeaders set is sent with this request; sdkSessionId is not put into any
        // header.
        val request = requestExecutor.allHeaders(
            builder = Request.Builder().url(url),
            installId = installId,
        ).post(requestExecutor.gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE)).build()

        // Logged before the call, so the request is recorded even when executeSync throws.
        Logger.d { "Request: $request, body: $requestBody" }

        return requestExecutor.executeSync(
            request = request,
            modelClass = ConsumeResponse::class.java,
        )
    }

    @Throws(HttpException::class, InvalidJsonResponseException::class)
    override fun getSkusSync(
        baseUrl: String,
        installId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse {
        // Example: packageName "com.example" gives
        // ".../api/v1/applications/com.example/purchases/skus"; the package goes only into the
        // path, not into the body.
        val url = baseUrl join "/api/v1/applications/$packageName/purchases/skus"

        // allSkus is passed through as given, including null.
        val requestBody = GetSkusRequest(
            skus = skus,
            type = type,
            allSkus = allSkus,
        )

        val request = requestExecutor.allHeaders(
            builder = Request.Builder().url(url),
            installId = installId,
        ).post(requestExecutor.gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE)).build()

        Logger.d { "Request: $request, body: $requestBody" }

        return requestExecutor.executeSync(
            request = request,
            modelClass = GetSkusResponse::class.java,
        )
    }
}
