package ir.melderel.billingclient.web.models

/**
 * Parsed from the invoice JSON; invoiceResponse keeps the raw invoice and its signature.
 */
class PurchaseData {
    var invoiceResponse: InvoiceResponse? = null
}
