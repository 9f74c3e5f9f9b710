/*
 * Read-only string view of one section object of the app config, with one getter per key. Flags
 * such as hideNavBar or useExoPlayer stay strings here, so callers compare them;
 * FlyMediaPlayerView, for one, checks useExoPlayer against "1". The songs and places arrays fall
 * back to empty ones, so callers can loop over them without null checks.
 */
package com.rallalia.mobappcreator;

import org.json.JSONArray;
import org.json.JSONObject;

/** One section of the app config; a missing key reads as "". */
public class JSONSections {
    private final JSONObject json;

    public JSONSections(JSONObject json) {
        // Null becomes an empty object, so every getter then returns "" or an empty array.
        this.json = json == null ? new JSONObject() : json;
    }

    /**
     * Each scalar getter uses optString: an absent key gives "" and a number such as 300 under
     * headerHeight gives "300", so callers parse numbers themselves.
     */
    public String getSectionID() { return json.optString("sectionID"); }
    public String getType() { return json.optString("type"); }
    public String getName() { return json.optString("name"); }
    public String getNavigationBarColor() { return json.optString("navigationBarColor"); }
    public String getHeader() { return json.optString("header"); }
    public String getHeaderHeight() { return json.optString("headerHeight"); }
    public String getHeaderLink() { return json.optString("headerLink"); }
    public String getFooter() { return json.optString("footer"); }
    public String getFooterHeight() { return json.optString("footerHeight"); }
    public String getFooterLink() { return json.optString("footerLink"); }
    public String getScalesPageToFit() { return json.optString("scalesPageToFit"); }
    public String getWaitingMessage() { return json.optString("waitingMessage"); }
    public String getHideNavBar() { return json.optString("hideNavBar"); }
    public String getPlayerControlDisabled() { return json.optString("playerControlDisabled"); }
    public String getUseSuperModule() { return json.optString("useSuperModule"); }
    public String getInitialURL() { return json.optString("initialURL"); }
    public String getWebsiteZipFile() { return json.optString("websiteZipFile"); }
    public String getJsVariables() { return json.optString("jsVariables"); }
    public String getBackground() { return json.optString("background"); }
    public String getUrl() { return json.optString("url"); }
    public String getHtml() { return json.optString("html"); }
    public String getUseExoPlayer() { return json.optString("useExoPlayer"); }
    public String getExoPlayerType() { return json.optString("exoPlayerType"); }

    /** RadioVC: {songPath, songTitle, songThumb} objects. */
    public JSONArray getSongs() {
        // optJSONArray returns null for a missing key and for a value that is not an array; both
        // become an empty array, so length() is 0.
        JSONArray songs = json.optJSONArray("songs");
        return songs == null ? new JSONArray() : songs;
    }

    /** MapVC: {lat, lng, address, title} objects. */
    public JSONArray getPlaces() {
        // Same fallback as getSongs; the elements inside are not checked.
        JSONArray places = json.optJSONArray("places");
        return places == null ? new JSONArray() : places;
    }
}
