package ir.melderel.billingclient.util

/**
 * A response code with its message; code 0 is success.
 */
class IabResult(val response: Int, val message: String) {
    val isSuccess: Boolean
        get() = response == 0
}
