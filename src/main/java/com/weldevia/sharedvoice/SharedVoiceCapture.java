/*
 * Captures mono 16-bit PCM from an AudioRecord on a dedicated thread into a ring buffer that
 * callers drain one fixed-size chunk at a time. It also steers call audio (communication mode,
 * speaker, earpiece, wired or Bluetooth route) and the recorder's echo, noise and gain effects. A
 * static lock lets one instance own capture at a time: start acquires it and opens a route session
 * that saves the prior audio state, starts an AudioFocusController and registers device listeners.
 * It then creates the recorder, applies route, preferred input and effects, and launches
 * captureLoop. Device, SCO and communication-device callbacks bump routeGeneration and re-apply
 * the requested route under routeLock, and once stop is requested cleanup frees the recorder,
 * restores the saved audio state and releases the instance.
 */
package com.weldevia.sharedvoice;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two locks split the state: routeLock covers the recorder, effects, route session and listener
 * fields, and bufferLock covers the ring buffer and level counters. The shown code takes
 * bufferLock inside routeLock (getCaptureStats, cleanupCapture) and never the reverse, and takes
 * instanceLock only as the innermost lock. New code should keep that order to avoid deadlock.
 */
public final class SharedVoiceCapture {
    private static final String TAG = "SharedVoiceCapture";

    /**
     * Effect ids accepted by setEffectEnabled; any other value makes it return -15. Gain control
     * has no id here because it has its own setter.
     */
    private static final int EFFECT_AEC = 0;
    private static final int EFFECT_NS = 1;

    /**
     * Route codes passed by callers and stored in requestedRoute. normalizeRoute turns any other
     * integer into ROUTE_AUTO, and routeName gives the label used in routeStatus.
     */
    private static final int ROUTE_AUTO = 0;
    private static final int ROUTE_SPEAKER = 1;
    private static final int ROUTE_EARPIECE = 2;
    private static final int ROUTE_BLUETOOTH = 3;
    private static final int ROUTE_WIRED = 4;

    /**
     * Guards activeInstance, the one instance allowed to capture at a time in the process.
     * acquireInstance claims it and clearFinishedInstance frees it.
     */
    private static final Object instanceLock = new Object();
    /**
     * captureLoop gives up when reads keep returning zero samples for this long.
     */
    private static final long readStallTimeoutNanos = TimeUnit.SECONDS.toNanos(2);
    private static SharedVoiceCapture activeInstance;

    private final Activity activity;
    private final AudioManager audioManager;
    private final int sampleRate;
    /**
     * Samples handed out by each readBytes/readChunk call, and the step by which the ring drops
     * old data; at least 1.
     */
    private final int framesPerChunk;
    private final int channelCount;
    private final Object routeLock = new Object();
    private final Object bufferLock = new Object();
    private int audioSource;
    /**
     * Circular sample store shared by the capture thread (the writer) and readers. readHead is the
     * next sample to hand out, writeHead the next free slot, and availableSamples the count
     * between them. A full ring and an empty ring both have readHead == writeHead, so the count is
     * what tells them apart.
     */
    private short[] ringBuffer;
    private int readHead;
    private int writeHead;
    private int availableSamples;
    /**
     * These fields are read by the capture thread, callbacks and callers without a shared lock,
     * hence volatile. stopRequested is the one-way switch that makes cleanup restore audio state
     * and release the instance.
     */
    private volatile boolean capturing;
    private volatile boolean stopRequested;
    private volatile boolean instanceReleased;
    private volatile Thread captureThread;
    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private NoiseSuppressor noiseSuppressor;
    private AutomaticGainControl gainControl;
    private AudioFocusController focusController;
    private Runnable routeChangedCallback;
    private Runnable stateChangedCallback;
    private Handler handler;
    /**
     * Last known enabled states of the three effects. setupEffects, the setters and
     * getCaptureStats refresh them from the effects themselves.
     */
    private boolean aecEnabled;
    private boolean nsEnabled;
    private boolean agcEnabled;
    /**
     * Number of times writeToRing discarded buffered audio to make room; reset when a recorder
     * starts.
     */
    private int overrunCount;
    /**
     * Audio state captured by startRouteSession before the session changes anything, so that
     * restoreAudioState can put speakerphone and SCO back.
     */
    private boolean speakerphoneWasOn;
    private boolean scoWasOn;
    /**
     * Used before Android 12 only. Holds whether the Bluetooth headset profile was connected at
     * the last check, so onDevicesChanged can spot a connect or disconnect that the device list
     * alone may not show.
     */
    private boolean legacyHeadsetConnected;
    /**
     * True when this instance has called startBluetoothSco and not stopped it since. It keeps
     * repeated route applications from restarting SCO, and it is cleared when SCO is reported
     * disconnected.
     */
    private boolean scoStarted;
    /**
     * True between startRouteSession and restoreAudioState. Listeners and route changes act only
     * while it is set, and restoreAudioState does nothing without it.
     */
    private boolean routeSessionStarted;
    /**
     * Set when this instance switched the mode to MODE_IN_COMMUNICATION, so that only a mode
     * change made here is undone on focus loss or restore.
     */
    private boolean modeChangedByUs;
    /**
     * Set when focus loss undid the route. The next time updateRouteSession re-enters
     * communication mode, it re-applies the route with a forced refresh.
     */
    private boolean forceRouting;
    /**
     * Whether the last route attempt took effect. A false value lets onDevicesChanged and
     * updateRouteSession retry even when no device changed.
     */
    private boolean routeApplied;
    /**
     * Text such as "Speaker:legacy" or "Bluetooth:<device>:true" that describes the last route
     * attempt.
     */
    private String routeStatus = "unknown";
    /**
     * Mode seen when the route session started. restoreAudioState returns to it only when it was
     * MODE_IN_COMMUNICATION, and otherwise returns to MODE_NORMAL.
     */
    private int savedMode = AudioManager.MODE_NORMAL;
    /**
     * totalSamples and blockCount accumulate over a recording. lastReadCount is the latest read
     * result, which may be zero or a negative error. peakLevel and rmsLevel describe only the
     * latest read. All of them are guarded by bufferLock.
     */
    private long totalSamples;
    private int blockCount;
    private int peakLevel;
    private int rmsLevel;
    private int lastReadCount;
    /**
     * Result of the last gain-control setup or change, using the codes of setAgcEnabled. -10 means
     * no effect has been set up since the last release.
     */
    private int agcStatus = -10;
    /**
     * Route the caller asked for, kept so that device changes, retries and focus regain can
     * re-apply it.
     */
    private int requestedRoute = ROUTE_AUTO;
    private boolean bluetoothAvailable;
    /**
     * updateRouteSession retries an unapplied route at most three times, each no sooner than
     * routeRetryDeadline (250 ms after the previous attempt).
     */
    private int retryCount;
    private long routeRetryDeadline;
    /**
     * preferPrimaryInput is the caller's wish for the bottom built-in microphone.
     * preferredInputSet records that a non-null preferred device is currently set on the recorder
     * and may need clearing, and preferredDeviceId is that device's id or 0.
     */
    private boolean preferPrimaryInput;
    private boolean preferredInputSet;
    private int preferredDeviceId;
    /**
     * Last applyPreferredInput result code; 1 means no recorder exists.
     */
    private int primaryInputResult = 1;
    private AudioDeviceCallback deviceCallback;
    /**
     * Sorted id/type pairs of all audio devices at the last successful route application. It is
     * compared against a fresh snapshot to tell a real device change from a repeated callback.
     */
    private long[] lastDeviceSnapshot;
    private BroadcastReceiver scoReceiver;
    /**
     * Removes the Android 12+ communication-device and mode listeners; null when they are not
     * registered.
     */
    private Runnable commListenerRemover;
    /**
     * Latest Bluetooth SCO audio state from the legacy receiver. Before Android 12, getRouteInfo
     * treats a Bluetooth route as ready only when this is SCO_AUDIO_STATE_CONNECTED.
     */
    private volatile int scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
    /**
     * Incremented whenever the SCO state, the communication device or the device list changes. A
     * poller can compare it with an earlier value to notice that the route moved.
     */
    private volatile int routeGeneration;

    /**
     * Only stores configuration and sizes the ring. No audio, route or instance state is touched
     * until start or beginRouteSession.
     */
    public SharedVoiceCapture(
            Activity activity,
            int sampleRate,
            int chunkMillis,
            int channelCount,
            int audioSource) {
        this.activity = activity;
        // May be null, which is why several route methods check it before use.
        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        this.sampleRate = sampleRate;
        // Example: 16000 Hz with 20 ms chunks gives 16000 * 20 / 1000 = 320 samples per chunk. A
        // zero or negative chunk length still yields 1.
        this.framesPerChunk = Math.max(1, sampleRate * chunkMillis / 1000);
        this.channelCount = Math.max(1, channelCount);
        this.audioSource = sanitizeAudioSource(audioSource);
        // The ring holds eight reads (see captureLoop) for each channel, so a reader that falls a
        // little behind loses nothing. writeToRing drops the oldest chunks when a new read does
        // not fit.
        this.ringBuffer =
                new short[
                        Math.max(framesPerChunk, 256) * 8
                                * this.channelCount];
    }

