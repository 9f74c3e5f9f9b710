/*
 * Plays an audio-only stream, either HLS or MP3, through an ExoPlayer with a single audio
 * renderer, and reports results to an optional ExoListener. init() always releases any earlier
 * player and builds a new one. For MP3 it prepares the player at once and starts playback. For HLS
 * it fetches the playlist once on the handler's looper, and onSingleManifest then builds the chunk
 * source, sample source and renderer and prepares the player without starting playback. init must
 * run before play, pause, seekTo, the getters or release, since they all use mExoPlayer. Player,
 * decoder, audio-track and playlist errors, and player state changes, are passed on to the
 * listener.
 */
package com.rallalia.mobappcreator.MobExoPlayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;

public class MobExoPlayer implements ExoPlayer.Listener, ManifestFetcher.ManifestCallback<HlsPlaylist>,
        MediaCodecAudioTrackRenderer.EventListener{
    /**
     * The player gets one renderer slot because the only renderer ever prepared is the audio one.
     */
    private static final int RENDERER_COUNT = 1;
    /**
     * The HLS sample source gets BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE = 64 * 262144 = 16,777,216
     * bytes (16 MiB) of buffer.
     */
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    private static final int BUFFER_SEGMENTS = 64;
    private static final int BUFFER_SIZE = 5000;
    /**
     * init handles only HLS_TYPE and MP3_TYPE; any other value, DASH_TYPE included, leaves the new
     * player unprepared.
     */
    public static final int HLS_TYPE = 102;
    public static final int MP3_TYPE = 101;
    public static final int DASH_TYPE = 103;

    private ExoListener exoListener;
    private Context context;
    private ExoPlayer mExoPlayer;
    private Handler  mHandler;
    private String url = "http://solutions.brightcove.com/bcls/assets/videos/Great-Blue-Heron.m3u8";
    private String mUserAgent;
    /**
     * This holds the state this class last requested through init, play, pause and stop, not the
     * player's real playback state.
     */
    private boolean isPlaying;
    private ManifestFetcher<HlsPlaylist> playlistFetcher;

    public MobExoPlayer(Context context){
        this.context = context;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so init must be called on a thread that
     * has one; the HLS playlist callbacks arrive on that thread.
     */
    public void init(final String url, int stream_type){
        this.url = url;
        mHandler = new Handler();
        isPlaying = false;
        mUserAgent= Util.getUserAgent(context, "MobAppCreator");
        // Releasing first means calling init again does not leave an old player holding decoders
        // and network resources.
        if (mExoPlayer != null)
            mExoPlayer.release();
        mExoPlayer = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
        mExoPlayer.addListener(this);
        if (stream_type == HLS_TYPE){
            playlistFetcher = new ManifestFetcher<>(url,
                    new DefaultUriDataSource(context, mUserAgent), new HlsPlaylistParser());
            // The parsed playlist goes to onSingleManifest and a failure goes to
            // onSingleManifestError, both through this object as the callback.
            playlistFetcher.singleLoad(mHandler.getLooper(), this);
        }
        else if (stream_type == MP3_TYPE){
            final Uri uri = Uri.parse(url);
            DataSource dataSource = new DefaultUriDataSource(context, mUserAgent);
            new DefaultAllocator(BUFFER_SEGMENT_SIZE);
            final ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource,
                    BUFFER_SIZE, new Extractor[] {new Mp3Extractor()});
            final MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

            // The MP3 path prepares synchronously and calls onExoPrepared before init returns, so
            // setExoListener must be called before init to receive it.
            mExoPlayer.prepare(audioRenderer);
            mExoPlayer.setPlayWhenReady(true);
            isPlaying = true;
            if (exoListener != null)
                exoListener.onExoPrepared();
        }
    }

    public void setExoListener(ExoListener exoListener) {
        this.exoListener = exoListener;
    }

    public void play(){
        mExoPlayer.setPlayWhenReady(true);
        isPlaying = true;
    }

    public void stop(){
        // The player is released here, so a stopped instance needs a new init call before play can
        // be used again.
        mExoPlayer.stop();
        isPlaying = false;
        this.release();
    }

    public void pause(){
        mExoPlayer.setPlayWhenReady(false);
        isPlaying = false;
    }

    public void seekTo(long timeMillis){
        this.mExoPlayer.seekTo(timeMillis);
    }

    public long getCurrentPosition(){
        return this.mExoPlayer.getCurrentPosition();
    }

    public boolean isPlaying(){
        return this.isPlaying;
    }

    public int getDuration(){
        // The cast keeps the low 32 bits, so durations above Integer.MAX_VALUE ms (about 24.8
        // days) would wrap.
        return (int) this.mExoPlayer.getDuration();
    }

    public void release(){
        this.mExoPlayer.release();
    }

    /**
     * Runs once the playlist fetched by singleLoad arrives. A master playlist is narrowed to the
     * variants this display can decode; a media playlist keeps variantIndices null. On a decoder
     * query error or an empty selection, a toast is shown, the player is left unprepared and
     * exoListener gets the error.
     */
    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        int[] variantIndices = null;
        if (manifest instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
            try {
                variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(
                        context, masterPlaylist.variants, null, false);
            } catch (MediaCodecUtil.DecoderQueryException e) {
                Toast.makeText(context, "Decoder query error", Toast.LENGTH_SHORT).show();
                if (exoListener != null)
                    exoListener.onExoError(e);
                return;
            }
            if (variantIndices.length == 0) {
                Toast.makeText(context, "No variants selected.", Toast.LENGTH_SHORT).show();
                if (exoListener != null)
                    exoListener.onExoError(new IOException("No variants selected."));
                return;
            }
        }
        // One bandwidth meter feeds both the data source and the chunk source, so measured
        // throughput drives switching between the selected variants in splice mode.
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, mUserAgent);

        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest,
                bandwidthMeter, variantIndices, HlsChunkSource.ADAPTIVE_MODE_SPLICE);

        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE);
        // With mHandler and this as the event listener, decoder and audio-track errors come back
        // through the callbacks below on the handler's thread; null means no DRM session manager.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                null, true, mHandler, this, AudioCapabilities.getCapabilities(context));
        // The HLS player is prepared but playWhenReady is not set here, so sound starts only after
        // play() is called.
        mExoPlayer.prepare(audioRenderer);
        if (exoListener != null)
            exoListener.onExoPrepared();
    }

    @Override
    public void onSingleManifestError(IOException e) {
        if (exoListener != null)
            exoListener.onExoError(e);
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        if (exoListener != null)
            exoListener.onExoError(e);
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {

    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {
        if (exoListener != null)
            exoListener.onExoError(e);
    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {
        if (exoListener != null)
            exoListener.onExoError(e);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (exoListener != null)
            exoListener.onExoStateChanged(playWhenReady, playbackState);
    }

    @Override
    public void onPlayWhenReadyCommitted() {

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (exoListener != null)
            exoListener.onExoError(error);
    }

    public interface ExoListener{
        void onExoPrepared();
        void onExoError(Exception error);
        void onExoStateChanged(boolean isReady, int state);
    }
}
