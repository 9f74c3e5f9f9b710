/*
 * Works out which section to open, picks the screen class that matches the section's type, adds
 * the extras that screen reads, starts it and then finishes, so this activity never stays on the
 * back stack. A deep link's sectionID is turned into a position by MainConfig.getSectionPos.
 * Without a link, the "section_pos" extra is used, and it defaults to 0. For a MapVC section,
 * putPlaces turns its places into parallel string lists.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rallalia.mobappcreator.FlyMediaPlayer.TabRadioPlayerActivity;
import com.rallalia.mobappcreator.Maps.MapViewController;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerActivity;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Opens a section's screen by its type, with the extras that screen reads, then finishes. The
 * section is the "section_pos" extra, or the sectionID of a mobileapp://opensection link.
 */
public class ModuleLauncher extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainConfig appState = Utils.getAppConfig(this);
        Uri link = getIntent().getData();
        // A link wins over the extra, even when the intent also carries "section_pos".
        int section_pos = link != null
                ? appState.getSectionPos(link.getQueryParameter("sectionID"))
                : getIntent().getIntExtra("section_pos", 0);
        // A negative position starts nothing, but the activity still finishes below.
        if (section_pos >= 0) {
            JSONSections section = appState.getWs().getSections().get(section_pos);
            Intent intent = new Intent();
            // Every target screen gets section_pos, so it can look up its own section again.
            intent.putExtra("section_pos", section_pos);
            switch (section.getType()) {
                case "WebVC":
                    intent.setClass(this, WebViewController.class);
                    intent.putExtra("html_url", section.getUrl());
                    intent.putExtra("html_data", section.getHtml());
                    break;
                case "RadioVC":
                    intent.setClass(this, TabRadioPlayerActivity.class);
                    break;
                case "MapVC":
                    intent.setClass(this, MapViewController.class);
                    putPlaces(intent, section);
                    break;
                case "PhotoComposerVC":
                    intent.setClass(this, PhotoComposerActivity.class);
                    break;
                // Any type not matched above, "PluginVC" among them, opens the plugin screen.
                default:
                    intent.setClass(this, PluginVCActivity.class);
            }
            startActivity(intent);
        }
        // Runs whether or not a screen was started, so an unresolved section just closes this
        // activity.
        finish();
    }

    /**
     * Builds four lists of the same length, where index i of each describes place i, so the map
     * screen can pair them up again. optString turns a missing key into "". For example,
     * [{"lat":"40.4","lng":"-3.7"}] gives lat ["40.4"], lng ["-3.7"], address [""] and title [""].
     */
    private static void putPlaces(Intent intent, JSONSections section) {
        ArrayList<String> lat = new ArrayList<>(), lng = new ArrayList<>(), address = new ArrayList<>(), title = new ArrayList<>();
        JSONArray places = section.getPlaces();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.optJSONObject(i);
            lat.add(place.optString("lat"));
            lng.add(place.optString("lng"));
            address.add(place.optString("address"));
            title.add(place.optString("title"));
        }
        intent.putExtra("title", section.getName());
        intent.putStringArrayListExtra("map_data_lat", lat);
        intent.putStringArrayListExtra("map_data_lng", lng);
        intent.putStringArrayListExtra("map_data_address", address);
        intent.putStringArrayListExtra("map_data_title", title);
    }
}
