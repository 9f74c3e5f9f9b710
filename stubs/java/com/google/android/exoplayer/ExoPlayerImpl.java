// Stand-in for ExoPlayer r1 (not served by any registry): no decoding and no sound. Prepared, it
// opens the renderer's source (ready), reads it while set to play, and ends at its last byte.
// States and errors reach the listeners through the creating thread's looper.
package com.google.android.exoplayer;

import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer {
    private final Handler handler = new Handler();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long positionMs;
    private volatile Thread loader;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(MediaCodecTrackRenderer... renderers) {
        // Only the first renderer's source is read; the library's player drives every renderer it
        // is given.
        final SampleSource source = renderers[0].source;
        setState(STATE_PREPARING);
        loader = new Thread(new Runnable() {
            public void run() {
                try (InputStream in = source.open()) {
                    loaded(STATE_READY);
                    byte[] buffer = new byte[8192];
                    while (in.read(buffer) >= 0) {
                        synchronized (ExoPlayerImpl.this) {
                            while (!playWhenReady)
                                ExoPlayerImpl.this.wait();
                        }
                    }
                    loaded(STATE_ENDED);
                } catch (final IOException | RuntimeException e) {
                    if (loader == Thread.currentThread())
                        handler.post(new Runnable() {
                            public void run() {
                                for (Listener listener : listeners)
                                    listener.onPlayerError(new ExoPlaybackException(e));
                            }
                        });
                } catch (InterruptedException e) {
                    // Stopped while paused.
                }
            }
        });
        loader.start();
    }

    /** A state the loader reached, unless the player was stopped meanwhile. */
    private synchronized void loaded(int newState) {
        if (loader == Thread.currentThread())
            setState(newState);
    }

    private synchronized void setState(final int newState) {
        state = newState;
        final boolean play = playWhenReady;
        handler.post(new Runnable() {
            public void run() {
                for (Listener listener : listeners)
                    listener.onPlayerStateChanged(play, newState);
            }
        });
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        notifyAll();
        setState(state);
    }

    @Override
    public void seekTo(long positionMs) {
        // Seeking only records the position: reading does not move, and getCurrentPosition returns
        // this value instead of advancing with playback as in the library.
        this.positionMs = positionMs;
    }

    @Override
    public synchronized void stop() {
        Thread stopped = loader;
        loader = null;
        if (stopped != null)
            stopped.interrupt();
        if (state != STATE_IDLE)
            setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public long getCurrentPosition() {
        return positionMs;
    }

    @Override
    public long getDuration() {
        // The duration is always unknown here, while the library reports the media's length once
        // it is prepared.
        return UNKNOWN_TIME;
    }
}
