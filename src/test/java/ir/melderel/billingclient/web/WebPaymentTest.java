/*
 * End-to-end tests of MelderelWebPayment against SERVER, each starting from a freshly initialized
 * SDK. A payment is launched through CustomTabLauncherActivity and its page redirect is replayed
 * as a deep link. Unpaid payments end in a 402 error and payments added to paidIds end in
 * purchaseFinished. A cancelled tab counts as a dismissal only before any deep link. consumeSync
 * and getSkusSync need init and follow the last purchase. Two inits issued together share one
 * request.
 */
package ir.melderel.billingclient.web;

import static ir.melderel.billingclient.web.PaymentSupport.SERVER;
import static ir.melderel.billingclient.web.PaymentSupport.app;
import static testsupport.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import ir.melderel.billingclient.network.models.HttpException;
import ir.melderel.billingclient.web.PaymentSupport.Outcome;
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity;

import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.BillingStandIn.Payment;

@RunWith(RobolectricTestRunner.class)
public class WebPaymentTest {
    @Before
    public void init() throws ReflectiveOperationException {
        PaymentSupport.initSdk();
    }

    @Test
    public void unpaidPaymentReachesTheInvoiceError() throws Exception {
        Outcome outcome = new Outcome();
        ActivityController<CustomTabLauncherActivity> launcher = PaymentSupport.startPayment("coins", outcome);
        Payment payment = PaymentSupport.payThroughDeepLink(launcher);
        assertEquals("coins", payment.skuId);
        assertEquals("melderel-sdk://com.dravomex.androidsoundfx/payment-callback", payment.callbackIntent);
        // The loading callback has already fired exactly once by the time payThroughDeepLink
        // returns, before the invoice answer arrives.
        assertEquals(1, outcome.loading);
        until(() -> outcome.error != null);
        // The id is not in paidIds, so the invoice fetch answers 402 and purchaseFinished never
        // fires.
        assertEquals(402, outcome.error.getHttpStatusCode());
        assertNull(outcome.finished);
    }

    @Test
    public void paidPaymentReachesPurchaseFinished() throws Exception {
        Outcome outcome = new Outcome();
        ActivityController<CustomTabLauncherActivity> launcher = PaymentSupport.startPayment("gems", outcome);
        // The id is read from the tab and marked paid before the redirect is followed.
        SERVER.paidIds.add(PaymentSupport.paymentInTab(launcher).id);
        Payment payment = PaymentSupport.payThroughDeepLink(launcher);
        until(() -> outcome.finished != null);
        assertTrue(outcome.finished.getInvoiceResponse().getInvoice().contains(payment.purchaseToken));
        assertTrue(outcome.finished.getInvoiceResponse().getSignature().length() > 0);
        assertNull(outcome.error);
    }

    @Test
    public void leavingTheTabWithoutADeepLinkIsADismissal() throws Exception {
        Outcome outcome = new Outcome();
        ActivityController<CustomTabLauncherActivity> launcher = PaymentSupport.startPayment("coins", outcome);
        IntentForResult tab = shadowOf(launcher.get()).getNextStartedActivityForResult();
        shadowOf(launcher.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        // The second cancelled result must not count again: dismissed stays at 1.
        shadowOf(launcher.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, outcome.dismissed);
        assertTrue(launcher.get().isFinishing());

        // Second run: once the deep link has arrived, a cancelled tab result still finishes the
        // launcher but is not a dismissal.
        Outcome paid = new Outcome();
        launcher = PaymentSupport.startPayment("coins", paid);
        PaymentSupport.payThroughDeepLink(launcher);
        tab = shadowOf(launcher.get()).getNextStartedActivityForResult();
        shadowOf(launcher.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.get().isFinishing());
        assertEquals(0, paid.dismissed);
    }

    @Test
    public void consumeAndSkusFollowTheLastPurchase() throws Exception {
        // resetSdk clears initialized, so both sync calls below are expected to throw
        // IllegalStateException.
        PaymentSupport.resetSdk();
        String pkg = app().getPackageName();
        assertThrows(IllegalStateException.class, () -> MelderelWebPayment.consumeSync(pkg, "t", "coins"));
        assertThrows(IllegalStateException.class,
                () -> MelderelWebPayment.getSkusSync(pkg, List.of("coins"), "", null));
        PaymentSupport.initSdk();
        Outcome outcome = new Outcome();
        PaymentSupport.payThroughDeepLink(PaymentSupport.startPayment("coins", outcome));

        // After buying coins, consuming another sku is rejected with IllegalArgumentException
        // before any request; the same sku reaches the server and fails with 402 because the
        // payment is unpaid.
        assertThrows(IllegalArgumentException.class, () -> MelderelWebPayment.consumeSync(pkg, "t", "gems"));
        HttpException unpaid = assertThrows(HttpException.class,
                () -> MelderelWebPayment.consumeSync(pkg, "t", "coins"));
        assertEquals(402, unpaid.getError().getHttpStatusCode());
        // An unpaid last purchase yields an empty sku list.
        assertTrue(MelderelWebPayment.getSkusSync(pkg, List.of("coins"), "", null).getSkus().isEmpty());
    }

    @Test
    public void twoInitsInFlightShareOneRequest() throws Exception {
        PaymentSupport.resetSdk();
        int[] calls = new int[1];
        // The second init is issued while the first is still in flight, since nothing waits in
        // between; both callbacks must still fire while SERVER sees one init request.
        for (int i = 0; i < 2; i++) {
            MelderelWebPayment.init(app(), 1, ok -> {
                calls[0]++;
                return Unit.INSTANCE;
            }, error -> Unit.INSTANCE);
        }
        until(() -> calls[0] == 2);
        assertEquals(1, SERVER.receivedOn("/api/v1/init").size());
    }
}