    /**
     * Label for routeStatus: the product name, or the numeric device type when the name is null,
     * and "none" when there is no device.
     */
    private String describeDevice(AudioDeviceInfo device) {
        if (device == null) {
            return "none";
        }
        CharSequence productName = device.getProductName();
        return productName == null ? String.valueOf(device.getType()) : productName.toString();
    }

    /**
     * Looks for a built-in source microphone whose address is "bottom", and returns null before
     * Android 9, where the address is not queried. Null also means there is no such microphone, in
     * which case applyPreferredInput reports -21.
     */
    private AudioDeviceInfo findBottomMicrophone() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        AudioDeviceInfo[] inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        AudioDeviceInfo selected = null;
        for (AudioDeviceInfo input : inputs) {
            if (!input.isSource()
                    || input.getType() != AudioDeviceInfo.TYPE_BUILTIN_MIC
                    || !"bottom".equalsIgnoreCase(input.getAddress())) {
                continue;
            }
            // More than one bottom microphone is ambiguous.
            if (selected != null) {
                return null;
            }
            selected = input;
        }
        return selected;
    }

    /**
     * Returns the first device of the given type in array order, or null. Callers chain several
     * calls to express a preference order.
     */
    private AudioDeviceInfo findDeviceByType(AudioDeviceInfo[] devices, int type) {
        for (AudioDeviceInfo device : devices) {
            if (device.getType() == type) {
                return device;
            }
        }
        return null;
    }

    /**
     * On Android 12 and later, true when the system offers a Bluetooth SCO or BLE headset as a
     * communication device. Earlier versions fall back to isBluetoothHeadsetConnected. False when
     * there is no AudioManager.
     */
    private boolean hasBluetoothCommDevice() {
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo[] devices =
                    audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
            return findDeviceByType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO) != null
                    || findDeviceByType(devices, AudioDeviceInfo.TYPE_BLE_HEADSET) != null;
        }
        return isBluetoothHeadsetConnected(audioManager);
    }

    /**
     * Prefers the adapter's headset-profile state: when an adapter exists and can be queried, its
     * answer is returned as is. Only when there is no adapter, or the query throws
     * SecurityException, does it look for a Bluetooth SCO output device instead.
     */
    private static boolean isBluetoothHeadsetConnected(AudioManager audioManager) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                return adapter.isEnabled()
                        && adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                        == BluetoothProfile.STATE_CONNECTED;
            }
        } catch (SecurityException ignored) {
        }
        for (AudioDeviceInfo device :
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any output is a wired or USB headset or device, as isWiredDeviceType defines it.
     */
    private static boolean hasWiredHeadset(AudioManager audioManager) {
        for (AudioDeviceInfo device :
                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (isWiredDeviceType(device.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on Android 12+ only. It asks which device selectCommunicationDevice would pick for the
     * route and checks whether that device is Bluetooth. Under ROUTE_AUTO a connected wired
     * headset wins, so this returns false even with Bluetooth present. Under ROUTE_BLUETOOTH with
     * no Bluetooth device, the pick falls back to the speaker, which is also false.
     */
    private boolean isBluetoothRouteAvailable(int route) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audioManager == null) {
            return false;
        }
        AudioDeviceInfo device = selectCommunicationDevice(normalizeRoute(route));
        return device != null
                && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /**
     * BLE headsets count only on Android 12 and later; on earlier versions only the SCO type
     * counts as Bluetooth.
     */
    private static boolean isBluetoothDevice(AudioDeviceInfo device) {
        if (device == null) {
            return false;
        }
        return device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET;
    }

    /**
     * USB devices and USB headsets are treated as wired for routing and headset detection.
     */
    private static boolean isWiredDeviceType(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    // Accepts only the supported recording sources; anything else falls back to voice communication.
    private int sanitizeAudioSource(int source) {
        if (source == MediaRecorder.AudioSource.MIC
                || source == MediaRecorder.AudioSource.VOICE_RECOGNITION
                || source == MediaRecorder.AudioSource.VOICE_COMMUNICATION
                || source == MediaRecorder.AudioSource.DEFAULT) {
            return source;
        }
        return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    /**
     * Keeps the four explicit routes; every other value becomes ROUTE_AUTO.
     */
    private int normalizeRoute(int route) {
        if (route == ROUTE_EARPIECE
                || route == ROUTE_SPEAKER
                || route == ROUTE_WIRED
                || route == ROUTE_BLUETOOTH) {
            return route;
        }
        return ROUTE_AUTO;
    }

    /**
     * Runs the state callback on whatever thread reported the change, and not at all once stop has
     * been requested.
     */
    private void notifyStateChanged() {
        if (!stopRequested && stateChangedCallback != null) {
            stateChangedCallback.run();
        }
    }

    /**
     * Packs each device into one long and sorts the array, so two snapshots compare equal when the
     * same devices are present in any order. For example, id 5 and type 2 become
     * 0x0000000500000002.
     */
    private long[] snapshotDevices() {
        AudioDeviceInfo[] devices =
                audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
        long[] snapshot = new long[devices.length];
        for (int index = 0; index < devices.length; index++) {
            // Device id in the high word, device type in the low word.
            snapshot[index] =
                    ((long) devices[index].getId() << 32)
                            | (devices[index].getType() & 0xffffffffL);
        }
        Arrays.sort(snapshot);
        return snapshot;
    }

    /**
     * Shared reaction to device-list callbacks and legacy Bluetooth broadcasts. It ignores events
     * outside a route session, after a stop request or while focus is away. Otherwise it compares
     * device and headset state with the last known values. It re-applies the requested route only
     * when something changed or the previous attempt did not take effect, and any failure marks
     * the route unapplied so the next event retries.
     */
    private void onDevicesChanged() {
        synchronized (routeLock) {
            if (!routeSessionStarted || stopRequested || isRouteTransitioning()) {
                return;
            }
            try {
                long[] currentSnapshot = snapshotDevices();
                boolean devicesChanged = !Arrays.equals(lastDeviceSnapshot, currentSnapshot);
                // On Android 12 and later both flags stay false, so only the device snapshot
                // decides.
                boolean legacyHeadsetNow = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        && isBluetoothHeadsetConnected(audioManager);
                boolean headsetChanged =
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                                && legacyHeadsetConnected != legacyHeadsetNow;
                legacyHeadsetConnected = legacyHeadsetNow;
                // A headset that just disconnected takes its SCO link with it. Clearing scoStarted
                // lets the next legacy Bluetooth route start SCO again.
                if (headsetChanged && !legacyHeadsetNow) {
                    scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
                    scoStarted = false;
                }
                // Nothing new and the route already in place: re-applying is skipped so a repeated
                // callback does not reset a working route.
                if (routeApplied && !devicesChanged && !headsetChanged) {
                    return;
                }
                // A route retry without any device change does not count as a new generation.
                if (devicesChanged || headsetChanged) {
                    routeGeneration++;
                }
                // The snapshot is committed only on success, so the next callback retries a failed
                // application even if the devices then look the same.
                if (applyRouteAndInput(requestedRoute)) {
                    lastDeviceSnapshot = currentSnapshot;
                }
            } catch (Throwable ignored) {
                routeApplied = false;
            }
        }
        // Called after leaving routeLock, so the callback does not run while this object's route
        // lock is held.
        notifyStateChanged();
    }

    /**
     * Caller must hold instanceLock. It frees the slot only after the instance is marked released
     * and its capture thread is gone or finished. A release done on the capture thread itself
     * therefore leaves the slot taken until a later call sees that thread dead.
     */
    private static void clearFinishedInstance() {
        if (activeInstance != null
                && activeInstance.instanceReleased
                && (activeInstance.captureThread == null || !activeInstance.captureThread.isAlive())) {
            activeInstance = null;
        }
    }

    /**
     * Works on Android 12+ only. For ROUTE_AUTO and ROUTE_WIRED the order is wired headset, wired
     * headphones, USB headset, USB device, Bluetooth SCO, BLE headset, then built-in speaker;
     * ROUTE_BLUETOOTH uses the last three. Example: wired headphones plus a Bluetooth SCO headset
     * under ROUTE_AUTO picks the headphones. Earpiece and speaker need an exact match, and any
     * other route returns null.
     */
    private AudioDeviceInfo selectCommunicationDevice(int route) {
        AudioDeviceInfo[] devices =
                audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0]);
        if (route == ROUTE_WIRED
                || route == ROUTE_AUTO) {
            AudioDeviceInfo wired = findDeviceByType(devices, AudioDeviceInfo.TYPE_WIRED_HEADSET);
            if (wired == null) {
                wired = findDeviceByType(devices, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
            }
            if (wired == null) {
                wired = findDeviceByType(devices, AudioDeviceInfo.TYPE_USB_HEADSET);
            }
            if (wired == null) {
                wired = findDeviceByType(devices, AudioDeviceInfo.TYPE_USB_DEVICE);
            }
            if (wired != null) {
                return wired;
            }
            AudioDeviceInfo bluetooth =
                    findDeviceByType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            if (bluetooth != null) {
                return bluetooth;
            }
            bluetooth = findDeviceByType(devices, AudioDeviceInfo.TYPE_BLE_HEADSET);
            return bluetooth != null
                    ? bluetooth
                    : findDeviceByType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
        if (route == ROUTE_EARPIECE) {
            return findDeviceByType(devices, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        }
        if (route == ROUTE_SPEAKER) {
            return findDeviceByType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
        if (route == ROUTE_BLUETOOTH) {
            AudioDeviceInfo bluetooth =
                    findDeviceByType(devices, AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            if (bluetooth != null) {
                return bluetooth;
            }
            bluetooth = findDeviceByType(devices, AudioDeviceInfo.TYPE_BLE_HEADSET);
            return bluetooth != null
                    ? bluetooth
                    : findDeviceByType(devices, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
        return null;
    }

    /**
     * Undoes a route session. Listeners go first so no callback re-applies the route mid-restore,
     * then the communication device or SCO, speakerphone, mode and the focus controller. A mode
     * other than NORMAL or IN_COMMUNICATION, such as a ringing or active phone call, is treated as
     * owned by someone else, and speakerphone, SCO-on and mode are then left untouched. It does
     * nothing outside a session and ends the session, so a second call is a no-op.
     */
    private void restoreAudioState() {
        if (audioManager == null || !routeSessionStarted) {
            return;
        }
        if (deviceCallback != null) {
            try {
                audioManager.unregisterAudioDeviceCallback(deviceCallback);
            } catch (Throwable ignored) {
            }
            deviceCallback = null;
        }
        if (scoReceiver != null) {
            try {
                activity.unregisterReceiver(scoReceiver);
            } catch (Throwable ignored) {
            }
            scoReceiver = null;
        }
        if (commListenerRemover != null) {
            try {
                commListenerRemover.run();
            } catch (Throwable ignored) {
            }
            commListenerRemover = null;
        }
        // Makes registerDeviceListeners take a fresh snapshot in the next session.
        lastDeviceSnapshot = null;
        boolean foreignModeOwnsAudio =
                audioManager.getMode() != AudioManager.MODE_NORMAL
                        && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                if (!foreignModeOwnsAudio) {
                    audioManager.setBluetoothScoOn(scoWasOn);
                }
                // SCO is stopped only if it was off before the session; a link that was already on
                // keeps running.
                if (!scoWasOn) {
                    audioManager.stopBluetoothSco();
                }
            }
        } catch (Throwable ignored) {
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !foreignModeOwnsAudio) {
            try {
                audioManager.setSpeakerphoneOn(speakerphoneWasOn);
            } catch (Throwable ignored) {
            }
        }
        if (modeChangedByUs && !foreignModeOwnsAudio) {
            // Only a saved MODE_IN_COMMUNICATION is put back as is. A session that began in
            // MODE_NORMAL or any other mode returns to MODE_NORMAL.
            int restoredMode =
                    savedMode == AudioManager.MODE_IN_COMMUNICATION
                            ? savedMode
                            : AudioManager.MODE_NORMAL;
            try {
                audioManager.setMode(restoredMode);
            } catch (Throwable ignored) {
            }
        }
        modeChangedByUs = false;
        // The field is cleared even if release throws; cleanupCapture catches such an exception.
        if (focusController != null) {
            try {
                focusController.release();
            } finally {
                focusController = null;
            }
        }
        routeStatus = "restored";
        routeApplied = false;
        routeSessionStarted = false;
    }

    /**
     * Label prefix written into routeStatus.
     */
    private String routeName(int route) {
        if (route == ROUTE_WIRED) {
            return "Headset";
        }
        if (route == ROUTE_SPEAKER) {
            return "Speaker";
        }
        if (route == ROUTE_BLUETOOTH) {
            return "Bluetooth";
        }
        if (route == ROUTE_EARPIECE) {
            return "Earpiece";
        }
        return "Auto";
    }

    /**
     * Static check usable before any instance exists. Before Android 12 it combines wired outputs
     * with the Bluetooth headset check. From Android 12 on it scans the available communication
     * devices for wired, USB, SCO or BLE headset types.
     */
    public static boolean hasConnectedHeadset(Activity activity) {
        AudioManager audioManager =
                (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return hasWiredHeadset(audioManager) || isBluetoothHeadsetConnected(audioManager);
        }
        AudioDeviceInfo[] devices =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? audioManager.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0])
                        : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devices) {
            int type = device.getType();
            if (isWiredDeviceType(type)
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && type == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True once no instance holds the capture slot. It first clears an instance that has finished
     * releasing, so polling this after releaseCapture reports true once the capture thread has
     * ended.
     */
    public static boolean isCaptureReleased() {
        synchronized (instanceLock) {
            clearFinishedInstance();
            return activeInstance == null;
        }
    }

    // Result codes: 0 ok, -11 no effect, -12 no control, -13 state mismatch, -14 failure.
    private int setAgcEnabled(boolean enabled) {
        if (gainControl == null) {
            return -11;
        }
        try {
            agcEnabled = gainControl.getEnabled();
            if (!gainControl.hasControl()) {
                return -12;
            }
            int result = gainControl.setEnabled(enabled);
            boolean actual = gainControl.getEnabled();
            agcEnabled = actual;
            if (result != 0) {
                return result;
            }
            return actual == enabled
                    ? 0
                    : -13;
        } catch (RuntimeException ignored) {
            return -14;
        }
    }

    /**
     * Non-forced route application: a communication device that is already current is not set
     * again, and an SCO link that is already started is not restarted.
     */
    private boolean applyRoute(int route) {
        return applyRouteForced(route, false);
    }

    /**
     * Records the route first so later retries re-use it. While focus is away it only marks the
     * route unapplied and reports true, and updateRouteSession re-applies it once focus returns.
     * On Android 12+ it sets the chosen communication device, skipping the call when that device
     * is already current unless forceRefresh is set. The legacy path toggles speakerphone and
     * Bluetooth SCO instead. It returns whether the route took effect and writes routeStatus.
     */
    private boolean applyRouteForced(int route, boolean forceRefresh) {
        requestedRoute = route;
        if (isRouteTransitioning()) {
            routeApplied = false;
            return true;
        }
        bluetoothAvailable = hasBluetoothCommDevice();
        routeApplied = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo selectedDevice = selectCommunicationDevice(route);
            if (selectedDevice != null) {
                AudioDeviceInfo current = audioManager.getCommunicationDevice();
                // Example: requesting the speaker while the speaker is already the communication
                // device gives true without calling setCommunicationDevice. With forceRefresh the
                // device is set again.
                routeApplied =
                        (!forceRefresh
                                && current != null
                                && current.getId() == selectedDevice.getId())
                                || audioManager.setCommunicationDevice(selectedDevice);
                routeStatus =
                        routeName(route)
                                + ":"
                                + describeDevice(selectedDevice)
                                + ":"
                                + routeApplied;
                return routeApplied;
            }
            // With no device to pick, ROUTE_AUTO hands the choice back to the system instead of
            // failing.
            if (route == ROUTE_AUTO) {
                audioManager.clearCommunicationDevice();
                routeStatus = "Auto:system";
                routeApplied = true;
                return true;
            }
            routeStatus = routeName(route) + ":unavailable";
            return false;
        }
        // Routes that may end on a headset. On this path ROUTE_WIRED and ROUTE_AUTO can use
        // Bluetooth when no wired headset is present.
        boolean bluetoothRequested =
                route == ROUTE_AUTO
                        || route == ROUTE_WIRED
                        || route == ROUTE_BLUETOOTH;
        // Legacy speaker branch: taken for an explicit speaker request, or for a headset-capable
        // route when neither a wired nor a Bluetooth headset is connected. Example: ROUTE_AUTO on
        // a phone with nothing connected ends up on the speakerphone.
        if (route == ROUTE_SPEAKER
                || (bluetoothRequested && !hasConnectedHeadset(activity))) {
            scoStarted = false;
            audioManager.setBluetoothScoOn(false);
            try {
                audioManager.stopBluetoothSco();
            } catch (Throwable ignored) {
            }
            audioManager.setSpeakerphoneOn(true);
            routeStatus = "Speaker:legacy";
            routeApplied = true;
            return true;
        }
        // Legacy Bluetooth branch: needs a Bluetooth headset and no wired one, so a wired headset
        // wins over Bluetooth here, as it does in selectCommunicationDevice.
        if (bluetoothRequested && bluetoothAvailable && !hasWiredHeadset(audioManager)) {
            audioManager.setSpeakerphoneOn(false);
            try {
                // Starting SCO once per link keeps repeated device callbacks from restarting it.
                // forceRefresh restarts it anyway, and a reported SCO disconnect clears
                // scoStarted.
                if (forceRefresh || !scoStarted) {
                    audioManager.startBluetoothSco();
                    scoStarted = true;
                }
            } catch (Throwable failure) {
                // On failure routeApplied stays false, so retries in updateRouteSession or
                // onDevicesChanged try again.
                Log.w(TAG, "startBluetoothSco failed.", failure);
                return false;
            }
            audioManager.setBluetoothScoOn(true);
            routeStatus =
                    (route == ROUTE_AUTO ? "AutoBluetooth" : "Bluetooth")
                            + ":legacy";
            routeApplied = true;
            return true;
        }
        // Fallback branch for earpiece requests and for headset routes that found a wired headset;
        // speakerphone and SCO are both turned off. Example: ROUTE_BLUETOOTH with both a wired and
        // a Bluetooth headset connected lands here and is labelled "Auto:legacy".
        scoStarted = false;
        audioManager.setBluetoothScoOn(false);
        try {
            audioManager.stopBluetoothSco();
        } catch (Throwable ignored) {
        }
        audioManager.setSpeakerphoneOn(false);
        routeStatus =
                route == ROUTE_EARPIECE
                        ? "Earpiece:legacy"
                        : "Auto:legacy";
        routeApplied = true;
        return true;
    }

    // Result codes: 1 no recorder, 0 ok, -21 no bottom microphone, -22 unsupported, -24 not applied, -25 failure.
    private int applyPreferredInput() {
        if (audioRecord == null) {
            primaryInputResult = 1;
            return primaryInputResult;
        }
        // Nothing was asked for and nothing is set on the recorder, so there is nothing to undo.
        if (!preferPrimaryInput && !preferredInputSet) {
            preferredDeviceId = 0;
            primaryInputResult = 0;
            return primaryInputResult;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            primaryInputResult = -22;
            return primaryInputResult;
        }
        try {
            boolean usePrimary = preferPrimaryInput && isBuiltInOutputRoute();
            AudioDeviceInfo target =
                    usePrimary ? findBottomMicrophone() : null;
            boolean fallback = usePrimary && target == null;
            boolean applied;
            if (target != null || preferredInputSet) {
                AudioDeviceInfo current = audioRecord.getPreferredDevice();
                applied =
                        (target == null
                                ? current == null
                                : current != null && current.getId() == target.getId())
                                || audioRecord.setPreferredDevice(target);
                if (applied) {
                    // Only a successful call changes what is recorded as set, so a failed clear is
                    // attempted again next time.
                    preferredInputSet = target != null;
                }
            } else {
                applied = true;
            }
            preferredDeviceId = target == null ? 0 : target.getId();
            primaryInputResult = !applied
                    ? -24
                    : fallback ? -21 : 0;
            Log.i(
                    TAG,
                    "Primary input preference requested="
                            + preferPrimaryInput
                            + " target="
                            + preferredDeviceId
                            + " result="
                            + primaryInputResult);
            return primaryInputResult;
        } catch (RuntimeException ignored) {
            primaryInputResult = -25;
            return primaryInputResult;
        }
    }

    /**
     * Returns only the route result; the input outcome is left in primaryInputResult.
     */
    private boolean applyRouteAndInput(int route) {
        boolean routed = applyRoute(route);
        if (preferPrimaryInput || preferredInputSet) {
            applyPreferredInput();
        }
        return routed;
    }

    /**
     * Order matters. The route session must be usable (updateRouteSession) before a recorder is
     * created, the recorder must exist before preferred input and effects can attach to its
     * session, and the ring is reset just before the capture thread starts. On the Bluetooth path
     * recording starts on the capture thread, and this call waits up to two seconds for it to
     * confirm. After a false return, start cleans up, or the capture thread does if one is
     * running.
     */
    private boolean startRecorderInternal(
            boolean useAec,
            boolean useNs,
            boolean useAgc,
            boolean startedByUs,
            int route) {
        // Fails when there is no focus controller, a stop was requested, focus is away, or the
        // mode is neither normal nor in-communication.
        if (!updateRouteSession()) {
            return false;
        }
        if (capturing) {
            return true;
        }
        if (activity.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "RECORD_AUDIO permission is not granted.");
            return false;
        }

        long totalStart = System.nanoTime();
        int minBufferBytes =
                AudioRecord.getMinBufferSize(
                        sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
        if (minBufferBytes <= 0) {
            Log.e(TAG, "AudioRecord.getMinBufferSize failed: " + minBufferBytes);
            return false;
        }

        // Twice the platform minimum, or one chunk of bytes if that is larger. Example: a
        // 1280-byte minimum and 320 mono samples per chunk give max(2560, 640) = 2560 bytes.
        int bufferBytes = Math.max(minBufferBytes * 2, framesPerChunk * 2 * channelCount);
        try {
            audioRecord =
                    new AudioRecord(
                            audioSource,
                            sampleRate,
                            AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT,
                            bufferBytes);
        } catch (Throwable failure) {
            Log.e(TAG, "AudioRecord creation failed.", failure);
            // releaseRecord also resets the preferred-input fields, so a failed creation leaves no
            // stale device preference.
            releaseRecord();
            return false;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord is not initialized.");
            releaseRecord();
            return false;
        }
        long afterCreate = System.nanoTime();

        // Normally a no-op, because start has already opened the session through
        // beginRouteSession.
        startRouteSession(startedByUs, route);
        // Bluetooth capture is set up only on Android 12+, since isBluetoothRouteAvailable is
        // false earlier, and only for sessions this instance started.
        boolean startBluetoothCapture =
                startedByUs && isBluetoothRouteAvailable(route);
        if (startBluetoothCapture) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Forced so the Bluetooth communication device is set again after the mode switch,
            // even if it already looks current.
            if (!applyRouteForced(normalizeRoute(route), true)) {
                return false;
            }
        }
        long afterRoute = System.nanoTime();
        if (preferPrimaryInput) {
            applyPreferredInput();
        } else {
            primaryInputResult = 0;
        }
        long afterInput = System.nanoTime();
        setupEffects(useAec, useNs, useAgc);
        long afterEffects = System.nanoTime();
        // Bluetooth capture starts recording on the capture thread instead.
        if (!startBluetoothCapture) {
            // Focus may have gone during setup, and recording is not started in that case.
            if (isRouteTransitioning()) {
                return false;
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState()
                    != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
        }
        // Counters are reset before the thread exists, so the first read starts from an empty ring
        // and zero statistics.
        synchronized (bufferLock) {
            readHead = 0;
            writeHead = 0;
            availableSamples = 0;
            overrunCount = 0;
            totalSamples = 0L;
            blockCount = 0;
            lastReadCount = 0;
            peakLevel = 0;
            rmsLevel = 0;
        }
        // A stop requested during setup aborts here, before any thread is created.
        if (stopRequested) {
            return false;
        }
        // Only the Bluetooth path needs a handshake, because only there does the thread start
        // recording.
        final StartSignal signal = startBluetoothCapture ? new StartSignal() : null;
        // Set before the thread starts, because the loop exits at once when it finds capturing
        // false.
        capturing = true;
        captureThread =
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                captureLoop(signal);
                            }
                        },
                        "SharedVoiceCapture");
        captureThread.start();
        if (signal != null) {
            try {
                // Three failure cases: no answer within two seconds, the loop ending before
                // recording (its finally releases the latch with started still false), or a stop
                // arriving meanwhile. Clearing capturing makes a loop that is still running exit
                // and clean up through its finally.
                if (!signal.latch.await(2, TimeUnit.SECONDS)
                        || !signal.started
                        || stopRequested) {
                    capturing = false;
                    Log.e(TAG, "Bluetooth capture start was not confirmed.");
                    return false;
                }
            } catch (InterruptedException ignored) {
                capturing = false;
                Thread.currentThread().interrupt();
                return false;
            }
        }
        long done = System.nanoTime();
        long totalMs = (done - totalStart) / 1_000_000L;
        // Setup that takes 500 ms or more is logged with the time of each stage.
        if (totalMs >= 500L) {
            Log.w(
                    TAG,
                    "Slow recorder setup ms: total="
                            + totalMs
                            + " create="
                            + ((afterCreate - totalStart) / 1_000_000L)
                            + " route="
                            + ((afterRoute - afterCreate) / 1_000_000L)
                            + " input="
                            + ((afterInput - afterRoute) / 1_000_000L)
                            + " effects="
                            + ((afterEffects - afterInput) / 1_000_000L)
                            + " start="
                            + ((done - afterEffects) / 1_000_000L));
        }
        return true;
    }

    /**
     * Body of the capture thread. On the Bluetooth path it first starts recording and confirms
     * through the latch. It then reads one block at a time into the level meter and the ring until
     * capturing stops, a stop is requested, focus is lost, a read fails or reads stall. Whatever
     * the exit, the finally releases a waiting starter and runs cleanupCapture under routeLock.
     */
    private void captureLoop(StartSignal signal) {
        // Reads are at least 256 samples; the ring holds eight of them.
        int readSamples = Math.max(framesPerChunk, 256);
        short[] tempBuffer = new short[readSamples];
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
            // For Bluetooth, recording starts here rather than on the caller's thread. The flags
            // are checked before and after the start so a stop during it leaves without
            // confirming.
            if (signal != null) {
                if (!capturing || stopRequested || isRouteTransitioning()) {
                    return;
                }
                audioRecord.startRecording();
                if (!capturing
                        || stopRequested
                        || audioRecord.getRecordingState()
                        != AudioRecord.RECORDSTATE_RECORDING) {
                    return;
                }
                // started is written before countDown, so the waiting thread sees it once await
                // returns.
                signal.started = true;
                signal.latch.countDown();
                try {
                    AudioDeviceInfo routed = audioRecord.getRoutedDevice();
                    Log.i(
                            TAG,
                            "Bluetooth capture order=reference-0526 inputType="
                                    + (routed == null ? 0 : routed.getType()));
                } catch (RuntimeException ignored) {
                }
            }
            long lastAudioDataNanos = System.nanoTime();
            // Focus loss ends the loop and, through cleanup, the recorder, which a later start
            // must recreate.
            while (capturing && !stopRequested && !isRouteTransitioning()) {
                int readCount = audioRecord.read(tempBuffer, 0, readSamples);
                // read can block, so the flags are checked again before its result is used.
                if (!capturing || stopRequested || isRouteTransitioning()) {
                    return;
                }
                synchronized (bufferLock) {
                    lastReadCount = readCount;
                }
                if (readCount > 0) {
                    lastAudioDataNanos = System.nanoTime();
                    updateLevels(tempBuffer, readCount);
                    writeToRing(tempBuffer, readCount);
                } else if (readCount < 0) {
                    Log.e(TAG, "AudioRecord.read failed: " + readCount);
                    capturing = false;
                    return;
                } else if (System.nanoTime() - lastAudioDataNanos >= readStallTimeoutNanos) {
                    Log.e(TAG, "AudioRecord.read returned no samples for 2000 ms.");
                    capturing = false;
                    return;
                } else {
                    // Short pause between empty reads. With 10 ms sleeps, roughly 200 empty reads
                    // pass before the 2-second stall limit.
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        capturing = false;
                        return;
                    }
                }
            }
        } catch (Throwable failure) {
            Log.e(TAG, "Capture read failed: " + failure.getClass().getSimpleName());
        } finally {
            // Releases a starter still waiting on a failed start; a second countDown after a
            // successful start has no effect.
            if (signal != null) {
                signal.latch.countDown();
            }
            // Cleanup takes routeLock because callers may be using the recorder and effects at the
            // same time.
            synchronized (routeLock) {
                cleanupCapture();
            }
        }
    }

    /**
     * Clears the enabled flags and resets agcStatus to -10 before releasing. A failing release is
     * ignored, so the other effects are still freed and nulled.
     */
    private void releaseEffects() {
        aecEnabled = false;
        nsEnabled = false;
        agcEnabled = false;
        agcStatus = -10;

        if (echoCanceler != null) {
            try {
                echoCanceler.release();
            } catch (Throwable ignored) {
            }
            echoCanceler = null;
        }

        if (noiseSuppressor != null) {
            try {
                noiseSuppressor.release();
            } catch (Throwable ignored) {
            }
            noiseSuppressor = null;
        }

        if (gainControl != null) {
            try {
                gainControl.release();
            } catch (Throwable ignored) {
            }
            gainControl = null;
        }
    }

    /**
     * Computes the peak absolute sample and the RMS of one read, then updates the shared counters
     * under bufferLock. Example: a constant value of 3277 gives RMS round(3277 / 32768 * 1000) =
     * 100, and a full-scale block of ±32767 gives 1000.
     */
    private void updateLevels(short[] buffer, int length) {
        int peak = 0;
        long squareSum = 0L;
        for (int index = 0; index < length; index++) {
            // Math.abs of -32768 gives 32768 once widened to int; mapping it to 32767 keeps the
            // peak within 0..32767.
            int value = buffer[index] == Short.MIN_VALUE ? Short.MAX_VALUE : Math.abs(buffer[index]);
            if (value > peak) {
                peak = value;
            }
            // Squares are summed in a long. Each is at most 2^30, so a single read would need
            // about 2^33 samples to overflow.
            long sample = buffer[index];
            squareSum += sample * sample;
        }
        // RMS level scaled to 0..1000 of full scale.
        int rms = length > 0 ? (int) Math.round(Math.sqrt((double) squareSum / length) / 32768.0 * 1000.0) : 0;
        synchronized (bufferLock) {
            peakLevel = peak;
            rmsLevel = rms;
            totalSamples += length;
            blockCount++;
        }
    }

    /**
     * Caller must hold routeLock. It always stops capture and frees the effects, the recorder and
     * the ring contents. Only when stop was requested does it also restore the saved audio state
     * and mark the instance released, so a plain stopCapture keeps the route session open for
     * another start.
     */
    private void cleanupCapture() {
        capturing = false;
        releaseEffects();
        try {
            releaseRecord();
        } catch (Throwable ignored) {
        }
        synchronized (bufferLock) {
            availableSamples = 0;
            writeHead = 0;
            readHead = 0;
            // Zeroing overwrites the retained samples, not just the indices.
            Arrays.fill(ringBuffer, (short) 0);
        }
        if (stopRequested) {
            try {
                restoreAudioState();
            } catch (Throwable ignored) {
            }
            // Marked after the restore, so clearFinishedInstance cannot free the slot while audio
            // state is still being put back.
            instanceReleased = true;
            synchronized (instanceLock) {
                clearFinishedInstance();
            }
        }
    }

    /**
     * Whether audio comes out of the phone itself, which is when applyPreferredInput targets the
     * bottom microphone. On Android 12+ it uses the device selectCommunicationDevice would pick;
     * ROUTE_AUTO with nothing connected picks the speaker, so the result is true. Earlier versions
     * return true for speaker or earpiece requests, or when no headset is connected.
     */
    private boolean isBuiltInOutputRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = selectCommunicationDevice(requestedRoute);
            return device != null
                    && (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    || device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        }
        return requestedRoute == ROUTE_SPEAKER
                || requestedRoute == ROUTE_EARPIECE
                || !hasConnectedHeadset(activity);
    }

    /**
     * Resets the preferred-input fields even without a recorder, because any preference belonged
     * to the released recorder.
     */
    private void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        preferredDeviceId = 0;
        preferredInputSet = false;
        primaryInputResult = 1;
    }

    /**
     * Runs once per session, since the deviceCallback check makes repeated calls return early. The
     * initial snapshot gives the first callback something to compare with. Device callbacks run on
     * the given handler or the main looper. Android 12+ adds communication-device and mode
     * listeners, while older versions register a receiver for SCO audio state, headset connection
     * and adapter state.
     */
    private void registerDeviceListeners() {
        if (deviceCallback != null) {
            return;
        }
        lastDeviceSnapshot = snapshotDevices();
        deviceCallback =
                new AudioDeviceCallback() {
                    @Override
                    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                        onDevicesChanged();
                    }

                    @Override
                    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                        onDevicesChanged();
                    }
                };
        audioManager.registerAudioDeviceCallback(
                deviceCallback,
                handler != null ? handler : new Handler(Looper.getMainLooper()));
        Handler listenerHandler =
                handler != null ? handler : new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            commListenerRemover =
                    ListenerRegistrar.registerListeners(audioManager, listenerHandler, this);
            return;
        }
        // Starting value, so onDevicesChanged can compare the first broadcast with it.
        legacyHeadsetConnected = isBluetoothHeadsetConnected(audioManager);

        scoReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Broadcasts that arrive after a stop request are ignored.
                        if (stopRequested) {
                            return;
                        }
                        String action = intent.getAction();
                        if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                                || BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                            // Headset broadcasts carry their state in the profile extra and
                            // adapter broadcasts in the adapter extra; -1 marks a missing extra.
                            String extra =
                                    BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                                            ? BluetoothProfile.EXTRA_STATE
                                            : BluetoothAdapter.EXTRA_STATE;
                            int headsetState = intent.getIntExtra(extra, -1);
                            // A headset disconnect or adapter shutdown while SCO was not recorded
                            // as disconnected counts as an SCO loss and a route generation change.
                            // The device check that follows re-applies the route.
                            if ((headsetState == BluetoothProfile.STATE_DISCONNECTED
                                    || headsetState == BluetoothAdapter.STATE_OFF
                                    || headsetState == BluetoothAdapter.STATE_TURNING_OFF)
                                    && scoAudioState != AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                                scoAudioState = AudioManager.SCO_AUDIO_STATE_DISCONNECTED;
                                routeGeneration++;
                            }
                            onDevicesChanged();
                            notifyStateChanged();
                            return;
                        }
                        if (!AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                            return;
                        }
                        int update =
                                intent.getIntExtra(
                                        AudioManager.EXTRA_SCO_AUDIO_STATE,
                                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                        // Repeated broadcasts with the same state do not bump the generation. A
                        // disconnect clears scoStarted, so SCO is started again on the next legacy
                        // Bluetooth route.
                        if (update != scoAudioState) {
                            scoAudioState = update;
                            routeGeneration++;
                            if (update == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                                scoStarted = false;
                            }
                        }
                        notifyStateChanged();
                    }
                };
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The SCO-state broadcast is sticky, so registering returns the latest one and gives
        // scoAudioState its starting value. Callbacks run on listenerHandler.
        Intent sticky = activity.registerReceiver(scoReceiver, filter, null, listenerHandler);
        if (sticky != null
                && AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(sticky.getAction())) {
            scoAudioState =
                    sticky.getIntExtra(
                            AudioManager.EXTRA_SCO_AUDIO_STATE,
                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        }
    }

    /**
     * Appends one read to the ring, discarding whole chunks from the oldest end while the new data
     * does not fit. Example: a 2560-sample ring holds 2400 samples with 320-sample chunks and
     * receives 320 more; 2720 > 2560, so one chunk is dropped (readHead advances 320, 2080 remain,
     * overrunCount becomes 1) and the read is then written.
     */
    private void writeToRing(short[] input, int length) {
        synchronized (bufferLock) {
            // Drop the oldest chunks until the new samples fit.
            while (availableSamples + length > ringBuffer.length
                    && availableSamples >= framesPerChunk) {
                readHead = (readHead + framesPerChunk) % ringBuffer.length;
                availableSamples -= framesPerChunk;
                overrunCount++;
            }
            // Input larger than the whole buffer: keep only its newest part.
            if (length > ringBuffer.length) {
                // Example: 256 samples into an 80-sample ring keep samples 176..255 and restart
                // both heads at 0.
                input = copyRange(input, length - ringBuffer.length, ringBuffer.length);
                length = ringBuffer.length;
                readHead = 0;
                writeHead = 0;
                availableSamples = 0;
                overrunCount++;
            }
            // Copies up to the array end, then any remainder from index 0. Example: writeHead 2400
            // and length 320 in a 2560-sample ring put 160 samples at 2400..2559 and 160 at
            // 0..159, after which writeHead becomes 160.
            int firstPart = Math.min(length, ringBuffer.length - writeHead);
            System.arraycopy(input, 0, ringBuffer, writeHead, firstPart);
            int secondPart = length - firstPart;
            if (secondPart > 0) {
                System.arraycopy(input, firstPart, ringBuffer, 0, secondPart);
            }
            writeHead = (writeHead + length) % ringBuffer.length;
            availableSamples += length;
        }
    }

    /**
     * Opens a route session once, and only when this instance started it. Mode, speakerphone and
     * SCO are saved first so restoreAudioState gets the untouched values. The session is marked
     * started before listeners are registered, because onDevicesChanged ignores events outside a
     * session. The focus controller starts and listeners are registered before updateRouteSession
     * switches the mode and applies the route.
     */
    private void startRouteSession(boolean startedByUs, int route) {
        if (audioManager == null || !startedByUs || routeSessionStarted) {
            return;
        }
        savedMode = audioManager.getMode();
        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
        scoWasOn = audioManager.isBluetoothScoOn();
        routeSessionStarted = true;
        requestedRoute = normalizeRoute(route);
        // The focus controller's callback forwards to routeChangedCallback unless a stop was
        // requested.
        focusController =
                new AudioFocusController(
                        audioManager,
                        new Handler(Looper.getMainLooper()),
                        () -> {
                            if (!stopRequested && routeChangedCallback != null) {
                                routeChangedCallback.run();
                            }
                        });
        focusController.start();
        registerDeviceListeners();
        updateRouteSession();
    }

    /**
     * Attaches effects to the recorder's session. Echo cancellation is created only when
     * requested, so a later setEffectEnabled for it returns -11 if capture began without it. The
     * noise suppressor and gain control are created whenever available and switched to the
     * requested state, so they can be toggled later.
     */
    private void setupEffects(boolean useAec, boolean useNs, boolean useAgc) {
        int audioSessionId = audioRecord.getAudioSessionId();
        if (useAec && AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioSessionId);
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
                aecEnabled = echoCanceler.getEnabled();
            }
        }

        if (NoiseSuppressor.isAvailable()) {
            noiseSuppressor = NoiseSuppressor.create(audioSessionId);
            if (noiseSuppressor != null) {
                int result = noiseSuppressor.setEnabled(useNs);
                nsEnabled = noiseSuppressor.getEnabled();
                if (result != 0 || nsEnabled != useNs) {
                    Log.w(
                            TAG,
                            "NoiseSuppressor request="
                                    + useNs
                                    + " actual="
                                    + nsEnabled
                                    + " result="
                                    + result);
                }
            } else {
                Log.w(TAG, "NoiseSuppressor session control is unavailable.");
            }
        }

        // Starts as "no effect", so unavailable gain control reports -11 rather than the earlier
        // -10.
        agcStatus = -11;
        try {
            if (AutomaticGainControl.isAvailable()) {
                gainControl = AutomaticGainControl.create(audioSessionId);
                agcStatus = setAgcEnabled(useAgc);
            }
        } catch (RuntimeException ignored) {
            agcStatus = -14;
        }
        if (agcStatus != 0) {
            Log.w(TAG, "HardwareAGC request=" + useAgc + " actual=" + agcEnabled + " result=" + agcStatus);
        }
    }

    /**
     * Copies length samples starting at offset into a new array.
     */
    private short[] copyRange(short[] source, int offset, int length) {
        short[] copy = new short[length];
        System.arraycopy(source, offset, copy, 0, length);
        return copy;
    }

    /**
     * Drops buffered audio by resetting the indices only; the samples and statistics stay as they
     * are.
     */
    void clearBuffer() {
        synchronized (bufferLock) {
            availableSamples = 0;
            writeHead = 0;
            readHead = 0;
        }
    }

    /**
     * Diagnostic snapshot, in this order: preference on, preferred device id, input result code,
     * routed input id, routed input type, microphone position, communication device type (0 before
     * Android 12), whether the routed input is the preferred device, and the recorder's preferred
     * device id. Missing devices read as 0.
     */
    public long[] getRouteState() {
        synchronized (routeLock) {
            AudioDeviceInfo preferred;
            AudioDeviceInfo routed;
            AudioDeviceInfo communication;
            routed = audioRecord == null ? null : audioRecord.getRoutedDevice();
            preferred = audioRecord == null ? null : audioRecord.getPreferredDevice();
            communication =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? audioManager.getCommunicationDevice()
                            : null;

            // 1 for the bottom microphone, 2 for the back one, 0 otherwise or before Android 9.
            int microphonePosition = 0;
            if (routed != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                String address = routed.getAddress();
                if ("bottom".equalsIgnoreCase(address)) {
                    microphonePosition = 1;
                } else if ("back".equalsIgnoreCase(address)) {
                    microphonePosition = 2;
                }
            }

            return new long[]{
                    preferPrimaryInput ? 1L : 0L,
                    preferredDeviceId,
                    primaryInputResult,
                    routed == null ? 0L : routed.getId(),
                    routed == null ? 0L : routed.getType(),
                    microphonePosition,
                    communication == null ? 0L : communication.getType(),
                    routed != null && preferredDeviceId != 0 && routed.getId() == preferredDeviceId ? 1L : 0L,
                    preferred == null ? 0L : preferred.getId()
            };
        }
    }

    /**
     * Snapshot of 20 values, in this order: capturing, session id (-1 without a recorder), sample
     * rate, total samples, block count, last read result, peak, RMS, buffered samples, overruns,
     * requested route, and routed input type. Then come whether echo cancellation exists, is
     * enabled and has control, the same three for noise suppression, gain-control enabled, and the
     * recording state. Returns null if querying an effect throws.
     */
    public long[] getCaptureStats() {
        synchronized (routeLock) {
            long[] values;
            int sessionId = audioRecord == null ? -1 : audioRecord.getAudioSessionId();
            int routedType = 0;
            AudioDeviceInfo routedDevice = audioRecord == null ? null : audioRecord.getRoutedDevice();
            if (routedDevice != null) {
                routedType = routedDevice.getType();
            }
            boolean safeAecControl;
            boolean safeNsControl;
            try {
                // Refreshing the cached flags here keeps them in line with changes made by the
                // platform or by another app.
                aecEnabled = echoCanceler != null && echoCanceler.getEnabled();
                safeAecControl = echoCanceler != null && echoCanceler.hasControl();
                nsEnabled = noiseSuppressor != null && noiseSuppressor.getEnabled();
                safeNsControl = noiseSuppressor != null && noiseSuppressor.hasControl();
                agcEnabled = gainControl != null && gainControl.getEnabled();
            } catch (RuntimeException ignored) {
                return null;
            }
            // Taken inside routeLock so the counters are read together, without the capture thread
            // updating them in between.
            synchronized (bufferLock) {
                values = new long[]{
                        capturing ? 1L : 0L,
                        sessionId,
                        sampleRate,
                        totalSamples,
                        blockCount,
                        lastReadCount,
                        peakLevel,
                        rmsLevel,
                        availableSamples,
                        overrunCount,
                        requestedRoute,
                        routedType,
                        echoCanceler != null ? 1L : 0L,
                        aecEnabled ? 1L : 0L,
                        safeAecControl ? 1L : 0L,
                        noiseSuppressor != null ? 1L : 0L,
                        nsEnabled ? 1L : 0L,
                        safeNsControl ? 1L : 0L,
                        agcEnabled ? 1L : 0L,
                        audioRecord == null ? 0L : audioRecord.getRecordingState()
                };
            }
            return values;
        }
    }

    public int getAgcStatus() {
        synchronized (routeLock) {
            return agcStatus;
        }
    }

    /**
     * Unsynchronized read of the volatile counter; compare it with an earlier value to detect
     * route changes.
     */
    int getRouteGeneration() {
        return routeGeneration;
    }

    public int getBlockCount() {
        synchronized (bufferLock) {
            return blockCount;
        }
    }

    /**
     * True while a focus controller exists and reports no focus. Route application and the capture
     * loop hold off during that time.
     */
    boolean isRouteTransitioning() {
        return focusController != null && !focusController.isFocused();
    }

    public boolean isRouteApplied() {
        return routeApplied;
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Claims the capture slot, then opens the route session under routeLock. Returns false when
     * another instance owns capture or a stop is pending, and true when the session was already
     * open. If opening throws, a stop is requested and cleanup runs, which restores whatever was
     * changed and releases the instance.
     */
    public boolean beginRouteSession(int route) {
        if (!acquireInstance()) {
            return false;
        }
        synchronized (routeLock) {
            if (stopRequested || audioManager == null) {
                return false;
            }
            try {
                startRouteSession(true, route);
                return routeSessionStarted;
            } catch (Throwable failure) {
                Log.e(TAG, "Audio route start failed: " + failure.getClass().getSimpleName());
                stopRequested = true;
                cleanupCapture();
                return false;
            }
        }
    }

    /**
     * Copies one chunk of framesPerChunk samples into output as little-endian bytes and returns
     * the byte count. Returns 0 when output is too small or less than a chunk is buffered, and
     * does not check capturing. Example: sample -2 (0xFFFE) is written as 0xFE then 0xFF.
     */
    public int readBytes(byte[] output) {
        if (output == null || output.length < framesPerChunk * 2) {
            return 0;
        }
        synchronized (bufferLock) {
            if (availableSamples < framesPerChunk) {
                return 0;
            }
            // Little-endian 16-bit PCM.
            for (int sample = 0; sample < framesPerChunk; sample++) {
                short value = ringBuffer[(readHead + sample) % ringBuffer.length];
                output[sample * 2] = (byte)(value & 0xFF);
                output[sample * 2 + 1] = (byte)((value >> 8) & 0xFF);
            }
            // The read position wraps with the ring, and the chunk is consumed only after it has
            // been fully copied.
            readHead = (readHead + framesPerChunk) % ringBuffer.length;
            availableSamples -= framesPerChunk;
            return framesPerChunk * 2;
        }
    }

    /**
     * Like readBytes, but allocates the array and returns null when not capturing or short of a
     * chunk. bufferLock is reentrant, so the nested lock in readBytes keeps the check and the copy
     * atomic.
     */
    public byte[] readChunk() {
        synchronized (bufferLock) {
            if (!capturing || availableSamples < framesPerChunk) {
                return null;
            }
            byte[] output = new byte[framesPerChunk * 2];
            int written = readBytes(output);
            return written > 0 ? output : null;
        }
    }

    /**
     * -1 when stopping or when no session exists. Otherwise it returns the focus controller's
     * requestFocus result, requested under routeLock.
     */
    int getControllerState() {
        synchronized (routeLock) {
            return stopRequested || focusController == null ? -1 : focusController.requestFocus();
        }
    }

    /**
     * Only sets flags. A running capture loop notices after its current read and cleans up;
     * because stop is requested, that cleanup also restores audio state and releases the instance.
     * Nothing is joined or released here.
     */
    public void requestStop() {
        stopRequested = true;
        capturing = false;
    }

    /**
     * Claims the process-wide slot if it is free, and resets this instance's stop state for a new
     * use. Returns true when the slot is already this instance's, and false when another instance
     * holds it or this instance is still stopping. A finished, released owner is cleared first, so
     * a stale owner does not block.
     */
    public boolean acquireInstance() {
        synchronized (instanceLock) {
            clearFinishedInstance();
            if (activeInstance != null && activeInstance != this) {
                return false;
            }
            if (activeInstance == this && stopRequested) {
                return false;
            }
            if (activeInstance == null) {
                activeInstance = this;
                instanceReleased = false;
                stopRequested = false;
                captureThread = null;
            }
        }
        return true;
    }

    /**
     * Forced re-application of the requested route, only during a session and before any stop
     * request.
     */
    boolean retryRoute() {
        synchronized (routeLock) {
            return !stopRequested
                    && routeSessionStarted
                    && applyRouteForced(requestedRoute, true);
        }
    }

    /**
     * Run from the focus controller's callback; see startRouteSession.
     */
    void setRouteChangedCallback(Runnable callback) {
        routeChangedCallback = callback;
    }

    /**
     * Handler for device and listener callbacks. It is read when listeners are registered, so it
     * must be set before the route session starts; otherwise the main looper is used.
     */
    public void setHandler(Handler callbackHandler) {
        handler = callbackHandler;
    }

    /**
     * Codes as in setAgcEnabled, plus -10 when not capturing and -15 for an unknown effect id. The
     * cached flag is refreshed from getEnabled even when setEnabled returns an error.
     */
    public int setEffectEnabled(int effect, boolean enabled) {
        synchronized (routeLock) {
            if (!capturing || stopRequested || audioRecord == null) {
                return -10;
            }
            if (effect != EFFECT_AEC && effect != EFFECT_NS) {
                return -15;
            }
            AudioEffect target = effect == EFFECT_AEC ? echoCanceler : noiseSuppressor;
            if (target == null) {
                return -11;
            }
            try {
                if (!target.hasControl()) {
                    return -12;
                }
                int result = target.setEnabled(enabled);
                boolean actual = target.getEnabled();
                if (effect == EFFECT_AEC) {
                    aecEnabled = actual;
                } else {
                    nsEnabled = actual;
                }
                if (result != 0) {
                    return result;
                }
                return actual == enabled
                        ? 0
                        : -13;
            } catch (RuntimeException ignored) {
                return -14;
            }
        }
    }

    /**
     * Returns -10 when not capturing. Otherwise it returns the setAgcEnabled code, which is also
     * kept as agcStatus.
     */
    public int setGainControlEnabled(boolean enabled) {
        synchronized (routeLock) {
            if (!capturing || stopRequested || audioRecord == null) {
                return -10;
            }
            agcStatus = setAgcEnabled(enabled);
            return agcStatus;
        }
    }

    /**
     * Stores the preference and applies it at once. Before a recorder exists the result is 1, and
     * startRecorderInternal applies the stored preference when it creates one.
     */
    public int setPreferPrimaryInput(boolean enabled) {
        synchronized (routeLock) {
            if (stopRequested) {
                return -10;
            }
            preferPrimaryInput = enabled;
            return applyPreferredInput();
        }
    }

    /**
     * Outside a session, or after a stop request, the route is only recorded as pending and false
     * is returned. Otherwise the retry budget is reset and the route and input are applied now.
     */
    public boolean setRequestedRoute(int route) {
        synchronized (routeLock) {
            if (stopRequested || audioManager == null || !routeSessionStarted) {
                requestedRoute = normalizeRoute(route);
                routeStatus = routeName(requestedRoute) + ":pending";
                routeApplied = false;
                return false;
            }
            retryCount = 0;
            routeRetryDeadline = 0L;
            return applyRouteAndInput(normalizeRoute(route));
        }
    }

    void setStateChangedCallback(Runnable callback) {
        stateChangedCallback = callback;
    }

    /**
     * Unsynchronized read; 0 when no focus controller exists.
     */
    long getFocusLossCount() {
        return focusController == null ? 0L : focusController.getLossCount();
    }

    /**
     * Public entry point: claims the slot and opens the route session, then creates the recorder
     * and capture thread under routeLock. Returns true at once when already capturing, and false
     * while a previous capture thread is still finishing. On failure, cleanup runs here only if no
     * thread is alive, since a live thread cleans up in its own finally. Unless a stop was
     * requested meanwhile, that cleanup keeps the route session open.
     */
    public boolean start(
            boolean useAec,
            boolean useNs,
            boolean useAgc,
            boolean startedByUs,
            int route) {
        if (!beginRouteSession(route)) {
            return false;
        }
        synchronized (routeLock) {
            if (stopRequested) {
                return false;
            }
            if (capturing) {
                return true;
            }
            if (captureThread != null && captureThread.isAlive()) {
                return false;
            }
            captureThread = null;
            try {
                boolean started = startRecorderInternal(
                        useAec,
                        useNs,
                        useAgc,
                        startedByUs,
                        route);
                if (!started && (captureThread == null || !captureThread.isAlive())) {
                    cleanupCapture();
                }
                return started;
            } catch (Throwable failure) {
                Log.e(TAG, "Capture start failed: " + failure.getClass().getSimpleName());
                capturing = false;
                if (captureThread == null || !captureThread.isAlive()) {
                    cleanupCapture();
                }
                return false;
            }
        }
    }

    /**
     * True when not stopping and no capture thread is running.
     */
    public boolean isIdle() {
        synchronized (routeLock) {
            return !stopRequested
                    && (captureThread == null || !captureThread.isAlive());
        }
    }

    /**
     * Stops the recorder under routeLock so a blocking read returns, then waits up to 500 ms for
     * the thread outside the lock, because the thread's finally needs routeLock to clean up. If
     * the thread has ended, cleanup runs here; a repeat finds the fields already null and the
     * session closed. Otherwise the thread cleans up itself.
     */
    public void stopCapture() {
        Thread thread;
        synchronized (routeLock) {
            capturing = false;
            thread = captureThread;
            if (audioRecord != null) {
                try {
                    audioRecord.stop();
                } catch (Throwable ignored) {
                }
            }
        }
        if (thread != null) {
            try {
                thread.join(500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (routeLock) {
            if (thread == null || !thread.isAlive()) {
                cleanupCapture();
            }
        }
    }

    /**
     * Route summary returned by getRouteInfo.
     */
    static final class RouteInfo {
        final int deviceId;
        final boolean bluetoothRoute;
        final boolean routeReady;
        final boolean inputMatchesRoute;

        RouteInfo(
                int deviceId,
                boolean bluetoothRoute,
                boolean routeReady,
                boolean inputMatchesRoute) {
            this.deviceId = deviceId;
            this.bluetoothRoute = bluetoothRoute;
            this.routeReady = routeReady;
            this.inputMatchesRoute = inputMatchesRoute;
        }
    }

    /**
     * Describes the requested route as it stands: the chosen communication device id, whether it
     * is Bluetooth, whether the system has switched to it, and whether the recorder's input
     * matches it. On Android 12+ readiness means the system communication device has the chosen
     * id; on older versions it means SCO audio is reported connected. Non-Bluetooth routes count
     * as ready.
     */
    RouteInfo getRouteInfo() {
        synchronized (routeLock) {
            AudioDeviceInfo communication =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? selectCommunicationDevice(requestedRoute)
                            : null;
            // The legacy check mirrors the Bluetooth branch of applyRouteForced: a headset-capable
            // route, a Bluetooth headset and no wired one.
            boolean bluetoothRoute =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? isBluetoothDevice(communication)
                            : (requestedRoute == ROUTE_AUTO
                            || requestedRoute == ROUTE_WIRED
                            || requestedRoute == ROUTE_BLUETOOTH)
                            && hasBluetoothCommDevice()
                            && !hasWiredHeadset(audioManager);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && bluetoothRoute) {
                communication =
                        findDeviceByType(
                                audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS),
                                AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            }
            AudioDeviceInfo systemCommunication =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? audioManager.getCommunicationDevice()
                            : null;
            boolean routeReady =
                    !bluetoothRoute
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? communication != null
                            && systemCommunication != null
                            && systemCommunication.getId() == communication.getId()
                            : scoAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
            AudioDeviceInfo routed =
                    audioRecord == null || !capturing
                            ? null
                            : audioRecord.getRoutedDevice();
            // Checked only while capturing. For a Bluetooth route the recorder's input must have
            // the communication device's type, or the SCO type on older versions; for other routes
            // it must not be Bluetooth.
            boolean inputMatchesRoute =
                    routed != null
                            && (bluetoothRoute
                            ? routed.getType()
                            == (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? communication == null ? -1 : communication.getType()
                            : AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                            : !isBluetoothDevice(routed));
            // -7 marks a legacy Bluetooth SCO route without a device id.
            int deviceId = -1;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && bluetoothRoute) {
                deviceId = -7;
            } else if (communication != null) {
                deviceId = communication.getId();
            }
            return new RouteInfo(
                    deviceId,
                    bluetoothRoute,
                    routeReady,
                    inputMatchesRoute);
        }
    }

    /**
     * Reconciles the session with focus and the current mode, and returns true only when the
     * session is usable. With focus and a normal or in-communication mode, the first call switches
     * to MODE_IN_COMMUNICATION, snapshots devices and applies route and input. Later calls retry
     * an unapplied route up to three times, at least 250 ms apart. Any other mode is passed to the
     * focus controller. Without focus, it undoes its own mode and route and sets forceRouting.
     */
    boolean updateRouteSession() {
        synchronized (routeLock) {
            if (focusController == null || stopRequested) {
                return false;
            }
            focusController.refreshCallMode();
            if (focusController.isFocused()) {
                int mode = audioManager.getMode();
                if (mode == AudioManager.MODE_NORMAL
                        || mode == AudioManager.MODE_IN_COMMUNICATION) {
                    if (!focusController.isFocused()) {
                        return false;
                    }
                    // Runs when this instance has not yet set the mode, or when the mode has gone
                    // back to normal since. forceRouting makes the first application after a focus
                    // loss a forced one.
                    if (!modeChangedByUs || mode != AudioManager.MODE_IN_COMMUNICATION) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        modeChangedByUs = true;
                        retryCount = 0;
                        routeRetryDeadline = System.nanoTime() + 250_000_000L;
                        lastDeviceSnapshot = snapshotDevices();
                        applyRouteForced(requestedRoute, forceRouting);
                        if (preferPrimaryInput || preferredInputSet) {
                            applyPreferredInput();
                        }
                        forceRouting = false;
                    } else if (!routeApplied
                            && retryCount < 3
                            && System.nanoTime() >= routeRetryDeadline) {
                        // Example: a route that failed at first is tried again on calls made at
                        // least 250 ms after each previous attempt, three times in all. After that
                        // it is not retried until the mode is set afresh or setRequestedRoute
                        // resets the count.
                        retryCount++;
                        routeRetryDeadline = System.nanoTime() + 250_000_000L;
                        applyRouteForced(requestedRoute, false);
                    }
                    // markPendingRestore is called only after the route has taken effect.
                    if (routeApplied) {
                        focusController.markPendingRestore();
                    }
                    return true;
                }
                // The mode belongs to something else, such as a phone call; the controller is told
                // and the session reports itself unusable.
                focusController.onModeChanged(mode);
                return false;
            }
            // Focus lost: only what this instance changed is undone, and forceRouting makes the
            // next regain re-apply the route with a refresh.
            if (modeChangedByUs) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    audioManager.clearCommunicationDevice();
                } else if (scoStarted) {
                    audioManager.stopBluetoothSco();
                    scoStarted = false;
                }
                if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                modeChangedByUs = false;
                routeApplied = false;
                forceRouting = true;
            }
            return false;
        }
    }

    /**
     * Sets the stop flag under routeLock so locked operations that start afterwards see it, then
     * stops capture. The resulting cleanup restores audio state and frees the instance.
     */
    public void releaseCapture() {
        synchronized (routeLock) {
            stopRequested = true;
        }
        stopCapture();
    }

    /**
     * Start handshake between startRecorderInternal and the capture thread: one count, plus the
     * flag saying recording really began.
     */
    private static final class StartSignal {
        final CountDownLatch latch = new CountDownLatch(1);
        volatile boolean started;
    }

    /**
     * Registers the Android 12+ communication-device and mode listeners, both delivered by posting
     * to handler, and returns a Runnable that removes both.
     */
    private static final class ListenerRegistrar {
        static Runnable registerListeners(
                AudioManager audioManager,
                Handler handler,
                SharedVoiceCapture owner) {
            AudioDeviceInfo currentDevice = audioManager.getCommunicationDevice();
            // One-element array so the lambda can update the last seen device id; -1 stands for no
            // device.
            int[] lastId =
                    new int[]{
                            currentDevice == null ? -1 : currentDevice.getId()
                    };
            AudioManager.OnCommunicationDeviceChangedListener commListener =
                    device -> {
                        if (owner.stopRequested) {
                            return;
                        }
                        int id = device == null ? -1 : device.getId();
                        // Only a change of device id bumps routeGeneration, but every callback
                        // notifies the state listener.
                        if (lastId[0] != id) {
                            lastId[0] = id;
                            owner.routeGeneration++;
                        }
                        owner.notifyStateChanged();
                    };
            audioManager.addOnCommunicationDeviceChangedListener(
                    runnable -> handler.post(runnable),
                    commListener);
            AudioManager.OnModeChangedListener modeListener =
                    mode -> {
                        // Mode changes go straight to the focus controller while no stop has been
                        // requested.
                        if (!owner.stopRequested && owner.focusController != null) {
                            owner.focusController.onModeChanged(mode);
                        }
                    };
            try {
                audioManager.addOnModeChangedListener(
                        runnable -> handler.post(runnable),
                        modeListener);
            } catch (RuntimeException failure) {
                // If the second registration fails, the first listener is removed before
                // rethrowing, so none is left behind. The exception then reaches
                // beginRouteSession's handler, which cleans up.
                audioManager.removeOnCommunicationDeviceChangedListener(commListener);
                throw failure;
            }
            // The finally makes sure the mode listener is removed even when removing the first
            // listener throws.
            return () -> {
                try {
                    audioManager.removeOnCommunicationDeviceChangedListener(commListener);
                } finally {
                    audioManager.removeOnModeChangedListener(modeListener);
                }
            };
        }
    }
}
