package com.dravomex.androidsoundfx;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Log;

/**
 * AndroidNativeSound
 * -------------------
 * Bluetooth-friendly capture engine with:
 * - Strict 48kHz capture by default (no 8k/16k spam)
 * - Optional fallback to 8k/16k then resample-to-48k (opt-in)
 * - Auto BT routing helpers (SCO on/off)
 * - New AGC path (RMS + smoothing + headroom)
 * - Optional Legacy auto-gain behavior fully preserved
 */
public class AndroidNativeSound {

    private static final String TAG = "AndroidNativeSound";

    // ======== LIFE TIME STATE
    private Activity context = null;
    private boolean isInited = false;

    // ======== EFFECTS CAPS
    private boolean isSupportAEC = false;
    private boolean isSupportNS  = false;
    @SuppressWarnings("unused")
    private boolean isSupportAG  = false;

    // ======== IO CORE
    private AcousticEchoCanceler acousticEchoCanceler = null;
    private NoiseSuppressor      noiseSuppressor      = null;
    private AudioManager         am                   = null;
    private AudioRecord          record               = null;

    // ======== AUDIO ENGINE
    private Thread  trdRecord     = null;
    private volatile boolean isRecording       = false;
    private volatile boolean canWorkThread     = false;
    private int     lenInSEC      = 1;

    // we ALWAYS expose 48k outward
    private final int outputSampleRate = 48000; // standard 48k final output

    // actual rate the current AudioRecord was built with;
    // if it is not 48k, captured chunks are resampled to 48k.
    private int     nativeSampleRate   = outputSampleRate;

    // ======== PCM Buffer
    private short[] Buffer = null;
    private volatile int position = -1;

    // ======= GAIN / AGC LEGACY (keep available for Java-only path usage)
    private float   legacyGain = 1f;            // baseline multiply for "simple" mode
    private boolean GainProcess = false;        // gating for ANY gain step
    private boolean AutoGain   = false;

    private int     curentIteration = 0;
    private int     MaxIteration    = 1024;
    private double  curentGain      = 1.0;
    private double  minGainAutoGain = 0.30;
    // NEW simple AGC toggle:
    // if true (and newAgcEnabled), we do the new RMS-based AGC in the record thread.
    // if false, we fall back to legacy table auto gain or "static gain * boost".
    private boolean useNewGainModel = true;

    // preserved quality-of-audio controls (kept externally accessible)
    private float   agcTargetRms   = 0.12f;  // target RMS
    private float   agcLimiter     = 0.98f;  // soft-limit ceiling (0..1)
    private float   agcMaxGain     = 12.0f;  // hard headroom cap
    private float   agcMinGain     = 0.25f;  // minimum gain floor
    private float   agcAttackSec   = 0.015f; // fast attack
    private float   agcReleaseSec  = 0.120f; // smooth release
    private float   agcSmoothedGain= 1.0f;

    // final boost on top of chosen gain model
    private float   micBoost       = 1.0f;

    // ======= BLUETOOTH ROUTING / SCO CONTROL
    private boolean autoBluetoothRouting = true;  // treat input as BT if plausible
    private boolean preferBluetoothSco   = true;  // prefer SCO for BT input
    private boolean isScoRequested       = false;
    private int     btScoStartTimeoutMs  = 1200;  // spin wait limit

    // If 48k can't start due to device limits:
    //  - if allowBtFallbackResample is FALSE no other rate is tried
    //  - if TRUE we try the preferred rate then the other one (16k/8k), and linear-resample to 48k ourselves
    private boolean allowBtFallbackResample = false;
    private int     preferredBtNativeRate   = 16000; // first fallback BT candidate


    // ============================================================= //
    // ===                        LC                             === //
    // ============================================================= //

    public AndroidNativeSound(Activity ctx, int lenInSEC, int sampleRate) {
        context      = ctx;
        // At least one second of ring buffer.
        this.lenInSEC = Math.max(1, lenInSEC);
        // We ignore incoming sampleRate. We'll still record at 48k (or fallback fake-48k),
        // and store exactly 48000 samples per second, which simplifies everything downstream.
        this.nativeSampleRate = outputSampleRate;
    }

