/*
 * Checks radio playback in the running app. Each test opens a RadioVC section, and
 * runStartedServices delivers every recorded MediaPlayerService start to one service instance held
 * by a ServiceController. Playback is checked through the service's own methods, its private
 * "mediaPlayer" field, its notifications, and the local broadcasts collected on MP_SVC. Time moves
 * only when the main looper is idled. Every source is declared to last 2000 ms and to prepare in
 * 100 ms, so idling 100 ms starts a song and 2200 ms passes its end. The ExoPlayer cases serve
 * files written into the server folder and poll with await, because they finish only after real
 * time passes.
 */
package com.rallalia.mobappcreator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;

import stubs.AppHost;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadioTest extends RunningApp {
    /**
     * Each song path is this prefix plus a file name. In the ExoPlayer tests that name matches a
     * file written into folder.
     */
    private static final String MEDIA = "https://admin.appbuilder.example/api/v3/?m=getFile&file=";
    /**
     * Created on the first recorded start and reused after that, so every command reaches the same
     * service instance. A test sets it back to null to get a fresh service.
     */
    private ServiceController<MediaPlayerService> controller;
    /**
     * Every MP_SVC intent in arrival order. The newest one is what lastResult reads.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listenAndDeclareMedia() {
        // What the device's player plays: each song lasts 2 s and is ready after 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(MediaPlayerService.MP_SVC));
    }

    private static JSONObject radio(String id, String name, Object... keyValues) throws Exception {
        JSONArray songs = new JSONArray();
        // Every radio gets two songs, "Song a.mp3" at index 0 and "Song b.mp3" at index 1.
        for (String song : new String[]{"a.mp3", "b.mp3"})
            songs.put(new JSONObject().put("songPath", MEDIA + song).put("songTitle", "Song " + song).put("songThumb", ""));
        return section(id, "RadioVC", name, keyValues).put("songs", songs);
    }

    /** Runs the service commands the app sent, as Android does, on one service. */
    private MediaPlayerService runStartedServices() {
        // Drains all recorded starts in order, so several commands sent in one step each reach the
        // service.
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            if (controller == null)
                controller = Robolectric.buildService(MediaPlayerService.class, intent).create();
            // Every command is delivered with flags 0 and startId 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // Throws NullPointerException if no start has ever been recorded, because controller is
        // still null.
        return controller.get();
    }

    private void command(int action) {
        // Sends a media_action straight to the existing service. It needs controller to have been
        // set by an earlier runStartedServices.
        controller.withIntent(new Intent(app(), MediaPlayerService.class).putExtra("media_action", action)).startCommand(0, 1);
    }

    private int lastResult() {
        // Reads the ResultNr extra, which is 0 when absent. It throws IndexOutOfBoundsException if
        // nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1).getIntExtra("ResultNr", 0);
    }

    private MediaPlayer player() {
        // Reads the service's private field. It is null once the service has released the player,
        // which several tests check.
        return ReflectionHelpers.getField(controller.get(), "mediaPlayer");
    }

    private Notification notification() {
        // Returns null if nothing is currently posted under id 579.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(579);
    }

    private TabRadioPlayerActivity openRadio(String menuType) throws Exception {
        // Must come before serve, which writes config into config.json.
        config.put("menuType", menuType);
        // Two radios sit at menu positions 0 and 1 and a web page at 2. The menu-click tests rely
        // on these positions.
        serve(sections(radio("1", "Radio"), radio("2", "Jazz"), section("3", "WebVC", "Page", "url", "http://site.example/")));
        return open();
    }

    @Test
    public void aRadioSectionPlaysItsFirstSongInTheMiniPlayer() throws Exception {
        TabRadioPlayerActivity screen = openRadio("4");
        assertEquals("Radio", screen.getSupportActionBar().getTitle());
        // The first radio, position 0, becomes the player's section.
        assertEquals(0, app().getMpSection());
        MediaPlayerService service = runStartedServices();
        // Until preparation ends, the foreground notification reads "Buffering...". The 100 ms
        // idle below then starts the song.
        assertEquals("Buffering...", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(service.isPlaying());
        assertEquals(MediaPlayerService.STARTED, lastResult());
        assertEquals("Now Playing: \"Song a.mp3\"", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Stop", notification().actions[0].title);
        FlyMediaPlayerView mini = screen.findViewById(R.id.fly_player_view);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("Playing: Radio", ((TextView) mini.getChildAt(0)).getText().toString());
    }

    @Test
    public void anotherRadioSectionRestartsThePlayerInPlace() throws Exception {
        TabRadioPlayerActivity screen = openRadio("4");
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        MediaPlayerService service = runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The second radio becomes the player section without the screen finishing, so the same
        // service simply plays the new list.
        assertEquals(1, app().getMpSection());
        assertTrue(service.isPlaying());
        assertFalse(screen.isFinishing());
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        assertEquals(2, nextStarted().getIntExtra("section_pos", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theToggleAndTheNotificationControlPlayback() throws Exception {
        TabRadioPlayerActivity screen = openRadio("1");
        MediaPlayerService service = runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        FlyMediaPlayerView mini = screen.findViewById(R.id.fly_player_view);
        // Clicking the mini player's second child pauses playback once the start it sends has been
        // delivered.
        mini.getChildAt(1).performClick();
        runStartedServices();
        assertFalse(service.isPlaying());
        assertFalse(player().isPlaying());
        // togglePlayer resumes playback through the same start-command path.
        mini.togglePlayer();
        runStartedServices();
        assertTrue(player().isPlaying());
        // Once ACTION_PAUSE_RECEIVER has paused, either ACTION_START_PAUSE or
        // ACTION_START_RECEIVER resumes playback.
        command(MediaPlayerService.ACTION_PAUSE_RECEIVER);
        command(MediaPlayerService.ACTION_START_PAUSE);
        assertTrue(service.isPlaying());
        command(MediaPlayerService.ACTION_PAUSE_RECEIVER);
        command(MediaPlayerService.ACTION_START_RECEIVER);
        assertTrue(service.isPlaying());
        // ACTION_START_RECEIVER while playing changes nothing, and ACTION_START_PAUSE then pauses.
        command(MediaPlayerService.ACTION_START_RECEIVER);
        command(MediaPlayerService.ACTION_START_PAUSE);
        assertFalse(service.isPlaying());
        // After a pause made by ACTION_START_PAUSE, ACTION_START_RECEIVER leaves playback paused.
        command(MediaPlayerService.ACTION_START_RECEIVER);
        assertFalse(service.isPlaying());
        // Fires the notification's first action, "Stop". Its start command releases the player and
        // ends foreground mode.
        notification().actions[0].actionIntent.send();
        runStartedServices();
        assertNull(player());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theBoundServiceAnswersPositionAndSeeks() throws Exception {
        openRadio("0");
        runStartedServices();
        MediaPlayerService service = ((MediaPlayerService.LocalBinder) controller.get().onBind(new Intent())).getService();
        // Reads -1 while the player is still preparing, then the declared 2000 ms once the 100 ms
        // preparation has run.
        assertEquals(-1, service.getMpDuration());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2000, service.getMpDuration());
        service.seekMpTo(1500);
        // Lets the seek take effect before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getMpCurrentPosition());
        assertEquals(0, service.getCurrentSongIndex());
    }

    @Test
    public void theNextSongPlaysAndTheListStopsOrRepeatsAtItsEnd() throws Exception {
        openRadio("1");
        MediaPlayerService service = runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Song a ends at about 2100 ms. Song b prepares by about 2200 ms and is then playing at
        // index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(1, service.getCurrentSongIndex());
        assertTrue(service.isPlaying());
        service.setIsRepeat(true);
        // With repeat on, the end of the last song wraps back to index 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        assertEquals(0, service.getCurrentSongIndex());
        assertTrue(service.isPlaying());
        service.setIsRepeat(false);
        // Covers the rest of song a plus song b's 100 ms preparation and 2000 ms length. With
        // repeat off, the end of the list stops playback, sends STOPPED, and drops foreground,
        // with the index reading 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertEquals(0, service.getCurrentSongIndex());
        assertFalse(service.isPlaying());
        assertEquals(MediaPlayerService.STOPPED, lastResult());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void knownPlayerErrorsStopPlaybackAndOthersDoNot() throws Exception {
        TabRadioPlayerActivity screen = openRadio("1");
        MediaPlayerService service = runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // This error code leaves playback running.
        shadowOf(player()).invokeErrorListener(-1010, 0);
        assertTrue(service.isPlaying());
        // Server-died with extra 7 stops playback. The message combines the error name, the code
        // 100 and the extra, and the mini player's first child shows it.
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertEquals("Media Player Error: Server Died (100) 7", broadcasts.get(broadcasts.size() - 1).getStringExtra("Msg"));
        FlyMediaPlayerView mini = screen.findViewById(R.id.fly_player_view);
        assertEquals("Media Player Error: Server Died (100) 7", ((TextView) mini.getChildAt(0)).getText().toString());
    }

    @Test
    public void aSongThatCantBeOpenedIsAnError() throws Exception {
        // Makes opening the first song fail, so playback never reaches preparation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "a.mp3"), new IOException("unreachable"));
        openRadio("1");
        MediaPlayerService service = runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        // The open failure is reported in the same format as player errors. No player and no
        // foreground notification remain.
        assertEquals("Media Player Error: Unknown (1) -1004", broadcasts.get(0).getStringExtra("Msg"));
        assertNull(player());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void bufferingTooLongBeforePlayingTimesOutButNotWhilePaused() throws Exception {
        openRadio("24");
        MediaPlayerService service = runStartedServices();
        MediaPlayer preparing = player();
        // 101 buffering updates before playback starts send no broadcast. The next update below
        // triggers the timeout.
        for (int i = 0; i <= 100; i++)
            service.onBufferingUpdate(preparing, i);
        assertTrue(broadcasts.isEmpty());
        service.onBufferingUpdate(preparing, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Timeout trying to play media", broadcasts.get(0).getStringExtra("Msg"));
        assertNull(player());
        // After the timeout, the first ACTION_START_PAUSE builds a new player. Once its 100 ms
        // preparation has run, the second one pauses it.
        command(MediaPlayerService.ACTION_START_PAUSE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        command(MediaPlayerService.ACTION_START_PAUSE);
        MediaPlayer paused = player();
        // 102 updates, more than triggered the timeout, are tolerated while paused. STARTED stays
        // the last result and the same player is kept.
        for (int i = 0; i <= 101; i++)
            service.onBufferingUpdate(paused, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MediaPlayerService.STARTED, lastResult());
        assertEquals(paused, player());
    }

    private MediaPlayerService playExo(String type, String path) throws Exception {
        // useExoPlayer and exoPlayerType route this single-song section to the ExoPlayer path. An
        // empty type is used for plain files.
        serve(sections(section("1", "RadioVC", "Live", "useExoPlayer", "1", "exoPlayerType", type,
                "songs", new JSONArray().put(new JSONObject().put("songPath", MEDIA + path).put("songTitle", "Live")))));
        open();
        return runStartedServices();
    }

    @Test
    public void anHlsMasterPlaylistPlaysItsVariantToTheEnd() throws Exception {
        // A master playlist with two variants, of which only the 64000 one has a file. The test
        // expects a normal start and end.
        Files.writeString(folder.resolve("master.m3u8"), "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000\n?m=getFile&file=low.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=128000\n?m=getFile&file=missing.m3u8\n");
        Files.writeString(folder.resolve("low.m3u8"), "#EXTM3U\n#EXTINF:10,\n?m=getFile&file=s1.ts\n#EXTINF:10,\n?m=getFile&file=s2.ts\n");
        // Two zero-filled 20000-byte segments for the low variant.
        Files.write(folder.resolve("s1.ts"), new byte[20000]);
        Files.write(folder.resolve("s2.ts"), new byte[20000]);
        MediaPlayerService service = playExo("hls", "master.m3u8");
        // Exactly two broadcasts are expected, STARTED when playback begins and STOPPED when the
        // playlist runs out.
        await(() -> broadcasts.size() == 2);
        assertEquals(MediaPlayerService.STARTED, broadcasts.get(0).getIntExtra("ResultNr", 0));
        assertEquals(MediaPlayerService.STOPPED, lastResult());
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHlsMediaPlaylistIsPlayedAsItIs() throws Exception {
        // A playlist with segments and no variants is played directly.
        Files.writeString(folder.resolve("media.m3u8"), "#EXTM3U\n#EXTINF:10,\n?m=getFile&file=s1.ts\n");
        Files.write(folder.resolve("s1.ts"), new byte[100]);
        playExo("hls", "media.m3u8");
        await(() -> broadcasts.size() == 2);
        assertEquals(MediaPlayerService.STOPPED, lastResult());
    }

    @Test
    public void anMp3IsPreparedAtOnceAndAnUnreadableOneIsAServerError() throws Exception {
        Files.write(folder.resolve("a.mp3"), new byte[100]);
        playExo("", "a.mp3");
        // The mp3 reports STARTED after one idle of the main looper, with no polling needed.
        assertEquals(MediaPlayerService.STARTED, broadcastsAfterIdle().get(0).getIntExtra("ResultNr", 0));
        await(() -> lastResult() == MediaPlayerService.STOPPED);
        // Clears the old service and broadcasts, so the next playExo builds a fresh service and
        // lastResult sees only the new results.
        controller = null;
        broadcasts.clear();
        playExo("", "missing.mp3");
        // missing.mp3 is not in folder, so the result is ERROR_MSG with "Server Error".
        await(() -> lastResult() == MediaPlayerService.ERROR_MSG);
        assertEquals("Server Error", broadcasts.get(broadcasts.size() - 1).getStringExtra("Msg"));
    }

    @Test
    public void aPlaylistThatCantBeFetchedIsAServerError() throws Exception {
        // No playlist file is written, so fetching it fails.
        playExo("hls", "missing.m3u8");
        await(() -> !broadcasts.isEmpty());
        assertEquals("Server Error", broadcasts.get(0).getStringExtra("Msg"));
    }

    private List<Intent> broadcastsAfterIdle() {
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts;
    }

    @Test
    public void otherScreensShowTheMiniPlayerOnceThereIsAPlayerSectionAndHideItWhenPaused() throws Exception {
        TabRadioPlayerActivity radio = openRadio("4");
        ((ListView) radio.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        WebViewController page = (WebViewController) AppHost.follow(radio);
        FlyMediaPlayerView mini = page.findViewById(R.id.fly_player_view);
        // The page shows the mini player because a player section exists.
        assertEquals(View.VISIBLE, mini.getVisibility());
        // Pausing the page hides the mini player.
        page.onPause();
        assertEquals(View.GONE, mini.getVisibility());
    }
}
