/*
 * Turns failures into error values: an OkHttp response or a throwable becomes an ErrorDto or a
 * code and message pair. Blank messages are replaced by a fallback, so the text is never empty.
 */
package ir.melderel.billingclient.network

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import okhttp3.Response

private const val INVALID_JSON_RESPONSE_CODE = -1300
private const val UNKNOWN_EXCEPTION_CODE = -1301

/**
 * Builds the text from the status code and the trimmed reason phrase: 404 with "Not Found" gives
 * "HTTP 404: Not Found", and a blank phrase gives just "HTTP 404".
 */
fun Response.errorFromHttp(): ErrorDto {
    val msg = message.trim()
    val message = buildString {
        append("HTTP ").append(code)
        if (msg.isNotEmpty()) append(": ").append(msg)
    }
    return ErrorDto(code, message)
}

/**
 * The status code is always 0 here, and ReportManager.reportErrorIfNeeded drops errorCode 0
 * without reporting it.
 */
fun Throwable.errorFromThrowable(): ErrorDto {
    val message = when (this) {
        is InvalidJsonResponseException -> this.message?.trim().orEmpty()
            .ifEmpty { "Invalid JSON response" }

        else -> this.message?.trim().orEmpty()
            .ifEmpty { toString() }
    }
    return ErrorDto(0, message)
}

/**
 * Unlike errorFromThrowable, this keeps a code per case: a fixed negative code for JSON and
 * unknown failures, and the wrapped status code for HttpException.
 */
fun errorDataFromThrowable(throwable: Throwable): Pair<Int, String> {
    return when (throwable) {
        is InvalidJsonResponseException -> INVALID_JSON_RESPONSE_CODE to throwable.message?.trim()
            .orEmpty().ifEmpty { "Invalid JSON response" }

        is HttpException -> throwable.error.httpStatusCode to throwable.error.message.trim()
            .ifEmpty { throwable.toString() }

        else -> UNKNOWN_EXCEPTION_CODE to throwable.message?.trim().orEmpty()
            .ifEmpty { throwable.toString() }
    }
}
