/*
 * Robolectric tests of the WebVC screen. They cover the inline-HTML template, URL pages behind a
 * waiting dialog, and link routing to WhatsApp, the browser, YouTube and other sections. They also
 * cover downloads and file choosers gated on storage and camera permission, the action bar, header
 * and footer taken from config, and the three menu kinds (menuType "0" tabs, "4" drawer, "24"
 * reside menu). Back handling and refetching the config after time in the background are covered
 * too. Each test edits `config` or serves sections, opens the screen, then drives the WebView's
 * clients through Robolectric shadows.
 */
package com.rallalia.mobappcreator;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TabHost;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.MediaPlayerSvc.MediaPlayerService;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest extends RunningApp {
    /**
     * The encoded space lets tests check that the share text arrives decoded as "Hi there".
     */
    private static final String HTML = "<p>Hello <a href=\"whatsapp://send?text=Hi%20there\">share</a></p>";

    /**
     * This class extends RunningApp rather than RunningPlugin, so it keeps its own copy of this
     * lookup.
     */
    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    private WebViewController openPage() throws Exception {
        // A single URL section with a waiting message, shared by the tests that need a loaded
        // page.
        serve(sections(section("1", "WebVC", "Page", "url", "http://site.example/", "waitingMessage", "Wait...")));
        return open();
    }

    @Test
    public void inlineHtmlFillsTheTemplateAndHandsLinksOn() throws Exception {
        serve(sections(section("1", "WebVC", "Home", "html", base64(HTML))));
        WebView wv = webView(open());
        // Inline HTML goes in through `loadDataWithBaseURL`, so the page is read from there rather
        // than from the last loaded URL.
        String page = shadowOf(wv).getLastLoadDataWithBaseURL().data;
        // The section sets no style keys, so these are the values the template is filled with by
        // default, alongside the decoded HTML.
        for (String part : new String[]{"\"serif\"", "17px", "#111111", "#0000EE", "transparent", "#CCCCCC", HTML})
            assertTrue(part, page.contains(part));
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // The WhatsApp link is claimed and turned into an ACTION_SEND to `com.whatsapp` carrying
        // the decoded text.
        assertTrue(client.shouldOverrideUrlLoading(wv, "whatsapp://send?text=Hi%20there"));
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("Hi there", share.getStringExtra(Intent.EXTRA_TEXT));
        // On an inline page an http link is claimed too, and started with that URL as its data.
        assertTrue(client.shouldOverrideUrlLoading(wv, "http://example.org/"));
        assertEquals(Uri.parse("http://example.org/"), nextStarted().getData());
    }

    @Test
    public void aPageLoadsBehindTheWaitingMessage() throws Exception {
        WebView wv = webView(openPage());
        // A URL section is loaded with `loadUrl`.
        assertEquals("http://site.example/", shadowOf(wv).getLastLoadedUrl());
        // The waiting message is a ProgressDialog that stays up until `onPageFinished` is called.
        ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.onPageFinished(wv, "http://site.example/");
        assertFalse(waiting.isShowing());
        assertTrue(client.shouldOverrideUrlLoading(wv, "whatsapp://send?text=Hi"));
        assertEquals("com.whatsapp", nextStarted().getPackage());
        assertFalse(client.shouldOverrideUrlLoading(wv, "http://site.example/next"));
    }

    @Test
    public void aDownloadWaitsForStorageAccess() throws Exception {
        // With the rationale flag set, the app shows an explanation dialog before it asks for
        // storage.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        WebViewController screen = openPage();
        // The arguments are the URL, user agent, content disposition, MIME type and length.
        shadowOf(webView(screen)).getDownloadListener().onDownloadStart("http://site.example/a.pdf", "", "", "application/pdf", 10);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the permission request that the dialog's button queued.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage Access Denied", ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        // After a denial no download is enqueued.
        assertEquals(0, shadowOf(downloads).getRequestCount());
        // Granting later with the same request code downloads the URL from before the denial, so
        // the URL is kept across the refusal.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Uri.parse("http://site.example/a.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void theFileChooserHandsBackTheChoiceOrNull() throws Exception {
        // Both permissions are granted up front, so the chooser opens without a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        WebViewController screen = openPage();
        WebChromeClient chrome = shadowOf(webView(screen)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        // `answers::add` serves as the `Uri[]` callback. The chooser params are null.
        chrome.onShowFileChooser(webView(screen), answers::add, null);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps an ACTION_GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/7")));
        chrome.onShowFileChooser(webView(screen), answers::add, null);
        // A cancelled result with no data still answers the page's callback, with null.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Uri.parse("content://media/7"), answers.get(0)[0]);
        assertNull(answers.get(1));
    }

    @Test
    public void aDeniedStorageOrCameraAnswersTheChooserWithNothing() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        // In the first round nothing is granted, so storage is asked for and denied. Storage is
        // then granted, so the second round reaches the camera request.
        for (String denied : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}) {
            WebViewController screen = openPage();
            shadowOf(webView(screen)).getWebChromeClient().onShowFileChooser(webView(screen), answers::add, null);
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            assertEquals(denied, request.requestedPermissions[0]);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // Each denial answers the callback with null, giving two null answers. The last toast is
        // the camera one.
        assertEquals("Camera Access Denied", ShadowToast.getTextOfLatestToast());
        assertEquals(2, answers.size());
        assertNull(answers.get(0));
        assertNull(answers.get(1));
    }

    @Test
    public void theOldChooserGoesThroughUploadHandler() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        WebViewController screen = openPage();
        WebChromeClient chrome = shadowOf(webView(screen)).getWebChromeClient();
        List<Uri> answers = new ArrayList<>();
        // The one-argument `openFileChooser` is reached by reflection because it is not declared
        // on WebChromeClient itself.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, (ValueCallback<Uri>) answers::add);
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The `FILE_SELECTED` request code routes the result to the single-`Uri` callback.
        assertEquals(WebViewController.Controller.FILE_SELECTED, chooser.requestCode);
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/3")));
        assertEquals(Uri.parse("content://files/3"), answers.get(0));
    }

    @Test
    public void theBarHeaderAndFooterFollowTheConfig() throws Exception {
        // With both the app's nav bar image and the section's colour empty, the bar below ends up
        // with the solid 0xFF3F51B5 background.
        config.put("menuType", "4").put("appNavBarAndroidImage", "");
        serve(sections(section("1", "WebVC", "Home", "html", base64("x"), "navigationBarColor", "", "background", "background.png",
                        "header", "header.png", "headerHeight", "50", "headerLink", "youtube:abc",
                        "footer", "header.png", "footerHeight", "20", "footerLink", "mobileapp://opensection?sectionID=2"),
                section("2", "WebVC", "Other", "url", "http://site.example/", "navigationBarColor", "FF0000")));
        WebViewController screen = open();
        assertEquals("Home", screen.getSupportActionBar().getTitle());
        View bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        assertEquals(0xFF3F51B5, ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor());
        assertTrue(screen.findViewById(R.id.main_view).getBackground() != null);
        float density = screen.getResources().getDisplayMetrics().density;
        View header = screen.findViewById(R.id.header_img), footer = screen.findViewById(R.id.footer_img);
        // The header height is given in dp and converted to pixels, then truncated. For example,
        // 50 at density 1.5 gives 75.
        assertEquals((int) (50 * density), header.getLayoutParams().height);
        header.performClick();
        Intent video = nextStarted();
        assertEquals(OpenYouTubePlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(Uri.parse("ytv://abc"), video.getData());
        Robolectric.buildActivity(OpenYouTubePlayerActivity.class, video).setup();
        assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc"), nextStarted().getData());
        // The footer's mobileapp link is started as intent data, and this screen finishes.
        footer.performClick();
        assertEquals(Uri.parse("mobileapp://opensection?sectionID=2"), nextStarted().getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void otherLinksOpenTheBrowserAndTheAppsNavBarImageIsUsed() throws Exception {
        // When the app's nav bar image is set, it wins over the section's 00FF00, so the bar's
        // background is not a ColorDrawable.
        config.put("appNavBarAndroidImage", "header.png");
        serve(sections(section("1", "WebVC", "Home", "html", base64("x"), "navigationBarColor", "00FF00",
                "header", "header.png", "headerHeight", "10", "headerLink", "http://site.example/")));
        WebViewController screen = open();
        View bar = screen.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        assertFalse(ReflectionHelpers.getField(bar, "mBackground") instanceof ColorDrawable);
        // An http header link opens WebBrowserView inside the app, and this screen stays open.
        screen.findViewById(R.id.header_img).performClick();
        Intent browser = nextStarted();
        assertEquals(WebBrowserView.class.getName(), browser.getComponent().getClassName());
        WebBrowserView page = Robolectric.buildActivity(WebBrowserView.class, browser).setup().get();
        // The browser's WebView is the first child of its content view.
        WebView pageView = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://site.example/", shadowOf(pageView).getLastLoadedUrl());
        assertFalse(screen.isFinishing());
    }

    private JSONObject[] threeSections() throws Exception {
        // Gives the radio section one song so it can play.
        JSONArray songs = new JSONArray().put(new JSONObject().put("songPath", "https://admin.appbuilder.example/a.mp3").put("songTitle", "A"));
        return sections(section("1", "WebVC", "Home", "html", base64("x")), section("2", "WebVC", "Page", "url", "http://site.example/"),
                section("3", "RadioVC", "Radio", "songs", songs));
    }

    @Test
    public void tabsOpenAnotherSectionAndCloseThisScreen() throws Exception {
        config.put("menuType", "0");
        serve(threeSections());
        WebViewController screen = open();
        TabHost tabs = screen.findViewById(android.R.id.tabhost);
        // Tab tags follow section positions 0 to 2, which is why there is a "2" but no "3", even
        // though section ID "3" exists.
        assertTrue(shadowOf(tabs).getSpecByTag("2") != null && shadowOf(tabs).getSpecByTag("3") == null);
        assertEquals("0", tabs.getCurrentTabTag());
        // Switching to tab 1 starts ModuleLauncher for position 1 and finishes this screen.
        tabs.setCurrentTab(1);
        Intent launcher = nextStarted();
        assertEquals(ModuleLauncher.class.getName(), launcher.getComponent().getClassName());
        assertEquals(1, launcher.getIntExtra("section_pos", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theDrawerPlaysARadioSectionInTheMiniPlayer() throws Exception {
        config.put("menuType", "4");
        serve(threeSections());
        WebViewController screen = open();
        ListView drawer = screen.findViewById(R.id.list_slidermenu);
        assertEquals(3, drawer.getAdapter().getCount());
        // Item 2 is the radio section. It plays in the mini player instead of opening a screen.
        drawer.performItemClick(null, 2, 2);
        assertEquals(2, app().getMpSection());
        // Started services come out in order: first a stop, then the start-play carrying the
        // section's title.
        assertEquals(MediaPlayerService.ACTION_STOP, shadowOf(app()).getNextStartedService().getIntExtra("media_action", 0));
        Intent play = shadowOf(app()).getNextStartedService();
        assertTrue(play.getBooleanExtra(MediaPlayerService.START_PLAY, false));
        assertEquals("Radio", play.getStringExtra("title"));
        assertEquals(View.VISIBLE, ((FlyMediaPlayerView) screen.findViewById(R.id.fly_player_view)).getVisibility());
        assertFalse(screen.isFinishing());
        // Item 1 is a web section, so it opens a new screen and this one finishes.
        drawer.performItemClick(null, 1, 1);
        assertEquals(1, nextStarted().getIntExtra("section_pos", -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theResideMenuOpensOnUpAndBackClosesItFirst() throws Exception {
        config.put("menuType", "24");
        serve(threeSections());
        WebViewController screen = open();
        // `android.R.id.home`, the Up button, opens the reside menu. The first Back only closes
        // it; the second finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(openedResideMenu(screen));
        screen.onBackPressed();
        assertFalse(openedResideMenu(screen));
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private static boolean openedResideMenu(Activity screen) {
        // Checks the decor view's last child, where the test expects the ResideMenu to be.
        android.view.ViewGroup decor = (android.view.ViewGroup) screen.getWindow().getDecorView();
        View menu = decor.getChildAt(decor.getChildCount() - 1);
        return menu instanceof com.special.ResideMenu.ResideMenu && menu.isShown();
    }

    @Test
    public void withoutAMenuUpIsBack() throws Exception {
        WebViewController screen = openPage();
        // With no menuType set, Up just finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backWalksThePageHistoryFirst() throws Exception {
        WebViewController screen = openPage();
        // When the page can go back, the Back key is consumed and `goBack` runs once instead of
        // finishing.
        shadowOf(webView(screen)).setCanGoBack(true);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView(screen)).getGoBackInvocations());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void openingRegistersTheSectionAndComingBackFromTheBackgroundRefetchesTheConfig() throws Exception {
        WebViewController screen = openPage();
        // The first request the server logged ends with the opened section's ID.
        assertTrue(server.events.toString(), server.events.get(0).endsWith("&sectionID=1"));
        screen.onPause();
        // One second after `onPause` the app is not yet in the background. After three seconds in
        // all it is, so the threshold lies between one and three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(app().wasInBackground);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(app().wasInBackground);
        serve(sections(section("1", "WebVC", "Renamed", "url", "http://site.example/")));
        // Resuming after time in the background fetches the newly served config. Idling runs that
        // fetch, which renames the section and clears the flag.
        screen.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", app().getWs().getSections().get(0).getName());
        assertFalse(app().wasInBackground);
    }
}
