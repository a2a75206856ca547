/*
 * Coordinates a shared voice capture object between caller threads and one shared background
 * worker thread. Public methods record the requested state under a lock: started, route, effects,
 * AGC and mic preference. They then call scheduleWork, which posts runWorker. runWorker copies
 * that state, applies it to the capture and checks route readiness through updateRouteState. While
 * a route session is active it reposts itself every 100 or 250 ms. The read methods return data
 * only after the worker has set readState to 1 and readable, and close takes effect on the
 * worker's next pass, which releases the capture.
 */
package com.weldevia.sharedvoice;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public final class SharedVoiceCaptureControl {
    /**
     * Length of a route-confirmation wait, measured from waitStartNanos; once it passes,
     * updateRouteState gives up through onRouteUnconfirmed.
     */
    private static final long ROUTE_CONFIRMATION_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(6);
    /**
     * If capture was started and the route generation, device and readiness are still unchanged
     * this long after routeStartNanos, the route is treated as unconfirmed.
     */
    private static final long UNCHANGED_ROUTE_START_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(500);

    /**
     * Static, so every instance posts to the same single thread, created when the class loads, and
     * worker passes of all instances run one after another on it.
     */
    private static final Handler WORKER_HANDLER;

    static {
        HandlerThread handlerThread = new HandlerThread("SharedVoiceControl");
        handlerThread.start();
        WORKER_HANDLER = new Handler(handlerThread.getLooper());
    }

    /**
     * Guards the scheduling flags and the requested settings that runWorker copies at the start of
     * each pass.
     */
    private final Object lock = new Object();
    private final SharedVoiceCapture capture;
    /**
     * Holds sampleRate * numChannels / 1000 samples at two bytes each, whatever bitsPerSample is;
     * for example, 48000 Hz with 2 channels gives 96 samples, or 192 bytes.
     */
    private final byte[] frameBytes;
    /**
     * Direct buffer of the same size that readFrameIntoBuffer refills on each frame read.
     */
    private final ByteBuffer readBuffer;
    /**
     * A single runnable instance, so post and postDelayed always queue the same object for this
     * control.
     */
    private final Runnable workerRunnable = new Runnable() {
        @Override
        public void run() {
            runWorker();
        }
    };

    private volatile boolean closed;
    private volatile boolean started;
    private volatile boolean diagnosticRequested;
    /**
     * -1 means capture is unusable until reset, 0 means starting or not yet readable, and 1 means
     * frames may be read.
     */
    private volatile int readState;
    /**
     * 0 until the worker begins a route session, then 1; -1 after a failure or release, and -2
     * when acquireInstance failed.
     */
    private volatile int routeStatus;
    /**
     * 1 means a route request is still pending, 0 means applied and -1 means the capture rejected
     * it.
     */
    private volatile int routeResult = 1;
    /**
     * -10 until capture starts; setHardwareAgc sets 1 while a change waits for the worker, which
     * then stores the capture's answer.
     */
    private volatile int hardwareAgcResult = -10;
    /**
     * Bumped by stop and by a real route transition; the worker compares it with appliedGeneration
     * to stop and reset capture.
     */
    private volatile int captureGeneration;
    private volatile boolean readable;
    private volatile boolean captureReady;
    private volatile long[] snapshotData;
    private volatile long[] inputRouteData;

    private boolean prepareRequested;
    /**
     * Set while workerRunnable is queued or running, so scheduleWork does not post it twice.
     */
    private boolean workerScheduled;
    private boolean workPending;
    private boolean diagnosticPending;
    /**
     * Set by route requests and state callbacks, cleared by the worker after it re-evaluates
     * readiness; reads are refused while it is set.
     */
    private volatile boolean routeChangePending;
    private int requestedRoute;
    /**
     * Values below record what the worker last applied, and are touched only on the worker thread.
     */
    private int appliedRoute = -1;
    private int appliedGeneration = -1;
    private boolean primaryMicPreference;
    private boolean appliedPrimaryMic;
    private boolean diagnosticEffect0;
    private boolean diagnosticEffect1;
    private boolean appliedEffect0;
    private boolean appliedEffect1;
    private boolean hardwareAgcEnabled;
    private boolean appliedAgc;
    private boolean routeStarted;
    private boolean routeApplied;
    private int lastRouteDeviceId = -1;
    /**
     * Zero means no start attempt is being timed; tryStartCapture sets it once per attempt.
     */
    private volatile long routeStartNanos;
    private volatile boolean routeConfirmed;
    private volatile int captureRouteGeneration;
    private int routeGenerationAtStart;
    private boolean routeWaiting;
    private boolean routeRetried;
    private boolean lastBluetoothRoute;
    private boolean lastRouteReady;
    private boolean fallbackAttempted;
    private long waitStartNanos;
    private boolean audioFocusRecoveryRequested;
    private volatile int audioFocusRecoveryStatus;
    private long lastFocusLossCount;

    public SharedVoiceCaptureControl(
            Activity activity,
            int sampleRate,
            int numChannels,
            int bitsPerSample,
            int requestedRoute
    ) {
        capture = new SharedVoiceCapture(
                activity,
                sampleRate,
                numChannels,
                bitsPerSample,
                requestedRoute
        );
        // Math.max keeps at least one sample when the product is below 1000, so the buffers never
        // have zero length.
        int frameSamples = Math.max(1, sampleRate * numChannels / 1000);
        frameBytes = new byte[frameSamples * 2];
        readBuffer = ByteBuffer.allocateDirect(frameBytes.length);
        // Gives the capture the shared worker handler, the same one that runs runWorker.
        capture.setHandler(WORKER_HANDLER);
        // The generation is bumped only when a transition is in progress or the focus loss count
        // moved. This stops the worker from restarting capture on repeated callbacks for
        // the same change. The bump makes the next worker pass stop and reset capture.
        capture.setRouteChangedCallback(() -> {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                long currentLossCount = capture.getFocusLossCount();
                boolean handledTransition = capture.isRouteTransitioning() ||
                        currentLossCount != lastFocusLossCount;
                if (handledTransition) {
                    lastFocusLossCount = currentLossCount;
                    started = false;
                    captureGeneration++;
                    readState = -1;
                    routeConfirmed = false;
                    readable = false;
                    captureReady = false;
                    routeStartNanos = 0L;
                }
                scheduleWork();
            }
        });
        // A state change only flags a route re-check; unlike a route change it does not bump the
        // generation.
        capture.setStateChangedCallback(() -> {
            synchronized (lock) {
                if (closed) {
                    return;
                }
                routeChangePending = true;
                scheduleWork();
            }
        });
        // On failure the status -2 is kept, so prepareRouteStatus can tell this case apart from a
        // later failure, which reports -1.
        if (!capture.acquireInstance()) {
            routeStatus = -2;
            closed = true;
        }
    }

    /**
     * Does not start capture itself: it resets readState to 0 and asks the worker to re-evaluate,
     * returning true so isRunning reports the capture as running. It is called from isRunning and
     * updateRouteState.
     */
    private boolean tryStartCapture() {
        synchronized (lock) {
            if (closed || !started || !captureReady || !routeConfirmed ||
                    readState < 0) {
                return false;
            }
            // The start time and route generation are recorded only once per attempt.
            // updateRouteState compares that generation against the current one to decide whether
            // the route moved.
            if (routeStartNanos == 0L) {
                routeGenerationAtStart = captureRouteGeneration;
                routeStartNanos = System.nanoTime();
            }
            readable = false;
            readState = 0;
            scheduleWork();
            return true;
        }
    }

    /**
     * isRunning may call tryStartCapture and schedule work, so this check can have side effects.
     */
    private boolean isReadable() {
        return isRunning() && readable && !routeChangePending &&
                readState == 1;
    }

    /**
     * Returns 0 when the read yields nothing or fails. After put, the buffer's position equals the
     * byte count and it is not flipped, so callers use the returned length.
     */
    private int readFrameIntoBuffer() {
        int readResult = capture.readBytes(frameBytes);
        if (readResult <= 0) {
            return 0;
        }
        ((Buffer) readBuffer).clear();
        readBuffer.put(frameBytes, 0, readResult);
        return readResult;
    }

    // Applies the latest requested state to the native capture on the worker thread.
    private void runWorker() {
        // Each loop pass handles one batch of pending work; the loop ends when nothing is pending
        // or a delayed repost is queued.
        while (true) {
            boolean runAudioFocusRecovery = false;
            boolean closeCapture = false;
            boolean prepareRoute = false;
            boolean shouldCapture = false;
            int routeId = 0;
            int generation = -1;
            boolean preferPrimaryMic = false;
            boolean effect0Enabled = false;
            boolean effect1Enabled = false;
            boolean agcEnabled = false;

            synchronized (lock) {
                if (!workPending) {
                    workerScheduled = false;
                    return;
                }
                workPending = false;
                diagnosticPending = false;
                // Settings are copied under the lock so the rest of the pass works on one
                // consistent view while callers keep changing them.
                runAudioFocusRecovery = audioFocusRecoveryRequested;
                audioFocusRecoveryRequested = false;
                closeCapture = closed;
                prepareRoute = prepareRequested;
                shouldCapture = started;
                routeId = requestedRoute;
                generation = captureGeneration;
                preferPrimaryMic = primaryMicPreference;
                effect0Enabled = diagnosticEffect0;
                effect1Enabled = diagnosticEffect1;
                agcEnabled = hardwareAgcEnabled;
            }

            // Release path: it clears diagnostics and scheduling flags and returns without
            // reposting, so no later pass runs for this instance.
            if (closeCapture) {
                try {
                    capture.releaseCapture();
                } catch (Throwable throwable) {
                    Log.e("SharedVoiceControl", "Native close failed: " + throwable.getClass().getSimpleName());
                } finally {
                    inputRouteData = null;
                    snapshotData = null;
                    readState = -1;
                    routeStatus = -1;
                    synchronized (lock) {
                        workerScheduled = false;
                        workPending = false;
                    }
                }
                return;
            }

            boolean pendingWork = false;
            // Route session state as it was before this pass.
            boolean routeSessionApplied = routeApplied;
            try {
                if (prepareRoute && !routeSessionApplied) {
                    // The route session is begun once, at the first pass after prepareRequested;
                    // after that routeApplied keeps the pass from repeating it.
                    if (!capture.beginRouteSession(routeId)) {
                        if (closed) {
                            // Closed while preparing: loop again so the next pass takes the
                            // release path.
                            continue;
                        }
                        throw new IllegalStateException("RoutePreparationFailed");
                    }
                    routeApplied = true;
                    appliedRoute = routeId;
                    routeStatus = 1;
                    routeResult = 0;
                }

                if (closed) {
                    continue;
                }
                if (runAudioFocusRecovery) {
                    audioFocusRecoveryStatus = capture.getControllerState();
                }
                boolean routePrepared = true;
                if (routeApplied) {
                    routePrepared = capture.updateRouteSession();
                }
                // A lost route session stops capture and clears every read flag, so readers see
                // readState -1 until a new start.
                if (!routePrepared) {
                    if (routeStarted || capture.isCapturing()) {
                        capture.stopCapture();
                    }
                    routeStarted = false;
                    resetRouteTiming();
                    synchronized (lock) {
                        started = false;
                        routeConfirmed = false;
                        readable = false;
                        captureReady = false;
                        readState = -1;
                    }
                }
                // Sends the route again when it changed, or when routeResult is 1 because setRoute
                // has just requested it.
                if (routeApplied &&
                        (routeId != appliedRoute ||
                                routeResult == 1)) {
                    routeResult = capture.setRequestedRoute(routeId)
                            ? 0
                            : -1;
                    appliedRoute = routeId;
                }
                // The applied check then replaces the result from setRequestedRoute.
                if (routeApplied && routePrepared) {
                    routeResult = capture.isRouteApplied()
                            ? 0
                            : -1;
                }
                if (closed) {
                    continue;
                }
                // A new generation from stop or a route change forces a stop and a fresh start on
                // this pass.
                if (appliedGeneration != generation) {
                    if (routeStarted) {
                        capture.stopCapture();
                        routeStarted = false;
                    }
                    resetRouteTiming();
                    readState = 0;
                    appliedGeneration = generation;
                }
                if (routeStarted && !shouldCapture) {
                    capture.stopCapture();
                    routeStarted = false;
                    readState = 0;
                }
                // Route readiness is checked only when capture is wanted, a route change is
                // pending, or the session began on this pass; otherwise start is not blocked by
                // the route.
                boolean allowCapture = shouldCapture || routeChangePending || !routeSessionApplied;
                boolean routeReadyForStart = routePrepared &&
                        (!routeApplied || !allowCapture ||
                                updateRouteState(shouldCapture, generation));
                routeChangePending = false;
                if (!routeApplied || !shouldCapture || !started || closed ||
                        !routeReadyForStart) {
                    if (!shouldCapture) {
                        readState = 0;
                    }
                } else if (!routeStarted) {
                    // Capture is still busy stopping or starting; a later poll retries.
                    if (!capture.isIdle()) {
                        pendingWork = true;
                    } else {
                        capture.setPreferPrimaryInput(preferPrimaryMic);
                        if (capture.start(effect0Enabled, effect1Enabled, agcEnabled, true, routeId)) {
                            routeStarted = true;
                            appliedPrimaryMic = preferPrimaryMic;
                            appliedEffect0 = effect0Enabled;
                            appliedEffect1 = effect1Enabled;
                            appliedGeneration = generation;
                            appliedAgc = agcEnabled;
                            hardwareAgcResult = capture.getAgcStatus();
                            // Readability is published only if no stop or generation change
                            // happened since the copy was taken. While a route wait is in progress
                            // readState stays 0 until updateRouteState confirms.
                            if (!closed && started && captureGeneration == generation) {
                                readState = routeWaiting ? 0 : 1;
                                if (!routeWaiting) {
                                    routeConfirmed = false;
                                    captureReady = true;
                                    readable = true;
                                }
                            }
                        } else {
                            readState = -1;
                        }
                    }
                } else {
                    // Already capturing: only changed settings are applied. An effect counts as
                    // applied only when setEffectEnabled returns 0, so a failed toggle is retried
                    // on each pass.
                    if (preferPrimaryMic != appliedPrimaryMic) {
                        capture.setPreferPrimaryInput(preferPrimaryMic);
                        appliedPrimaryMic = preferPrimaryMic;
                    }
                    if (effect0Enabled != appliedEffect0 &&
                            capture.setEffectEnabled(0, effect0Enabled) == 0) {
                        appliedEffect0 = effect0Enabled;
                    }
                    if (effect1Enabled != appliedEffect1 &&
                            capture.setEffectEnabled(1, effect1Enabled) == 0) {
                        appliedEffect1 = effect1Enabled;
                    }
                    if (agcEnabled != appliedAgc) {
                        hardwareAgcResult = capture.setGainControlEnabled(agcEnabled);
                        appliedAgc = agcEnabled;
                    } else if (hardwareAgcResult == 1) {
                        hardwareAgcResult = capture.getAgcStatus();
                    }
                }
                // An active route session keeps the worker polling so route confirmation and
                // timeouts advance.
                if (routeApplied) {
                    pendingWork = true;
                }
                if (!closed) {
                    refreshDiagnostics();
                }
            } catch (Throwable throwable) {
                if (!closed) {
                    Log.e("SharedVoiceControl", "Native control failed: " + throwable.getClass().getSimpleName());
                }
                synchronized (lock) {
                    // Closing here with workPending set makes the next loop pass take the release
                    // path.
                    closed = true;
                    started = false;
                    workPending = true;
                }
                readState = -1;
                routeStatus = -1;
                capture.requestStop();
            }

            if (!pendingWork) {
                // Loops back to pick up anything that callers queued during this pass.
                continue;
            }
            synchronized (lock) {
                workPending = true;
                if (closed) {
                    continue;
                }
                // Polls every 100 ms while capture is requested and every 250 ms otherwise. If
                // postDelayed fails, clearing workerScheduled lets the next scheduleWork post
                // again.
                int pollDelay = started ? 100 : 250;
                if (!WORKER_HANDLER.postDelayed(workerRunnable, pollDelay)) {
                    workerScheduled = false;
                }
            }
            return;
        }
    }

    /**
     * Ignored when a stop or route change already moved the generation, so a stale timeout cannot
     * undo a newer start. Setting readState to -1 makes isRunning and tryStartCapture refuse until
     * a stop or start resets it.
     */
    private void onRouteUnconfirmed(int generation) {
        synchronized (lock) {
            if (closed || !started || captureGeneration != generation) {
                return;
            }
            routeConfirmed = false;
            captureReady = false;
            readable = false;
            readState = -1;
        }
        capture.stopCapture();
        routeStarted = false;
        resetRouteTiming();
        Log.e("SharedVoiceControl", "Bluetooth capture route could not be confirmed.");
    }

    // Returns true when capture may be (re)started on the current route.
    private boolean updateRouteState(boolean shouldCapture, int generation) {
        // The previous route fields are kept before being overwritten, so the checks below can
        // compare this pass with the last one.
        SharedVoiceCapture.RouteInfo routeState = capture.getRouteInfo();
        boolean hadBluetoothRoute = lastBluetoothRoute;
        boolean hadRouteReady = lastRouteReady;
        boolean sameDevice = lastRouteDeviceId == routeState.deviceId;
        lastRouteDeviceId = routeState.deviceId;
        lastBluetoothRoute = routeState.bluetoothRoute;
        lastRouteReady = routeState.routeReady;

        // Not capturing: if the same Bluetooth device went from ready to not ready, the route is
        // retried once, and start is never blocked.
        if (!shouldCapture) {
            resetRouteTiming();
            if (routeState.bluetoothRoute && hadBluetoothRoute && sameDevice &&
                    !routeState.routeReady && hadRouteReady) {
                capture.retryRoute();
            }
            return true;
        }

        if (readState < 0) {
            return false;
        }

        // Capture was started but has stopped; a restart is requested only for a route that was
        // confirmed and is not in a wait.
        if (routeStarted && !capture.isCapturing()) {
            if (routeConfirmed && !routeWaiting) {
                tryStartCapture();
            }
        }

        // A timed start attempt exists. If nothing about the route changed, it waits up to 500 ms
        // and then gives up. If the route moved, capture is stopped and a wait begins, keeping the
        // first attempt's timestamp so the 6-second window counts from it.
        if (routeStartNanos != 0L) {
            if (capture.getRouteGeneration() == routeGenerationAtStart && sameDevice &&
                    routeState.routeReady) {
                if (System.nanoTime() - routeStartNanos >= UNCHANGED_ROUTE_START_TIMEOUT_NANOS) {
                    onRouteUnconfirmed(generation);
                }
                return false;
            }
            long routeStartTimestamp = routeStartNanos;
            capture.stopCapture();
            routeStarted = false;
            resetRouteTiming();
            routeWaiting = true;
            waitStartNanos = routeStartTimestamp;
        }

        // Neither this pass nor the last used Bluetooth and no wait is running, so capture may
        // start at once.
        if (!routeState.bluetoothRoute && !hadBluetoothRoute && !routeWaiting) {
            return true;
        }

        // The route counts as confirmed once it is ready, capturing, its input matches the route,
        // and it has delivered at least one block. Audio buffered while no one was reading is dropped
        // first.
        if (routeState.routeReady && routeStarted && capture.isCapturing() &&
                routeState.inputMatchesRoute &&
                capture.getBlockCount() > 0) {
            if (!readable || routeChangePending) {
                capture.clearBuffer();
            }
            resetRouteTiming();
            if (!closed && started && captureGeneration == generation) {
                routeConfirmed = routeState.bluetoothRoute;
                captureRouteGeneration = capture.getRouteGeneration();
                captureReady = true;
                readable = true;
                readState = 1;
            }
            return true;
        }

        // Starts a new wait and clears its one-shot fallback and retry flags.
        if (!routeWaiting) {
            routeWaiting = true;
            waitStartNanos = System.nanoTime();
            fallbackAttempted = false;
            routeRetried = false;
        }
        readable = false;
        readState = 0;

        // For example, a wait begun at time t gives up on the first pass at or after t + 6 s.
        if (System.nanoTime() - waitStartNanos >= ROUTE_CONFIRMATION_TIMEOUT_NANOS) {
            onRouteUnconfirmed(generation);
            return false;
        }

        // Route not ready: capture is stopped, and a retry failure ends the wait at once.
        if (!routeState.routeReady) {
            if (routeStarted) {
                capture.stopCapture();
                routeStarted = false;
            }
            // A fallback is tried at most once per wait, and only if the previous pass had a ready
            // route, a Bluetooth route and the same device.
            if (!fallbackAttempted && hadRouteReady && hadBluetoothRoute && sameDevice) {
                fallbackAttempted = true;
                if (!capture.retryRoute()) {
                    onRouteUnconfirmed(generation);
                }
            }
            return false;
        }
        // Example: with a wait started at t and the input not matching, a pass at t + 100 ms
        // returns false, and a pass at t + 300 ms stops capture, sets routeRetried and returns
        // true so the worker starts again.
        if (routeStarted) {
            if (!capture.isCapturing()) {
                onRouteUnconfirmed(generation);
                return false;
            }
            // A started but unconfirmed capture is left alone while its input matches the route,
            // after one retry, or within 250 ms of the wait start. Otherwise it is restarted once.
            if (routeState.inputMatchesRoute || routeRetried ||
                    System.nanoTime() - waitStartNanos < 250000000L) {
                return false;
            }
            capture.stopCapture();
            routeStarted = false;
            routeRetried = true;
        }

        return true;
    }

    /**
     * diagnosticPending keeps requests from reposting until a worker pass clears it;
     * diagnosticRequested stays set, so every later pass refreshes the data.
     */
    private void requestDiagnostics() {
        synchronized (lock) {
            if (closed || routeStatus != 1 || diagnosticPending) {
                return;
            }
            diagnosticRequested = true;
            diagnosticPending = true;
            scheduleWork();
        }
    }

    private void resetRouteTiming() {
        fallbackAttempted = false;
        routeRetried = false;
        routeWaiting = false;
        routeStartNanos = 0L;
        waitStartNanos = 0L;
    }

    /**
     * Every caller holds the lock. If the post fails, no pass can run, so the instance is closed
     * here and the capture is asked to stop directly.
     */
    private void scheduleWork() {
        workPending = true;
        if (workerScheduled) {
            return;
        }
        workerScheduled = true;
        if (!WORKER_HANDLER.post(workerRunnable)) {
            workerScheduled = false;
            readState = -1;
            routeStatus = -1;
            closed = true;
            started = false;
            capture.requestStop();
        }
    }

    /**
     * Any failure clears both arrays, so the diagnostic getters return null rather than partial
     * data.
     */
    private void refreshDiagnostics() {
        if (!diagnosticRequested) {
            return;
        }
        try {
            snapshotData = capture.getCaptureStats();
            inputRouteData = capture.getRouteState();
        } catch (Throwable throwable) {
            inputRouteData = null;
            snapshotData = null;
        }
    }

    public boolean canReadForWorker() {
        synchronized (lock) {
            return isReadable();
        }
    }

    /**
     * True only after the worker has begun a route session and before any failure or close.
     */
    public boolean canStartRecording() {
        return !closed && routeStatus == 1;
    }

    /**
     * Only flags the close and requests a stop; the actual release happens on the worker's next
     * pass.
     */
    public void close() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            closed = true;
            started = false;
            readState = 0;
            routeConfirmed = false;
            readable = false;
            captureReady = false;
            routeStartNanos = 0L;
            capture.requestStop();
            scheduleWork();
        }
    }

    public void discardReadFrames() {
        // Holding the lock keeps the clear from interleaving with readFrameDirect or
        // readFrameForWorker.
        synchronized (lock) {
            capture.clearBuffer();
        }
    }

    public void enterReadThread() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
    }

    /**
     * Returns 1 while there is no route transition; otherwise it returns the last recovery status,
     * which stays 0 after a request until the worker records the controller state.
     */
    public int getAudioFocusRecoveryStatus() {
        if (closed) {
            return -1;
        }
        if (!isAudioInterrupted()) {
            return 1;
        }
        return audioFocusRecoveryStatus;
    }

    /**
     * Returns data from an earlier worker pass; the first call usually returns null because it
     * only triggers the refresh.
     */
    public long[] getDiagnosticInputRoute() {
        requestDiagnostics();
        return inputRouteData;
    }

    public long[] getDiagnosticSnapshot() {
        requestDiagnostics();
        return snapshotData;
    }

    public int getHardwareAgcResult() {
        return hardwareAgcResult;
    }

    /**
     * The same buffer is reused for every read, so its contents are valid only up to the length
     * the last read returned.
     */
    public ByteBuffer getReadBuffer() {
        return readBuffer;
    }

    public int getRouteResult() {
        return routeResult;
    }

    public boolean isAudioInterrupted() {
        return !closed && capture.isRouteTransitioning();
    }

    /**
     * readState 0 counts as running because a start is still in progress; otherwise the capture
     * must be capturing, or a start request must be accepted.
     */
    public boolean isRunning() {
        if (closed || !started || !captureReady ||
                readState < 0 ||
                capture.isRouteTransitioning()) {
            return false;
        }
        return readState == 0 || routeChangePending ||
                capture.isCapturing() || tryStartCapture();
    }

    /**
     * Only the first call stores routeId and schedules preparation; later calls ignore routeId and
     * report 0 until the worker sets 1.
     */
    public int prepareRouteStatus(int routeId) {
        synchronized (lock) {
            if (closed) {
                return routeStatus == -2
                        ? -2
                        : -1;
            }
            if (!prepareRequested) {
                prepareRequested = true;
                requestedRoute = routeId;
                scheduleWork();
            }
            return routeStatus;
        }
    }

    /**
     * Reads straight into the caller's array without taking the lock.
     */
    public int readFrameBytes(byte[] audioData) {
        if (isReadable()) {
            return capture.readBytes(audioData);
        }
        return 0;
    }

    public int readFrameDirect() {
        synchronized (lock) {
            return isReadable() ? readFrameIntoBuffer() : 0;
        }
    }

    /**
     * Returns -1 when capture is not running, -2 when it is running but not yet readable, and
     * otherwise the byte count, which is 0 if the read fails.
     */
    public int readFrameForWorker() {
        synchronized (lock) {
            if (!isRunning()) {
                return -1;
            }
            if (!readable || routeChangePending || readState != 1) {
                return -2;
            }
            return readFrameIntoBuffer();
        }
    }

    /**
     * The status is reset to 0 here and filled in by the worker on its next pass.
     */
    public boolean requestAudioFocusRecovery() {
        synchronized (lock) {
            if (closed || routeStatus != 1) {
                return false;
            }
            audioFocusRecoveryRequested = true;
            audioFocusRecoveryStatus = 0;
            scheduleWork();
            return true;
        }
    }

    /**
     * Returns -10 unless capture is readable and -15 for an effect id other than 0 or 1; 1 means
     * the change is queued, not that it was applied.
     */
    public int setDiagnosticEffect(int effectId, boolean enabled) {
        synchronized (lock) {
            if (closed || !started || readState != 1) {
                return -10;
            }
            if (effectId != 0 && effectId != 1) {
                return -15;
            }
            if (effectId == 0) {
                diagnosticEffect0 = enabled;
            } else {
                diagnosticEffect1 = enabled;
            }
            scheduleWork();
            return 1;
        }
    }

    /**
     * A change returns 1 (pending) and the worker later stores the real result; with no change,
     * the last result is returned.
     */
    public int setHardwareAgc(boolean enabled) {
        synchronized (lock) {
            if (closed) {
                return -10;
            }
            if (hardwareAgcEnabled != enabled) {
                hardwareAgcEnabled = enabled;
                hardwareAgcResult = 1;
                scheduleWork();
            }
            return hardwareAgcResult;
        }
    }

    public int setPrimaryMicrophonePreference(boolean preferPrimaryMic) {
        synchronized (lock) {
            if (closed) {
                return -10;
            }
            if (primaryMicPreference != preferPrimaryMic) {
                primaryMicPreference = preferPrimaryMic;
                scheduleWork();
            }
            return 1;
        }
    }

    /**
     * Only ids 0 to 4 are accepted. The request is queued again when the id differs or the last
     * attempt failed.
     */
    public boolean setRoute(int routeId) {
        synchronized (lock) {
            if (closed || routeId < 0 ||
                    routeId > 4) {
                return false;
            }
            if (requestedRoute != routeId || routeResult < 0) {
                routeChangePending = true;
                requestedRoute = routeId;
                routeResult = 1;
                scheduleWork();
            }
            return true;
        }
    }

    /**
     * Repeating a call with identical settings while started just reports readState. A fresh start
     * clears the read flags so nothing is readable until the worker confirms the route.
     */
    public int startStatus(boolean effect0, boolean effect1, boolean agc, boolean preferPrimaryMic, int routeId) {
        synchronized (lock) {
            if (closed || routeStatus < 0 ||
                    capture.isRouteTransitioning()) {
                return -1;
            }
            if (started && diagnosticEffect0 == effect0 && diagnosticEffect1 == effect1 &&
                    hardwareAgcEnabled == agc && primaryMicPreference == preferPrimaryMic &&
                    requestedRoute == routeId) {
                return readState;
            }
            if (!started) {
                readState = 0;
                routeConfirmed = false;
                readable = false;
                captureReady = false;
                routeStartNanos = 0L;
            }
            if (requestedRoute != routeId) {
                routeChangePending = true;
            }
            started = true;
            prepareRequested = true;
            diagnosticEffect0 = effect0;
            diagnosticEffect1 = effect1;
            hardwareAgcEnabled = agc;
            primaryMicPreference = preferPrimaryMic;
            requestedRoute = routeId;
            scheduleWork();
            return readState;
        }
    }

    /**
     * Bumping the generation makes the worker stop capture and discard any pending route timing on
     * its next pass.
     */
    public void stop() {
        synchronized (lock) {
            if (closed) {
                return;
            }
            started = false;
            readState = 0;
            captureGeneration++;
            scheduleWork();
            routeConfirmed = false;
            readable = false;
            captureReady = false;
            routeStartNanos = 0L;
        }
    }

    /**
     * Returns null rather than an empty chunk when reading is not allowed.
     */
    public byte[] readFrameBytes() {
        if (!isReadable()) {
            return null;
        }
        return capture.readChunk();
    }
}
