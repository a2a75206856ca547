/*
 * Hosts a Custom Tab opened for result, so the payment flow hears when the user leaves the tab.
 * createIntent packs the URL and adds the new-task flag, which lets a non-activity context start
 * it. onCreate registers a close callback with MelderelWebPayment that ends the tab through
 * finishActivity. onActivityResult reports the dismissal and finishes, and onDestroy unregisters
 * the callback.
 */
package ir.melderel.billingclient.web.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import ir.melderel.billingclient.web.MelderelWebPayment
import ir.melderel.billingclient.web.helpers.IntentHelper

class CustomTabLauncherActivity : Activity() {

    companion object {
        private const val REQUEST_CUSTOM_TAB = 1001
        private const val EXTRA_URL = "url"

        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, CustomTabLauncherActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a URL the activity closes before it registers any callback or opens a tab.
        val url = intent.getStringExtra(EXTRA_URL) ?: run {
            finish()
            return
        }
        MelderelWebPayment.registerCloseCustomTabCallback {
            finishActivity(REQUEST_CUSTOM_TAB)
        }
        // A recreated activity keeps the tab it opened before, whose result still comes back here.
        if (savedInstanceState == null) {
            startActivityForResult(IntentHelper.customTabIntent(url), REQUEST_CUSTOM_TAB)
        }
    }

    override fun onDestroy() {
        MelderelWebPayment.unregisterCloseCustomTabCallback()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CUSTOM_TAB) {
            // Any result for this request counts as a dismissal, whether the user backed out or
            // the close callback ended the tab; resultCode and data are never checked.
            MelderelWebPayment.paymentDismissCallback()
            finish()
        }
    }
}
