/*
 * An IAB kind with no members; its type alone identifies it.
 */
package ir.melderel.billingclient.util

class BroadcastIAB : IAB
