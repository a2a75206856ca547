/*
 * Runs AndroidNativeSound against Robolectric's simulated microphone, which setUp feeds a ramp
 * starting at 100. The tests check that gain reaches the samples in the ring and that stopping
 * clears both data and position. They also check that a prompt restart leaves one record thread,
 * and that a registered echo canceller is reported without switching Bluetooth SCO on.
 */
package com.dravomex.androidsoundfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Wait.until;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;

import testsupport.Audio;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeSoundTest {
    private Activity activity;

    @Before
    public void setUp() {
        // Granted before the activity is built, so recording is allowed from the first call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Audio.rampMicrophone(100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void micFillsTheRingWithGainApplied() {
        AndroidNativeSound sound = new AndroidNativeSound(activity, 1, 48000);
        // -1 before init; the SCO test gets 1 after init once an AEC effect is registered.
        assertEquals(-1, sound.ActiveAEC());
        sound.init();
        sound.SetGainProcess(true);
        sound.SetLegacyGainModel(true);
        sound.SetGain(2);
        sound.StartMic();
        until(() -> sound.GetPosition() >= 1024);
        short[] data = sound.GetData();
        // The microphone's first sample, 100, comes out doubled.
        assertEquals(200, data[0]);
        // The second ramp sample, 101, doubled.
        assertEquals(202, data[1]);

        sound.StopMic();
        assertNull(sound.GetData());
        assertEquals(-1, sound.GetPosition());

        // A prompt restart runs one record thread: the stopped one has left its loop.
        sound.StartMic();
        // Counted straight after StartMic, so a stopped thread still inside its loop would make
        // this 2.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("AndroidNativeSound-RecordThread")).count());
        sound.StopMic();
    }

    @Test
    public void scoSupportAloneIsNotBluetooth() {
        // Registers an AEC effect descriptor so that ActiveAEC reports 1 after init.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                "0f8d0d2a-59e5-45fe-b6e4-248c8a799109", "Pre Processing", "AEC", "test"));
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).setIsBluetoothScoAvailableOffCall(true);
        AndroidNativeSound sound = new AndroidNativeSound(activity, 1, 48000);
        sound.init();
        assertEquals(1, sound.ActiveAEC());
        sound.StartMic();
        // SCO being available off call is not enough for StartMic to turn SCO on.
        assertFalse(am.isBluetoothScoOn());
        sound.StopMic();
    }
}
