/*
 * Sends the billing client's HTTP requests through one shared OkHttp client and stamps each
 * request with install, package, app-version and SDK headers. The async path (get or post, then
 * enqueue) hands the result of each network call to the caller's callbacks on the main thread: a
 * transport failure, a non-success status, a blank body, a parse error or the parsed model. The
 * sync path (postSync, then executeSync) blocks the calling thread and throws instead. A single
 * Gson instance both serializes POST bodies and parses every response.
 */
package ir.melderel.billingclient.web.network

import android.os.Looper
import androidx.core.os.HandlerCompat
import com.google.gson.GsonBuilder
import ir.melderel.billingclient.network.HEADER_APP_PACKAGE
import ir.melderel.billingclient.network.HEADER_APP_VERSION
import ir.melderel.billingclient.network.HEADER_INSTALL_ID
import ir.melderel.billingclient.network.HEADER_SDK_VERSION
import ir.melderel.billingclient.network.HEADER_SESSION_ID
import ir.melderel.billingclient.network.JSON_MEDIA_TYPE
import ir.melderel.billingclient.network.errorFromHttp
import ir.melderel.billingclient.network.errorFromThrowable
import ir.melderel.billingclient.network.OkHttpClientProvider
import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.utils.Logger
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class RequestExecutor(
    private val appPackage: String,
    private val appVersionCode: String,
    private val sdkVersion: String,
) {
    private val okHttpClient = OkHttpClientProvider.get()
    /**
     * Public because the public inline get, post and postSync functions read it at their call
     * sites. Disabling HTML escaping writes characters such as < and & literally instead of as
     * unicode escapes.
     */
    val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()
    /**
     * An async main-looper handler, so posted callbacks are not held back by synchronization
     * barriers.
     */
    private val mainHandler = HandlerCompat.createAsync(Looper.getMainLooper())

    /**
     * header() replaces any earlier value with the same name, so calling this twice on one builder
     * does not duplicate headers.
     */
    fun allHeaders(builder: Request.Builder, installId: String): Request.Builder {
        builder.header(HEADER_INSTALL_ID, installId)
        builder.header(HEADER_APP_PACKAGE, appPackage)
        builder.header(HEADER_APP_VERSION, appVersionCode)
        builder.header(HEADER_SDK_VERSION, sdkVersion)
        return builder
    }

    fun <T> enqueue(
        request: Request,
        onSuccess: (T) -> Unit,
        onFailure: (ErrorDto) -> Unit,
        modelClass: Class<T>,
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp runs this callback on its own dispatcher thread, so every result is
                // posted to the main thread before the caller sees it.
                postToMain { onFailure(e.errorFromThrowable()) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early returns below.
                response.use {
                    if (!response.isSuccessful) {
                        postToMain { onFailure(response.errorFromHttp()) }
                        return
                    }
                    val body = response.body.string()
                    // A blank body is reported as a failure with code 0 rather than handed to
                    // Gson.
                    if (body.isBlank()) {
                        postToMain { onFailure(ErrorDto(0, "Empty response body")) }
                        return
                    }
                    // Only parse errors are caught here; onSuccess runs later on the main thread,
                    // so exceptions it throws are not caught.
                    runCatching {
                        val data = parseResponseBody(body, modelClass)
                        postToMain { onSuccess(data) }
                    }.onFailure { e ->
                        postToMain { onFailure(e.errorFromThrowable()) }
                    }
                }
            }
        })
    }

    fun <T> executeSync(
        request: Request,
        modelClass: Class<T>,
    ): T {
        // execute() blocks until the response arrives; on Android this must not run on the main
        // thread.
        okHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Logger.d { "← HTTP ${response.code} [${request.method} ${request.url}]: ${response.message}" }
                throw HttpException(error = response.errorFromHttp())
            }
            val body = response.body.string()
            Logger.d { "← HTTP ${response.code} [${request.method} ${request.url}]: $body" }
            return parseResponseBody(body, modelClass)
        }
    }

    private fun <T> parseResponseBody(
        body: String,
        responseClass: Class<T>,
    ): T {
        // Malformed JSON is wrapped with its Gson cause. Input that parses to null, such as the
        // literal null, falls through to the second exception.
        val parsed = runCatching {
            gson.fromJson(body, responseClass)
        }.getOrElse { e ->
            throw InvalidJsonResponseException("Invalid JSON response: could not parse body", e)
        }
        return parsed ?: throw InvalidJsonResponseException("Invalid JSON response: expected object")
    }

    private fun postToMain(block: () -> Unit) {
        mainHandler.post(block)
    }

    inline fun <reified T> get(
        url: String,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        webSessionId: String? = null,
    ) {
        // Catches build-time errors such as an invalid URL. Those reach onFailure at once on the
        // caller's thread, not through the main-thread post.
        runCatching {
            val request = allHeaders(Request.Builder().url(url), installId)
                .apply { webSessionId?.let { header(HEADER_SESSION_ID, it) } }
                .get()
                .build()
            // T::class.java drops any type arguments, so for T = List<Foo> Gson only receives
            // List.
            enqueue(request, onSuccess, onFailure, T::class.java)
        }.onFailure { e ->
            onFailure(e.errorFromThrowable())
        }
    }

    inline fun <reified T, reified R : Any> post(
        url: String,
        requestBody: R,
        noinline onSuccess: (T) -> Unit,
        noinline onFailure: (ErrorDto) -> Unit,
        installId: String,
        webSessionId: String? = null,
    ) {
        runCatching {
            val request = allHeaders(Request.Builder().url(url), installId)
                .apply { webSessionId?.let { header(HEADER_SESSION_ID, it) } }
                .post(gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE))
                .build()
            enqueue(request, onSuccess, onFailure, T::class.java)
        }.onFailure { e ->
            onFailure(e.errorFromThrowable())
        }
    }

    /**
     * POSTs [requestBody] to [url] and returns the deserialized response. Blocks until the response
     * is received. The optional [sdkSessionId] is sent as the `X-SDK-SESSION-ID` header.
     */
    inline fun <reified T, reified R : Any> postSync(
        url: String,
        requestBody: R,
        installId: String,
        sdkSessionId: String? = null,
    ): T {
        // Unlike post, nothing is caught here. URL or serialization errors, HttpException and
        // InvalidJsonResponseException all reach the caller.
        val request = allHeaders(Request.Builder().url(url), installId)
            .apply { sdkSessionId?.let { header(HEADER_SESSION_ID, it) } }
            .post(gson.toJson(requestBody).toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // requestBody is logged through its toString().
        Logger.d { "→ POST ${request.url} body=$requestBody" }
        return executeSync(request, T::class.java)
    }
}