    // ============================================================= //
    // ===                      EFFECTS (optional)               === //
    // ============================================================= //

    public int ActiveAEC() {
        if(!isInited) return -1;
        if(!isSupportAEC || acousticEchoCanceler==null) return -2;
        // BT devices sometimes double-AEC; AEC is bypassed under BT
        if(autoBluetoothRouting && isBluetoothInputLikely()) {
            acousticEchoCanceler.setEnabled(false);
            return 2;
        }
        acousticEchoCanceler.setEnabled(true);
        return 1;
    }
    public int DeActiveAEC() {
        if(!isInited) return -1;
        if(!isSupportAEC || acousticEchoCanceler==null) return -2;
        acousticEchoCanceler.setEnabled(false);
        return 1;
    }

    public int ActiveNS() {
        if(!isInited) return -1;
        if(!isSupportNS || noiseSuppressor==null) return -2;
        noiseSuppressor.setEnabled(true);
        return 1;
    }
    public int DeActiveNS() {
        if(!isInited) return -1;
        if(!isSupportNS || noiseSuppressor==null) return -2;
        noiseSuppressor.setEnabled(false);
        return 1;
    }

    public boolean isSupportAEC(){
        return AcousticEchoCanceler.isAvailable();
    }
    public boolean isSupportNS(){
        return NoiseSuppressor.isAvailable();
    }
    public boolean isSupportAG(){
        return AutomaticGainControl.isAvailable();
    }

    public int getAudioSessionID(){
        return (record!=null)? record.getAudioSessionId() : -1;
    }

    // ============================================================= //
    // ===                 DATA ACCESS / GATING               === //
    // ============================================================= //

    public short[] GetData() {
        // Returns the same array the record thread keeps writing. GetPosition gives the next write
        // index, so the oldest sample is at that index.
        if(!isRecording || !canWorkThread) return null;
        if(position < 0)                   return null;
        return Buffer; // raw ring buffer @48k, each position index is a sample.
    }

    /**
     * Always a fresh zero-filled one-second buffer at 48k.
     */
    public short[] GetTest() {
        // "test" buffer of 48k samples.
        return new short[outputSampleRate];
    }

    public int GetPosition(){
        return position;
    }

    // ============================================================= //
    // ===                ROUTING / BLUETOOTH HELPERS        === //
    // ============================================================= //

    /**
     * Turn bluetooth routing assist on/off.
     * When ON (default):
     *  - we'll try to enable BT SCO for voice capture
     *  - we'll try to disable speakerphone (so audio actually uses BT)
     *  - we'll optionally bypass AEC while BT is active to avoid double-processing
     */
    public void SetAutoBluetoothRouting(boolean enable){
        autoBluetoothRouting = enable;
    }

    public void SetPreferBluetoothSco(boolean enable){
        preferBluetoothSco = enable;
    }

    /**
     * Allow fallback (resample-to-48k) if device can't do 48k at 16-bit PCM.
     * Default is FALSE: no other rate is tried if 48k can't be set up.
     */
    public void SetAllowBtFallbackResample(boolean allow){
        allowBtFallbackResample = allow;
    }

    /**
     * First preferred non-48k rate if fallback starts (8000 or 16000).
     * If that fails, we'll try the other one.
     */
    public void SetPreferredBtNativeRate(int rateHz){
        if(rateHz == 8000 || rateHz == 16000){
            preferredBtNativeRate = rateHz;
        }
    }

    public void SetBtScoStartTimeoutMs(int msTimeout){
        // Clamped to 200..4000 ms.
        btScoStartTimeoutMs = (msTimeout<200)? 200 : (msTimeout>4000? 4000 : msTimeout);
    }

    /**
     * Heuristic: is current capture path bluetooth?
     * We'll check connected BT SCO input devices / SCO flags of AudioManager.
     * (Not perfect, but good enough for app-level policy.)
     */
    private boolean isBluetoothInputLikely(){
        if(am == null) return false;
        try {
            // API 23+
            AudioDeviceInfo[] inputs = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for(AudioDeviceInfo d : inputs){
                if(d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO){
                    return true;
                }
            }
        } catch(Exception ignore){}

        // fallback: AudioManager flags
        try{
            return am.isBluetoothScoOn();
        }catch(Exception ignore){}
        return false;
    }

