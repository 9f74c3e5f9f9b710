// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. With no
// decoders to ask, every variant of a master playlist is playable.
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.hls.Variant;

import java.util.List;

public final class VideoFormatSelectorUtil {
    public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<Variant> formatWrappers,
            String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        // Every variant is kept and filterHdFormats is ignored, while ExoPlayer drops unsupported
        // formats.
        int[] indices = new int[formatWrappers.size()];
        for (int i = 0; i < indices.length; i++)
            indices[i] = i;
        return indices;
    }
}
