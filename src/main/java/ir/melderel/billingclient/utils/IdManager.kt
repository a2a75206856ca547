/*
 * Holds two identifiers set by init: an install ID obtained from SharedPreferencesHelper and a
 * session ID regenerated on every init call. Both getters throw IllegalStateException until init
 * has run.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import ir.melderel.billingclient.web.helpers.SharedPreferencesHelper
import java.util.UUID

internal object IdManager {

    private lateinit var appContext: Context

    /**
     * Created on first use with the context from the first init, so later init calls with another
     * context keep the same helper.
     */
    private val sharedPreferencesHelper by lazy {
        SharedPreferencesHelper(appContext)
    }

    private var _installId: String? = null
    private var _sdkSessionId: String? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext

        // Generate once and persist
        _installId = sharedPreferencesHelper.getOrCreateInstallId()

        // New for every SDK runtime
        _sdkSessionId = UUID.randomUUID().toString()
    }

    val installId: String
        get() = _installId ?: throw IllegalStateException(
            "Call IdManager.init() first",
        )

    val sdkSessionId: String
        get() = _sdkSessionId ?: throw IllegalStateException(
            "Call IdManager.init() first",
        )
}
