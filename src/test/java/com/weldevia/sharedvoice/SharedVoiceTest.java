/*
 * Exercises SharedVoiceCaptureControl and SharedVoiceOutput against Robolectric's audio shadows.
 * Capture tests read 16-bit little-endian frames from a microphone ramp starting at 100 and check
 * that each sample follows the last by one. Output tests record what each track write played
 * through a shadow listener. Routing, focus, permission and headsets are set on the AudioManager
 * shadow, and each capture test closes its control and waits for the static release flag, so no
 * capture outlives its test.
 */
package com.weldevia.sharedvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Audio.device;
import static testsupport.Wait.until;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioSystem;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Audio;

@RunWith(RobolectricTestRunner.class)
public class SharedVoiceTest {
    private Activity activity;
    private AudioManager audioManager;
    /**
     * Copy-on-write, so the track listener can add entries while the test reads the list without
     * locking.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> played.add(data);

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Audio.rampMicrophone(100);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        // The listener is held statically by ShadowAudioTrack, so without this removal later tests
        // would keep feeding this instance's list.
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    private static void assertRamp(ByteBuffer bytes, int length) {
        for (int i = 2; i < length; i += 2) {
            // The low byte is masked and the high byte keeps its sign; absolute gets ignore the
            // buffer's position, which getReadBuffer leaves at 96.
            int previous = (bytes.get(i - 2) & 0xFF) | (bytes.get(i - 1) << 8);
            int sample = (bytes.get(i) & 0xFF) | (bytes.get(i + 1) << 8);
            // Each sample must be the previous one plus one, wrapping at 14 bits: after 16383 the
            // next must be 0.
            assertEquals((previous + 1) & 0x3FFF, sample);
        }
    }

    /** A control whose capture runs, reading mono in 1 ms frames. */
    private SharedVoiceCaptureControl startCapture(int sampleRate, boolean preferPrimaryMic) {
        SharedVoiceCaptureControl control = new SharedVoiceCaptureControl(activity, sampleRate, 1, 16, 0);
        // Status 1 arrives even with the permission denied, which captureNeedsThePermission relies
        // on.
        until(() -> control.prepareRouteStatus(0) == 1);
        control.startStatus(false, false, false, preferPrimaryMic, 0);
        return control;
    }

    @Test
    public void captureHandsBackMicrophoneFrames() {
        SharedVoiceCaptureControl control = startCapture(48000, false);
        until(() -> control.readFrameForWorker() > 0);
        // 48 samples of 2 bytes per millisecond at 48 kHz.
        assertEquals(96, control.getReadBuffer().position());
        assertRamp(control.getReadBuffer(), 96);
        byte[] frame = new byte[96];
        until(() -> control.readFrameBytes(frame) == 96);
        assertRamp(ByteBuffer.wrap(frame), 96);

        assertFalse(control.setRoute(5));
        assertFalse(control.setRoute(-1));
        assertEquals(-15, control.setDiagnosticEffect(2, true));
        assertEquals(1, control.setDiagnosticEffect(1, false));

        control.stop();
        // Once stopped, reads answer -1 rather than 0.
        assertEquals(-1, control.readFrameForWorker());
        control.close();
        until(SharedVoiceCapture::isCaptureReleased);
    }

    @Test
    public void captureKeepsEverySampleAtALowRate() {
        SharedVoiceCaptureControl control = startCapture(8000, false);
        // 1600 bytes is 100 frames of 8 samples at 8 kHz, so the ramp is checked across 99 frame
        // boundaries.
        ByteBuffer samples = ByteBuffer.allocate(1600);
        byte[] frame = new byte[16];
        try {
            until(() -> {
                // Reads go on while frames come back full and space remains; a short read ends the
                // pass, until retries, and what was already put is kept.
                while (samples.hasRemaining() && control.readFrameBytes(frame) == 16) {
                    samples.put(frame);
                }
                return !samples.hasRemaining();
            });
            assertRamp(samples, 1600);
        } finally {
            control.close();
            until(SharedVoiceCapture::isCaptureReleased);
        }
    }

