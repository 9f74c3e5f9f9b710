/*
 * Test helpers for plugin sections. `zip` writes page files into the served folder, and `plugin`
 * builds a PluginVC section config whose defaults the caller's key/value pairs can override.
 * `openPlugin` serves that section first, ahead of a web section and a radio section, then opens
 * the app. `tap`, `send` and `lastScript` then drive the WebView, found by `R.id.webview`, on the
 * screen that was returned.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app with a plugin section whose package the server serves; a page's links and bridge. */
public abstract class RunningPlugin extends RunningApp {
    /** Serves a zip of these files (name, then content). */
    protected void zip(String name, String... files) throws Exception {
        // The try-with-resources close is what writes the zip's central directory, so the archive
        // is complete before anything reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve(name).toFile()))) {
            // `files` alternates name and content. For example, ("a.html", "<p>", "b.png", "x")
            // gives two entries, and an odd count throws on `files[i + 1]`.
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                // `getBytes` uses the platform's default charset.
                zip.write(files[i + 1].getBytes());
            }
        }
    }

    protected static JSONObject plugin(Object... keyValues) throws Exception {
        // These are the defaults. A later `put` with the same key replaces one, so
        // `plugin("initialURL", "other.html")` changes only the start page.
        JSONObject plugin = section("7", "PluginVC", "Plugin", "websiteZipFile", "plugin.zip", "initialURL", "index.html",
                "waitingMessage", "Unpacking...", "playerControlDisabled", "0");
        // Keys must be Strings, or the cast throws `ClassCastException`.
        for (int i = 0; i < keyValues.length; i += 2)
            plugin.put((String) keyValues[i], keyValues[i + 1]);
        return plugin;
    }

    protected static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    protected PluginVCActivity openPlugin(Object... keyValues) throws Exception {
        // `index.html` matches the default `initialURL`, and `other.html` gives links a second
        // page to reach.
        zip("plugin.zip", "index.html", "<p>Hi</p>", "other.html", "<p>Other</p>", "icon.png", "x");
        serve(sections(plugin(keyValues), section("8", "WebVC", "Home", "html", base64("x")), section("9", "RadioVC", "Radio")));
        return open();
    }

    protected static void tap(Activity screen, String url) {
        WebView wv = webView(screen);
        // Passes only if the WebViewClient claims the URL, that is, returns true instead of
        // letting the WebView load it.
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
    }

    /** Calls the bridge as a page's script does: on a thread of its own, not the UI thread. */
    protected static void send(Activity screen, String url) throws Exception {
        Object bridge = shadowOf(webView(screen)).getJavascriptInterface("MbAndroid");
        // `getDeclaredMethod` and `setAccessible` reach `sendCmd` even when it is not public on
        // the bridge's class.
        Method sendCmd = bridge.getClass().getDeclaredMethod("sendCmd", String.class);
        sendCmd.setAccessible(true);
        // A one-element array lets the lambda report a failure, since it can only capture
        // effectively final locals.
        Throwable[] thrown = new Throwable[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                sendCmd.invoke(bridge, url);
            } catch (InvocationTargetException e) {
                // Unwraps the exception `sendCmd` itself threw, so the assertion shows the real
                // cause.
                thrown[0] = e.getCause();
            } catch (IllegalAccessException e) {
                thrown[0] = e;
            }
        });
        bridgeThread.start();
        // `join` makes sure `thrown[0]` is written before it is read.
        bridgeThread.join();
        if (thrown[0] != null)
            throw new AssertionError(thrown[0]);
        // Runs whatever the bridge posted to the main thread, so its effects are visible once
        // `send` returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String lastScript(Activity screen) {
        // Only `loadUrl` calls show here; content passed to `loadDataWithBaseURL` does not.
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }
}
