/*
 * A bar, hidden at first, with a status label and a Play / Pause button; it drives
 * MediaPlayerService through startService intents and listens for its local MP_SVC broadcasts. The
 * songs always come from the section at MainConfig.getMpSection. Callers set forcePlay and
 * currentSongIndex before togglePlayer to start a fresh playlist; later toggles send only a
 * start/pause action. The label updates only after initPlayer has registered the receiver, and
 * detaching unregisters it so a later initPlayer registers again.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The mini player: plays the player section's songs through MediaPlayerService, toggles pause and
 * shows what the service broadcasts on MP_SVC.
 */
public class FlyMediaPlayerView extends LinearLayout {
    private final TextView status;
    /**
     * One-shot: togglePlayer clears it, so only the next toggle after setting it restarts the
     * playlist.
     */
    private boolean forcePlay;
    /**
     * Sent to the service as the starting song; it is not checked against the song count here.
     */
    private int currentSongIndex;
    /**
     * Non-null exactly while registered, which keeps initPlayer from registering twice.
     */
    private BroadcastReceiver receiver;

    public FlyMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xFF263238);
        status = new TextView(context);
        status.setTextColor(0xFFFFFFFF);
        status.setPadding(16, 0, 16, 0);
        addView(status, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button toggle = new Button(context);
        toggle.setText("Play / Pause");
        toggle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                togglePlayer();
            }
        });
        addView(toggle);
        // Stays hidden until a forced play calls showMinifiedPlayer.
        setVisibility(View.GONE);
    }

    /** Starts listening to the service. */
    public void initPlayer() {
        // Repeated calls keep the one receiver already registered.
        if (receiver != null)
            return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without ResultNr is read as 0.
                int result = intent.getIntExtra("ResultNr", 0);
                // The section name is looked up at broadcast time, so it follows the current
                // player section and config.
                if (result == MediaPlayerService.STARTED)
                    status.setText("Playing: " + playerSection().getName());
                else if (result == MediaPlayerService.STOPPED)
                    status.setText("Stopped");
                else if (result == MediaPlayerService.ERROR_MSG)
                    status.setText(intent.getStringExtra("Msg"));
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter(MediaPlayerService.MP_SVC));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (receiver != null)
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        // Cleared so initPlayer registers afresh if the view is attached again.
        receiver = null;
    }

    public void setForcePlay(boolean forcePlay) {
        this.forcePlay = forcePlay;
    }

    public void setCurrentSongIndex(int currentSongIndex) {
        this.currentSongIndex = currentSongIndex;
    }

    /**
     * Needs getMpSection to hold a valid index into the sections list; the list's get throws
     * otherwise.
     */
    private JSONSections playerSection() {
        MainConfig appState = Utils.getAppConfig(getContext());
        return appState.getWs().getSections().get(appState.getMpSection());
    }

    /** With force play, (re)starts the player section's songs; else pauses or resumes them. */
    public void togglePlayer() {
        Intent intent = new Intent(getContext(), MediaPlayerService.class);
        if (forcePlay) {
            // Cleared first so the next tap only pauses or resumes.
            forcePlay = false;
            Intent stop = new Intent(getContext(), MediaPlayerService.class);
            // The current playback is told to stop before the new start intent is sent at the end,
            // both through startService in that order.
            getContext().startService(stop.putExtra("media_action", MediaPlayerService.ACTION_STOP));
            JSONSections section = playerSection();
            ArrayList<HashMap<String, String>> songsList = new ArrayList<>();
            JSONArray songs = section.getSongs();
            for (int i = 0; i < songs.length(); i++) {
                JSONObject song = songs.optJSONObject(i);
                HashMap<String, String> map = new HashMap<>();
                // Each song becomes a map of exactly these three keys, with "" for a missing one:
                // {songPath:"a.mp3"} gives songTitle "" and songThumb "".
                for (String key : new String[]{"songPath", "songTitle", "songThumb"})
                    map.put(key, song.optString(key));
                songsList.add(map);
            }
            intent.putExtra(MediaPlayerService.START_PLAY, true);
            intent.putExtra("title", section.getName());
            intent.putExtra("currentSongIndex", currentSongIndex);
            // An ArrayList of HashMaps of strings is Serializable, so the whole playlist travels
            // as one extra.
            intent.putExtra("songsList", songsList);
            // Only the exact string "1" turns ExoPlayer on; "" from a missing key, or "true",
            // leaves it off.
            intent.putExtra("useExoPlayer", section.getUseExoPlayer().equals("1"));
            intent.putExtra("exoPlayerType", section.getExoPlayerType());
            status.setText("Buffering...");
            showMinifiedPlayer();
        } else {
            // Without force play the same service just toggles between pause and play.
            intent.putExtra("media_action", MediaPlayerService.ACTION_START_PAUSE);
        }
        // Sent for both branches: the full start request or the bare toggle action.
        getContext().startService(intent);
    }

    public void showMinifiedPlayer() {
        setVisibility(View.VISIBLE);
    }

    public void hidePlayer() {
        setVisibility(View.GONE);
    }
}
