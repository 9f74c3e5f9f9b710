// Stand-in for the ResideMenu UI library's menu item (not served by any registry): a text row.
package com.special.ResideMenu;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

public class ResideMenuItem extends TextView {
    public ResideMenuItem(Context context, String title) {
        super(context);
        setText(title);
        setTextColor(Color.WHITE);
        setTextSize(18);
        setPadding(32, 24, 32, 24);
    }
}
