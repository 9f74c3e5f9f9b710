/*
 * Creates a ResideMenu for an activity. setupMenu adds one item per given section and marks the
 * current one selected. Clicking an item closes the menu and passes the item's index in the list
 * to the callback. The listeners read the callback field when clicked, so setMenuClickCallback may
 * come before or after setupMenu.
 */
package com.rallalia.mobappcreator.ResideMenu;

import android.app.Activity;
import android.view.View;

import com.rallalia.mobappcreator.JSONSections;
import com.special.ResideMenu.ResideMenu;
import com.special.ResideMenu.ResideMenuItem;

import java.util.List;

/** Builds the reside menu of a screen: one item per menu section. */
public class InitResideMenu {
    private final Activity activity;
    private final int section_pos;
    private final ResideMenu resideMenu;
    /**
     * Null until set; until then a click only closes the menu.
     */
    private IResideMenuCallback callback;

    public InitResideMenu(Activity activity, int section_pos) {
        this.activity = activity;
        this.section_pos = section_pos;
        resideMenu = new ResideMenu(activity);
    }

    public ResideMenu getResideMenu() {
        return resideMenu;
    }

    public void setupMenu(List<JSONSections> items) {
        for (int i = 0; i < items.size(); i++) {
            // A final copy of the index for the click listener to capture.
            final int itemId = i;
            ResideMenuItem item = new ResideMenuItem(activity, items.get(i).getName());
            // Only the item whose index equals section_pos is marked selected.
            item.setSelected(i == section_pos);
            item.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Closed before the callback runs, so the menu does not stay open over
                    // whatever the callback starts.
                    resideMenu.closeMenu();
                    if (callback != null)
                        callback.onSideNavigationItemClick(itemId);
                }
            });
            resideMenu.addMenuItem(item);
        }
    }

    public void setMenuClickCallback(IResideMenuCallback callback) {
        this.callback = callback;
    }
}
