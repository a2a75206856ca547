package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * Holds the base URL returned when the SDK is initialised.
 */
data class InitSdkResponse(
    @c_2("baseUrl")
    val baseUrl: String,
)
