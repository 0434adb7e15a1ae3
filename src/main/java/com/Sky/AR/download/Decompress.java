/*
 * The constructor only works out the target folder; nothing is read or written until unzip(),
 * which streams the entries one after another through a single 8 KB buffer. getPath() gives the
 * same folder whether or not unzip has run. Errors do not reach the caller: an IOException is
 * logged, unzip returns, and any files written before it stay in place.
 */
package com.Sky.AR.download;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a zip file into a folder of the app's files directory named after the zip (content.zip
 * gives files/content/), keeping the archive's folders. getPath() is that folder.
 */
public class Decompress {

    String LOG_TAG = getClass().getName();
    private File zipFile;
    private File location;

    public Decompress(Context ctx, File zipFile) {
        this.zipFile = zipFile;
        String name = zipFile.getName();
        // Only a trailing ".zip" in any letter case is cut, so "Content.ZIP" gives the folder
        // Content, while "data.tar" keeps its whole name as the folder name.
        if (name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        this.location = new File(ctx.getFilesDir(), name);
    }

    public void unzip() {
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                // The trailing separator makes the prefix test match whole folder names, so a
                // sibling such as files/content2/x does not pass as being inside files/content/.
                String root = location.getCanonicalPath() + File.separator;
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File out = new File(location, entry.getName());
                    // An entry may not climb out of the folder (e.g. "../x").
                    if (!out.getCanonicalPath().startsWith(root)) {
                        Log.e(LOG_TAG, "skipped entry :   " + entry.getName());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        out.mkdirs();
                        continue;
                    }
                    // Parents are made for each file because an archive need not list a folder as
                    // an entry before the files in it.
                    out.getParentFile().mkdirs();
                    OutputStream fout = new FileOutputStream(out);
                    try {
                        int count;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one file.
                        while ((count = zin.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    } finally {
                        fout.close();
                    }
                    zin.closeEntry();
                }
            } finally {
                zin.close();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "unzip failed", e);
        }
    }

    public String getPath() {
        return location.getAbsolutePath();
    }
}
