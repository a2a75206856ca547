/*
 * Confirms the test application's manifest is in effect: the package name, and that a melderel-sdk
 * payment-callback deep link resolves to PaymentCallbackActivity, which payThroughDeepLink depends
 * on.
 */
package ir.melderel.billingclient.web;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void manifestIsLoaded() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertEquals("com.dravomex.androidsoundfx", app.getPackageName());
        // The query string does not affect resolution; only the scheme, host and path have to
        // match the manifest's filter.
        ResolveInfo info = app.getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse("melderel-sdk://com.dravomex.androidsoundfx/payment-callback?id=1")), 0);
        assertEquals("ir.melderel.billingclient.web.activities.PaymentCallbackActivity", info.activityInfo.name);
    }
}
