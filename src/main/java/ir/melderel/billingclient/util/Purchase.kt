package ir.melderel.billingclient.util

/**
 * The purchase to consume: its SKU and the purchase token the server issued for it.
 */
class Purchase(val sku: String, val token: String)
