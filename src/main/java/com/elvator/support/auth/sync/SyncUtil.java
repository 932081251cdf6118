/*
 * Provides a per-app sync working folder and GZIP round-trips between strings and byte arrays.
 * syncDir returns a named folder under the app's files directory, clearing an existing one and
 * creating a missing one. compressToByte and uncompressToString are used as a pair.
 */
package com.elvator.support.auth.sync;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SyncUtil {

    /**
     * Walks the tree depth-first, and only non-directory entries reach File.delete.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        } else {
            dir.delete();
        }
        return true;
    }

    public static File syncDir(Context c, String dirName) {
        File dir = new File(c.getFilesDir() + File.separator + dirName);
        if (dir.exists()) {
            deleteDir(dir);
        } else {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * A null or empty string gives null rather than an empty GZIP stream.
     */
    public static byte[] compressToByte(String str, String encoding) {
        if (str == null || str.length() == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip;
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes(encoding));
            // Closing the GZIP stream writes its trailer, so it has to happen before toByteArray
            // reads the buffer.
            gzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toByteArray();
    }

    /**
     * Null or empty input gives null, matching what compressToByte returns for an empty string.
     */
    public static String uncompressToString(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(b);
        GZIPInputStream gunzip;
        try {
            gunzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n;
            // Reads in 256-byte chunks until read returns -1 at the end of the stream.
            while ((n = gunzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }
            gunzip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // toString decodes with the platform default charset, so text comes back intact only when
        // compressToByte used that same encoding.
        return out.toString();
    }
}
