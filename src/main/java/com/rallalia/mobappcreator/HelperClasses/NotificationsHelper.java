package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/** Whether the user lets this app post notifications. */
public class NotificationsHelper {
    public static boolean isNotificationEnabled(Context context) {
        // Reflects the app-wide notification switch the user sets.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
