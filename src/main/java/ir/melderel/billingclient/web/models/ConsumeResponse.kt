package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * Result code plus a message code and translated message text.
 */
data class ConsumeResponse(
    @c_2("code")
    val code: Int,
    @c_2("messageCode")
    val messageCode: String,
    @c_2("translatedMessage")
    val translatedMessage: String,
)
