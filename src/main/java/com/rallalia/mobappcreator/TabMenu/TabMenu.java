/*
 * Builds one tab per menu section and selects the current section's tab. Any later tab change
 * becomes a relaunch: ModuleLauncher opens the chosen section and this activity finishes with no
 * transition.
 */
package com.rallalia.mobappcreator.TabMenu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;

import java.util.List;

/** The tab bar of a screen: a tab per menu section; another tab opens its section instead. */
public class TabMenu {
    private final Activity activity;
    private final MainConfig appState;
    private final TabHost tabHost;

    public TabMenu(Activity activity, MainConfig appState, TabHost tabHost) {
        this.activity = activity;
        this.appState = appState;
        this.tabHost = tabHost;
    }

    /**
     * section_pos must be a valid tab index for setCurrentTab.
     */
    public void setupViews(int section_pos) {
        tabHost.setup();
        List<JSONSections> items = Utils.getMenuItems(appState);
        for (int i = 0; i < items.size(); i++) {
            // The tag is the index as a string and is parsed back in onTabChanged. Tab 2 gets tag
            // "2", which reopens section_pos 2.
            tabHost.addTab(tabHost.newTabSpec(String.valueOf(i)).setIndicator(items.get(i).getName())
                    .setContent(new TabHost.TabContentFactory() {
                        public View createTabContent(String tag) {
                            // An empty view, since the section's own activity supplies the real
                            // content.
                            return new View(activity);
                        }
                    }));
        }
        // Set before the listener is added, so the first selection does not relaunch anything.
        tabHost.setCurrentTab(section_pos);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                Intent intent = new Intent(activity, ModuleLauncher.class);
                intent.putExtra("section_pos", Integer.parseInt(tabId));
                // Clears activities above an existing ModuleLauncher in the task, if there is one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                // Zero animations make the switch look like a plain tab change.
                activity.overridePendingTransition(0, 0);
                activity.finish();
            }
        });
    }
}
