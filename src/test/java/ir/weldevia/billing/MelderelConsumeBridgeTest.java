/*
 * Tests the Unity-facing MelderelConsumeBridge. Before each test a fresh activity becomes
 * UnityPlayer.currentActivity and a coins payment is bought through SERVER, unpaid unless a test
 * adds it to paidIds. The consume helper passes a Purchase to the bridge, waits for the single
 * consumeResult message sent to MelderelPlugin.IABEventManager and parses its JSON: requestId,
 * success and an error name. cancelAll issued right after consume must leave no message, although
 * the consume request still reaches the server.
 */
package ir.weldevia.billing;

import static ir.melderel.billingclient.web.PaymentSupport.SERVER;
import static ir.melderel.billingclient.web.PaymentSupport.app;
import static testsupport.Wait.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.melderel.billingclient.IabHelper;
import ir.melderel.billingclient.util.Purchase;
import ir.melderel.billingclient.web.PaymentSupport;
import ir.melderel.billingclient.web.PaymentSupport.Outcome;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelderelConsumeBridgeTest {
    /** The Unity side's billing service: it hands out the helper. */
    public static final class BillingService {
        public IabHelper getIabHelper() {
            return new IabHelper(app());
        }
    }

    private String paymentId;

    @Before
    public void buyCoins() throws Exception {
        UnityPlayer.sentMessages.clear();
        // Clearing the message list and installing a new activity keeps each test's messages and
        // UI work apart from the previous test.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        PaymentSupport.initSdk();
        paymentId = PaymentSupport.payThroughDeepLink(PaymentSupport.startPayment("coins", new Outcome())).id;
    }

    private JSONObject consume(String token) throws Exception {
        MelderelConsumeBridge.consume(new BillingService(), new Purchase("coins", token), "r1");
        // After the first message, the short sleep and looper idle let any second message arrive,
        // so the size check below catches duplicates.
        until(() -> !UnityPlayer.sentMessages.isEmpty());
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.sentMessages.size());
        String[] message = UnityPlayer.sentMessages.get(0);
        assertEquals("MelderelPlugin.IABEventManager", message[0]);
        assertEquals("consumeResult", message[1]);
        return new JSONObject(message[2]);
    }

    @Test
    public void unpaidPurchaseIsRejected() throws Exception {
        JSONObject result = consume("token");
        assertEquals("r1", result.getString("requestId"));
        assertEquals(false, result.getBoolean("success"));
        assertEquals("PurchaseConsumeRejected", result.getString("error"));
    }

    @Test
    public void paidPurchaseIsConsumed() throws Exception {
        SERVER.paidIds.add(paymentId);
        // The real purchase token of the bought payment; any other token for the paid payment is
        // not what this test exercises.
        JSONObject result = consume(SERVER.payments.get(paymentId).purchaseToken);
        assertEquals(true, result.getBoolean("success"));
        assertEquals("", result.getString("error"));
    }

    @Test
    public void emptyTokenIsAnInvalidReceipt() throws Exception {
        // An empty token is expected to fail as PurchaseReceiptInvalid rather than as a server
        // rejection.
        assertEquals("PurchaseReceiptInvalid", consume("").getString("error"));
    }

    @Test
    public void cancelAllSilencesTheAnswer() throws Exception {
        MelderelConsumeBridge.consume(new BillingService(), new Purchase("coins", "token"), "r1");
        MelderelConsumeBridge.cancelAll();
        // Waiting for the consume request proves the request still went out; the sleep and idle
        // then give a late answer the chance to arrive before checking that none did.
        until(() -> !SERVER.receivedOn("/api/v1/purchases/" + paymentId + "/consume").isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.sentMessages.isEmpty());
    }
}
