package com.rallalia.mobappcreator;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Tells the server that an event (such as a section being opened) happened. */
public class AsyncEventRegister extends AsyncTask<Void, Void, Void> {
    private final MainConfig appState;
    private final String key, value;

    public AsyncEventRegister(Context context, String key, String value) {
        appState = Utils.getAppConfig(context);
        this.key = key;
        this.value = value;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Key and value are encoded so an "&" or "=" inside them can't split into extra
            // parameters.
            String url = Utils.apiURL(appState, "registerEvent") + "&" + Uri.encode(key) + "=" + Uri.encode(value);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode sends the request and waits for the reply; the body is never read.
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            // Statistics only: a lost event changes nothing for the user.
        }
        return null;
    }
}
