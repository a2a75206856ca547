/*
 * Shared fixture for the payment tests, built around one BillingStandIn server that starts when
 * this class loads and stays static for the whole run. Helpers reset MelderelWebPayment's static
 * state by reflection, initialize it and start a web payment. They then follow the payment page's
 * redirect into PaymentCallbackActivity. The usual order is initSdk, then startPayment, then
 * paymentInTab or payThroughDeepLink. Adding a payment's id to SERVER.paidIds before the deep link
 * makes the server answer that payment as paid; otherwise it counts as unpaid.
 */
package ir.melderel.billingclient.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity;
import ir.melderel.billingclient.web.activities.PaymentCallbackActivity;
import ir.melderel.billingclient.web.models.PurchaseData;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BillingStandIn;
import testsupport.Wait;

/** The billing stand-in shared by the payment tests, and the steps that drive the flow. */
public final class PaymentSupport {
    /** The stand-in with payments that a test has made paid. */
    public static final class PayingStandIn extends BillingStandIn {
        /**
         * A concurrent set, so ids can be added from the test thread and read wherever the server
         * answers requests.
         */
        public final Set<String> paidIds = ConcurrentHashMap.newKeySet();

        @Override
        protected boolean isPaid(Payment payment) {
            return paidIds.contains(payment.id);
        }
    }

    /**
     * One instance for every test class that imports it; its payments map and received list
     * outlive individual tests.
     */
    public static final PayingStandIn SERVER = new PayingStandIn();

    static {
        try {
            SERVER.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set during class loading so the SDK's init and report-init URLs already point at SERVER
        // before any helper or test uses them.
        System.setProperty("melderel.initUrl", SERVER.initUrl());
        System.setProperty("melderel.reportInitUrl", SERVER.reportInitUrl());
    }

    private PaymentSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The SDK as a fresh process finds it: not initialized, no init in flight. */
    public static void resetSdk() throws ReflectiveOperationException {
        set("initialized", false);
        set("initInProgress", false);
        set("baseUrl", null);
        // Clearing the request log means receivedOn counts only requests made by the current test.
        SERVER.received.clear();
    }

    private static void set(String name, Object value) throws ReflectiveOperationException {
        Field field = MelderelWebPayment.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void initSdk() throws ReflectiveOperationException {
        resetSdk();
        // A one-element array lets the lambda record success. The error callback is ignored, so a
        // failed init shows up as until's ten-second timeout.
        boolean[] done = new boolean[1];
        MelderelWebPayment.init(app(), 1, ok -> {
            done[0] = true;
            return Unit.INSTANCE;
        }, error -> Unit.INSTANCE);
        Wait.until(() -> done[0]);
    }

    /** What the callbacks of one startWebPayment saw. */
    public static final class Outcome {
        public volatile PurchaseData finished;
        public volatile int loading;
        public volatile ir.melderel.billingclient.network.models.ErrorDto error;
        public volatile int dismissed;
    }

    /** startWebPayment, then the CustomTabLauncherActivity that it starts. */
    public static ActivityController<CustomTabLauncherActivity> startPayment(String sku, Outcome outcome) {
        // Drops activities started by earlier steps, so the intent polled below is the launcher
        // this call starts.
        shadowOf(app()).clearNextStartedActivities();
        MelderelWebPayment.startWebPayment(app().getPackageName(), sku, "payload",
                data -> {
                    outcome.finished = data;
                    return Unit.INSTANCE;
                },
                () -> {
                    outcome.loading++;
                    return Unit.INSTANCE;
                },
                error -> {
                    outcome.error = error;
                    return Unit.INSTANCE;
                },
                () -> {
                    outcome.dismissed++;
                    return Unit.INSTANCE;
                });
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the intent once it appears, because
        // startWebPayment may start the launcher after it returns.
        Wait.until(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        // setup takes the launcher through create, start and resume; the tab it opens is what
        // paymentInTab and the tests read back.
        return Robolectric.buildActivity(CustomTabLauncherActivity.class, started[0]).setup();
    }

    /** The payment whose page the launcher's custom tab shows. */
    public static BillingStandIn.Payment paymentInTab(ActivityController<CustomTabLauncherActivity> launcher) {
        // peek leaves the tab intent queued, so a test can still take it with
        // getNextStartedActivityForResult.
        String page = shadowOf(launcher.get()).peekNextStartedActivityForResult().intent.getData().toString();
        assertTrue(page.startsWith(SERVER.baseUrl() + "/pay/"));
        // The payment id is the last path segment: for baseUrl/pay/abc the lookup key is abc.
        return SERVER.payments.get(page.substring(page.lastIndexOf('/') + 1));
    }

    /**
     * Follows the tab's payment page as the browser would, and fires the redirect it answers as
     * the deep link, which the manifest sends to PaymentCallbackActivity. Answers the payment.
     */
    public static BillingStandIn.Payment payThroughDeepLink(ActivityController<CustomTabLauncherActivity> launcher)
            throws IOException {
        BillingStandIn.Payment payment = paymentInTab(launcher);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(SERVER.baseUrl() + "/pay/" + payment.id).openConnection();
        // Redirects are not followed, so the 302's Location header, the deep link, can be read
        // instead of fetched.
        connection.setInstanceFollowRedirects(false);
        Intent deepLink;
        try {
            assertEquals(302, connection.getResponseCode());
            deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
        } finally {
            connection.disconnect();
        }
        // Resolving through the package manager proves the manifest routes this redirect to the
        // callback activity, as a browser's intent would.
        assertEquals(PaymentCallbackActivity.class.getName(),
                app().getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        // Only create is run; building the activity with the deep link hands it the redirect as if
        // the browser had opened it.
        Robolectric.buildActivity(PaymentCallbackActivity.class, deepLink).create();
        return payment;
    }
}
