package ir.melderel.billingclient.report.models

/**
 * The SDK call that failed.
 */
enum class Method {
    CONNECT,
    PURCHASE,
    GET_INVOICE,
    CONSUME,
    GET_SKUS
}
