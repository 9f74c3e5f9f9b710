/*
 * Robolectric tests of how the app starts. They cover the server's config, the stored copy used
 * when the server is stopped, and a toast plus finish when there is none. They also check a
 * startup section opened for a result before section zero, and an opensection link handled by
 * ModuleLauncher. Each test serves sections, opens the app and checks the screen and the app's
 * parsed sections.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import stubs.AppHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends RunningApp {
    @Test
    public void opensSectionZeroOfTheServersConfigWithItsImages() throws Exception {
        serve(sections(section("1", "WebVC", "Home", "html", base64("<p>Hi</p>"), "background", "background.png"),
                section("2", "NewsVC", "Not shown"), section("3", "WebVC", "Page", "url", "http://site.example/")));
        WebViewController screen = open();
        assertEquals("Home", screen.getSupportActionBar().getTitle());
        // Three sections are served but two are kept. The NewsVC one is dropped, so "Page" moves
        // to index 1.
        assertEquals(2, app().getWs().getSections().size());
        assertEquals("Page", app().getWs().getSections().get(1).getName());
        assertNotNull(Utils.loadBackgroundFromFile(app(), app(), 0));
        // `logo.png`, which no section names, still loads as an image.
        assertNotNull(Utils.loadDrawableFromFile(app(), app(), Utils.makeImageURL(app(), "logo.png", 0, -1)));
    }

    @Test
    public void usesTheStoredConfigWhenTheServerIsDown() throws Exception {
        serve(sections(section("1", "WebVC", "Stored", "html", base64("<p>Hi</p>"))));
        // Copies the `config.json` that `serve` left in the folder into the "appConfig"
        // preference, as if an earlier run had stored it.
        store().edit().putString("appConfig", new String(Files.readAllBytes(folder.resolve("config.json")))).commit();
        // With the server stopped, the stored copy is the only source of the config.
        server.stop();
        WebViewController screen = open();
        assertEquals("Stored", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void saysSoWhenThereIsNoConfigAtAll() throws Exception {
        // Nothing is served or stored, so the app has no config from any source.
        server.stop();
        Activity screen = open();
        assertTrue(screen instanceof MainActivity);
        assertTrue(screen.isFinishing());
        // `R` is fully qualified here because it is not imported.
        assertEquals(app().getString(com.mobappcreator.app_144990_147622.R.string.could_not_obtain_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensTheFirstStartupSectionForAResultThenSectionZero() throws Exception {
        // The two PluginVC sections go to `serve` outside the `sections` array; only the first
        // one, Login, is checked.
        serve(sections(section("1", "WebVC", "Home", "html", base64("<p>Hi</p>"))),
                section("9", "PluginVC", "Login"), section("10", "PluginVC", "Second login"));
        // Launches through AppHost rather than `open`, so the startup result can be delivered by
        // hand.
        Activity main = AppHost.launch();
        AppHost.idle();
        ShadowActivity.IntentForResult startup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PluginVCActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The Login section is started with `section_pos` 1 and the startup flag set.
        assertEquals(1, startup.intent.getIntExtra("section_pos", -1));
        assertTrue(startup.intent.getBooleanExtra("startup_section", false));
        // Returning RESULT_OK makes MainActivity finish and start the home screen, which `follow`
        // then builds.
        shadowOf(main).receiveResult(startup.intent, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        WebViewController screen = (WebViewController) AppHost.follow(main);
        assertEquals("Home", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void anOpenSectionLinkOpensThatSection() throws Exception {
        serve(sections(section("1", "WebVC", "Home", "html", base64("<p>Hi</p>")),
                section("2", "WebVC", "Page", "url", "http://site.example/")));
        open();
        Robolectric.buildActivity(ModuleLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mobileapp://opensection?sectionID=2"))).setup();
        Intent intent = nextStarted();
        assertEquals(WebViewController.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("section_pos", -1));
        assertEquals("http://site.example/", intent.getStringExtra("html_url"));
        // Exactly one activity is started for the link.
        assertNull(nextStarted());
        // After opening, the fetched config has been saved under "appConfig".
        assertFalse(store().getString("appConfig", "").isEmpty());
    }
}
