// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. A source of
// media samples: here, the stream of the media's bytes.
package com.google.android.exoplayer;

import java.io.IOException;
import java.io.InputStream;

public interface SampleSource {
    InputStream open() throws IOException;
}
