/*
 * Persists two things in one private preferences file: a random per-install id and the SKU,
 * session and payment ids of one payment. save writes all three ids in one edit. load returns
 * empty strings for absent ids, and remove deletes them but keeps the install id.
 */
package ir.melderel.billingclient.web.helpers

import android.content.Context
import java.util.UUID

class SharedPreferencesHelper(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    fun getOrCreateInstallId(): String {
        val stored = prefs.getString(KEY_INSTALL_ID, null)
        // An empty stored value counts as missing and is replaced by a fresh UUID.
        if (!stored.isNullOrEmpty()) return stored

        val generated = UUID.randomUUID().toString()
        // apply writes to disk in the background, but the in-memory preferences already return the
        // new id to later calls.
        prefs.edit().putString(KEY_INSTALL_ID, generated).apply()
        return generated
    }

    fun save(skuId: String, sessionId: String, paymentId: String) {
        prefs.edit()
            .putString(KEY_SKU_ID, skuId)
            .putString(KEY_SESSION_ID, sessionId)
            .putString(KEY_PAYMENT_ID, paymentId)
            .apply()
    }

    /**
     * With nothing saved, all three fields come back as empty strings, never null.
     */
    fun load(): SharedPreferencesData = SharedPreferencesData(
        skuId = prefs.getString(KEY_SKU_ID, "").orEmpty(),
        sessionId = prefs.getString(KEY_SESSION_ID, "").orEmpty(),
        paymentId = prefs.getString(KEY_PAYMENT_ID, "").orEmpty(),
    )

    fun remove() {
        prefs.edit()
            .remove(KEY_SKU_ID)
            .remove(KEY_SESSION_ID)
            .remove(KEY_PAYMENT_ID)
            .apply()
    }

    data class SharedPreferencesData(
        val skuId: String,
        val sessionId: String,
        val paymentId: String,
    )

    private companion object {
        const val PREFS_FILE_NAME = "melderel-payment-sdk"

        const val KEY_INSTALL_ID = "install_id"

        const val KEY_SKU_ID = "sku_id"

        const val KEY_SESSION_ID = "session_id"

        const val KEY_PAYMENT_ID = "payment_id"
    }
}
