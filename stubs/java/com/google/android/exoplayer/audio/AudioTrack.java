// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer.audio;

public final class AudioTrack {
    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
