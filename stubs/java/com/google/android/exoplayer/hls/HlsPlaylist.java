// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
    public final String baseUri;

    HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
