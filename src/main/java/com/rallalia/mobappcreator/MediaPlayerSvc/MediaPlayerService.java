/*
 * Plays a playlist of audio URLs in a started and bound service, using either MediaPlayer or
 * MobExoPlayer depending on a flag in the start intent. onStartCommand reads either the START_PLAY
 * extra or a "media_action" code, sent by the notification buttons and by receivers, and plays,
 * stops, pauses or resumes. Preparation is asynchronous: play sets up the player and goes
 * foreground with a "Buffering..." notification, then onPrepared or onExoPrepared starts playback,
 * sets isPlaying and broadcasts STARTED locally on MP_SVC. Errors and timeouts release the player,
 * broadcast ERROR_MSG and leave the foreground, while track completion advances through songsList.
 * The isPlaying flag gates play, stop and the position queries, so callers set or clear it before
 * calling them.
 */
package com.rallalia.mobappcreator.MediaPlayerSvc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.MobExoPlayer.MobExoPlayer;
import com.mobappcreator.app_144990_147622.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MobExoPlayer.ExoListener {

    /**
     * Action of every local broadcast; results go in the "ResultNr" extra and error text in "Msg".
     */
    public static final String MP_SVC = "com.rallalia.mobappcreator.MediaPlayerSvc.REQUEST_PROCESSED";
    private MediaPlayer mediaPlayer = null;
    public static final int STOPPED = 1;
    public static final int STARTED = 2;
    public static final int ERROR_MSG = 3;
    /**
     * Matched against the playback state that MobExoPlayer reports in onExoStateChanged.
     */
    public static final int EXO_PLAYER_STOP = 5;
    public static String START_PLAY = "START_PLAY";

    /**
     * The timeout is counted in buffering callbacks received while preparing, not in time.
     */
    private static final int MAX_BUFFERING_UPDATES_AT_PREPARING_STATE = 100;

    /**
     * True only while playback runs; false while preparing, paused or stopped, which is why pause
     * and the position getters treat paused the same as stopped.
     */
    private boolean isPlaying = false;
    private LocalBroadcastManager broadcaster;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Set when a receiver pause stops playback, so that a receiver start resumes only what a
     * receiver paused.
     */
    private boolean fromReceiver = false;
    private boolean useExoPlayer = false;
    private String exoPlayerType = "";

    private NotificationManager mNotificationManager;
    /**
     * One ID shared by startForeground and every notify call, so each update replaces the same
     * notification.
     */
    private static int notificationID = 579;
    /**
     * Values of the "media_action" extra read in onStartCommand.
     */
    public static final int ACTION_STOP = 10;
    public static final int ACTION_START_PAUSE = 20;
    public static final int ACTION_PAUSE_RECEIVER = 30;
    public static final int ACTION_START_RECEIVER = 40;

    private int onBufferingUpdateCount;
    private boolean isPreparing;
    private MobExoPlayer mExoPlayer;
    /**
     * The last URL, song title and thumb are kept so that start can replay the track after stop
     * has released the players.
     */
    private String title, text, icon, mediaUrl;
    private int currentSongIndex;
    /**
     * Each entry holds the keys "songPath", "songTitle" and "songThumb".
     */
    private ArrayList<HashMap<String, String>> songsList;

    private boolean isRepeat = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before sendResult runs, since every broadcast goes through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }//onCreate

    @Override
    public IBinder onBind(Intent intent) {
        // LocalBinder hands clients this instance, so bound components call its public methods
        // directly in the same process.
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, which is ignored.
        if (intent != null) {
            if (intent.getBooleanExtra(START_PLAY, false)) {
                title = intent.getStringExtra("title");
                currentSongIndex = intent.getIntExtra("currentSongIndex", 0);
                songsList = (ArrayList<HashMap<String, String>>) intent.getSerializableExtra("songsList");
                useExoPlayer = intent.getBooleanExtra("useExoPlayer", false);
                exoPlayerType = intent.getStringExtra("exoPlayerType");
                // The title is the playlist title; each song's own title becomes the notification
                // text.
                play(currentSongIndex, title);
            } else if (intent.getIntExtra("media_action", 0) == ACTION_STOP) {
                // stop only releases the players when isPlaying is true, so the flag is forced on
                // so that a paused player is also stopped.
                if (!isPlaying()) {
                    isPlaying = true;
                }
                stop();
            } else if (intent.getIntExtra("media_action", 0) == ACTION_PAUSE_RECEIVER) {
                if (isPlaying()) {
                    fromReceiver = true;
                    pause();
                }
            } else if (intent.getIntExtra("media_action", 0) == ACTION_START_RECEIVER) {
                if (fromReceiver) {
                    fromReceiver = false;
                    start();
                }
            } else if (intent.getIntExtra("media_action", 0) == ACTION_START_PAUSE) {
                // Toggles from the notification's Pause button: pauses when playing, otherwise
                // resumes or replays.
                if (isPlaying()) {
                    pause();
                } else {
                    start();
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, with a null
        // intent.
        return START_STICKY;
    }

    public void sendResult(int res, String msg) {
        Intent intent = new Intent(MP_SVC);
        // A result of 0 or a null message is left out of the broadcast.
        if (res != 0)
            intent.putExtra("ResultNr", res);
        if (msg != null)
            intent.putExtra("Msg", msg);
        broadcaster.sendBroadcast(intent);
    }//sendResult

    /**
     * Does nothing while isPlaying is true, so songEnded clears the flag before moving to the next
     * track.
     */
    private void play(String url, String title, String text, String icon) {
        this.text = text;
        this.icon = icon;
        this.mediaUrl = url;

        if (!isPlaying) {
            if (useExoPlayer) {
                if (mExoPlayer == null) {
                    mExoPlayer = new MobExoPlayer(MediaPlayerService.this);
                } else {
                    // A reused ExoPlayer is stopped before it is re-initialized with the new URL.
                    mExoPlayer.stop();
                }
                mExoPlayer.setExoListener(this);
                // MobExoPlayer's MP3_TYPE is the default, replaced only by an exact "hls" or
                // "dash".
                int exoPlayerTypeNr = MobExoPlayer.MP3_TYPE;

                // A null type, or any value other than "hls" or "dash", plays as plain media.
                if (exoPlayerType != null) {
                    if (exoPlayerType.equals("hls")) {
                        exoPlayerTypeNr = MobExoPlayer.HLS_TYPE;
                    } else if (exoPlayerType.equals("dash")) {
                        exoPlayerTypeNr = MobExoPlayer.DASH_TYPE;
                    }
                }
                mExoPlayer.init(url, exoPlayerTypeNr);
            } else {
                Uri myUri = Uri.parse(url);
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    // An existing MediaPlayer is stopped and reset to its idle state so that
                    // setDataSource can be called on it again.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }
                // Restarts the buffering-update count that onBufferingUpdate uses as the
                // preparation timeout.
                onBufferingUpdateCount = 0;
                try {
                    mediaPlayer.setDataSource(MediaPlayerService.this, myUri);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(MediaPlayerService.this);
                    mediaPlayer.setOnBufferingUpdateListener(MediaPlayerService.this);
                    mediaPlayer.setOnErrorListener(MediaPlayerService.this);
                    mediaPlayer.setOnCompletionListener(MediaPlayerService.this);
                    // Playback starts in onPrepared, which sets isPlaying. If setup throws, the
                    // player is released and the error broadcast, as onError does.
                    isPreparing = true;
                    mediaPlayer.prepareAsync();
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    // Goes through onError with MEDIA_ERROR_UNKNOWN and MEDIA_ERROR_IO, which
                    // releases the player and broadcasts "Media Player Error: Unknown (1) -1004";
                    // the return skips going foreground.
                    onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                    return;
                }
            }
            // Reached for both players; the "Buffering..." text is replaced by "Now Playing" once
            // preparation finishes.
            startForeground(notificationID, getNotification(title, "Buffering...", icon));
        }//if not playing currently
    }//play

    private void play(int currentSongIndex, String title) {
        play(songsList.get(currentSongIndex).get("songPath"), title, songsList.get(currentSongIndex).get("songTitle"), songsList.get(currentSongIndex).get("songThumb"));
    }//play

    /**
     * Builds the playback notification with Stop and Pause actions. Both actions target this
     * service with request code 0, but their different actions keep them separate PendingIntents,
     * and FLAG_UPDATE_CURRENT refreshes their extras.
     */
    private Notification getNotification(String title, String text, String icon) {
        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, MainActivity.class);
        int ic = R.drawable.icon;
        Bitmap bm = BitmapFactory.decodeResource(getResources(), ic);
        // Tapping the notification reuses an existing MainActivity instance instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
        //Create the Stop intent
        Intent stopIntent =
                new Intent(this, MediaPlayerService.class);
        stopIntent.putExtra("media_action", ACTION_STOP);
        stopIntent.setAction("ACTION_STOP");
        PendingIntent piStop = PendingIntent.getService(this, 0, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        //Create the Pause/Start intent
        Intent pauseIntent =
                new Intent(this, MediaPlayerService.class);
        pauseIntent.putExtra("media_action", ACTION_START_PAUSE);
        pauseIntent.setAction("ACTION_START_PAUSE");
        PendingIntent piPause = PendingIntent.getService(this, 0, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Set the small icon

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the small icon switches to ic_play_circle; the large icon always stays
            // the app icon.
            ic = R.drawable.ic_play_circle;
        }
        NotificationCompat.Builder builder;
        // From Android O a notification needs a channel, which is created once with low importance
        // and looked up by its id afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the channel if it doesn't exist yet.
            String id = "media_player_channel";
            CharSequence name = getString(R.string.audio_channel_name); // The user-visible name of the channel.
            String description = getString(R.string.audio_channel_desc); // The user-visible description of the channel.
            int importance = NotificationManager.IMPORTANCE_LOW;
            if (mNotificationManager == null) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel(id);
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setDescription(description);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            builder = new NotificationCompat.Builder(getApplicationContext(), id)
                    .setContentTitle(title)             // required
                    .setContentText(text)   // required
                    .setSmallIcon(ic)   // required
                    .setContentIntent(pi)
                    .setLargeIcon(bm)
                    .addAction(R.drawable.ic_action_stop, "Stop", piStop)
                    .addAction(R.drawable.ic_action_pause, "Pause", piPause)
                    .setWhen(0);
        } else {
            builder = new NotificationCompat.Builder(getApplicationContext())
                    .setContentTitle(title)             // required
                    .setContentText(text)   // required
                    .setSmallIcon(ic)   // required
                    .setContentIntent(pi)
                    .setLargeIcon(bm)
                    .addAction(R.drawable.ic_action_stop, "Stop", piStop)
                    .addAction(R.drawable.ic_action_pause, "Pause", piPause)
                    .setWhen(0);
        }
        return builder.build();
    }

    /**
     * Reposts under notificationID, which replaces the foreground notification in place.
     */
    private void updateNotification(String title, String text, String icon) {
        Notification notification = getNotification(title, text, icon);
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        mNotificationManager.notify(notificationID, notification);
    }

    /**
     * Reposts the notification with a single start/pause action, labeled "Pause" while playing and
     * "Play" otherwise.
     */
    private void updateNotificationButton() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        Intent pauseIntent =
                new Intent(this, MediaPlayerService.class);
        pauseIntent.putExtra("media_action", ACTION_START_PAUSE);
        pauseIntent.setAction("ACTION_START_PAUSE");
        PendingIntent piPause = PendingIntent.getService(this, 0, pauseIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = "Play";
        int ic = R.drawable.ic_action_pause;
        if (isPlaying()) {
            title = "Pause";
            ic = R.drawable.ic_action_play;
        }
        // This builder has no content or small icon, and it replaces the whole notification under
        // notificationID.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .addAction(ic, title, piPause);
        mNotificationManager.notify(notificationID, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop() only releases players when isPlaying is true, so the flag is forced here for a
        // paused player too, as ACTION_STOP does.
        isPlaying = true;
        stop();
    }//onDestroy

    /**
     * Picks the next index: with 3 songs, index 1 moves to 2; at index 2 it wraps to 0 if repeat
     * is on, otherwise it gets -1, then resets to 0 and stops.
     */
    public void songEnded() {
        if (currentSongIndex < (songsList.size() - 1)) {
            currentSongIndex += 1;
        } else if (isRepeat) {
            currentSongIndex = 0;
        } else {
            currentSongIndex = -1;
        }
        if (currentSongIndex == -1) {
            currentSongIndex = 0;
            stop();
        } else {
            // Clears the flag so that play does not skip the next track.
            isPlaying = false;
            play(currentSongIndex, title);
        }
    }//songEnded

    /**
     * Releases the MediaPlayer and drops the ExoPlayer, then removes the foreground notification;
     * a later start, finding both players null, replays the stored URL from the beginning.
     */
    private void stop() {
        if (isPlaying) {
            isPlaying = false;
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (useExoPlayer && mExoPlayer != null) {
                mExoPlayer.stop();
                mExoPlayer = null;
            }
            stopForeground(true);
        }
    }//stop

    /**
     * Resumes whichever player exists; with neither player, it replays the last URL through play.
     */
    public void start() {
        if (useExoPlayer && mExoPlayer != null) {
            mExoPlayer.play();
            isPlaying = true;
        } else if (mediaPlayer != null) {
            isPlaying = true;
            mediaPlayer.start();
        } else {
            play(mediaUrl, title, text, icon);
        }
    }

    /**
     * Clears isPlaying before pausing, so the position and duration getters return -1 while
     * paused.
     */
    public void pause() {
        isPlaying = false;
        if (useExoPlayer) {
            mExoPlayer.pause();
        } else {
            mediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setIsRepeat(boolean isRepeat) {
        this.isRepeat = isRepeat;
    }

    /**
     * Returns -1 unless playback is running, including while paused or preparing.
     */
    public int getMpDuration() {
        if (isPlaying) {
            return (useExoPlayer) ? mExoPlayer.getDuration() : mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }

    public int getCurrentSongIndex() {
        return currentSongIndex;
    }

    public long getMpCurrentPosition() {
        if (isPlaying) {
            return (useExoPlayer) ? mExoPlayer.getCurrentPosition() : mediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }

    /**
     * Seeks are ignored unless playback is running.
     */
    public void seekMpTo(int msec) {
        if (isPlaying) {
            if (useExoPlayer) {
                mExoPlayer.seekTo(msec);
            } else {
                mediaPlayer.seekTo(msec);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ending preparation stops onBufferingUpdate from counting toward the timeout.
        isPreparing = false;
        sendResult(STARTED, null);
        updateNotification(title,"Now Playing: \"" + text + "\"",icon);
        isPlaying = true;
        mp.start();
    }//onPrepared

    @Override
    public void onCompletion(MediaPlayer mp) {
        // songEnded may already have started the next track before STOPPED is broadcast.
        songEnded();
        sendResult(STOPPED, null);
    }//onCompletion

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        StringBuilder sb = new StringBuilder();
        sb.append("Media Player Error: ");
        boolean mustStop = true;
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                sb.append("Not Valid for Progressive Playback");
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                sb.append("Server Died");
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                sb.append("Unknown");
                break;
            default:
                sb.append(" Non standard (");
                sb.append(what);
                sb.append(")");
                // Codes outside the three known ones are reported in the message but leave the
                // player running and broadcast nothing.
                mustStop = false;
        }
        sb.append(" (" + what + ") ");
        sb.append(extra);

        if (mustStop) {
            // Release and broadcast happen only while a MediaPlayer exists, so a repeated error
            // after release does nothing.
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
                isPlaying = false;
                sendResult(ERROR_MSG, sb.toString());
                stopForeground(true);
            }
        }
        return (true);
    }//onError

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Only updates while the track is still preparing count toward the timeout. Updates during
        // playback, or while paused, leave the counter unchanged.
        if (isPreparing) {
            // The check comes before the increment, so the 102nd update while preparing is the
            // first to see a count above 100 and trigger the timeout.
            if (onBufferingUpdateCount > MAX_BUFFERING_UPDATES_AT_PREPARING_STATE) {

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                    isPlaying = false;
                    sendResult(ERROR_MSG, "Timeout trying to play media");
                    stopForeground(true);
                }
            }//if timeout
            onBufferingUpdateCount++;
        }//if not playing
    }//onBufferingUpdate

    @Override
    public void onExoStateChanged(boolean playWhenReady, int playbackState) {
        // Only this state stops the service's playback and broadcasts STOPPED; other state changes
        // are ignored.
        if (playbackState == EXO_PLAYER_STOP) {
            stop();
            sendResult(STOPPED, null);
        }
    }

    @Override
    public void onExoError(Exception error) {
        // The error is broadcast even when no ExoPlayer is left to release.
        sendResult(ERROR_MSG, "Server Error");
        if (mExoPlayer != null) {
            stopForeground(true);
            mExoPlayer.stop();
            isPlaying = false;
            mExoPlayer = null;
        }
    }

    @Override
    public void onExoPrepared() {
        sendResult(STARTED, null);
        updateNotification(title,"Now Playing: \"" + text + "\"",icon);
        isPlaying = true;
        mExoPlayer.play();
    }

    /**
     * Binder returned by onBind; getService gives bound clients this running instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }//LocalBinder
}
