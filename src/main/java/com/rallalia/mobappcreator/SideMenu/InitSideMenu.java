/*
 * Fills an existing drawer ListView with section names and checks the row of the current section.
 * A tap closes the drawer first and then reports the row position to the same IResideMenuCallback
 * type the reside menu uses. getActionBarDrawerToggle builds a toggle and adds it as a drawer
 * listener.
 */
package com.rallalia.mobappcreator.SideMenu;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.mobappcreator.app_144990_147622.R;

import java.util.ArrayList;
import java.util.List;

/** Builds the navigation drawer of a screen: one row per menu section. */
public class InitSideMenu {
    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final ListView list;
    private final int section_pos;
    /**
     * Null until set; until then a tap only closes the drawer.
     */
    private IResideMenuCallback callback;

    public InitSideMenu(Activity activity, DrawerLayout drawerLayout, ListView list, int section_pos) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.list = list;
        this.section_pos = section_pos;
    }

    public void setupMenu(List<JSONSections> items) {
        List<String> names = new ArrayList<>();
        for (JSONSections item : items)
            names.add(item.getName());
        // This row layout draws a checked row as activated, so with CHOICE_MODE_SINGLE the current
        // section stays highlighted.
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_activated_1, names));
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Must come after the adapter and choice mode are set, or the check has no row to mark.
        list.setItemChecked(section_pos, true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // closeDrawer is given the ListView, so the list must be the drawer view inside
                // drawerLayout.
                drawerLayout.closeDrawer(list);
                if (callback != null)
                    callback.onSideNavigationItemClick(position);
            }
        });
    }

    public void setMenuClickCallback(IResideMenuCallback callback) {
        this.callback = callback;
    }

    public ActionBarDrawerToggle getActionBarDrawerToggle() {
        // app_name is used for both the open and the close descriptions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.app_name, R.string.app_name);
        // Each call adds another listener, so call it once for each drawer.
        drawerLayout.addDrawerListener(toggle);
        return toggle;
    }
}
