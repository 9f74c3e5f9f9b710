// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. The media at
// one address, read through the data source.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource implements SampleSource {
    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, int requestedBufferSize, Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public InputStream open() throws IOException {
        // This returns raw bytes, not samples parsed by the extractors.
        return dataSource.open(uri.toString());
    }
}
