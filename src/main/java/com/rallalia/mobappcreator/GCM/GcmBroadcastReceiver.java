package com.rallalia.mobappcreator.GCM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/** Receives GCM's RECEIVE broadcast and hands it to GcmIntentService under a wake lock. */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without extras carries no message; the wake lock's id would be its only one.
        if (intent.getExtras() == null)
            return;
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The component is set explicitly so only GcmIntentService gets the intent; the wake lock
        // is held until that service completes this intent.
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
