/*
 * Fetches the Google advertising ID on a background IO coroutine and caches it in a volatile
 * field, which getAdId reads without waiting.
 */
package ir.melderel.billingclient.utils

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object GoogleAdIdUtil{
    @Volatile
    private var adId: String = ""

    fun initAdId(context: Context) {
        // launch returns at once, so getAdId gives the initial empty value until the lookup
        // finishes, and an empty value after any failure.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adId = adInfo.id ?: ""
                Logger.i { "adId initiated: ${getAdId()}" }
            } catch (e: Throwable) {
                Logger.e { "adId initialization failed: $e" }
                adId = ""
            }
        }
    }

    fun getAdId(): String {
        return adId
    }
}
