// Stand-in for the ResideMenu UI library (not served by any registry): a plain overlay list of
// items over the activity's content, shown by openMenu and hidden by closeMenu. No animation.
package com.special.ResideMenu;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ResideMenu extends FrameLayout {
    public static final int DIRECTION_LEFT = 0;

    private final LinearLayout items;
    private Activity activity;
    private boolean isDispatching;

    public ResideMenu(Activity activity) {
        super(activity);
        items = new LinearLayout(activity);
        items.setOrientation(LinearLayout.VERTICAL);
        addView(items);
        setBackgroundColor(Color.argb(230, 33, 33, 33));
        setVisibility(View.GONE);
    }

    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addMenuItem(ResideMenuItem item) {
        items.addView(item);
    }

    public boolean isOpened() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Direction is ignored; the real library opens the menu from that side.
     */
    public void openMenu(int direction) {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void closeMenu() {
        setVisibility(View.GONE);
    }

    /** Swiping is not modelled; nothing to disable. */
    public void setSwipeDirectionDisable(int direction) {
    }

    /**
     * The activity hands its touches here: they go on to the window, never back to the activity.
     * The window then reaches this view as a child of the decor view, where it acts as a layout.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (activity != null && !isDispatching) {
            isDispatching = true;
            try {
                return activity.getWindow().superDispatchTouchEvent(ev);
            } finally {
                isDispatching = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