    private void tryEnableBluetoothScoIfNeeded(){
        if(am == null) return;
        if(!autoBluetoothRouting) return;

        if(!isBluetoothInputLikely()){
            // not BT -> turn SCO off if it was on
            disableBluetoothScoIfNeeded();
            return;
        }

        // BT -> force routing away from speaker, prep mic
        try { am.setSpeakerphoneOn(false); }catch(Exception ignore){}
        try { am.setMode(AudioManager.MODE_IN_COMMUNICATION); }catch(Exception ignore){}

        // disable AEC under BT
        try {
            if(acousticEchoCanceler != null){
                acousticEchoCanceler.setEnabled(false);
            }
        }catch(Exception ignore){}

        if(preferBluetoothSco){
            if(!am.isBluetoothScoOn()){
                try {
                    // Marks SCO as ours, so disableBluetoothScoIfNeeded does nothing unless this
                    // flag is set.
                    isScoRequested = true;
                    am.startBluetoothSco();
                    am.setBluetoothScoOn(true);
                }catch(Exception ignore){}

                // we can block up to btScoStartTimeoutMs ms waiting until
                // bluetooth SCO is actually ON so that the first recorded frames
                // are from BT mic instead of built-in mic.
                long t0 = SystemClock.elapsedRealtime();
                // Blocks the thread that called StartMic, polling every 20 ms for at most
                // btScoStartTimeoutMs (200..4000).
                while((SystemClock.elapsedRealtime() - t0) < btScoStartTimeoutMs){
                    try {
                        if(am.isBluetoothScoOn()) break;
                    }catch(Exception ignore){}
                    SystemClock.sleep(20);
                }
            }
        }
    }

    private void disableBluetoothScoIfNeeded(){
        if(am == null) return;
        if(!isScoRequested) return;
        try { am.setBluetoothScoOn(false); }catch(Exception ignore){}
        try { am.stopBluetoothSco(); }catch(Exception ignore){}
        isScoRequested = false;
    }

    // ============================================================= //
    // ===                ENGINE START / STOP                === //
    // ============================================================= //

