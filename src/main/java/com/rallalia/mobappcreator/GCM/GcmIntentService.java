/*
 * An IntentService that processes GCM intents handed over by GcmBroadcastReceiver on a worker
 * thread and turns them into a status-bar notification. Send-error and deleted message types post
 * a text built from the extras dump. A regular message's "message" extra is also saved as
 * "pushMessage" in the "mobappcreator_store" preferences before it is posted. After handling, the
 * wake lock taken by the receiver is released. Notifications open MainActivity and share
 * notification id 0, so each new one replaces the previous one.
 */
package com.rallalia.mobappcreator.GCM;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.rallalia.mobappcreator.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.mobappcreator.app_144990_147622.R;

public class GcmIntentService extends IntentService
{
    private NotificationManager mNotificationManager;

    public GcmIntentService() 
    {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // An empty bundle posts nothing but still reaches the wake lock release below.
        if (!extras.isEmpty())   // has effect of unparcelling Bundle
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
            {
                sendNotification("Send error: " + extras.toString());
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {
                sendNotification("Deleted messages on server: " + extras.toString());
                
            } 
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
            {
            	// Post notification of received message.
	        	String message = extras.getString("message");
	    	    // commit writes synchronously, which is acceptable here because onHandleIntent
	    	    // runs off the main thread.
	    	    final SharedPreferences prefs = this.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
	    	    prefs.edit().putString("pushMessage", message).commit(); 
	    	    sendNotification(message);
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String message) 
    {
		// prepare intent which is triggered if the notification is selected
		int icon = R.drawable.icon;	        
        // The app name serves as the notification title.
        CharSequence tickerText = getString(R.string.app_name);
        long when = System.currentTimeMillis();

        // create the notification manager only once
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);                
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// CLEAR_TOP with SINGLE_TOP reuses a MainActivity already at the top instead of stacking a
		// new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);		

		// The large icon is decoded from R.drawable.icon before the small icon may be swapped
		// below.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), icon);
		NotificationCompat.Builder mBuilder;
		
		// From Lollipop onward the small icon becomes ic_message, while the large icon stays the
		// app icon.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) icon = R.drawable.ic_message;		
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) 
		{
			CharSequence name = getString(R.string.msg_channel_name);
			String description = getString(R.string.msg_channel_desc);
			int importance = NotificationManager.IMPORTANCE_HIGH;

			String CHANNEL_ID = "messages_channel";

			// The channel is created only on the first call; later calls reuse it, and Android
			// keeps the sound and vibration it was created with.
			NotificationChannel mChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);
			AudioAttributes attributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.build();      	

			if (mChannel == null) 
			{
				mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
				mChannel.setDescription(description);
				mChannel.enableVibration(true);
				// The pattern waits 1000 ms, then vibrates for 1000 ms.
				mChannel.setVibrationPattern(new long[]{ 1000, 1000});
				mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
				mNotificationManager.createNotificationChannel(mChannel);
			}

			// On Android O and later the builder is bound to the channel, whose sound and
			// vibration take precedence over the builder's own.
			mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setContentIntent(pendingIntent)
					.setSmallIcon(icon)
					.setLargeIcon(bm)
					.setWhen(when)
					.setAutoCancel(true)
					.setContentTitle(tickerText)		// show app name when expanded
					.setContentText(message)
					.setVibrate(new long[]{ 1000, 1000})
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);				
		}
		else
		{
			// Before Android O there are no channels, so the same settings go on a builder without
			// a channel id.
			mBuilder = new NotificationCompat.Builder(this)
					.setContentIntent(pendingIntent)
					.setSmallIcon(icon)
					.setLargeIcon(bm)
					.setWhen(when)
					.setAutoCancel(true)
					.setContentTitle(tickerText)		// show app name when expanded
					.setContentText(message)
					.setVibrate(new long[]{ 1000, 1000})
					.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);				
		}		

		// The fixed id 0 makes each notification replace the previous one.
		mNotificationManager.notify(0, mBuilder.build());
    }
}
