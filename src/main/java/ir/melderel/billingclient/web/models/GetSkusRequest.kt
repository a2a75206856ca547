package ir.melderel.billingclient.web.models

import o2.c_2

/**
 * allSkus is nullable, unlike skus and type, so it can stay unset.
 */
data class GetSkusRequest(
    @c_2("skus") val skus: List<String>,
    @c_2("type") val type: String,
    @c_2("allSkus") val allSkus: Boolean?
)
