/*
 * A memberless IAB kind, distinguished from the others only by type.
 */
package ir.melderel.billingclient.util

class ServiceIAB : IAB
