/*
 * Sends the report SDK's HTTP calls asynchronously through OkHttp and reports each outcome to
 * success or ErrorDto failure callbacks instead of returning values. allHeaders stamps the app
 * package, app version code and SDK version onto a request builder. get and postIgnoringResponse
 * build the request and hand it to enqueue, which parses the JSON body into a given class, or to
 * enqueueIgnoreBody, which looks only at the HTTP status. Errors raised while building a request
 * are caught and passed to onFailure too, so callers see every failure through callbacks. Network
 * callbacks run on OkHttp's threads, not the caller's.
 */
package ir.melderel.billingclient.report.network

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
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * The three constructor values stay fixed for the instance and go out as headers on every request
 * built through allHeaders.
 */
internal class ReportRequestExecutor(
    private val appPackage: String,
    private val appVersionCode: String,
    private val sdkVersion: String
) {

    private val okHttpClient: OkHttpClient = OkHttpClientProvider.get()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * Returns the same builder for chaining; OkHttp's addHeader appends rather than replaces, so
     * passing a builder that already carries these headers sends them twice.
     */
    fun allHeaders(
        builder: Request.Builder
    ): Request.Builder {
        return builder.addHeader(
            name = HEADER_APP_PACKAGE,
            value = appPackage
        ).addHeader(
            name = HEADER_APP_VERSION,
            value = appVersionCode
        ).addHeader(
            name = HEADER_SDK_VERSION,
            value = sdkVersion
        )
    }

    /**
     * Runs the call asynchronously; a transport error, a non-2xx status, a blank body or a JSON
     * parsing error goes to onFailure, and a parsed instance of responseClass goes to onSuccess.
     */
    fun <T> enqueue(
        request: Request,
        onSuccess: (T) -> Unit,
        onFailure: (ErrorDto) -> Unit,
        responseClass: Class<T>
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {

            // OkHttp reports connection failures, timeouts and cancellation here as IOException.
            override fun onFailure(call: Call, e: IOException) {
                onFailure(e.errorFromThrowable())
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early returns below.
                response.use {
                    if (!response.isSuccessful) {
                        onFailure(response.errorFromHttp())
                        return
                    }

                    // string() reads the whole body into memory, and the body can be read only
                    // once.
                    val rawBody = response.body.string()
                    // A blank body, such as "" or only whitespace, is reported as code 0 instead
                    // of being handed to Gson, which would return null for it.
                    if (rawBody.isBlank()) {
                        onFailure(
                            ErrorDto(
                                0,
                                "Empty response body"
                            )
                        )
                        return
                    }

                    try {
                        val parsed = gson.fromJson(rawBody, responseClass)
                        // For a body of exactly null, Gson returns null; !! then throws, and the
                        // catch below turns that into onFailure.
                        onSuccess(parsed!!)
                    } catch (t: Throwable) {
                        onFailure(t.errorFromThrowable())
                    }
                }
            }
        })
    }

    /**
     * Success depends only on a 2xx status; the body is never read, only closed by use.
     */
    private fun enqueueIgnoreBody(
        request: Request,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit
    ) {
        okHttpClient.newCall(request).enqueue(object : Callback {

            override fun onFailure(call: Call, e: IOException) {
                onFailure(e.errorFromThrowable())
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (response.isSuccessful) onSuccess() else onFailure(response.errorFromHttp())
                }
            }
        })
    }

    /**
     * reified captures T's class at the call site, so callers write get<Foo>(url, ...) without
     * passing a Class.
     */
    inline fun <reified T : Any> get(url: String, noinline onSuccess: (T) -> Unit, noinline onFailure: (ErrorDto) -> Unit) {
        // Request.Builder.url throws IllegalArgumentException for a malformed URL; the catch
        // delivers it to onFailure instead of throwing.
        try {
            val request = allHeaders(Request.Builder().url(url)).get().build()
            enqueue(request, onSuccess, onFailure, responseClass = T::class.java)
        } catch (t: Throwable) {
            onFailure(t.errorFromThrowable())
        }
    }

    fun <R : Any> postIgnoringResponse(
        url: String,
        requestBody: R,
        installId: String,
        webSessionId: String?,
        onSuccess: () -> Unit,
        onFailure: (ErrorDto) -> Unit
    ) {
        try {
            val builder = allHeaders(Request.Builder().url(url))
                .addHeader(HEADER_INSTALL_ID, installId)
            // With a null session id the header is left out entirely rather than sent empty.
            if (webSessionId != null) {
                builder.addHeader(HEADER_SESSION_ID, webSessionId)
            }
            // The body is serialized with the same non-escaping Gson and sent with
            // JSON_MEDIA_TYPE.
            val json = gson.toJson(requestBody)
            val request = builder
                .post(json.toRequestBody(JSON_MEDIA_TYPE))
                .build()
            enqueueIgnoreBody(request, onSuccess, onFailure)
        } catch (t: Throwable) {
            onFailure(t.errorFromThrowable())
        }
    }
}
