// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound.
package com.google.android.exoplayer.hls;

public final class Variant {
    public final String url;

    Variant(String url) {
        this.url = url;
    }
}
