// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. Fetches a
// manifest once through its data source on a loader thread and hands it, or the failure, to the
// callback on the given looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public class ManifestFetcher<T> {
    public interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUrl;
    private final DataSource dataSource;
    private final Parser<T> parser;

    public ManifestFetcher(String manifestUrl, DataSource dataSource, Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.dataSource = dataSource;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread(new Runnable() {
            public void run() {
                try (InputStream in = dataSource.open(manifestUrl)) {
                    final T manifest = parser.parse(manifestUrl, in);
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }).start();
    }
}
