package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * Holds the invoice together with its signature, both as raw strings.
 */
data class InvoiceResponse(
    @c_2("invoice")
    val invoice: String,
    @c_2("signature")
    val signature: String,
)
