package com.dravomex.androidsoundfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Wait.until;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Audio;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeSoundTest {
    @Test
    public void micFillsTheRingWithGainApplied() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Audio.rampMicrophone(100);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidNativeSound sound = new AndroidNativeSound(activity, 1, 48000);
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
        assertEquals(202, data[1]);

        sound.StopMic();
        assertNull(sound.GetData());
        assertEquals(-1, sound.GetPosition());
    }
}
