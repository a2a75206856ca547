/*
 * Sends a suppressed exception to Throwable through a Method that is looked up once, when
 * SuppressionMethods is first used, and supplies a Kotlin Random backed by java.util.Random; both
 * methods are open, so they can be overridden.
 */
package compat.exceptions

import java.lang.reflect.Method
import kotlin.random.Random
import kotlin.random.asKotlinRandom

internal open class ThrowableCompat {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // If no addSuppressed taking a single Throwable was found, the ?. skips the call, and the
        // exception is not recorded anywhere.
        SuppressionMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createRandom(): Random = java.util.Random().asKotlinRandom()

    // Looked up reflectively so the code also runs where these Throwable methods are missing
    private object SuppressionMethods {
        @JvmField
        val addSuppressedMethod: Method?
        @JvmField
        val getSuppressedMethod: Method?

        init {
            val throwableMethods = Throwable::class.java.methods
            addSuppressedMethod = throwableMethods.find {
                it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
            }
            getSuppressedMethod = throwableMethods.find { it.name == "getSuppressed" }
        }
    }
}
