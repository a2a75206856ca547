/*
 * Consumes a Melderel purchase on the UI thread and sends at most one JSON outcome per request back
 * to Unity. consume validates the receipt, captures the shared generation in a ConsumeCallback,
 * and schedules a reflective consumeAsync call that uses a proxy listener. The listener's result
 * goes to handleConsumeResult, which checks success and that the purchase carries the expected SKU
 * and token. Every path ends in finish, which drops the report if cancelAll has since bumped the
 * generation or if the request has already reported.
 */
package ir.weldevia.billing;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import ir.melderel.billingclient.IabHelper;
import ir.melderel.billingclient.util.Purchase;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MelderelConsumeBridge {
    /**
     * Counter shared by all requests; a request whose captured value no longer equals it counts as
     * cancelled and stays silent.
     */
    private static long generation;
    private static final Object lock = new Object();

    private static final class ConsumeCallback {
        final String requestId;
        final long generation;
        /**
         * Makes finish report at most once per request, whichever path reaches it first.
         */
        final AtomicBoolean completed = new AtomicBoolean();

        ConsumeCallback(String requestId, long generation) {
            this.requestId = requestId;
            this.generation = generation;
        }

        void handleConsumeResult(Object[] arguments, Class<?> purchaseClass, String expectedSku, String expectedToken) {
            try {
                // The listener is expected to receive the purchase followed by a result object; a
                // missing result is treated as an invalid response.
                if (arguments == null || arguments.length != 2 || arguments[1] == null) {
                    finish(false, "ConsumeResultInvalid");
                    return;
                }
                // isSuccess is looked up on the result's runtime class, and any value other than
                // Boolean.TRUE, including null, counts as a rejection.
                if (!Boolean.TRUE.equals(arguments[1].getClass().getMethod("isSuccess").invoke(arguments[1]))) {
                    finish(false, "PurchaseConsumeRejected");
                    return;
                }
                Object purchase = arguments[0];
                // The consumed purchase must carry the same SKU and token that were read before
                // consuming; a null purchase fails the match.
                boolean matches = purchase != null
                        && expectedSku.equals(purchaseClass.getMethod("getSku").invoke(purchase))
                        && expectedToken.equals(purchaseClass.getMethod("getToken").invoke(purchase));
                if (matches) {
                    finish(true, "");
                } else {
                    finish(false, "ConsumeReceiptMismatch");
                }
            } catch (Exception ignored) {
                finish(false, "ConsumeResultInvalid");
            }
        }

        void finish(boolean success, String error) {
            synchronized (lock) {
                // The generation check and the compareAndSet run together under the lock, so
                // cancelAll cannot slip between them; the message itself is sent outside the lock.
                if (generation != MelderelConsumeBridge.generation || !completed.compareAndSet(false, true)) {
                    return;
                }
            }
            try {
                // For example, Unity receives
                // {"requestId":"r1","success":false,"error":"PurchaseConsumeRejected"}, and a
                // success carries an empty error string.
                String result = new JSONObject()
                        .put("requestId", requestId)
                        .put("success", success)
                        .put("error", error)
                        .toString();
                UnityPlayer.UnitySendMessage("MelderelPlugin.IABEventManager", "consumeResult", result);
            } catch (Exception ignored) {
            }
        }
    }

    private MelderelConsumeBridge() {
    }

    /**
     * Invalidates every request created so far: their queued UI-thread work returns early and
     * their finish calls send nothing.
     */
    public static void cancelAll() {
        synchronized (lock) {
            ++generation;
        }
    }

    public static void consume(Object billingService, Object purchase, String requestId) {
        final ConsumeCallback callback;
        synchronized (lock) {
            // The generation is captured first, so a cancelAll at any later point also suppresses
            // the early failure reports below.
            callback = new ConsumeCallback(requestId, generation);
        }

        try {
            if (billingService == null || purchase == null) {
                callback.finish(false, "PurchaseReceiptInvalid");
                return;
            }

            String sku = (String) Purchase.class.getMethod("getSku").invoke(purchase);
            String token = (String) Purchase.class.getMethod("getToken").invoke(purchase);
            if (sku == null || sku.length() == 0 || token == null || token.length() == 0) {
                callback.finish(false, "PurchaseReceiptInvalid");
                return;
            }

            Activity activity = UnityPlayer.currentActivity;
            if (activity == null) {
                callback.finish(false, "BillingActivityUnavailable");
                return;
            }

            Class<?> purchaseClass = Purchase.class;
            activity.runOnUiThread(() -> {
                try {
                    // The re-check, the helper lookup and the consumeAsync call all run under the
                    // lock, so cancelAll waits until the consume has either started or been
                    // skipped.
                    synchronized (lock) {
                        if (callback.generation != generation) {
                            return;
                        }
                        Object iabHelper = billingService.getClass().getMethod("getIabHelper").invoke(billingService);
                        if (iabHelper == null) {
                            callback.finish(false, "BillingNotRunning");
                            return;
                        }

                        // A dynamic proxy implements the listener interface. Only
                        // onConsumeFinished does real work; hashCode, equals and toString get
                        // identity-based answers, and any other method returns null.
                        Object listener = Proxy.newProxyInstance(
                                IabHelper.OnConsumeFinishedListener.class.getClassLoader(),
                                new Class<?>[]{IabHelper.OnConsumeFinishedListener.class},
                                (proxy, method, arguments) -> {
                                    if (method.getName().equals("onConsumeFinished")) {
                                        callback.handleConsumeResult(arguments, purchaseClass, sku, token);
                                        return null;
                                    }
                                    if (method.getName().equals("hashCode")) {
                                        return System.identityHashCode(proxy);
                                    }
                                    if (method.getName().equals("equals")) {
                                        return arguments != null && arguments.length == 1 && proxy == arguments[0];
                                    }
                                    if (method.getName().equals("toString")) {
                                        return "MelderelConsumeListener";
                                    }
                                    return null;
                                });

                        iabHelper.getClass()
                                .getMethod("consumeAsync", purchaseClass, IabHelper.OnConsumeFinishedListener.class)
                                .invoke(iabHelper, purchase, listener);
                    }
                } catch (Exception ignored) {
                    // Covers failures to get the helper or to start consumeAsync; if the listener
                    // already reported, the completed flag drops this one.
                    callback.finish(false, "PurchaseConsumeFailed");
                }
            });
        } catch (Exception ignored) {
            callback.finish(false, "PurchaseConsumeFailed");
        }
    }
}
