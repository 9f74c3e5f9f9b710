package com.rallalia.mobappcreator.HelperClasses.SystemUiHelper;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Shows and hides the status bar and the action bar of an activity (level 1: fullscreen; the
 * flags are added to the system UI visibility when hidden).
 */
public class SystemUiHelper {
    private final Activity activity;
    private final int flags;
    /**
     * Tracks only calls made here, not changes the system makes on its own.
     */
    private boolean showing = true;

    public SystemUiHelper(Activity activity, int level, int flags) {
        this.activity = activity;
        this.flags = flags;
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | flags);
        // The activity must be an AppCompatActivity, or the cast throws.
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        // An activity whose theme has no action bar gives null; then only the system UI changes.
        if (bar != null)
            bar.hide();
        showing = false;
    }

    public void show() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears every flag hide() set, the extra flags too.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
        if (bar != null)
            bar.show();
        showing = true;
    }
}
