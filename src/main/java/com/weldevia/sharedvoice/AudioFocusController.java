/*
 * Tracks whether one voice output may play by combining the platform's audio-focus state with the
 * phone's audio mode, and exposes the result through static methods that read the most recently
 * started controller. start() publishes the instance, builds a FocusHandle and requests transient
 * focus. Focus callbacks, mode changes and retries then all go through updateFocusState under the
 * instance lock. Every change of the focused flag runs resumeAction outside the lock. Each
 * transition to unfocused, and each release, bumps a process-wide generation so writers can tell
 * that playback was interrupted.
 */
package com.weldevia.sharedvoice;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.atomic.AtomicLong;

final class AudioFocusController
        implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Covers both ways of holding focus: request() returns a requestAudioFocus result code, and
     * close() abandons that same request.
     */
    interface FocusHandle {
        int request();

        void close();
    }

    private final AudioManager audioManager;
    private final Handler handler;
    private final Runnable resumeAction;
    private FocusHandle focusHandle;
    private boolean callMode;
    private boolean focusGranted;
    /**
     * Last raw request result. It stays FAILED until the first request, and onModeChanged and
     * requestFocus read it to decide whether to retry or to report DELAYED.
     */
    private int focusResult = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
    /**
     * Bumped by every focus callback, so refreshFocus can tell whether one arrived while its
     * request was in flight.
     */
    private long changeCount;
    /**
     * These volatile flags are read without the lock by isFocused and by the static accessors,
     * possibly from other threads.
     */
    private volatile boolean focused;
    private volatile boolean canDuck;
    private volatile boolean pendingRestore;
    private volatile boolean released;
    private volatile long lossCount;
    /**
     * Shared by all instances; a writer that saw a different value earlier knows that focus was
     * lost or a controller was released in between.
     */
    private static final AtomicLong generation = new AtomicLong();
    /**
     * Controller consulted by the static methods; start sets it, and only this controller's own
     * release clears it.
     */
    private static volatile AudioFocusController instance;

    AudioFocusController(
            AudioManager audioManager,
            Handler handler,
            Runnable resumeAction
    ) {
        this.audioManager = audioManager;
        this.handler = handler;
        this.resumeAction = resumeAction;
    }

    /**
     * Any mode other than NORMAL or IN_COMMUNICATION, such as MODE_IN_CALL or MODE_RINGTONE,
     * counts as a call and blocks focus.
     */
    private static boolean isCallMode(int mode) {
        return mode != AudioManager.MODE_NORMAL
                && mode != AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * True when no controller is started; otherwise true only when it is focused and
     * markPendingRestore has been called since it last became focused.
     */
    static boolean canPlay() {
        AudioFocusController current = instance;
        return current == null || current.isFocused() && current.pendingRestore;
    }

    static long getGeneration() {
        return generation.get();
    }

    /**
     * Returns 0.2 while the current controller's last focus change was a duckable transient loss,
     * and full scale otherwise or when there is no controller.
     */
    static float getVolumeScale() {
        AudioFocusController current = instance;
        return current != null && current.canDuck ? 0.2f : 1f;
    }

    /**
     * Requests focus without holding the lock, so a callback can run during the request; the
     * changeCount snapshot lets the later block keep that callback's verdict. Example: the
     * snapshot is 3, a callback raises the count to 4, and the request returns GRANTED.
     * focusResult records GRANTED, but focusGranted keeps what the callback set.
     */
    private void refreshFocus() {
        long startedWithChanges;
        synchronized (this) {
            if (released) {
                return;
            }
            startedWithChanges = changeCount;
        }
        int result = focusHandle.request();
        boolean stateChanged;
        synchronized (this) {
            if (released) {
                return;
            }
            focusResult = result;
            // A focus callback during the request takes precedence over its result.
            if (changeCount == startedWithChanges) {
                focusGranted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
            stateChanged = updateFocusState();
        }
        // Runs after the lock is released, as in every caller of updateFocusState.
        if (stateChanged) {
            resumeAction.run();
        }
    }

    /**
     * Call with the lock held. Focus needs a grant, no call mode and no release. Losing focus
     * increments lossCount and the shared generation; gaining it does not. Returns true on any
     * change so the caller runs resumeAction.
     */
    private boolean updateFocusState() {
        boolean nextFocus = !released
                && focusGranted
                && !callMode;
        boolean changed = focused != nextFocus;
        if (changed && !nextFocus) {
            lossCount++;
            generation.incrementAndGet();
        }
        focused = nextFocus;
        if (!nextFocus) {
            pendingRestore = false;
        }
        return changed;
    }

    /**
     * Only the first call does anything: it marks the controller released and bumps the generation
     * even if focus was already lost. It then abandons the request and clears the static instance
     * if that still points here.
     */
    void release() {
        synchronized (this) {
            if (released) {
                return;
            }
            released = true;
            pendingRestore = false;
            focused = false;
        }
        generation.incrementAndGet();
        try {
            if (focusHandle != null) {
                focusHandle.close();
            }
        } finally {
            if (instance == this) {
                instance = null;
            }
        }
    }

    long getLossCount() {
        return lossCount;
    }

    boolean isFocused() {
        return focused && !released;
    }

    /**
     * Recomputes call mode. When a call ends after the last request failed, and no callback has
     * granted focus since, focus is requested again once the lock is dropped. A DELAYED result is
     * left to the pending callback.
     */
    void onModeChanged(int mode) {
        boolean retryAfterCall;
        boolean stateChanged;
        synchronized (this) {
            if (released) {
                return;
            }
            boolean previousCallMode = callMode;
            callMode = isCallMode(mode);
            retryAfterCall = previousCallMode
                    && !callMode
                    && !focusGranted
                    && focusResult
                    == AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            stateChanged = updateFocusState();
        }
        if (stateChanged) {
            resumeAction.run();
        }
        if (retryAfterCall && focusHandle != null) {
            refreshFocus();
        }
    }

    // Returns -1 when focus cannot be requested or was refused.
    int requestFocus() {
        // No new request is made when focus is already granted. Otherwise the answer reflects
        // refreshFocus: GRANTED only if that left the controller focused, DELAYED if the platform
        // deferred the grant.
        synchronized (this) {
            if (released || isCallMode(audioManager.getMode())) {
                return -1;
            }
            if (focusGranted) {
                return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
        refreshFocus();
        synchronized (this) {
            return focused
                    ? AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    : focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED
                            ? AudioManager.AUDIOFOCUS_REQUEST_DELAYED
                            : -1;
        }
    }

    void refreshCallMode() {
        onModeChanged(audioManager.getMode());
    }

    /**
     * Arms canPlay. It has no effect unless focused, and any later loss clears it again.
     */
    synchronized void markPendingRestore() {
        if (isFocused()) {
            pendingRestore = true;
        }
    }

    /**
     * Publishes this controller before the first request, so canPlay reports false until focus is
     * gained and marked. The handle must exist before refreshFocus, which calls it directly.
     */
    void start() {
        instance = this;
        synchronized (this) {
            callMode = isCallMode(audioManager.getMode());
        }
        // API 26 and later use an AudioFocusRequest with callbacks delivered on handler; older
        // releases fall back to the stream-based calls with the same transient gain.
        focusHandle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? FocusRequestFactory.createRequest(audioManager, handler, this)
                : new FocusHandle() {
                    @Override
                    public int request() {
                        return audioManager.requestAudioFocus(
                                AudioFocusController.this,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                        );
                    }

                    @Override
                    public void close() {
                        audioManager.abandonAudioFocus(AudioFocusController.this);
                    }
                };
        refreshFocus();
    }

    /**
     * Only GAIN or a duckable transient loss counts as granted; any other change, including other
     * losses, clears the grant. The audio mode is re-read here, so a call already in progress is
     * taken into account.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        boolean stateChanged;
        synchronized (this) {
            if (released) {
                return;
            }
            changeCount++;
            canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
            focusGranted = focusChange == AudioManager.AUDIOFOCUS_GAIN || canDuck;
            callMode = isCallMode(audioManager.getMode());
            stateChanged = updateFocusState();
        }
        if (stateChanged) {
            resumeAction.run();
        }
    }

    /**
     * Builds one reusable request: transient gain for speech media, with delayed grants accepted.
     * Pause-when-ducked is declared, so ducking arrives as a callback rather than being applied by
     * the system.
     */
    private static final class FocusRequestFactory {
        static FocusHandle createRequest(
                AudioManager audioManager,
                Handler handler,
                AudioManager.OnAudioFocusChangeListener listener
        ) {
            AudioFocusRequest request = AudioFocusRequests.newBuilder(
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                    )
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(listener, handler)
                    .build();
            return new FocusHandle() {
                @Override
                public int request() {
                    return audioManager.requestAudioFocus(request);
                }

                @Override
                public void close() {
                    audioManager.abandonAudioFocusRequest(request);
                }
            };
        }
    }
}
