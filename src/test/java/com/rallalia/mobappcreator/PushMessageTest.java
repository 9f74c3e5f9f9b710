/*
 * Checks push-message handling in the running app under Robolectric. A push travels as a broadcast
 * to the app's receiver, and the service that the receiver starts is then run by hand. Results are
 * read from the notification manager's shadow and from the app's shared-preference store. Messages
 * are posted under notification id 0, so a newer one replaces the older. A stored "pushMessage" is
 * shown once in a dialog by the next launch, and the app goes on to ModuleLauncher only after that
 * dialog is confirmed.
 */
package com.rallalia.mobappcreator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.rallalia.mobappcreator.GCM.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest extends RunningApp {
    /** What a device does with GCM's broadcast: the receiver runs, then the service it starts. */
    private static void receive(Intent push) {
        // The action and the app's package category are set so the manifest receiver matches. The
        // broadcast is delivered only when the main looper is idled on the next line.
        app().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records the service start that the receiver makes. The test therefore
        // builds the IntentService itself and calls handleIntent. If nothing was started, this
        // step is skipped.
        Intent started = shadowOf(app()).getNextStartedService();
        if (started != null)
            Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        // Requires any wake lock taken for the push to be released once handling ends. It also
        // passes when no lock was ever taken.
        assertTrue(ShadowPowerManager.getLatestWakeLock() == null || !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(Notification notification) {
        // Throws NullPointerException when the notification has no EXTRA_TEXT, so a missing body
        // fails the test.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aMessageIsStoredAndPostedAndANewerOneReplacesIt() {
        receive(new Intent().putExtra("message", "Sale today"));
        assertEquals("Sale today", store().getString("pushMessage", null));
        Notification posted = notifications().getNotification(0);
        assertEquals(app().getString(com.mobappcreator.app_144990_147622.R.string.app_name), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sale today", text(posted));
        assertEquals("messages_channel", posted.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
        // A message_type of "gcm" is still posted as an ordinary message. Because it replaces the
        // first one under id 0, the count below stays at 1.
        receive(new Intent().putExtra("message", "Sale tomorrow").putExtra("message_type", "gcm"));
        assertEquals(1, notifications().size());
        assertEquals("Sale tomorrow", text(notifications().getNotification(0)));
        // Posting twice leaves a single channel, "messages_channel".
        assertEquals(1, notifications().getNotificationChannels().size());
    }

    @Test
    public void sendErrorsAndDeletedMessagesAreReported() {
        receive(new Intent().putExtra("message_type", "send_error").putExtra("id", "7"));
        // The text is a fixed prefix followed by the extras Bundle's toString. Only the prefix is
        // checked, because the Bundle text depends on the order of the extras.
        assertTrue(text(notifications().getNotification(0)).startsWith("Send error: Bundle["));
        receive(new Intent().putExtra("message_type", "deleted_messages").putExtra("total_deleted", "3"));
        assertTrue(text(notifications().getNotification(0)).startsWith("Deleted messages on server: Bundle["));
        // Neither error type writes a message to the store, so a later launch has nothing to show.
        assertNull(store().getString("pushMessage", null));
    }

    @Test
    public void anIntentWithoutExtrasPostsNothing() {
        receive(new Intent());
        assertEquals(0, notifications().size());
    }

    @Test
    public void theAppShowsTheStoredMessageOnceThenGoesOn() throws Exception {
        // Serves a single web section so the launch has somewhere to go after the dialog.
        serve(sections(section("1", "WebVC", "Home", "html", base64("x"))));
        store().edit().putString("pushMessage", "Sale today").commit();
        AppHost.launch();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sale today", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // While the dialog is open, no activity has been started yet. The app waits for the
        // positive button.
        assertNull(nextStarted());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ModuleLauncher.class.getName(), nextStarted().getComponent().getClassName());
        // Forgets the first dialog, so the check after the second launch only sees dialogs from
        // that launch.
        ShadowDialog.reset();
        AppHost.launch();
        AppHost.idle();
        // The message is not shown a second time, and the launch goes straight on to
        // ModuleLauncher.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ModuleLauncher.class.getName(), nextStarted().getComponent().getClassName());
    }
}
