package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.AppHost;
import stubs.AppServer;

import static org.robolectric.Shadows.shadowOf;

/** The app as it runs: the stand-in server over a folder of the test's own, and the host. */
public abstract class RunningApp {
    protected Path folder;
    protected AppServer server;
    /** The config object that serve() sends, with an app's usual settings; tests change it. */
    protected JSONObject config;

    @Before
    public void startServer() throws IOException, JSONException {
        // A new folder per test, so files one test writes are never served to another.
        folder = Files.createTempDirectory("server");
        for (String image : new String[]{"logo.png", "background.png", "header.png"})
            Files.copy(Paths.get("stubs/example", image), folder.resolve(image));
        server = new AppServer(folder);
        server.useAsProxy();
        config = new JSONObject().put("appID", "144990").put("icon", "logo.png").put("menuType", "1")
                .put("backgroundColor", "FFFFFF").put("navigationBarColor", "3F51B5").put("descriptionFont", "serif")
                .put("descriptionFontSize", "17").put("descriptionFontColor", "111111").put("linkFontColor", "0000EE")
                .put("rowOddColor", "FAFAFA").put("borderColor", "CCCCCC");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A section: its id, type and name, then key and value pairs. */
    protected static JSONObject section(String id, String type, String name, Object... keyValues) throws JSONException {
        JSONObject section = new JSONObject().put("sectionID", id).put("type", type).put("name", name);
        // keyValues must alternate String keys and values. An odd length throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2)
            section.put((String) keyValues[i], keyValues[i + 1]);
        return section;
    }

    /** Serves the config with these menu sections (and startup sections, if given). */
    protected void serve(JSONObject[] sections, JSONObject... startup) throws Exception {
        // The file is written now, so later edits to config take effect only after serve() is
        // called again. sections_off is always empty, and sections_startup is empty when none are
        // given.
        Files.writeString(folder.resolve("config.json"), new JSONObject().put("config", config)
                .put("sections", new JSONArray(sections)).put("sections_startup", new JSONArray(startup))
                .put("sections_off", new JSONArray()).toString());
    }

    protected static String base64(String html) {
        // NO_WRAP keeps the result on one line. getBytes uses the platform charset.
        return android.util.Base64.encodeToString(html.getBytes(), android.util.Base64.NO_WRAP);
    }

    protected static JSONObject[] sections(JSONObject... sections) {
        return sections;
    }

    /** Starts the app from its launcher and follows it to the screen it opens. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open() throws Exception {
        return (T) AppHost.follow(AppHost.launch());
    }

    /** Builds the activity that the app started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T next(Class<T> expected) {
        // Null when nothing was started, which fails at the next line.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static MainConfig app() {
        return (MainConfig) RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences store() {
        // Name and mode of the store the app reads, e.g. pushMessage.
        return app().getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
    }

    /** Waits, running the main thread's queue, until the condition holds. */
    protected static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s, then the condition is asserted once more.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    protected static Intent nextStarted() {
        // Consumes the intent: each call returns the next one, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
