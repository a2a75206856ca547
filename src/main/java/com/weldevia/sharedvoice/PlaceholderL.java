/*
 * Declares an empty public final class that has no members.
 */
package com.weldevia.sharedvoice;

public final class PlaceholderL {
}
