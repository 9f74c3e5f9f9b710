// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. Parses an
// M3U8 playlist: a master playlist when it has #EXT-X-STREAM-INF variants, else a media playlist.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U"))
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        List<Variant> variants = new ArrayList<>();
        List<String> segments = new ArrayList<>();
        boolean variantNext = false;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            // Only #EXT-X-STREAM-INF is recognised, and its attributes are dropped; the library's
            // parser also keeps bandwidths, codecs, segment durations and other tags.
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                variantNext = true;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (variantNext)
                    variants.add(new Variant(line));
                else
                    segments.add(line);
                variantNext = false;
            }
        }
        if (!variants.isEmpty())
            return new HlsMasterPlaylist(connectionUrl, variants);
        return new HlsMediaPlaylist(connectionUrl, segments);
    }
}
