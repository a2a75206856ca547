/*
 * Holds header names as compile-time constants and one JSON MediaType, which is parsed once when
 * the file's class loads.
 */
package ir.melderel.billingclient.network

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType

const val HEADER_SDK_VERSION = "X-SDK-VERSION"
const val HEADER_APP_PACKAGE = "X-APP-PACKAGE"
const val HEADER_APP_VERSION = "X-APP-VERSION"
const val HEADER_SESSION_ID = "X-SDK-SESSION-ID"
const val HEADER_INSTALL_ID = "X-INSTALL-ID"

val JSON_MEDIA_TYPE: MediaType = "application/json".toMediaType()
