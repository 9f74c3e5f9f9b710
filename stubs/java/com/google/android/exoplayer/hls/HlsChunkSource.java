// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. Opens the
// stream's segments one after the other; for a master playlist, those of its first selected variant.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;

import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;

public class HlsChunkSource {
    public static final int ADAPTIVE_MODE_SPLICE = 3;

    private final DataSource dataSource;
    private final String playlistUrl;
    private final HlsPlaylist playlist;
    private final int[] variantIndices;

    /**
     * bandwidthMeter and adaptiveMode are ignored, so there is no adaptive switching between
     * variants as in the library; open reads only the first selected variant.
     */
    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlistUrl = playlistUrl;
        this.playlist = playlist;
        this.variantIndices = variantIndices;
    }

    InputStream open() throws IOException {
        String url = playlistUrl;
        HlsPlaylist media = playlist;
        if (media instanceof HlsMasterPlaylist) {
            url = new URL(new URL(url), ((HlsMasterPlaylist) media).variants.get(variantIndices[0]).url).toString();
            try (InputStream in = dataSource.open(url)) {
                media = new HlsPlaylistParser().parse(url, in);
            }
        }
        final String base = url;
        final Iterator<String> segments = ((HlsMediaPlaylist) media).segments.iterator();
        return new SequenceInputStream(new Enumeration<InputStream>() {
            public boolean hasMoreElements() {
                return segments.hasNext();
            }

            public InputStream nextElement() {
                try {
                    return dataSource.open(new URL(new URL(base), segments.next()).toString());
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
