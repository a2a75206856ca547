/*
 * Memberless IAB kind; checking the IAB's class tells it apart.
 */
package ir.melderel.billingclient.util

class WebIAB : IAB
