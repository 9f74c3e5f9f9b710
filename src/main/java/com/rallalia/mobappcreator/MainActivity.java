/*
 * Startup screen that loads the app config on a background task, preferring a fresh server copy
 * and falling back to the one saved in mobappcreator_store. After parsing, it fetches the icon,
 * the nav bar image and each section background that has no local copy, or all of them when
 * forceAppFilesDownload is set. Back on the main thread it shows any saved pushMessage in a dialog
 * that can't be cancelled. It then opens the startup section as a PluginVCActivity for a result,
 * or goes straight to section 0 through ModuleLauncher and finishes.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.rallalia.mobappcreator.PluginModule.PluginVCActivity;
import com.mobappcreator.app_144990_147622.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: gets the app config (the stored one when the server can't be reached), downloads
 * the images it names, shows a stored push message once, then opens the first startup section
 * and, once it closes, section 0.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the startup section: RESULT_OK from it leads on to section 0, any other
     * result closes the launcher.
     */
    private static final int STARTUP_SECTION = 1;
    private MainConfig appState;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = Utils.getAppConfig(this);
        prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
        new LoadConfigTask().execute();
    }

    private class LoadConfigTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            String configText = AsyncConfRetrieve.retrieve(appState);
            // commit writes synchronously, which is acceptable on this background thread, so the
            // fresh copy is stored before it is parsed.
            if (configText != null)
                prefs.edit().putString("appConfig", configText).commit();
            else
                configText = prefs.getString("appConfig", null);
            // Neither a fresh nor a stored config: onPostExecute shows an error and finishes.
            if (configText == null)
                return false;
            appState.setWs(configText);

            JSONConfig config = appState.getWs().getConfig();
            List<String> images = new ArrayList<>();
            // Empty names are added too and skipped by the check in the loop below.
            images.add(config.getIcon());
            images.add(config.getAppNavBarAndroidImage());
            for (JSONSections section : appState.getWs().getSections())
                images.add(section.getBackground());
            boolean force = prefs.getBoolean("forceAppFilesDownload", false);
            for (String image : images) {
                String url = Utils.makeImageURL(appState, image, 1, -1);
                // An image is fetched only if it has a name and either a forced download is
                // pending or no local copy loads, and renaming runs only after a successful
                // download. Example: icon "" is skipped, and a cached icon is skipped unless force
                // is true.
                if (!image.equals("") && (force || Utils.loadDrawableFromFile(MainActivity.this, appState, url) == null)
                        && Utils.downloadFile(MainActivity.this, config, url))
                    Utils.renameDownloadedFile(getDir("mobappcreator_store", Context.MODE_PRIVATE), config.getAppID(), url);
            }
            // The flag is cleared after a single pass, so the next launch uses cached files again
            // even if some downloads failed.
            if (force)
                prefs.edit().putBoolean("forceAppFilesDownload", false).commit();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean loaded) {
            if (!loaded) {
                Toast.makeText(MainActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // The message is removed before the dialog opens, so it shows only once.
            String pushMessage = prefs.getString("pushMessage", "");
            if (pushMessage.equals("")) {
                openFirstSection();
                return;
            }
            prefs.edit().remove("pushMessage").commit();
            // Not cancellable, so OK is the only way forward, and it opens the first section.
            new AlertDialog.Builder(MainActivity.this)
                    .setIcon(R.drawable.icon)
                    .setTitle(R.string.app_name)
                    .setMessage(pushMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openFirstSection();
                        }
                    })
                    .show();
        }
    }

    private void openFirstSection() {
        int startupPos = appState.getWs().getStartupPos();
        // -1 means the config names no startup section.
        if (startupPos == -1) {
            openSection();
        } else {
            Intent intent = new Intent(this, PluginVCActivity.class);
            intent.putExtra("section_pos", startupPos);
            intent.putExtra("startup_section", true);
            // Its result comes back to onActivityResult under STARTUP_SECTION.
            startActivityForResult(intent, STARTUP_SECTION);
        }
    }

    /** Opens section 0 and leaves the back stack to it. */
    private void openSection() {
        Intent intent = new Intent(this, ModuleLauncher.class);
        intent.putExtra("section_pos", 0);
        startActivity(intent);
        // Finishing here takes the launcher off the back stack, so back from section 0 doesn't
        // return to it.
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back or any other non-OK result from the startup section closes the launcher without
        // opening section 0.
        if (requestCode == STARTUP_SECTION && resultCode == RESULT_OK)
            openSection();
        else if (requestCode == STARTUP_SECTION)
            finish();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
}