    public void StartMic() {
        if(!isInited || am==null) return;
        // Allows only one record thread at a time.
        if(trdRecord!=null && trdRecord.isAlive()) return;

        // reset ring buffer for new session
        clearBuffer();
        // Writes and GetData only work while position is 0 or more. Starting at 0 fills the ring
        // from the front.
        position = 0;

        // ask BT
        tryEnableBluetoothScoIfNeeded();

        // === (re)build capture at 48k pref
        if(record == null || nativeSampleRate != outputSampleRate){
            // A failed build keeps the previous recorder. Only a missing recorder or one left at a
            // fallback rate triggers a new attempt at 48k.
            boolean ok48 = buildRecorderWithRate(outputSampleRate);
            if(!ok48){
                if(allowBtFallbackResample && autoBluetoothRouting && isBluetoothInputLikely()){
                    // try fallback rates with resample-to-48k
                    boolean fb1 = buildRecorderWithRate(preferredBtNativeRate);
                    if(!fb1){
                        // Tries whichever of 8000/16000 was not tried first. If that also fails,
                        // the current recorder, possibly null, is used as it is.
                        int second = (preferredBtNativeRate == 16000)? 8000 : 16000;
                        buildRecorderWithRate(second);
                    }
                }
            }
        }

        // These must be set before the thread starts, or its loop would exit on the first check.
        canWorkThread   = true;
        isRecording     = true;
        curentIteration = 0;
        curentGain      = 1.0;
        agcSmoothedGain = 1.0f;

        trdRecord = new Thread(() -> {
            short[] shortPcm = new short[1024];
            short[] resampScratch = null; // allocate only if needed

            // best-effort comm mode for better VoIP integration
            try { am.setMode(AudioManager.MODE_IN_COMMUNICATION); }catch(Exception ignore){}

            while(canWorkThread){
                // Short sleep so the loop does not spin while paused or without a recorder.
                if(!isRecording || record == null){
                    SystemClock.sleep(2);
                    continue;
                }

                int readed = record.read(shortPcm, 0, shortPcm.length);
                // Zero and negative error codes from read are dropped. The loop retries at once
                // without sleeping.
                if(readed <= 0){
                    continue;
                }

                // === AGC / gain on raw PCM @ nativeSampleRate
                if(GainProcess){
                    // NEW model: dynamic AGC with RMS target + headroom + smoothing
                    if(useNewGainModel && newAgcEnabled){
                        applyNewAgcAndBoost(shortPcm, readed);
                    }
                    // LEGACY: table-driven auto gain
                    else if(AutoGain){
                        double absGain = getPeakLevel(shortPcm, readed);

                        curentIteration++;
                        if(curentIteration > MaxIteration){
                            curentIteration = 0;
                        }
                        double tarGain = legacyAutoGainTable(absGain);
                        // The blend factor grows by 1/MaxIteration per chunk. At the last step it
                        // reaches 1 and the gain jumps to the target. After the reset it is 0 and
                        // the gain holds for that chunk.
                        curentGain = lerp(curentGain, tarGain, (double)curentIteration / (double)MaxIteration);
                        applyGainScalar(shortPcm, readed, curentGain*micBoost);

                        // prevent clipping after big jumps
                        softLimit(shortPcm, readed, agcLimiter);
                    }
                    // LEGACY:static gain + boost for those apps that don't want auto AGC
                    else{
                        applyLegacyGainAndBoost(shortPcm, readed);
                    }
                }

                // Here record runs at 8k or 16k, so chunks are stretched to 48k. The ring then
                // always holds 48000 samples per second.
                if(nativeSampleRate != outputSampleRate) {
                    // We got 16k / 8k because of BT.
                    // Upscale to 48k so final PCM is always 48k.
                    // We'll linear-resample
                    resampScratch = ensureResampleTmp(resampScratch, readed, nativeSampleRate, outputSampleRate);
                    int outCount = resampleLinear(shortPcm, readed, nativeSampleRate, resampScratch, outputSampleRate);
                    writeToRing(resampScratch, outCount);
                } else {
                    // we're already clearly 48k
                    writeToRing(shortPcm, readed);
                }
            }

            // The thread clears its own reference on exit so a later StartMic can start a new one.
            trdRecord = null;
        }, "AndroidNativeSound-RecordThread");

        // If every build failed, record is null and the resulting exception lands here too. The
        // flags are reset and the thread is never started.
        try {
            record.startRecording();
        }catch(Exception e){
            isRecording   = false;
            canWorkThread = false;
            return;
        }

        trdRecord.start();
    }

    public void StopMic() {
        isRecording   = false;
        canWorkThread = false;

        try { if(record!=null) record.stop(); }catch(Exception ignore){}
        // Waits for the record thread to leave its loop, so a following StartMic never runs two.
        Thread oldRecord = trdRecord;
        if(oldRecord!=null && oldRecord.isAlive()){
            try { oldRecord.interrupt(); oldRecord.join(); }catch(Exception e){}
            trdRecord = null;
        }

        // -1 stops writeToRing and makes GetData return null until the next StartMic.
        position = -1;
        clearBuffer();

        // Only undoes SCO that this class started.
        disableBluetoothScoIfNeeded();

        // Leaves communication mode that was entered for capture.
        try { if(am!=null) am.setMode(AudioManager.MODE_NORMAL); }catch(Exception ignore){}
    }

    /**
     * init(): create AudioRecord etc.
     * We'll always first request true 48k. If BT device can't, fallback logic later in StartMic.
     */
    public void init() {
        if(context == null){
            Log.e(TAG, "Context is Null");
            isInited = false;
            return;
        }

        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        allocateAndClearBuffer();

        // first attempt 48k. also fine for wired and for BT if chipset supports.
        boolean ok48 = buildRecorderWithRate(outputSampleRate);
        if(!ok48){
            Log.e(TAG, "Failed to init AudioRecord at 48k. If bluetooth has issues enable fallback+resample.");
            // record still may be null.
            // user can still call StartMic() to attempt building and starting the recorder.
        }

        // query caps
        isSupportAEC = AcousticEchoCanceler.isAvailable();
        isSupportNS  = NoiseSuppressor.isAvailable();
        isSupportAG  = AutomaticGainControl.isAvailable();

        attachEffects();

        // session quiesced
        hardResetSessionState();

        isInited = true;
    }

