/*
 * Declares an empty final class with no fields or methods.
 */
package ir.weldevia.privatechat;

public final class PrivateChatDefaults {
}
