/*
 * Logs SDK messages to logcat under a configurable tag and keeps a rolling in-memory buffer of
 * timestamped messages for diagnostics. When logging is disabled, every method skips its message
 * lambda entirely. d and v reach logcat only in debug mode, and the other levels always do. Every
 * level except v records into the buffer, which getDiagnostics returns as one string.
 */
package ir.melderel.billingclient.utils

import android.util.Log
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Logger {
  private const val DEFAULT_TAG = "MelderelBillingSDK"
  private const val MAX_LOGS = 200

  @Volatile
  private var isDebug: Boolean = false

  @Volatile
  private var enabled: Boolean = true

  @Volatile
  private var logTag: String = DEFAULT_TAG

  /**
   * Every access synchronizes on this list itself, because messages can be logged from background
   * coroutines.
   */
  private val reportStackTrace = mutableListOf<String>()

  /**
   * Omitted arguments reset the tag to DEFAULT_TAG and re-enable logging, so each call sets all
   * three values.
   */
  @JvmStatic
  @JvmOverloads
  fun configure(isDebug: Boolean, logTag: String = DEFAULT_TAG, enabled: Boolean = true) {
    this.isDebug = isDebug
    this.enabled = enabled
    this.logTag = logTag
  }

  @JvmStatic
  fun d(message: () -> String) {
    if (enabled) {
      // The message enters the diagnostics buffer even when isDebug keeps it out of logcat.
      val msg = message()
      if (isDebug) Log.d(logTag, msg)
      addTrace(msg)
    }
  }

  @JvmStatic
  fun e(message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.e(logTag, msg)
      addTrace(msg)
    }
  }

  @JvmStatic
  fun i(message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.i(logTag, msg)
      addTrace(msg)
    }
  }

  /**
   * Unlike every other level, verbose messages never enter the diagnostics buffer.
   */
  @JvmStatic
  fun v(message: () -> String) {
    if (enabled) {
      val msg = message()
      if (isDebug) {
        Log.v(logTag, msg)
      }
    }
  }

  @JvmStatic
  fun w(message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.w(logTag, msg)
      addTrace(msg)
    }
  }

  @JvmStatic
  fun wtf(message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.wtf(logTag, msg)
      addTrace(msg)
    }
  }

  @JvmStatic
  fun d(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      if (isDebug) Log.d(logTag, msg, throwable)
      addTrace(with(msg, throwable))
    }
  }

  @JvmStatic
  fun e(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.e(logTag, msg, throwable)
      addTrace(with(msg, throwable))
    }
  }

  @JvmStatic
  fun i(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.i(logTag, msg, throwable)
      addTrace(with(msg, throwable))
    }
  }

  @JvmStatic
  fun v(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      if (isDebug) Log.v(logTag, msg, throwable)
    }
  }

  @JvmStatic
  fun w(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.w(logTag, msg, throwable)
      addTrace(with(msg, throwable))
    }
  }

  @JvmStatic
  fun wtf(throwable: Throwable, message: () -> String) {
    if (enabled) {
      val msg = message()
      Log.wtf(logTag, msg, throwable)
      addTrace(with(msg, throwable))
    }
  }

  /**
   * Appends the full stack trace, so the buffered entry keeps the cause as text.
   */
  private fun with(message: String, throwable: Throwable): String {
    return "$message: ${throwable.stackTraceToString()}"
  }

  @JvmStatic
  fun clearDiagnostics() {
    synchronized(reportStackTrace) {
      reportStackTrace.clear()
    }
  }

  fun getDiagnostics(): String {
    synchronized(reportStackTrace) {
      // toList copies the entries under the lock before joining, so the result is a snapshot. An
      // empty buffer gives an empty string.
      return reportStackTrace.toList().joinToString("\n")
    }
  }

  private fun addTrace(msg: String) {
    synchronized(reportStackTrace) {
      // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
      // threads.
      val dateFormatter: DateFormat = SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US)
      val currentDateTime = dateFormatter.format(Date())
      reportStackTrace.add("$currentDateTime: $msg")
      // Keep only the most recent entries
      if (reportStackTrace.size > MAX_LOGS) {
        // Each add grows the list by one, so removing the single oldest entry keeps the size at
        // MAX_LOGS. The 201st entry evicts the first.
        reportStackTrace.removeFirst()
      }
    }
  }
}
