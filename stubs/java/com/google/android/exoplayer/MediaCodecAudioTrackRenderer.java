// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }

    /** drmSessionManager: no protected content here. */
    public MediaCodecAudioTrackRenderer(SampleSource source, Object drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler eventHandler, EventListener eventListener, AudioCapabilities audioCapabilities) {
        // This drops eventListener, which ExoPlayer calls on decoder and audio track errors.
        super(source);
    }
}
