package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * Identifies one token to consume for a package and SKU.
 */
data class ConsumeRequest(
    @c_2("packageName")
    val packageName: String,
    @c_2("token")
    val token: String,
    @c_2("skuId")
    val skuId: String,
)
