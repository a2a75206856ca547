/*
 * Exception subtype that errorDataFromThrowable maps to its own error code, with an optional
 * cause.
 */
package ir.melderel.billingclient.network.models

class InvalidJsonResponseException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
