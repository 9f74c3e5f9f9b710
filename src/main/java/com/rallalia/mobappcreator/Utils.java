package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.mobappcreator.app_144990_147622.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/** Helpers shared by the screens: the server's addresses, the file store and the menus. */
public class Utils {
    /**
     * Base of every server address built below.
     */
    public static final String API_URL = "https://admin.appbuilder.example/api/v3/";

    /**
     * Works only when the application class is MainConfig; any other class throws
     * ClassCastException.
     */
    public static MainConfig getAppConfig(Context context) {
        return (MainConfig) context.getApplicationContext();
    }

    /** The query that identifies this app and device to the server. */
    public static String apiURL(MainConfig appState, String method) {
        // Only the device ID and hash are encoded; method and app_id go in as given.
        return API_URL + "?m=" + method + "&appID=" + appState.getString(R.string.app_id)
                + "&user=" + Uri.encode(appState.getDeviceID()) + "&hash=" + Uri.encode(appState.getHash());
    }

    /** The getFile address of an image of the config. */
    public static String makeImageURL(MainConfig appState, String name, int type, int section_pos) {
        // The name is encoded. Downloads and lookups both derive the store name from this same
        // URL, so they agree on the file.
        return API_URL + "?m=getFile&user=" + Uri.encode(appState.getDeviceID()) + "&hash="
                + Uri.encode(appState.getHash()) + "&file=" + Uri.encode(name);
    }

    /** The store's name for what downloadFile saved from this URL, once renamed. */
    private static String storeName(String url) throws IOException {
        return new URL(url).getFile().replace("/", "_").replace(".", "_").replace("=", "_");
    }

    private static File storeDir(Context context) {
        // getDir creates the private directory if needed.
        return context.getDir("mobappcreator_store", Context.MODE_PRIVATE);
    }

    /** The image downloaded earlier from this URL, or null when the store lacks it. */
    public static Drawable loadDrawableFromFile(Context context, MainConfig appState, String url) {
        try {
            File file = new File(storeDir(context), storeName(url));
            // Gives null also when the file can't be decoded as an image.
            return file.exists() ? Drawable.createFromPath(file.getPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The section's background image, or null when it has none or it isn't downloaded. */
    public static Drawable loadBackgroundFromFile(Context context, MainConfig appState, int section_pos) {
        String background = appState.getWs().getSections().get(section_pos).getBackground();
        // An empty name means the section has no background.
        if (background.equals(""))
            return null;
        return loadDrawableFromFile(context, appState, makeImageURL(appState, background, 1, section_pos));
    }

    /** The sections the menus list; an item's index is its section_pos. */
    public static List<JSONSections> getMenuItems(MainConfig appState) {
        return appState.getWs().getMenuSections();
    }

    /** dp to pixels on this screen. */
    public static int getRelativeHeight(MainConfig appState, int dp) {
        // Adding 0.5 rounds to the nearest pixel, for example 3 dp at density 1.5 → 4.5 + 0.5 → 5.
        return (int) (dp * appState.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Saves the URL's bytes as <store>/<appID>.<name>; false when the server doesn't answer 200. */
    public static boolean downloadFile(Context context, JSONConfig config, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer writes nothing, so any earlier file stays as it was.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return false;
            // Writes under the "<appID>." prefix, so a failed copy never touches the file under
            // the plain name. renameDownloadedFile later moves it into place.
            File file = new File(storeDir(context), config.getAppID() + "." + storeName(url));
            // Both streams close even when the copy throws.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Drops the "<appID>." prefix that downloadFile gave the URL's file. */
    public static boolean renameDownloadedFile(File base_dir, String appID, String url) {
        try {
            File target = new File(base_dir, storeName(url));
            // Removes the old copy first. The result is false when the rename fails, for example
            // when no prefixed file exists.
            target.delete();
            return new File(base_dir, appID + "." + storeName(url)).renameTo(target);
        } catch (IOException e) {
            return false;
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops at end of stream, where read returns -1.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
    }

    public static void deleteRecursive(File file) {
        // null for a plain file or an unreadable directory, which is then deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            // Children go first, because File.delete can't remove a directory that isn't empty.
            for (File child : children)
                deleteRecursive(child);
        }
        file.delete();
    }
}
