// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. Where media
// bytes come from.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    InputStream open(String url) throws IOException;
}
