// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. A playlist of
// the stream's variants (#EXT-X-STREAM-INF).
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {
    public final List<Variant> variants;

    HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
