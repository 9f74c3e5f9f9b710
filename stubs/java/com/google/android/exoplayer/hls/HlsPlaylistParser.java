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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements ManifestFetcher.Parser<HlsPlaylist> {
    private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U"))
            throw new IOException("Not an M3U8 playlist: " + connectionUrl);
        List<Variant> variants = new ArrayList<>();
        List<String> segments = new ArrayList<>();
        int bitrate = -1;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Matcher matcher = BANDWIDTH.matcher(line);
                bitrate = matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                if (bitrate >= 0)
                    variants.add(new Variant(line, bitrate));
                else
                    segments.add(line);
                bitrate = -1;
            }
        }
        if (!variants.isEmpty())
            return new HlsMasterPlaylist(connectionUrl, variants);
        return new HlsMediaPlaylist(connectionUrl, segments);
    }
}
