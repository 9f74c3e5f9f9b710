package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PluginTest extends RunningApp {
    /** Serves a zip of these files (name, then content). */
    private void zip(String name, String... files) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.resolve(name).toFile()))) {
            for (int i = 0; i < files.length; i += 2) {
                zip.putNextEntry(new ZipEntry(files[i]));
                zip.write(files[i + 1].getBytes());
            }
        }
    }

    private static JSONObject plugin(Object... keyValues) throws Exception {
        return section("7", "PluginVC", "Plugin", keyValues).put("websiteZipFile", "plugin.zip").put("initialURL", "index.html")
                .put("waitingMessage", "Unpacking...").put("playerControlDisabled", "0");
    }

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webview);
    }

    private static File store(String path) {
        return new File(app().getDir("mobappcreator_store", 0), path);
    }

    @Test
    public void thePackageIsDownloadedUnpackedAndItsInitialPageLoaded() throws Exception {
        zip("plugin.zip", "index.html", "<p>Hi</p>", "img/a.png", "x");
        serve(sections(plugin()));
        PluginVCActivity screen = open();
        assertEquals("file://" + store("7_pluginvc/index.html"), shadowOf(webView(screen)).getLastLoadedUrl());
        assertTrue(store("7_pluginvc/img/a.png").exists());
        System.out.println(java.util.Arrays.toString(store("").list()));
    }
}
