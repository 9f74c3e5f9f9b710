/*
 * Downloads the app config text from the getConfig endpoint off the main thread. Back on the main
 * thread, it saves the text under appConfig in mobappcreator_store and reparses it into the shared
 * MainConfig. retrieve is static so other code, such as MainActivity's loader, can call it
 * directly on its own background thread. A non-200 reply or an I/O failure yields null, and a null
 * result leaves both the stored and the parsed config untouched.
 */
package com.rallalia.mobappcreator;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the app config again, stores it and rebuilds MainConfig.getWs(). */
public class AsyncConfRetrieve extends AsyncTask<Void, Void, String> {
    private final MainConfig appState;

    public AsyncConfRetrieve(Activity activity) {
        appState = Utils.getAppConfig(activity);
    }

    /** The config text from the server, or null when it can't be had. */
    static String retrieve(MainConfig appState) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Utils.apiURL(appState, "getConfig")).openConnection();
            // Only a 200 reply is read; any other code gives null, so callers keep whatever config
            // they already have.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                Utils.copy(in, out);
            }
            // The body is decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        return retrieve(appState);
    }

    @Override
    protected void onPostExecute(String configText) {
        // No text means the earlier stored copy and in-memory config stay in use.
        if (configText == null)
            return;
        // apply writes to disk asynchronously; the stored copy is what MainConfig.getWs parses
        // when it has no config yet.
        appState.getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putString("appConfig", configText).apply();
        // Replaces the parsed config in memory so later getWs calls see the new one at once.
        appState.setWs(configText);
    }
}
