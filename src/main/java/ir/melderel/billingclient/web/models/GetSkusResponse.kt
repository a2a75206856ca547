package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * SKU ids come back as plain strings, not detailed objects.
 */
data class GetSkusResponse(
    @c_2("skus") val skus: List<String>
)