    // ============================================================= //
    // ===                    GAIN CONTROL API               === //
    // ============================================================= //
    /** LEGACY behavior entry: plain gain used by the static-gain path. Keep for external usage */
    public void SetGain(float Gain){
        // Clamped to 0..32.
        if(Gain<0){
            legacyGain = 0f;
            return;
        }
        if(Gain>32){
            legacyGain = 32f;
            return;
        }
        legacyGain = Gain;
    }

    public void SetGainProcess(boolean Process){
        GainProcess = Process;
    }

    public boolean GetAutoGainProcess(){
        return AutoGain;
    }

    public void SetAutoGainProcess(boolean enable){
        AutoGain = enable;
        // Restarts the legacy ramp from unity gain.
        curentIteration = 0;
        curentGain = 1.0;
    }

    public boolean GetLegacyGainModel(){
        return !useNewGainModel;
    }

    /**
     * true selects the legacy gain path (table auto gain or static gain),
     * false selects the new AGC path. Resets the gain state.
     */
    public void SetLegacyGainModel(boolean legacy){
        useNewGainModel = !legacy;
        agcSmoothedGain = 1.0f;
        curentIteration = 0;
        curentGain = 1.0;
    }

    /** final multiplier after chosen gain (applies to BOTH models) */
    public void SetMicBoost(float boost){
        // Clamped to 0.1..8.
        micBoost = (boost < 0.1f)? 0.1f : ((boost > 8f)? 8f : boost);
    }
    public float GetMicBoost(){
        return micBoost;
    }

    /** preserved: iteration count over which legacy auto gain ramps to its target */
    public int GetMaxIteration(){
        return MaxIteration;
    }

    public void SetMaxIteration(int iteration){
        // At least 16 chunks per ramp.
        MaxIteration = (iteration<16)? 16 : iteration;
        curentIteration = 0;
    }

    /** preserved: gating threshold for table auto mode */
    public double GetMinGainAutoGain(){
        return minGainAutoGain;
    }

    public void SetMinGainAutoGain(double minGain){
        if(minGain<0){
            minGainAutoGain = 0;
            return;
        }
        if(minGain>1){
            minGainAutoGain = 1;
            return;
        }
        minGainAutoGain = minGain;
    }

    /** new AGC controls */
    public void SetAgcTargetRms(float rms){
        agcTargetRms = (rms < 0.01f)? 0.01f : ((rms > 0.6f)? 0.6f : rms);
    }

    public void SetAgcLimiter(float limit){
        agcLimiter = (limit < 0.1f)? 0.1f : ((limit > 1.0f)? 1.0f : limit);
    }

    public void SetAgcMaxGain(float maxGain){
        agcMaxGain = (maxGain < 1.0f)? 1.0f : ((maxGain > 32f)? 32f : maxGain);
    }

    public void SetAgcMinGain(float minGain){
        agcMinGain = (minGain < 0.05f)? 0.05f : ((minGain > 1.0f)? 1.0f : minGain);
    }

    public void SetAgcAttack(float attackSec){
        agcAttackSec = (attackSec < 0.001f)? 0.001f : ((attackSec > 0.2f)? 0.2f : attackSec);
    }

    public void SetAgcRelease(float releaseSec){
        agcReleaseSec = (releaseSec < 0.01f)? 0.01f : ((releaseSec > 1.5f)? 1.5f : releaseSec);
    }

    public boolean GetNewAgcEnabled(){
        return newAgcEnabled;
    }
    public void SetNewAgcEnabled(boolean enable){
        newAgcEnabled = enable;
    }

    // ============================================================= //
    // ===                      OTHER UTILS                  === //
    // ============================================================= //

    /** speakerphone control */
    public boolean GetSpeakerMode(){
        if(!isInited || am==null) return false;
        try {
            return am.isSpeakerphoneOn();
        }catch(Exception e){
            return false;
        }
    }

    public void SetSpeakerMode(boolean on){
        if(!isInited || am==null) return;
        try { am.setSpeakerphoneOn(on); }catch(Exception e){}
    }

    // ============================================================= //
    // ===                   INTERNAL HELPERS                === //
    // ============================================================= //

