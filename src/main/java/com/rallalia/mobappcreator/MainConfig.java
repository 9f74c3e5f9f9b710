package com.rallalia.mobappcreator;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.mobappcreator.app_144990_147622.R;

import java.util.List;

/**
 * The application: holds the parsed app config, the media player's section, the last known
 * position and the timer that tells an activity switch from the app going to the background.
 */
public class MainConfig extends Application {
    /** An activity that does not resume within this delay after another paused means background. */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    /**
     * Set by transitionTimeout once its delay runs out; reset only by stopActivityTransitionTimer.
     */
    public boolean wasInBackground;
    private WSResponse ws;
    /**
     * -1 until a player section is set; -1 is no valid index into getSections().
     */
    private int mpSection = -1;
    private double lat, lng;
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread starts the
     * timer.
     */
    private final Handler transitionHandler = new Handler(Looper.getMainLooper());
    private final Runnable transitionTimeout = new Runnable() {
        public void run() {
            wasInBackground = true;
        }
    };

    /** The config, parsed from the copy stored in mobappcreator_store when not yet set. */
    public WSResponse getWs() {
        // Built lazily, so a restarted process gets the config back from storage without
        // MainActivity.
        if (ws == null)
            setWs(getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).getString("appConfig", ""));
        return ws;
    }

    public void setWs(String configText) {
        // Each call parses anew and replaces the whole config; anyone holding the old WSResponse
        // keeps the old one.
        ws = new WSResponse(configText);
    }

    public int getMpSection() {
        return mpSection;
    }

    public void setMpSection(int mpSection) {
        this.mpSection = mpSection;
    }

    public void startActivityTransitionTimer() {
        transitionHandler.postDelayed(transitionTimeout, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    public void stopActivityTransitionTimer() {
        // Removing the pending run means a resume within 2000 ms never sets wasInBackground.
        transitionHandler.removeCallbacks(transitionTimeout);
        wasInBackground = false;
    }

    /** The index of the section with this ID in getWs().getSections(), or -1. */
    public int getSectionPos(String sectionID) {
        List<JSONSections> sections = getWs().getSections();
        for (int i = 0; i < sections.size(); i++) {
            // The first section with a matching ID wins.
            if (sections.get(i).getSectionID().equals(sectionID))
                return i;
        }
        return -1;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** This device's id. */
    public String getDeviceID() {
        // ANDROID_ID is reset by a factory reset.
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getHash() {
        return getString(R.string.app_hash);
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
