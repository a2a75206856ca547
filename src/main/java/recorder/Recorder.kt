package recorder

/**
 * Handed out by ThrowableCompat.createRecorder(); no caller uses a member of it yet.
 */
interface Recorder
