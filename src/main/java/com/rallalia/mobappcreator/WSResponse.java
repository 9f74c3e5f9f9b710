package com.rallalia.mobappcreator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app config as the server sends it: the config object and the sections of "sections",
 * "sections_startup" and "sections_off", in that order, keeping only the types this app shows.
 */
public class WSResponse {
    /**
     * Sections of any other type are dropped, so the positions of later sections close up.
     */
    public static final String[] VALID_MODULES = {"WebVC", "RadioVC", "MapVC", "PhotoComposerVC", "PluginVC"};

    private JSONConfig config;
    private final List<JSONSections> sections = new ArrayList<>();
    private int menuCount, startupCount;

    public WSResponse(String configText) {
        JSONObject json;
        try {
            // Unparsable text yields an empty config and no sections, not an exception.
            json = new JSONObject(configText);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        config = new JSONConfig(json.optJSONObject("config"));
        // The order sets the positions: menu sections take 0..menuCount-1, and startup sections
        // start at menuCount.
        menuCount = addSections(json.optJSONArray("sections"));
        startupCount = addSections(json.optJSONArray("sections_startup"));
        // No count is kept for these; they only fill the positions after the startup sections.
        addSections(json.optJSONArray("sections_off"));
    }

    private int addSections(JSONArray array) {
        int added = 0;
        // A missing array adds nothing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONSections section = new JSONSections(array.optJSONObject(i));
            // Only kept sections are counted, so the counts match their positions.
            if (Arrays.asList(VALID_MODULES).contains(section.getType())) {
                sections.add(section);
                added++;
            }
        }
        return added;
    }

    public JSONConfig getConfig() {
        return config;
    }

    public List<JSONSections> getSections() {
        return sections;
    }

    /** The sections the menus show: those of "sections", at the head of getSections(). */
    public List<JSONSections> getMenuSections() {
        // A view over the head of sections. For example, with 3 menu and 2 startup sections, the
        // menu is 0..2 and startup begins at 3.
        return sections.subList(0, menuCount);
    }

    /** The position of the first startup section, or -1 when there is none. */
    public int getStartupPos() {
        return startupCount > 0 ? menuCount : -1;
    }
}
