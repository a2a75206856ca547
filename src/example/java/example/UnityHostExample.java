/*
 * Drives several plug-ins the way the Unity host would, inside one Robolectric test that shares a
 * single Activity. Each section builds its own input, calls a plug-in and prints the answer. The
 * sections cover microphone ring positions, capture frames and output writes, a web payment
 * followed from its custom tab to its callback against a local BillingStandIn server, a consume
 * that answers through UnityPlayer, an image share read back through its provider, a key wrap
 * round trip and a keyboard sample. Several answers arrive on other threads, so each is awaited
 * with until before it is printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.Wait.until;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.dravomex.androidsoundfx.AndroidNativeSound;
import com.dravomex.weldevia.ownership.OwnershipKeyProtector;
import com.unity3d.player.UnityPlayer;
import com.weldevia.sharedvoice.SharedVoiceCaptureControl;
import com.weldevia.sharedvoice.SharedVoiceOutput;

import ir.melderel.billingclient.IabHelper;
import ir.melderel.billingclient.util.Purchase;
import ir.melderel.billingclient.web.MelderelWebPayment;
import ir.melderel.billingclient.web.activities.CustomTabLauncherActivity;
import ir.melderel.billingclient.web.activities.PaymentCallbackActivity;
import ir.weldevia.billing.MelderelConsumeBridge;
import ir.weldevia.privatechat.PrivateChatKeyboard;
import ir.weldevia.zimachat.media.ZimaChatMedia;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import standin.AndroidKeyStoreStandIn;
import standin.BillingStandIn;
import testsupport.Audio;

/**
 * Plays the Unity host's part inside Robolectric: it hands the plug-ins a real Activity, calls
 * what Unity calls on input it makes itself, and prints one line per call. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** The Unity side's billing service, which hands out the helper. */
    public static final class BillingService {
        /**
         * Reads UnityPlayer.currentActivity at call time, so run() must set that field before the
         * consume bridge asks for a helper; each call builds a fresh IabHelper.
         */
        public IabHelper getIabHelper() {
            return new IabHelper(UnityPlayer.currentActivity);
        }
    }

    private static void print(String call, Object answer) {
        System.out.println(call + " -> " + answer);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The simulated microphone gets a ramp that starts at 1000 and rises by one per sample,
        // the same pattern AndroidNativeSoundTest uses from 100.
        Audio.rampMicrophone(1000);

        AndroidNativeSound sound = new AndroidNativeSound(activity, 1, 48000);
        sound.init();
        sound.StartMic();
        for (int i = 0; i < 3; i++) {
            // Each pass waits for the record thread to move the position, then prints the slot
            // just below the new position.
            int before = sound.GetPosition();
            until(() -> sound.GetPosition() != before);
            int position = sound.GetPosition();
            print("AndroidNativeSound.GetPosition", position);
            print("AndroidNativeSound.GetData[" + (position - 1) + "]", sound.GetData()[position - 1]);
        }
        sound.StopMic();
        // AndroidNativeSoundTest expects -1 here once the microphone is stopped.
        print("AndroidNativeSound.StopMic, GetPosition", sound.GetPosition());

        AudioManager audioManager = activity.getSystemService(AudioManager.class);
        // A speaker with id 0 is made both the only output and the track's routed device, as
        // SharedVoiceTest.chosenSpeaker does; there, a write routed to a different device plays
        // zeros.
        AudioDeviceInfo speaker = Audio.device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 0);
        shadowOf(audioManager).setOutputDevices(List.of(speaker));
        ShadowAudioTrack.setRoutedDevice(speaker);
        SharedVoiceCaptureControl capture = new SharedVoiceCaptureControl(activity, 48000, 1, 16, 0);
        // The route must report status 1 before startStatus is called, the order
        // SharedVoiceTest.startCapture also keeps.
        until(() -> capture.prepareRouteStatus(0) == 1);
        print("SharedVoiceCaptureControl.prepareRouteStatus", capture.prepareRouteStatus(0));
        print("SharedVoiceCaptureControl.startStatus", capture.startStatus(false, false, false, false, 0));
        for (int i = 0; i < 3; i++) {
            int[] read = new int[1];
            // The one-element array carries the byte count out of the lambda; reads that return 0
            // or less are retried.
            until(() -> (read[0] = capture.readFrameForWorker()) > 0);
            // The duplicate has its own byte order and position, so reading sample 0 little-endian
            // leaves the capture's own buffer untouched.
            print("SharedVoiceCaptureControl.readFrameForWorker", read[0] + " bytes, first sample "
                    + capture.getReadBuffer().duplicate().order(ByteOrder.LITTLE_ENDIAN).getShort(0));
        }
        SharedVoiceOutput output = new SharedVoiceOutput(activity, 1);
        byte[] frame = new byte[1920];
        Arrays.fill(frame, (byte) 3);
        print("SharedVoiceOutput.write", output.write(frame));
        print("SharedVoiceOutput.write", output.write(frame));
        output.close();
        capture.close();

        BillingStandIn server = new BillingStandIn();
        server.start();
        // Both URLs are set before init runs, so the payment client's requests reach the local
        // BillingStandIn server.
        System.setProperty("melderel.initUrl", server.initUrl());
        System.setProperty("melderel.reportInitUrl", server.reportInitUrl());
        boolean[] initialized = new boolean[1];
        MelderelWebPayment.init(activity, 1, ok -> {
            initialized[0] = true;
            return Unit.INSTANCE;
        }, error -> Unit.INSTANCE);
        until(() -> initialized[0]);
        print("MelderelWebPayment.init", "success");
        String[] outcome = new String[1];
        // Only the error callback records anything, and its message is awaited once the callback
        // activity has run.
        MelderelWebPayment.startWebPayment(activity.getPackageName(), "coins", "payload",
                data -> Unit.INSTANCE,
                () -> {
                    print("onPurchaseLoading", "called");
                    return Unit.INSTANCE;
                },
                error -> {
                    outcome[0] = error.getMessage();
                    return Unit.INSTANCE;
                },
                () -> Unit.INSTANCE);
        Intent[] launcher = new Intent[1];
        // startWebPayment launches an activity from the application; its intent is what the custom
        // tab launcher is built with.
        until(() -> (launcher[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        CustomTabLauncherActivity tabs = Robolectric.buildActivity(CustomTabLauncherActivity.class, launcher[0]).setup().get();
        String page = shadowOf(tabs).getNextStartedActivityForResult().intent.getData().toString();
        print("MelderelWebPayment.startWebPayment, custom tab", page);
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // With redirects off, the redirect answer stays visible, and its Location header, the deep
        // link back into the app, can be read instead of followed.
        connection.setInstanceFollowRedirects(false);
        Uri deepLink = Uri.parse(connection.getHeaderField("Location"));
        print("payment page redirect", deepLink);
        Robolectric.buildActivity(PaymentCallbackActivity.class, new Intent(Intent.ACTION_VIEW, deepLink)).create();
        until(() -> outcome[0] != null);
        print("onPurchaseError", outcome[0]);
        // The bridge answers through UnityPlayer's message list rather than a return value, hence
        // the wait on sentMessages.
        MelderelConsumeBridge.consume(new BillingService(), new Purchase("coins", "token-from-unity"), "r1");
        until(() -> !UnityPlayer.sentMessages.isEmpty());
        print("UnitySendMessage", String.join(", ", UnityPlayer.sentMessages.get(0)));
        server.stop();

        int[] shared = {0};
        // shared starts at 0, so the wait below ends on the first non-zero status.
        ZimaChatMedia.share(activity, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "picture.png", status -> shared[0] = status);
        until(() -> shared[0] != 0);
        print("ZimaChatMedia.share", shared[0]);
        // The started intent wraps the share in EXTRA_INTENT, and the inner intent carries the
        // image's content Uri as EXTRA_STREAM.
        Uri image = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        try (Cursor cursor = activity.getContentResolver().query(image, null, null, null, null)) {
            cursor.moveToFirst();
            print("ZimaChatImageProvider.query " + image, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    + ", " + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) + " bytes");
        }

        Security.addProvider(new AndroidKeyStoreStandIn());
        byte[] key = new byte[64];
        Arrays.fill(key, (byte) 7);
        // Wrapping clears the caller's array, as OwnershipKeyProtectorTest checks; the unwrapped
        // copy still starts with 7.
        byte[] wrapped = OwnershipKeyProtector.protect("WeldeVia.Ownership.InstallationKey.v1", key);
        print("OwnershipKeyProtector.protect", wrapped.length + " bytes");
        byte[] unwrapped = OwnershipKeyProtector.unprotect("WeldeVia.Ownership.InstallationKey.v1", wrapped);
        print("OwnershipKeyProtector.unprotect", unwrapped.length + " bytes, first " + unwrapped[0]);

        PrivateChatKeyboard keyboard = new PrivateChatKeyboard();
        keyboard.sample(activity);
        // Running queued main-looper work lets what sample scheduled land before visible and
        // fraction are read.
        shadowOf(Looper.getMainLooper()).idle();
        print("PrivateChatKeyboard.sample", "visible " + keyboard.visible() + ", fraction " + keyboard.fraction());
    }
}
