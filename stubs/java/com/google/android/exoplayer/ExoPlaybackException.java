// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
