package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.AppHost;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest extends RunningPlugin {
    /** The plugin screen that the app opens, as Android creates it: before it resumes. */
    private PluginVCActivity created() throws Exception {
        AppHost.launch();
        AppHost.idle();
        Robolectric.buildActivity(ModuleLauncher.class, nextStarted()).setup();
        return created(nextStarted());
    }

    private static PluginVCActivity created(Intent intent) {
        // Only create runs, so the page loaded at creation is visible before any resume. Idling
        // the main looper lets queued work finish before the page is read.
        PluginVCActivity screen = Robolectric.buildActivity(PluginVCActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static File store(String path) {
        // Files unpacked from a package live under this app-private store directory.
        return new File(app().getDir("mobappcreator_store", 0), path);
    }

    private static String page(Activity screen) {
        // The URL the screen last asked its WebView to load.
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    @Test
    public void thePackageIsDownloadedUnpackedAndItsInitialPageLoaded() throws Exception {
        // The zip holds two pages: index.html must be loaded first, and other.html must be
        // unpacked beside it.
        zip("plugin.zip", "index.html", "<p>Hi</p>", "other.html", "<p>Other</p>");
        serve(sections(plugin()));
        PluginVCActivity screen = created();
        // Section 7, a plugin section, unpacks into 7_pluginvc under the store.
        assertEquals("file://" + store("7_pluginvc/index.html"), page(screen));
        assertTrue(store("7_pluginvc/other.html").exists());
        // The first dialog shown is the download progress, which must be dismissed once loading is
        // done.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertFalse(waiting.isShowing());
        // With the zip removed from the server, a second open still loads the unpacked page, so
        // the package is not fetched again.
        Files.delete(folder.resolve("plugin.zip"));
        PluginVCActivity again = created();
        assertEquals("file://" + store("7_pluginvc/index.html"), page(again));
    }

    @Test
    public void theSuperModuleIsKeptApart() throws Exception {
        zip("super.zip", "start.html", "<p>Super</p>");
        // With useSuperModule set, the package comes from the superModule URL and unpacks to
        // _supermodule, apart from the section folder. initialURL names the first page.
        config.put("superModule", "https://admin.appbuilder.example/api/v3/?m=getFile&file=super.zip");
        serve(sections(plugin("useSuperModule", "1", "initialURL", "start.html")));
        assertEquals("file://" + store("_supermodule/start.html"), page(created()));
    }

    @Test
    public void aFailedDownloadOrAMissingPageIsSaid() throws Exception {
        // No zip is served, so the download fails and a toast says the data could not be obtained.
        serve(sections(plugin()));
        open();
        assertEquals(app().getString(R.string.could_not_obtain_data), ShadowToast.getTextOfLatestToast());
        // A zip without index.html unpacks, but the screen finds no page to show.
        zip("plugin.zip", "readme.txt", "no page");
        open();
        assertEquals(app().getString(R.string.content_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageExtraOpensAPackagePageOrAWebPage() throws Exception {
        PluginVCActivity screen = openPlugin();
        // A push with a relative page opens a new plugin screen on that package file. A modal with
        // a full URL loads the URL unchanged.
        tap(screen, "mobileapp://navigate.push?page=other.html");
        assertEquals("file://" + store("7_pluginvc/other.html"), page(created(nextStarted())));
        tap(screen, "mobileapp://navigate.modal?page=https://site.example/");
        assertEquals("https://site.example/", page(created(nextStarted())));
    }

    @Test
    public void aFinishedPageGetsItsContextAndTheScreensVisibility() throws Exception {
        PluginVCActivity screen = openPlugin("jsVariables", "var a = 1;\n\nvar b = 2;");
        List<String> scripts = new ArrayList<>();
        // Records the URLs the page-finished handler loads instead of running them.
        WebView recorder = new WebView(screen) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        };
        shadowOf(webView(screen)).getWebViewClient().onPageFinished(recorder, "file://index.html");
        // Six scripts must arrive in order: the app config, the section, the device, each
        // non-blank line of jsVariables, and then mbDeviceReady. The blank line between the two
        // variables is dropped.
        assertEquals(6, scripts.size());
        assertEquals("144990", new JSONObject(scripts.get(0).substring("javascript:mbConfig=".length())).getString("appID"));
        assertEquals("7", new JSONObject(scripts.get(1).substring("javascript:mbSection=".length())).getString("sectionID"));
        assertEquals("Android", new JSONObject(scripts.get(2).substring("javascript:mbDevice=".length())).getString("platform"));
        assertEquals(List.of("javascript:var a = 1;", "javascript:var b = 2;", "javascript:mbDeviceReady()"), scripts.subList(3, 6));
        // Pausing tells the page it will disappear, and resuming tells it it will appear.
        screen.onPause();
        assertEquals("javascript:mbViewWillDisappear()", lastScript(screen));
        ReflectionHelpers.callInstanceMethod(screen, "onResume");
        assertEquals("javascript:mbViewWillAppear()", lastScript(screen));
    }

    @Test
    public void aRealSectionIdNamesTheScreenAndGoesToThePage() throws Exception {
        zip("plugin.zip", "index.html", "x");
        serve(sections(plugin(), section("8", "WebVC", "Real name", "html", base64("x"))));
        open();
        // real_section_id 8 makes the screen take its title from section 8 and pass that id to the
        // page as real_sectionID.
        Intent intent = new Intent(app(), PluginVCActivity.class).putExtra("section_pos", 0).putExtra("real_section_id", "8");
        PluginVCActivity screen = Robolectric.buildActivity(PluginVCActivity.class, intent).setup().get();
        assertEquals("Real name", screen.getSupportActionBar().getTitle());
        List<String> scripts = new ArrayList<>();
        shadowOf(webView(screen)).getWebViewClient().onPageFinished(new WebView(screen) {
            @Override
            public void loadUrl(String url) {
                scripts.add(url);
            }
        }, "file://index.html");
        assertEquals("8", new JSONObject(scripts.get(1).substring("javascript:mbSection=".length())).getString("real_sectionID"));
    }

    @Test
    public void commandsThatHandOnToOtherApps() throws Exception {
        PluginVCActivity screen = openPlugin();
        // Each command is checked both tapped as a link and sent, and it must behave the same way
        // in both cases.
        for (boolean tapped : new boolean[]{true, false}) {
            command(screen, tapped, "mobileapp://sms?to=555&body=Hi");
            Intent sms = nextStarted();
            // The sms command puts the number into the sms: Uri and the text into sms_body.
            assertEquals(Uri.parse("sms:555"), sms.getData());
            assertEquals("Hi", sms.getStringExtra("sms_body"));
            command(screen, tapped, "mobileapp://mail?to=a@b.c&subject=S&body=B");
            // mail and share go through a chooser; the wrapped intent carries the recipient or the
            // shared text.
            Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("a@b.c", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            // HTML tags in the link are stripped, so <b>L</b> is shared as L.
            command(screen, tapped, "mobileapp://share?text=T&link=<b>L</b>");
            Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("L", share.getStringExtra(Intent.EXTRA_TEXT));
            // sectionID 8 opens the section at position 1.
            command(screen, tapped, "mobileapp://opensection?sectionID=8");
            assertEquals(1, nextStarted().getIntExtra("section_pos", -1));
        }
        send(screen, "mobileapp://youtube?videoID=xyz");
        assertEquals(Uri.parse("ytv://xyz"), nextStarted().getData());
        // Dates are given with slashes and a 12-hour time with AM or PM. On the same day, 10:30 AM
        // to 11:00 PM is 12.5 hours, which is 45,000,000 ms.
        send(screen, "mobileapp://createevent?title=Meet&address=Here&startDate=03/04/2025%2010:30%20AM&endDate=03/04/2025%2011:00%20PM");
        Intent event = nextStarted();
        assertEquals("Meet", event.getStringExtra("title"));
        assertEquals(45000000L, event.getLongExtra("endTime", 0) - event.getLongExtra("beginTime", 0));
        // Dates in the dashed year-first form are not accepted, so no calendar screen starts.
        send(screen, "mobileapp://createevent?title=Meet&startDate=2025-03-04&endDate=2025-03-04");
        assertNull(nextStarted());
        // This command both opens section 8 and finishes the plugin screen.
        tap(screen, "mobileapp://closeloginmoduleandopensection?sectionID=8");
        assertEquals(1, nextStarted().getIntExtra("section_pos", -1));
        assertTrue(screen.isFinishing());
    }

    private static void command(Activity screen, boolean tapped, String url) throws Exception {
        if (tapped)
            tap(screen, url);
        else
            send(screen, url);
    }

    @Test
    public void aCallIsPlacedOnceTheCallPermissionIsGranted() throws Exception {
        // The rationale flag makes the first tap only show a dialog, so nothing starts.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        PluginVCActivity screen = openPlugin();
        tap(screen, "mobileapp://tel?tel=555");
        assertNull(nextStarted());
        // Once the permission is granted, the number from the most recent command, 556, is the one
        // dialled.
        send(screen, "mobileapp://tel?tel=556");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        nextStarted();
        // A denial shows a toast; a later grant under the same request code places the call.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Call Denied", ShadowToast.getTextOfLatestToast());
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse("tel:556"), nextStarted().getData());
        // Once the permission is already held, a tap dials at once without a dialog.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(screen, "mobileapp://tel?tel=555");
        assertEquals(Uri.parse("tel:555"), nextStarted().getData());
    }

    @Test
    public void preferencesAreKeptAndReadBack() throws Exception {
        PluginVCActivity screen = openPlugin();
        tap(screen, "mobileapp://getpreference?key=name");
        // A missing key fails with Key not set. A stored value comes back as a JSON string, which
        // is why Rome is double-quoted while the key is single-quoted.
        assertEquals("javascript:mbDidFailGetPreference('name','Key not set')", lastScript(screen));
        send(screen, "mobileapp://setpreference?key=name&value=Ana");
        assertEquals("javascript:mbDidSuccessSetPreference('name')", lastScript(screen));
        tap(screen, "mobileapp://setpreference?key=city&value=Rome");
        send(screen, "mobileapp://getpreference?key=city");
        assertEquals("javascript:mbDidSuccessGetPreference('city',\"Rome\")", lastScript(screen));
    }

    @Test
    public void locationIsAnsweredOnceKnown() throws Exception {
        // Only coarse location is granted. Before any fix arrives, the command fails at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        PluginVCActivity screen = openPlugin();
        tap(screen, "mobileapp://getlocation");
        assertEquals("javascript:mbDidFailGetLocation('Location not available')", lastScript(screen));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(45.5);
        here.setLongitude(9.25);
        // A network fix is simulated and the looper idled so the screen receives it; the next
        // request then answers with that latitude and longitude.
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        send(screen, "mobileapp://getlocation");
        assertEquals("javascript:mbDidSuccessGetLocation('45.5','9.25')", lastScript(screen));
    }

    @Test
    public void openAppOpensTheAppOrItsSchemeOrPushesTheFallbackPage() throws Exception {
        PluginVCActivity screen = openPlugin();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app().getPackageManager()).installPackage(facebook);
        tap(screen, "mobileapp://openapp?scheme=fb://profile/1&url=other.html");
        assertEquals(Uri.parse("fb://profile/1"), nextStarted().getData());
        // checkActivities makes a start fail when no activity resolves it. The twitter scheme
        // therefore cannot open, and the fallback page is pushed with navigation_type 1.
        shadowOf(app()).checkActivities(true);
        send(screen, "mobileapp://openapp?scheme=twitter://user&url=other.html");
        Intent fallback = nextStarted();
        assertEquals("other.html", fallback.getStringExtra("page"));
        assertEquals(1, fallback.getIntExtra("navigation_type", 0));
    }

    @Test
    public void pushedAndModalPagesAnimateAndGoBack() throws Exception {
        PluginVCActivity screen = openPlugin();
        send(screen, "mobileapp://navigate.push?page=other.html");
        // A push enters from the left, and going back from a pushed page enters from the right.
        assertEquals(R.anim.push_left_in, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        PluginVCActivity pushed = next(PluginVCActivity.class);
        // A pushed page has an empty title.
        assertEquals("", pushed.getSupportActionBar().getTitle());
        send(pushed, "mobileapp://navigate.back");
        assertTrue(pushed.isFinishing());
        assertEquals(R.anim.push_right_in, shadowOf(pushed).getPendingTransitionEnterAnimationResourceId());
        tap(screen, "mobileapp://navigate.modal?page=other.html");
        // A modal enters upward, and going back from it enters downward.
        assertEquals(R.anim.push_up_in, shadowOf(screen).getPendingTransitionEnterAnimationResourceId());
        PluginVCActivity modal = next(PluginVCActivity.class);
        tap(modal, "mobileapp://navigate.back");
        assertEquals(R.anim.push_down_in, shadowOf(modal).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void closingTheStartupModuleFromAPushedPageGoesOnToSectionZero() throws Exception {
        zip("plugin.zip", "index.html", "x", "other.html", "y");
        // The plugin is passed beside the sections list rather than inside it. Here the main
        // screen starts it for a result as the startup module.
        serve(sections(section("8", "WebVC", "Home", "html", base64("x"))), plugin());
        Activity main = AppHost.launch();
        AppHost.idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        nextStarted();
        ActivityController<PluginVCActivity> startup = Robolectric.buildActivity(PluginVCActivity.class, request.intent).setup();
        send(startup.get(), "mobileapp://navigate.push?page=other.html");
        PluginVCActivity pushed = next(PluginVCActivity.class);
        send(pushed, "mobileapp://closestartupmodule");
        assertTrue(pushed.isFinishing());
        // The startup screen finishes only after it comes back to the front once the pushed page
        // has closed, and it ends with RESULT_OK.
        startup.pause().resume();
        assertTrue(startup.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(startup.get()).getResultCode());
        // As Android does, the result goes to the request's code (Robolectric matches by intent).
        ((MainActivity) main).onActivityResult(request.requestCode, shadowOf(startup.get()).getResultCode(), shadowOf(startup.get()).getResultIntent());
        // On that result, the main screen goes on to section zero, the web section titled Home.
        assertEquals("Home", ((WebViewController) AppHost.follow(main)).getSupportActionBar().getTitle());
    }

    @Test
    public void clearCacheMakesTheNextStartDownloadTheFilesAgain() throws Exception {
        PluginVCActivity screen = openPlugin();
        List<String> answers = new ArrayList<>();
        // A device's WebView throws when it is used off the UI thread; this one records only what it gets there.
        ReflectionHelpers.setField(screen, "wv", new WebView(screen) {
            @Override
            public void loadUrl(String url) {
                if (Looper.myLooper() == Looper.getMainLooper())
                    answers.add(url);
            }
        });
        // clearcache must answer on the main thread, and only that one call is recorded there.
        send(screen, "mobileapp://clearcache");
        assertEquals(List.of("javascript:mbDidSuccessClearCache()"), answers);
        // logo.png now has header.png's bytes, so a fresh open that downloads again must store
        // those bytes.
        Files.copy(folder.resolve("header.png"), folder.resolve("logo.png"), StandardCopyOption.REPLACE_EXISTING);
        open();
        // The logo is stored under a name built from its download path and query.
        File logo = store("_api_v3_?m_getFile&user_null&hash_147622&file_logo_png");
        assertArrayEquals(Files.readAllBytes(folder.resolve("header.png")), Files.readAllBytes(logo.toPath()));
        // The force-download flag is false again once the files have been fetched.
        assertFalse(store().getBoolean("forceAppFilesDownload", true));
    }

    @Test
    public void notificationsTheBarAndTheRightButton() throws Exception {
        PluginVCActivity screen = openPlugin();
        send(screen, "mobileapp://remotenotifications");
        assertEquals("javascript:mbDidSuccessRemoteNotifications()", lastScript(screen));
        // Disabling notifications on the manager turns the same command into the fail callback.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        send(screen, "mobileapp://remotenotifications");
        assertEquals("javascript:mbDidFailRemoteNotifications()", lastScript(screen));
        // Each togglenavigationbar flips the action bar between hidden and shown.
        send(screen, "mobileapp://togglenavigationbar");
        assertFalse(screen.getSupportActionBar().isShowing());
        send(screen, "mobileapp://togglenavigationbar");
        assertTrue(screen.getSupportActionBar().isShowing());
        // The options menu is read by reflection. The right button is its item with id 0, set
        // first with text and then with an image from the package.
        Menu menu = ReflectionHelpers.getField(screen, "menu");
        send(screen, "mobileapp://addrightbuttontext?title=Save");
        assertEquals("Save", menu.findItem(0).getTitle());
        assertTrue(menu.findItem(0).isEnabled());
        tap(screen, "mobileapp://addrightbuttonimage?imgSrc=icon.png");
        assertNotNull(menu.findItem(0).getIcon());
        // Selecting the right button calls mbTapRightButton in the page.
        screen.onOptionsItemSelected(menu.findItem(0));
        assertEquals("javascript:mbTapRightButton()", lastScript(screen));
    }

    @Test
    public void loadingAndMessagesShow() throws Exception {
        PluginVCActivity screen = openPlugin();
        send(screen, "mobileapp://showloading");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        tap(screen, "mobileapp://hideloading");
        assertFalse(loading.isShowing());
        tap(screen, "mobileapp://showmessage?title=Note&message=Saved");
        // Fragment transactions commit asynchronously, so the looper is idled before the message
        // is looked up by its native_alert tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment message = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("native_alert");
        assertEquals("Saved", ((TextView) message.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void linksOfTheScreensSiteLoadInThePageOthersInTheBrowserAndDownloadsGoToTheDownloadManager() throws Exception {
        PluginVCActivity screen = openPlugin();
        // From the package page, an https link opens the in-app browser with the URL passed as
        // html_url.
        tap(screen, "https://site.example/");
        Intent browser = nextStarted();
        assertEquals(WebBrowserView.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://site.example/", browser.getStringExtra("html_url"));
        tap(screen, "mobileapp://navigate.push?page=https://site.example/");
        PluginVCActivity site = next(PluginVCActivity.class);
        // A page loaded from a site keeps links on the same host in its own WebView with a white
        // background. Links to other hosts go to the browser.
        tap(site, "https://site.example/next");
        assertEquals("https://site.example/next", lastScript(site));
        assertEquals(Color.WHITE, shadowOf(webView(site)).getBackgroundColor());
        tap(site, "https://other.example/");
        assertEquals(WebBrowserView.class.getName(), nextStarted().getComponent().getClassName());
        // A file: link leaves the package page with its nearly transparent background, alpha 1 on
        // black.
        tap(screen, "file:///page.html");
        assertEquals(Color.argb(1, 0, 0, 0), shadowOf(webView(screen)).getBackgroundColor());
        // A download from the page is queued with the DownloadManager under the link's URL.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart("https://site.example/a.zip", "", "", "application/zip", 1);
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(Uri.parse("https://site.example/a.zip"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void theBarMenuAndMiniPlayerFollowTheSection() throws Exception {
        config.put("menuType", "4");
        // Setting mini player section 2 before opening makes the player bar visible on this
        // screen.
        app().setMpSection(2);
        // hideNavBar hides the action bar from the start.
        PluginVCActivity screen = openPlugin("hideNavBar", "1");
        assertFalse(screen.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fly_player_view).getVisibility());
        assertTrue(server.events.get(0).endsWith("&sectionID=7"));
        ((ListView) screen.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        assertEquals(1, nextStarted().getIntExtra("section_pos", -1));
        // playerControlDisabled hides the mini player on this screen even while a section is
        // playing.
        PluginVCActivity quiet = openPlugin("playerControlDisabled", "1");
        assertEquals(View.GONE, quiet.findViewById(R.id.fly_player_view).getVisibility());
        // Back finishes this screen at once.
        quiet.onBackPressed();
        assertTrue(quiet.isFinishing());
    }
}
