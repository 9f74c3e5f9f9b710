// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. A playlist of
// the stream's media segments.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
    public final List<String> segments;

    HlsMediaPlaylist(String baseUri, List<String> segments) {
        super(baseUri);
        this.segments = segments;
    }
}
