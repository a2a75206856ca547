/*
 * Exception carrying an ErrorDto, whose message also becomes the exception message.
 */
package ir.melderel.billingclient.network.models

class HttpException(val error: ErrorDto) : Exception(error.message)
