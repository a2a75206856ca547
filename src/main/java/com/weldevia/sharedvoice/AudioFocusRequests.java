/*
 * Creates a platform AudioFocusRequest builder for the given focus gain hint.
 */
package com.weldevia.sharedvoice;

import android.media.AudioFocusRequest;

public final class AudioFocusRequests {
    public static AudioFocusRequest.Builder newBuilder(int gainHint) {
        return new AudioFocusRequest.Builder(gainHint);
    }
}
