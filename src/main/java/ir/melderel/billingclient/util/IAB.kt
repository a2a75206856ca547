package ir.melderel.billingclient.util

/**
 * A way of reaching the billing service; getScenario() tells the kinds apart.
 */
interface IAB
