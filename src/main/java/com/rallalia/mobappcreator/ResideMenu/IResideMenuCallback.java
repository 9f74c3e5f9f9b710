package com.rallalia.mobappcreator.ResideMenu;

/** Told which menu item, by its section_pos, was picked. */
public interface IResideMenuCallback {
    /**
     * itemId is the item's index in the menu list. That index equals its section_pos, because menu
     * sections head the sections list.
     */
    void onSideNavigationItemClick(int itemId);
}