    private boolean newAgcEnabled = true;

    private void allocateAndClearBuffer(){
        // lenInSEC is at least 1. The product overflows int past 44739 seconds, and a non-positive
        // result falls back to one second.
        int targetSize = (outputSampleRate * lenInSEC);
        if(targetSize <= 0) targetSize = outputSampleRate;
        Buffer = new short[targetSize];
        clearBuffer();
    }

    private void clearBuffer(){
        if(Buffer==null) return;
        for(int i=0;i<Buffer.length;i++) Buffer[i]=0;
    }

    private void hardResetSessionState(){
        position        = -1;
        isRecording     = false;
        canWorkThread   = false;
        curentIteration = 0;
        curentGain      = 1.0;
        agcSmoothedGain = 1.0f;
        clearBuffer();
    }

    /**
     * Configure & build a VOICE_COMMUNICATION AudioRecord that targets EXACTLY rateHz.
     * If init fails at target rate, the caller will try fallback rates if allowed.
     */
    private boolean buildRecorderWithRate(int rateHz){
        // 1) choose min buf
        int minBuf = AudioRecord.getMinBufferSize(
                rateHz,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
        );

        if(minBuf == AudioRecord.ERROR || minBuf == AudioRecord.ERROR_BAD_VALUE){
            return false;
        }

        // 2) create candidate recorder
        AudioRecord tmpRec = null;
        try{
            tmpRec = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    rateHz,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBuf * 2, minBuf + 2048)
            );
        }catch(Exception e){
            tmpRec = null;
        }

        // 3) verify state==STATE_INITIALIZED
        boolean ok = (tmpRec != null && tmpRec.getState() == AudioRecord.STATE_INITIALIZED);
        // The failed candidate is released and the current recorder stays untouched.
        if(!ok){
            try { if(tmpRec != null) tmpRec.release(); }catch(Exception ignore){}
            return false;
        }

        // 4) swap in new recorder and release old one
        if(record != null){
            try { record.release(); }catch(Exception ignore){}
        }
        record        = tmpRec;
        nativeSampleRate = rateHz;

        // 5) attach effects to new recorder session
        attachEffects();

        return true;
    }

    /** attach/reattach AEC/NS to the current AudioRecord session if it supports effects */
    private void attachEffects(){
        // Old effects are released first, so none stay bound to a session that is no longer used.
        releaseEffects();
        if(record==null) return;

        try {
            // During init() the first buildRecorderWithRate runs before the caps are queried, so
            // these flags are still false and no effect is created; init() calls attachEffects
            // again once the caps are known.
            if(isSupportAEC){
                acousticEchoCanceler = AcousticEchoCanceler.create(record.getAudioSessionId());
                if(acousticEchoCanceler != null) acousticEchoCanceler.setEnabled(true);
            }
        }catch(Exception e){ acousticEchoCanceler = null; }

        try {
            if(isSupportNS){
                noiseSuppressor = NoiseSuppressor.create(record.getAudioSessionId());
                if(noiseSuppressor != null) noiseSuppressor.setEnabled(true);
            }
        }catch(Exception e){ noiseSuppressor = null; }
    }

    private void releaseEffects(){
        try{
            if(acousticEchoCanceler!=null){
                try { acousticEchoCanceler.release(); }catch(Exception ignore){}
                acousticEchoCanceler = null;
            }
            if(noiseSuppressor!=null){
                try { noiseSuppressor.release(); }catch(Exception ignore){}
                noiseSuppressor = null;
            }
        }catch(Exception ignore){}
    }

    private double getPeakLevel(short[] buf, int len){
        double maxAmp = 0.0;
        for(int i=0;i<len;i++){
            // Dividing by 32768 maps the full 16-bit range to [0, 1], with -32768 giving exactly
            // 1.0.
            double amp = Math.abs((double)buf[i] / 32768.0);
            if(amp > maxAmp) maxAmp = amp;
        }
        return maxAmp;
    }

    private float legacyAutoGainTable(double absGain){
        // The bands are open intervals. Peaks at or below 0.001, from 0.05 to 0.1, and exactly on
        // a boundary get 1. The 2x band only exists while minGainAutoGain is above 0.2 (default
        // 0.30).
        if(absGain<0.05 && absGain>0.001){
            return 6f;
        }else if(absGain>0.1 && absGain<0.2){
            return 4f;
        }else if(absGain>0.2 && absGain<minGainAutoGain){
            return 2f;
        }else{
            return 1f;
        }
    }

    private void applyGainScalar(short[] buf, int len, double totalGain){
        for(int i=0;i<len;i++){
            // Clamp before the narrowing cast. Otherwise a value like 40000 would wrap to a
            // negative short.
            int scaled = (int)((double)buf[i] * totalGain);
            if(scaled > 32767)  scaled = 32767;
            if(scaled < -32768) scaled = -32768;
            buf[i] = (short)scaled;
        }
    }

    /**
     * LEGACY gain apply:
     * - no AGC smoothing
     * - just legacyGain * micBoost, then soft limit
     */
    private void applyLegacyGainAndBoost(short[] buf, int len){
        float g = legacyGain * micBoost;
        for(int i=0;i<len;i++){
            int scaled = (int)((float)buf[i] * g);
            if(scaled > 32767)  scaled = 32767;
            if(scaled < -32768) scaled = -32768;
            buf[i] = (short)scaled;
        }
        softLimit(buf, len, agcLimiter);
    }

    /**
     * NEW AGC/dynamic gain model. runs per chunk.
     */
    private void applyNewAgcAndBoost(short[] buf, int len){
        // RMS (quality-of-audio / loudness feeling)
        double sumSq = 0.0;
        for(int i=0;i<len;i++){
            double v = (double)buf[i] / 32768.0;
            sumSq += v*v;
        }
        double meanSq = sumSq / (double)Math.max(1,len);
        double rms    = Math.sqrt(meanSq);
        // The floor avoids dividing by zero on a silent chunk. Silence then asks for 0.12 / 1e-6,
        // which the max clamp cuts to agcMaxGain (default 12), so gain ramps up toward the cap
        // during silence.
        if(rms < 1e-6) rms = 1e-6;

        // desired gain so RMS -> target
        float desiredGain = (float)(agcTargetRms / rms);

        // clamp to min/max headroom
        if(desiredGain > agcMaxGain) desiredGain = agcMaxGain;
        if(desiredGain < agcMinGain) desiredGain = agcMinGain;

        // timing
        float chunkDur = (float)len / (float)(nativeSampleRate); // seconds this chunk lasts
        float attackK  = expSmoothingK(chunkDur, agcAttackSec);
        float releaseK = expSmoothingK(chunkDur, agcReleaseSec);

        if(desiredGain > agcSmoothedGain){
            // ramp UP with the attack time
            agcSmoothedGain = lerpF(agcSmoothedGain, desiredGain, attackK);
        }else{
            // ramp DOWN with the release time
            agcSmoothedGain = lerpF(agcSmoothedGain, desiredGain, releaseK);
        }

        // apply smoothed gain * micBoost
        float appliedGain = agcSmoothedGain * micBoost;
        for(int i=0;i<len;i++){
            int y = (int)((float)buf[i] * appliedGain);
            if(y > 32767)  y = 32767;
            if(y < -32768) y = -32768;
            buf[i] = (short)y;
        }

        // soft limit to avoid clipping
        softLimit(buf, len, agcLimiter);
    }

    private void softLimit(short[] buf, int len, float ceiling){
        if(ceiling<=0f) return;
        // Ceiling in 16-bit units, e.g. 0.98 gives 32111. It is never below 2000.
        int ceil16 = (int)(Math.min(1f, ceiling) * 32767f);
        if(ceil16 < 2000) ceil16 = 2000;

        int maxAbs = 0;
        for(int i=0;i<len;i++){
            int av = buf[i]; if(av<0) av=-av;
            if(av>maxAbs) maxAbs = av;
        }
        if(maxAbs<=ceil16) return;

        // One scale for the whole chunk, so this normalizes the chunk peak to the ceiling rather
        // than clipping single samples. Example: peak 32767 at the default ceiling scales by about
        // 0.98.
        float scale = (float)ceil16/(float)maxAbs;
        for(int i=0;i<len;i++){
            buf[i] = (short)((float)buf[i] * scale);
        }
    }

    private double lerp(double a, double b, double t){
        return a + (b - a)*t;
    }
    private static float lerpF(float a, float b, float t){
        return a + (b - a)*t;
    }

    /**
     * Per-chunk step toward the target: alpha = 1 - exp(-dt/tau), kept in [0.02, 1] so the gain
     * always moves at least 2% per chunk. Example for 1024 samples at 48k (dt about 0.0213 s):
     * attack 0.015 s gives about 0.76, release 0.12 s gives about 0.16.
     */
    private static float expSmoothingK(float dtSec, float tauSec){
        if(tauSec <= 1e-6f) return 1.0f;
        float alpha = 1f - (float)Math.exp(-(dtSec/tauSec));
        if(alpha < 0.02f) alpha = 0.02f;
        if(alpha > 1f)    alpha = 1f;
        return alpha;
    }

    /**
     * Write 'count' PCM16 samples from src into ring buffer Buffer[].
     * Wrap logic is handled.
     */
    private void writeToRing(short[] src, int count){
        if(Buffer == null || position < 0) return;
        int bufLen = Buffer.length;
        // position is the next write index. After copying only the newest bufLen samples the
        // newest one sits at bufLen-1, so the next write starts at 0.
        if(count >= bufLen){
            // more incoming samples than total ring size. Just copy last 'bufLen' samples.
            System.arraycopy(src, count - bufLen, Buffer, 0, bufLen);
            position = 0;
            return;
        }
        if(position + count <= bufLen){
            // no wrap needed
            System.arraycopy(src, 0, Buffer, position, count);
            position += count;
            // Keeps position inside [0, bufLen) so the next write never starts past the end.
            if(position == bufLen) position = 0;
        }else{
            // wrap
            int first = bufLen - position;
            int second = count - first;
            System.arraycopy(src, 0, Buffer, position, first);
            System.arraycopy(src, first, Buffer, 0, second);
            // Example: bufLen 48000, position 47000, count 3072. 1000 samples go to the tail, 2072
            // to the head, and the next write is at 2072.
            position = second;
        }
    }

    private short[] ensureResampleTmp(short[] tmp, int needSrcLen, int srcRate, int dstRate){
        // Sized with ceil plus 4 spare slots so it always holds resampleLinear's floor-based
        // output. Example: 1024 samples at 16k need 3076 here against 3072 written. The array is
        // reused across chunks and only grows.
        int approxDstLen = (int)Math.ceil( (double)needSrcLen * (double)dstRate / (double)srcRate ) + 4;
        if(tmp == null || tmp.length < approxDstLen){
            return new short[approxDstLen];
        }
        return tmp;
    }

    /**
     * Upsample srcCount samples from srcRate to dstRate using basic linear interpolation.
     */
    private int resampleLinear(short[] src, int srcCount, int srcRate, short[] dst48k, int dstRate){
        if(srcRate == dstRate){
            System.arraycopy(src, 0, dst48k, 0, srcCount);
            return srcCount;
        }
        final double ratio = (double)dstRate / (double)srcRate; // e.g. 48000 / 16000 = 3.0
        // Example at 16k: ratio 3.0, so 1024 input samples give 3072 output samples. At 8k they
        // give 6144.
        int outCount = (int)Math.floor(srcCount * ratio);
        if(outCount < 1) outCount = 1;

        for(int i = 0; i < outCount; i++){
            double srcPos = (double)i / ratio; // where in src the output sample i lands
            int i0 = (int)srcPos;
            double frac = srcPos - (double)i0;

            // Each chunk is resampled on its own with no sample carried over. Outputs past the
            // last source index repeat it, e.g. for 1024 inputs at ratio 3, outputs 3069..3071 all
            // get src[1023].
            if(i0 >= srcCount - 1){
                // edge, just clamp
                dst48k[i] = src[srcCount - 1];
            }else{
                short y0 = src[i0];
                short y1 = src[i0+1];
                // Example: y0=100, y1=400, frac 1/3 gives 200.
                int lerp = (int)Math.round( y0 + (y1 - y0) * frac );
                if(lerp > 32767)  lerp = 32767;
                if(lerp < -32768) lerp = -32768;
                dst48k[i] = (short)lerp;
            }
        }
        return outCount;
    }
}
