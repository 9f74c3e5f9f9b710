/*
 * Read-only view of the app config's config object, giving each setting as a string through
 * optString. A null object is swapped for an empty one, so every getter works and returns "" for
 * an absent key.
 */
package com.rallalia.mobappcreator;

import org.json.JSONObject;

/** The "config" object of the app config; a missing key reads as "". */
public class JSONConfig {
    private final JSONObject json;

    public JSONConfig(JSONObject json) {
        // Null becomes an empty object, so the getters never deal with a null reference.
        this.json = json == null ? new JSONObject() : json;
    }

    /**
     * optString also turns non-string values into text: a number 12 under a key reads as "12".
     */
    public String getAppID() { return json.optString("appID"); }
    public String getIcon() { return json.optString("icon"); }
    public String getBackgroundColor() { return json.optString("backgroundColor"); }
    public String getMenuType() { return json.optString("menuType"); }
    public String getNavigationBarColor() { return json.optString("navigationBarColor"); }
    public String getAppNavBarAndroidImage() { return json.optString("appNavBarAndroidImage"); }
    public String getDescriptionFont() { return json.optString("descriptionFont"); }
    public String getDescriptionFontSize() { return json.optString("descriptionFontSize"); }
    public String getDescriptionFontColor() { return json.optString("descriptionFontColor"); }
    public String getLinkFontColor() { return json.optString("linkFontColor"); }
    public String getRowOddColor() { return json.optString("rowOddColor"); }
    public String getBorderColor() { return json.optString("borderColor"); }
    public String getSuperModule() { return json.optString("superModule"); }
}
