/*
 * Builds the intents that open payment URLs in a Custom Tab or the default browser, and the
 * callback URI that PaymentCallbackActivity accepts.
 */
package ir.melderel.billingclient.web.helpers

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object IntentHelper {

    fun customTabIntent(url: String): Intent =
        CustomTabsIntent.Builder().build().intent
            .apply {
                data = Uri.parse(url)
                // Setting the package limits this intent to that one browser app.
                setPackage("com.android.chrome")
            }

    fun openCustomTab(context: Context, url: String) {
        CustomTabsIntent.Builder().build().apply {
            // The new-task flag is needed because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }.launchUrl(context, Uri.parse(url))
    }

    fun externalBrowserIntent(context: Context, url: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun openExternalBrowser(context: Context, url: String) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    fun callbackIntentUri(applicationId: String): String =
        "melderel-sdk://$applicationId/payment-callback"
}
