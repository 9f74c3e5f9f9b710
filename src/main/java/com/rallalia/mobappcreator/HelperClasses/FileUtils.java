package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/** Paths of pages and picked files. */
public class FileUtils {
    /** True for a path of the plugin's own package, false for an http(s) page. */
    public static boolean isLocal(String url) {
        // Only the scheme prefix decides, in any letter case; anything else counts as local.
        String lower = url.toLowerCase();
        return !lower.startsWith("http://") && !lower.startsWith("https://");
    }

    /** The file path of a file: Uri, or of a content: Uri through its DATA column; else null. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme()))
            return uri.getPath();
        // query may return null, and many providers have no DATA column (index -1); both end in
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(MediaStore.MediaColumns.DATA) >= 0)
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        }
        return null;
    }
}
