package ir.melderel.billingclient.network

import b4.z_2

/**
 * Header names shared by SDK network requests; renaming changes what the server receives.
 */
const val HEADER_SDK_VERSION = "X-SDK-VERSION"
const val HEADER_APP_PACKAGE = "X-APP-PACKAGE"
const val HEADER_APP_VERSION = "X-APP-VERSION"
const val HEADER_SESSION_ID = "X-SDK-SESSION-ID"
const val HEADER_INSTALL_ID = "X-INSTALL-ID"

val JSON_MEDIA_TYPE: z_2 = z_2.e.a("application/json")
