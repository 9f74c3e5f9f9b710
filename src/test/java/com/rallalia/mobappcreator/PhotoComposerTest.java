/*
 * Drives the photo composer screen under Robolectric. Each test serves a three-section app whose
 * first section is the composer, opens it, and checks camera capture, gallery pick, the storage
 * permission flow, the slider menu and the reside menu. Photo results are delivered through the
 * shadow activity's receiveResult, and the image is then checked on the PhotoComposerImageActivity
 * started next. The static PhotoComposerActivity.App._file holds the capture target between the
 * button click and the result, so a test reads it after clicking and before answering.
 */
package com.rallalia.mobappcreator;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerActivity;
import com.rallalia.mobappcreator.PhotoComposerModule.PhotoComposerImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoComposerTest extends RunningApp {
    /**
     * The public Pictures subfolder the composer writes into; capture paths are compared against
     * it, and picked photos are written there.
     */
    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MobAppCreator_PhotoEditor");
    }

    /**
     * Permission must be granted before the screen opens so that creation sees
     * WRITE_EXTERNAL_STORAGE. With false, the first button press goes through the rationale dialog
     * instead. The composer is section "1" at position 0, which is why assertShowsPhoto expects
     * section_pos 0.
     */
    private PhotoComposerActivity openComposer(boolean granted) throws Exception {
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serve(sections(section("1", "PhotoComposerVC", "Photos", "background", "background.png"),
                section("2", "WebVC", "Home", "html", base64("x")), section("3", "RadioVC", "Radio")));
        return open();
    }

    /**
     * Writes a real 8x6 PNG so that decoding the file yields a bitmap; an empty file would leave
     * nothing to show.
     */
    private static void writePhoto(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Takes the next started screen as the image viewer. It checks the "image" path and section 0
     * in its intent, that the static App.bitmap was filled, and that the first child of its
     * content view is an ImageView with a drawable.
     */
    private void assertShowsPhoto(String path) {
        PhotoComposerImageActivity shown = next(PhotoComposerImageActivity.class);
        assertEquals(path, shown.getIntent().getStringExtra("image"));
        assertEquals(0, shown.getIntent().getIntExtra("section_pos", -1));
        assertNotNull(PhotoComposerActivity.App.bitmap);
        assertNotNull(((ImageView) ((android.view.ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
    }

    @Test
    public void aCapturedPhotoIsScannedAndShownAndACancelledOneIsNot() throws Exception {
        PhotoComposerActivity screen = openComposer(true);
        // Opening with the permission granted creates the photo folder up front.
        assertTrue(folder().isDirectory());
        screen.findViewById(R.id.cameraBtn).performClick();
        // The capture is read as a for-result start, and nextStarted consumes that same start, so
        // the final assertNull sees only starts made after the cancel.
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        nextStarted();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // A device refuses to hand another app a file:// Uri.
        assertEquals("content", ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        File photo = PhotoComposerActivity.App._file;
        assertEquals(folder(), photo.getParentFile());
        // The expected name is myPhoto_ plus an eight-digit date and a six-digit time, for example
        // myPhoto_20240101_120000.jpg.
        assertTrue(photo.getName().matches("myPhoto_\\d{8}_\\d{6}\\.jpg"));
        // The test writes the file in place of the camera app. RESULT_OK then arrives with no data
        // intent, so the composer must rely on _file rather than on the result.
        writePhoto(photo);
        shadowOf(screen).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(photo), scan.getData());
        assertShowsPhoto(photo.getPath());
        // A second capture is cancelled: its start is consumed, and nothing further may be
        // started.
        screen.findViewById(R.id.cameraBtn).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        nextStarted();
        assertNull(nextStarted());
    }

    @Test
    public void aPickedImageIsShownByItsPathAndNoDataOpensNothing() throws Exception {
        config.put("menuType", "0");
        PhotoComposerActivity screen = openComposer(true);
        screen.findViewById(R.id.galleryBtn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(folder(), "picked.png");
        writePhoto(photo);
        // The pick result carries a content Uri from the media store stub, which the screen must
        // resolve to the file path that assertShowsPhoto expects.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(AppHost.media.scan(photo.getPath())));
        assertShowsPhoto(photo.getPath());
        // A cancelled pick with null data starts nothing.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted());
        // A content Uri that the media store cannot resolve to a file path also starts nothing.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://cloud.example/photo/1")));
        assertNull(nextStarted());
    }

    @Test
    public void storageAfterTheRationaleEnablesTheButtonsAndRefusalLeavesThemIdle() throws Exception {
        // With the rationale flag set, the first press shows an explanation dialog instead of
        // requesting at once, so no screen is started.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        PhotoComposerActivity screen = openComposer(false);
        screen.findViewById(R.id.cameraBtn).performClick();
        assertNull(nextStarted());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Consumes the system permission screen from the start queue.
        nextStarted();
        // A denial shows a toast and leaves the buttons inert, so the gallery press after it
        // starts nothing.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Access Denied", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.galleryBtn).performClick();
        assertNull(nextStarted());
        // A later grant, delivered under the same request code, makes the gallery button start
        // ACTION_PICK.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        screen.findViewById(R.id.galleryBtn).performClick();
        assertEquals(Intent.ACTION_PICK, nextStarted().getAction());
    }

    @Test
    public void theScreensBarMenuPlayerAndEvent() throws Exception {
        // With this menuType the screen has the slider menu list that the item clicks below use.
        config.put("menuType", "4");
        PhotoComposerActivity screen = openComposer(true);
        assertEquals("Photos", screen.getSupportActionBar().getTitle());
        assertNotNull(screen.findViewById(R.id.main_view).getBackground());
        // Opening the screen logs an event whose URL ends with the composer's section id.
        assertTrue(server.events.get(0).endsWith("&sectionID=1"));
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        assertEquals(2, app().getMpSection());
        assertNotEquals(null, shadowOf(app()).getNextStartedService());
        assertFalse(screen.isFinishing());
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        assertEquals(1, nextStarted().getIntExtra("section_pos", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theResideMenuOpensOnUpAndBackClosesIt() throws Exception {
        // With this menuType, Up opens a reside menu.
        config.put("menuType", "24");
        PhotoComposerActivity screen = openComposer(true);
        // The first Back closes the open menu instead of the screen; only the second Back finishes
        // the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
