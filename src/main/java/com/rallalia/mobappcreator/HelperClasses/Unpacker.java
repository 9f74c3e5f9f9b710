/*
 * Extracts each entry of a zip stream under a target directory, creating folders as needed, and
 * reports success as a boolean. Closing the ZipInputStream when done also closes the given stream.
 */
package com.rallalia.mobappcreator.HelperClasses;

import com.rallalia.mobappcreator.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a plugin's zip. */
public class Unpacker {
    /** Unzips the stream into dir; false when it can't be read. */
    public boolean unzipPack(String dir, InputStream is) {
        try (ZipInputStream zip = new ZipInputStream(is)) {
            File base = new File(dir);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(base, entry.getName());
                // Directory entries only create the folder; no file is written for them.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before its folder's own entry, or without one, so its
                // parents are made here.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // Copies only the current entry's bytes, because ZipInputStream signals end of
                    // stream at the end of each entry.
                    Utils.copy(zip, out);
                }
            }
            return true;
        } catch (IOException e) {
            // A failure partway returns false and leaves the files already written in place.
            return false;
        }
    }
}
