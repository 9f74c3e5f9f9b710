// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer.hls;

public final class Variant {
    public final String url;
    public final int bitrate;

    Variant(String url, int bitrate) {
        this.url = url;
        this.bitrate = bitrate;
    }
}
