package ir.melderel.billingclient.network.models

import o2.c_2

/**
 * httpStatusCode is 0 when the error came from a thrown exception rather than a response.
 */
data class ErrorDto(
    @c_2("httpStatusCode") val httpStatusCode: Int,
    @c_2("message") val message: String
)
