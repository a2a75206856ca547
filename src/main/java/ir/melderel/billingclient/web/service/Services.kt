/*
 * Declares the billing web operations in two styles. consumeSync and getSkusSync block, then
 * return a response or throw HttpException or InvalidJsonResponseException. getInvoice,
 * getPaymentUrl and initSdk return nothing and report later through onSuccess, or through
 * onFailure with an ErrorDto.
 */
package ir.melderel.billingclient.web.service

import ir.melderel.billingclient.network.models.ErrorDto
import ir.melderel.billingclient.network.models.HttpException
import ir.melderel.billingclient.network.models.InvalidJsonResponseException
import ir.melderel.billingclient.web.models.ConsumeResponse
import ir.melderel.billingclient.web.models.GetSkusResponse
import ir.melderel.billingclient.web.models.InitSdkResponse
import ir.melderel.billingclient.web.models.InvoiceResponse
import ir.melderel.billingclient.web.models.PaymentUrlResponse

interface Services {
    @Throws(HttpException::class, InvalidJsonResponseException::class)
    fun consumeSync(
        baseUrl: String,
        installId: String,
        sdkSessionId: String,
        paymentId: String,
        packageName: String,
        token: String,
        skuId: String,
    ): ConsumeResponse

    @Throws(HttpException::class, InvalidJsonResponseException::class)
    fun getSkusSync(
        baseUrl: String,
        installId: String,
        packageName: String,
        skus: List<String>,
        type: String,
        allSkus: Boolean?,
    ): GetSkusResponse

    /**
     * Any failure is meant to arrive through onFailure, not as a thrown exception.
     */
    fun getInvoice(
        baseUrl: String,
        installId: String,
        webSessionId: String,
        paymentId: String,
        onSuccess: (InvoiceResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    fun getPaymentUrl(
        baseUrl: String,
        installId: String,
        webSessionId: String,
        callbackIntent: String,
        packageName: String,
        skuId: String,
        developerPayload: String?,
        onSuccess: (PaymentUrlResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )

    /**
     * The only operation that takes no baseUrl, so the implementation chooses the endpoint.
     */
    fun initSdk(
        installId: String,
        onSuccess: (InitSdkResponse) -> Unit,
        onFailure: (ErrorDto) -> Unit,
    )
}
