/*
 * Plays fixed 20 ms frames of 48 kHz mono 16-bit PCM through one streaming AudioTrack pinned to a
 * chosen output device. Each write first consults AudioFocusController's static state, pausing and
 * flushing whenever playback is not allowed or the focus generation has moved. It then applies the
 * duck volume and, at most every 250 ms, re-selects and applies the device. While the track is not
 * on that device, the frame is replaced with silence. Otherwise it joins a four-slot ring of
 * timestamped blocks that is drained with non-blocking writes.
 */
package com.weldevia.sharedvoice;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

public final class SharedVoiceOutput {
    /**
     * 1920 bytes is 960 two-byte samples, which is 20 ms at 48000 Hz; write accepts only frames of
     * exactly this size.
     */
    private static final int PCM_FRAME_SIZE = 1920;
    private static final int OUTPUT_RING_SIZE = 4;
    /**
     * Route codes accepted by setRoute. For 0, selectDevice prefers wired, then USB, then
     * Bluetooth, then the speaker; 4 passes the range check and is handled the same way as 0.
     */
    private static final int ROUTE_BLUETOOTH = 3;
    private static final int ROUTE_SPEAKER = 1;
    private static final int ROUTE_EARPIECE = 2;
    private static final int ROUTE_SYSTEM = 0;
    private static final int ROUTE_MAX = 4;
    private static final int SAMPLE_RATE = 48000;

    private AudioTrack audioTrack;
    private final AudioManager audioManager;
    /**
     * Four slots of one frame each. Per slot, blockFill holds the bytes already handed to the
     * track and blockTimeMs holds the enqueue time.
     */
    private final byte[][] ringBuffer = new byte[OUTPUT_RING_SIZE][PCM_FRAME_SIZE];
    private final int[] blockFill = new int[OUTPUT_RING_SIZE];
    private final long[] blockTimeMs = new long[OUTPUT_RING_SIZE];
    /**
     * Zero-filled, so one write of it plays 20 ms of silence.
     */
    private final byte[] silenceBuffer = new byte[PCM_FRAME_SIZE];
    /**
     * The queue holds queueCount blocks starting at readIndex, wrapping modulo OUTPUT_RING_SIZE.
     */
    private int queueCount;
    private int readIndex;
    private boolean allowBluetooth;
    /**
     * True when the track has no preferred device and the system routes to a Bluetooth sink; route
     * matching then also accepts the same address.
     */
    private boolean systemRoutedBluetooth;
    /**
     * Limits the pause-flush-play kick for system-routed Bluetooth to one, until the route matches
     * or a device is applied.
     */
    private boolean restartPending;
    /**
     * Id of the applied device, or -1 after checkRoute found nothing usable, which makes
     * matchesRoute fail.
     */
    private int deviceId;
    private String bluetoothAddress = "";
    private int routeType = ROUTE_SYSTEM;
    /**
     * The track is paused waiting for permission; the next allowed write calls play.
     */
    private boolean pendingStart;
    /**
     * checkRoute does nothing before this elapsedRealtime value; 0 forces a check on the next
     * write.
     */
    private long nextRouteCheckMs;
    private long partialWriteCount;
    private long stallCount;
    private long dropCount;
    private long unroutedCount;

    /**
     * 80 ms equals four 20 ms frames, the ring's capacity.
     */
    private static final int OUTPUT_QUEUE_MAX_MS = 80;

    /**
     * -1 never equals a scale from getVolumeScale, so the first write always sets the volume.
     */
    private float currentVolume = -1f;
    /**
     * Focus generation seen at the last start; a mismatch in write means focus was lost or a
     * controller was released in between.
     */
    private long startGeneration;

    public SharedVoiceOutput(Activity activity, int route) {
        this(activity, route, true);
    }