    @Test
    public void captureNeedsThePermission() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        SharedVoiceCaptureControl control = startCapture(48000, false);
        // A fixed sleep, since the check is that nothing arrives, which no wait condition can
        // signal.
        Thread.sleep(500);
        assertTrue(control.readFrameForWorker() <= 0);
        assertFalse(control.isRunning());
        control.close();
        until(SharedVoiceCapture::isCaptureReleased);
    }

    @Test
    public void startStatusPrefersTheBottomMicrophone() {
        AudioDeviceInfo bottom = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 7);
        // The port fields are set by reflection so that the device presents as a source port of
        // the built-in mic type with the address "bottom".
        Object port = ReflectionHelpers.getField(bottom, "mPort");
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE);
        ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC);
        ReflectionHelpers.setField(port, "mAddress", "bottom");
        shadowOf(audioManager).setInputDevices(List.of(bottom));
        shadowOf(audioManager).setAvailableCommunicationDevices(
                List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1)));
        SharedVoiceCaptureControl control = startCapture(48000, true);
        try {
            // The last figure is the id of the recorder's preferred device.
            until(() -> {
                long[] route = control.getDiagnosticInputRoute();
                return route != null && route[8] == 7;
            });
        } finally {
            control.close();
            until(SharedVoiceCapture::isCaptureReleased);
        }
    }

    private static byte[] pcmFrame() {
        byte[] frame = new byte[1920];
        for (int i = 0; i < frame.length; i++) {
            // Byte i is the low eight bits of 7i+1, so the frame differs from the zeros played
            // when muted: i=0 gives 1, and i=37 gives 260, stored as 4.
            frame[i] = (byte) (i * 7 + 1);
        }
        return frame;
    }

    /**
     * The speaker the output chooses. Robolectric's track refuses every preferred device, so it is
     * the one whose id the output already holds.
     */
    private void chosenSpeaker() {
        AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 0);
        shadowOf(audioManager).setOutputDevices(List.of(speaker));
        ShadowAudioTrack.setRoutedDevice(speaker);
    }

    @Test
    public void outputPlaysOnlyOnTheChosenDevice() {
        chosenSpeaker();
        SharedVoiceOutput output = new SharedVoiceOutput(activity, 1);
        byte[] frame = pcmFrame();
        assertEquals(1920, output.write(frame));
        assertArrayEquals(frame, played.get(played.size() - 1));

        // A routed device id other than the chosen 0 still gets a full-length answer, but zeros
        // are played and diagnostics entry 7 reads 1.
        ShadowAudioTrack.setRoutedDevice(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 8));
        assertEquals(1920, output.write(frame));
        assertArrayEquals(new byte[1920], played.get(played.size() - 1));
        assertEquals(1, output.getDiagnostics()[7]);

        // A 960-byte write is refused with -2, the same answer as the write after close.
        assertEquals(-2, output.write(new byte[960]));
        assertFalse(output.setRoute(5));
        output.close();
        assertEquals(-2, output.write(frame));
    }

    @Test
    public void outputFollowsTheCaptureSessionsFocus() {
        chosenSpeaker();
        // The next focus request fails, so until the listener is driven by hand, writes answer 0
        // and play nothing.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        SharedVoiceCaptureControl control = startCapture(48000, false);
        SharedVoiceOutput output = new SharedVoiceOutput(activity, 1);
        byte[] frame = pcmFrame();
        assertEquals(0, output.write(frame));

        // The last focus request's listener is called directly to act as the system's focus
        // changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(AudioFocusController::canPlay);
        assertEquals(1920, output.write(frame));
        assertArrayEquals(frame, played.get(played.size() - 1));

        // A loss bumps the focus generation, and from then on writes are dropped again: 0 is
        // returned and played does not grow.
        long generation = AudioFocusController.getGeneration();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(AudioFocusController.getGeneration() > generation);
        int playedBefore = played.size();
        assertEquals(0, output.write(frame));
        assertEquals(playedBefore, played.size());

        output.close();
        control.close();
        until(SharedVoiceCapture::isCaptureReleased);
    }

    @Test
    public void headsetIsAWiredOrScoDevice() {
        shadowOf(audioManager).setAvailableCommunicationDevices(
                List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 1)));
        // A speaker alone is no headset; a wired headset or a Bluetooth SCO device each count.
        assertFalse(SharedVoiceCapture.hasConnectedHeadset(activity));
        shadowOf(audioManager).setAvailableCommunicationDevices(
                List.of(device(AudioDeviceInfo.TYPE_WIRED_HEADSET, 2)));
        assertTrue(SharedVoiceCapture.hasConnectedHeadset(activity));
        shadowOf(audioManager).setAvailableCommunicationDevices(
                List.of(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, 3)));
        assertTrue(SharedVoiceCapture.hasConnectedHeadset(activity));
    }
}
