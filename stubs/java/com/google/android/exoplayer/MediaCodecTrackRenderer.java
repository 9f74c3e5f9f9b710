// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. A renderer
// only holds the source the player reads.
package com.google.android.exoplayer;

public abstract class MediaCodecTrackRenderer {
    final SampleSource source;

    MediaCodecTrackRenderer(SampleSource source) {
        this.source = source;
    }

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(android.media.MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }
}