    /**
     * Throws IllegalStateException when the audio service, buffer size, track setup or route
     * fails; a created track is released before the exception propagates. The buffer is at least
     * two frames, so a smaller minimum becomes 3840 bytes. Without permission to play, setRoute
     * only records the route and the track stays paused with pendingStart set.
     */
    public SharedVoiceOutput(Activity activity, int route, boolean allowBluetooth) {
        startGeneration = AudioFocusController.getGeneration();
        this.allowBluetooth = allowBluetooth;
        audioManager = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
        if (audioManager == null) {
            throw new IllegalStateException("Audio manager unavailable");
        }
        int minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );
        if (minBuffer <= 0) {
            throw new IllegalStateException("Media output unsupported");
        }
        AudioTrack track = new AudioTrack(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                new AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                Math.max(minBuffer, PCM_FRAME_SIZE * 2),
                AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE
        );
        try {
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new IllegalStateException("Media output initialization failed");
            }
            audioTrack = track;
            if (!setRoute(route)) {
                throw new IllegalStateException("Output device unavailable");
            }
            if (AudioFocusController.canPlay()) {
                track.play();
            } else {
                pendingStart = true;
            }
        } catch (RuntimeException exception) {
            audioTrack = null;
            track.release();
            throw exception;
        }
    }

    /**
     * Raises the calling thread to audio priority; call it on the thread that will call write.
     */
    public void enterThread() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
    }

    /**
     * Order: requested route, device id, actual route code, queued blocks, then the partial-write,
     * stall, drop and unrouted counters.
     */
    public synchronized long[] getDiagnostics() {
        return new long[]{
                routeType,
                deviceId,
                getActualRoute(),
                queueCount,
                partialWriteCount,
                stallCount,
                dropCount,
                unroutedCount
        };
    }

    public synchronized boolean isRouteConfirmed() {
        return matchesRoute(audioTrack == null ? null : audioTrack.getRoutedDevice());
    }

    /**
     * Re-applies the current route with Bluetooth either left to the system or pinned; on failure
     * or exception the previous setting is restored. While playback is not allowed, setRoute
     * succeeds without touching the device.
     */
    public synchronized boolean setDiagnosticSystemBluetooth(boolean enabled) {
        if (audioTrack == null) {
            return false;
        }
        boolean previous = allowBluetooth;
        allowBluetooth = enabled;
        try {
            if (setRoute(routeType)) {
                return true;
            }
            allowBluetooth = previous;
            return false;
        } catch (RuntimeException exception) {
            allowBluetooth = previous;
            throw exception;
        }
    }

    /**
     * Discards queued blocks and the track's buffered data. The track restarts only if playback is
     * allowed; otherwise the next allowed write starts it.
     */
    public synchronized void flush() {
        resetQueue();
        if (audioTrack == null) {
            return;
        }
        audioTrack.pause();
        audioTrack.flush();
        if (AudioFocusController.canPlay()) {
            audioTrack.play();
        } else {
            pendingStart = true;
        }
    }

    /**
     * Maps the routed device's type to a route code. Wired, USB and other types report
     * ROUTE_SYSTEM, and -1 means closed or not yet routed.
     */
    public synchronized int getActualRoute() {
        if (audioTrack == null) {
            return -1;
        }
        AudioDeviceInfo device = audioTrack.getRoutedDevice();
        if (device == null) {
            return -1;
        }
        int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
            return ROUTE_SPEAKER;
        }
        if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
            return ROUTE_EARPIECE;
        }
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
            return ROUTE_BLUETOOTH;
        }
        return ROUTE_SYSTEM;
    }

    /**
     * Returns false when closed, out of range, or when no matching device exists or
     * setPreferredDevice fails; routeType then keeps its old value. Resetting nextRouteCheckMs
     * makes the next write verify the route at once.
     */
    public synchronized boolean setRoute(int route) {
        if (audioTrack == null || route < ROUTE_SYSTEM || route > ROUTE_MAX) {
            return false;
        }
        // Without focus the route is only remembered and applied on the next check.
        if (!AudioFocusController.canPlay()) {
            routeType = route;
            return true;
        }
        AudioDeviceInfo selectedDevice = selectDevice(route);
        if (selectedDevice == null) {
            return false;
        }
        if (!applyDevice(selectedDevice)) {
            return false;
        }
        routeType = route;
        nextRouteCheckMs = 0L;
        return true;
    }

    /**
     * Returns -2 for a closed output, a null or wrongly sized frame, or an impossible write count,
     * and 0 when playback is not allowed. A negative AudioTrack error is passed through as is.
     * Otherwise it returns the frame size, even when the frame was dropped or is still queued.
     */
    public synchronized int write(byte[] audioPcm) {
        if (audioTrack == null || audioPcm == null || audioPcm.length != PCM_FRAME_SIZE) {
            return -2;
        }
        long generation = AudioFocusController.getGeneration();
        boolean canPlay = AudioFocusController.canPlay();
        // Example: the generation moved from 5 to 6 and playing is allowed again. The queue is
        // cleared, the track paused and flushed, startGeneration becomes 6, and play resumes below
        // in the same call. If play is still not allowed and a start is already pending for this
        // generation, the pause and flush are not repeated.
        if (!canPlay || generation != startGeneration) {
            resetQueue();
            if (!pendingStart || generation != startGeneration) {
                audioTrack.pause();
                audioTrack.flush();
            }
            pendingStart = true;
            startGeneration = generation;
            if (!canPlay) {
                return 0;
            }
        }
        if (pendingStart) {
            nextRouteCheckMs = 0L;
            audioTrack.play();
            pendingStart = false;
        }
        float targetVolume = AudioFocusController.getVolumeScale();
        if (targetVolume != currentVolume) {
            audioTrack.setVolume(targetVolume);
            currentVolume = targetVolume;
        }
        // The route check may re-apply the device, which itself flushes and restarts the track.
        long nowMs = SystemClock.elapsedRealtime();
        checkRoute(nowMs);
        AudioDeviceInfo actualDevice = audioTrack.getRoutedDevice();
        if (!matchesRoute(actualDevice)) {
            // Not yet on the chosen device: drop queued audio and feed silence instead.
            resetQueue();
            unroutedCount++;
            // Only one pause-flush-play kick per mismatch period for system-routed Bluetooth.
            if (systemRoutedBluetooth && !restartPending) {
                audioTrack.pause();
                audioTrack.flush();
                audioTrack.play();
                restartPending = true;
            }
            int silentWritten = audioTrack.write(
                    silenceBuffer,
                    0,
                    silenceBuffer.length,
                    AudioTrack.WRITE_NON_BLOCKING
            );
            // Reports the full frame as consumed even though only silence was written.
            return silentWritten < 0 ? silentWritten : PCM_FRAME_SIZE;
        }
        restartPending = false;
        // Discard blocks that have waited too long, then make room for the new one.
        while (queueCount > 0
                && nowMs - blockTimeMs[readIndex] > OUTPUT_QUEUE_MAX_MS) {
            dequeueBlock();
            dropCount++;
        }
        // If the ring is still full, the oldest block makes room. Example of the age rule above:
        // at 1000 ms with head blocks stamped 900 and 950, the 900 block (100 ms old) is dropped
        // and the 950 block stays.
        if (queueCount == OUTPUT_RING_SIZE) {
            dequeueBlock();
            dropCount++;
        }
        // Example: readIndex 3 with 2 blocks queued stores into slot (3 + 2) % 4 = 1.
        int storeIndex = (readIndex + queueCount) % OUTPUT_RING_SIZE;
        System.arraycopy(
                audioPcm,
                0,
                ringBuffer[storeIndex],
                0,
                PCM_FRAME_SIZE
        );
        blockFill[storeIndex] = 0;
        blockTimeMs[storeIndex] = nowMs;
        queueCount++;
        // At most eight writes per call. A zero-byte write means the track is full, so the
        // remaining blocks wait for later calls.
        for (int attempt = 0; queueCount > 0 && attempt < OUTPUT_RING_SIZE * 2; attempt++) {
            byte[] block = ringBuffer[readIndex];
            int offset = blockFill[readIndex];
            int remaining = PCM_FRAME_SIZE - offset;
            int written = audioTrack.write(block, offset, remaining, AudioTrack.WRITE_NON_BLOCKING);
            if (written < 0) {
                return written;
            }
            if (written == 0) {
                stallCount++;
                break;
            }
            // Counts must be even because samples are two bytes. A partial write leaves its offset
            // in blockFill so the next write resumes there.
            if (written > remaining || (written & 1) != 0) {
                return -2;
            }
            if (written < remaining) {
                partialWriteCount++;
            }
            blockFill[readIndex] += written;
            if (blockFill[readIndex] == PCM_FRAME_SIZE) {
                dequeueBlock();
            }
        }
        return PCM_FRAME_SIZE;
    }

    /**
     * Clearing audioTrack first makes later calls return early; release runs even if pause or
     * flush throws.
     */
    public synchronized void close() {
        resetQueue();
        AudioTrack track = audioTrack;
        if (track == null) {
            return;
        }
        audioTrack = null;
        try {
            track.pause();
            track.flush();
        } finally {
            track.release();
        }
    }

    /**
     * Only the indices are reset. Slot contents are overwritten on the next enqueue, which also
     * clears that slot's blockFill.
     */
    private void resetQueue() {
        queueCount = 0;
        readIndex = 0;
    }

    private void dequeueBlock() {
        readIndex = (readIndex + 1) % OUTPUT_RING_SIZE;
        queueCount--;
    }

    /**
     * Speaker and earpiece routes return that exact device or null. For each type, the first sink
     * in the platform's list wins.
     */
    private AudioDeviceInfo selectDevice(int selectedRoute) {
        AudioDeviceInfo[] devices = audioManager.getDevices(
                AudioManager.GET_DEVICES_OUTPUTS
        );
        if (selectedRoute == ROUTE_SPEAKER) {
            return findSinkByType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
        if (selectedRoute == ROUTE_EARPIECE) {
            return findSinkByType(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        }
        // Wired and USB outputs first, unless Bluetooth was asked for; then Bluetooth, then the speaker.
        AudioDeviceInfo selected = null;
        if (selectedRoute != ROUTE_BLUETOOTH) {
            selected = findSinkByType(devices, AudioDeviceInfo.TYPE_WIRED_HEADSET);
            if (selected == null) {
                selected = findSinkByType(devices, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
            }
            if (selected == null) {
                selected = findSinkByType(devices, AudioDeviceInfo.TYPE_USB_HEADSET);
            }
            if (selected == null) {
                selected = findSinkByType(devices, AudioDeviceInfo.TYPE_USB_DEVICE);
            }
        }
        if (selected == null) {
            selected = findSinkByType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
        }
        if (selected == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            selected = findSinkByType(devices, AudioDeviceInfo.TYPE_BLE_HEADSET);
        }
        if (selected == null) {
            selected = findSinkByType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        }
        if (selected != null) {
            return selected;
        }
        return findSinkByType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    /**
     * Does nothing when the same device is already applied in the same mode. Otherwise it flushes,
     * sets or clears the preferred device, and restarts the track even if that call throws; state
     * is recorded only on success.
     */
    private boolean applyDevice(AudioDeviceInfo device) {
        // For Bluetooth sinks the system may pick the device itself (no preferred device).
        boolean leaveToSystem = allowBluetooth && isBluetoothSink(device);
        if (device.getId() == deviceId && systemRoutedBluetooth == leaveToSystem) {
            return true;
        }
        resetQueue();
        audioTrack.pause();
        audioTrack.flush();
        boolean applied;
        try {
            applied = audioTrack.setPreferredDevice(leaveToSystem ? null : device);
        } finally {
            audioTrack.play();
        }
        if (applied) {
            deviceId = device.getId();
            systemRoutedBluetooth = leaveToSystem;
            bluetoothAddress = leaveToSystem ? validBluetoothAddress(device) : "";
            restartPending = false;
        }
        return applied;
    }

    /**
     * Returns the first sink of the given type in array order, or null.
     */
    private static AudioDeviceInfo findSinkByType(
            AudioDeviceInfo[] devices,
            int type
    ) {
        for (AudioDeviceInfo device : devices) {
            if (device.isSink() && device.getType() == type) {
                return device;
            }
        }
        return null;
    }

    private static boolean isBluetoothSink(AudioDeviceInfo device) {
        if (device == null || !device.isSink()) {
            return false;
        }
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && type == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * A deviceId of -1 from a failed route check never matches. Under system routing, a Bluetooth
     * device with a different id still matches when its validated address equals the stored one,
     * ignoring case, so another device entry for the same headset is accepted.
     */
    private boolean matchesRoute(AudioDeviceInfo device) {
        if (device == null || deviceId < 0) {
            return false;
        }
        if (device.getId() == deviceId) {
            return true;
        }
        return systemRoutedBluetooth
                && isBluetoothSink(device)
                && bluetoothAddress.length() != 0
                && bluetoothAddress.equalsIgnoreCase(validBluetoothAddress(device));
    }

    /**
     * Returns the address only for Bluetooth sinks on API 28 and later, only in the form
     * XX:XX:XX:XX:XX:XX with hex digits, and only if it is not one of the three fixed values
     * rejected below. Otherwise it returns empty, which matchesRoute treats as having no address.
     */
    private static String validBluetoothAddress(AudioDeviceInfo device) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !isBluetoothSink(device)) {
            return "";
        }
        String address = device.getAddress();
        if (address == null
                || address.length() != 17
                || "00:00:00:00:00:00".equals(address)
                || "02:00:00:00:00:00".equals(address)
                || "FF:FF:FF:FF:FF:FF".equalsIgnoreCase(address)) {
            return "";
        }
        for (int i = 0; i < address.length(); i++) {
            char value = address.charAt(i);
            // Example: in A1:B2:C3:D4:E5:F6, positions 2, 5, 8, 11 and 14 (where i % 3 == 2) must
            // be colons and all others hex digits.
            boolean separatorPosition = i % 3 == 2;
            boolean valid = separatorPosition
                    ? value == ':'
                    : (value >= '0' && value <= '9')
                    || (value >= 'a' && value <= 'f')
                    || (value >= 'A' && value <= 'F');
            if (!valid) {
                return "";
            }
        }
        return address;
    }

    /**
     * Runs at most every 250 ms. If no device is found or it cannot be applied, the track is
     * flushed and restarted once. deviceId -1 then makes writes emit silence until a later check
     * succeeds.
     */
    private void checkRoute(long nowMs) {
        if (nowMs < nextRouteCheckMs) {
            return;
        }
        nextRouteCheckMs = nowMs + 250L;
        AudioDeviceInfo selectedDevice = selectDevice(routeType);
        if (selectedDevice != null && applyDevice(selectedDevice)) {
            return;
        }
        if (deviceId != -1) {
            resetQueue();
            audioTrack.pause();
            audioTrack.flush();
            audioTrack.play();
        }
        deviceId = -1;
    }
}
