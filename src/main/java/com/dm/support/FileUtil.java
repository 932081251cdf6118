/*
 * Groups file helpers: choosing a cache directory by whether external storage is mounted, deriving
 * file names and suffixes from URLs, checking parent directories before a file is created,
 * reporting free external space, and resolving a picked image's Intent to a filesystem path.
 * getImageIntentFilePath routes each URI kind to getImagePathByUriWithSelection or to the URI path
 * itself.
 */
package com.dm.support;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.elvator.support.Md5;

import java.io.File;
import java.net.URLDecoder;
import java.util.UUID;

public class FileUtil {
    /**
     * Hashes a random UUID into a hex digest; if hashing throws, the raw UUID string is returned.
     */
    public static String generatorRandomFileName() {
        String fileName = UUID.randomUUID().toString();
        try {
            fileName = Md5.md5(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public static File getAppCacheDir(Context ctx) {
        return hasExternalStorage() ? ctx.getExternalCacheDir() : ctx.getCacheDir();
    }

    /**
     * Only picks and prepares the directory; the file itself is not created. Returns null when the
     * directory neither exists nor can be made.
     */
    public static File createTempFile(Context ctx, String filename) {
        File dir = hasExternalStorage() ? ctx.getExternalCacheDir() : ctx.getCacheDir();
        if ((dir.exists() && dir.isDirectory()) || dir.mkdirs()) {
            return new File(dir, filename);
        }

        return null;
    }

    public static String getGetUrlFileName(String url) {
        try {
            url = URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
        }

        String fileName;
        int index = url.lastIndexOf('/');
        if (index == -1) {
            fileName = FileUtil.generatorRandomFileName();
            try {
                fileName = Md5.md5(url);
            } catch (Exception e) {
            }
            fileName += ".tmp";
        } else {
            fileName = url.substring(index);
        }

        return fileName;
    }

    /**
     * Returns everything from the last dot, dot included, e.g. b.png gives .png; a dot in an
     * earlier path segment also counts, and no dot gives an empty string.
     */
    public static String getFileSuffix(String url) {
        String suffix = "";
        int index = url.lastIndexOf('.');
        if (index != -1) {
            suffix = url.substring(index);
        }
        return suffix;
    }

    public static boolean hasExternalStorage() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * True only when the parent directory exists or was just made and no regular file already sits
     * at this path; a path with no parent returns false.
     */
    public static boolean preCreateCheck(File file) {
        File dir = file.getParentFile();
        if (dir == null) {
            return false;
        }

        if (!(dir.exists() && dir.isDirectory()) && !dir.mkdirs()) {
            return false;
        }

        if (file.exists() && file.isFile()) {
            return false;
        }

        return true;
    }

    /**
     * Free external space in whole megabytes, e.g. 4096-byte blocks times 262144 available blocks
     * gives 1024; below API 18 it returns -1.
     */
    public static long getUsableSize() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize; // SDK_INT 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            return (blockSize * stat.getAvailableBlocksLong()) / 1024 / 1024;
        }

        return -1;
    }

    /**
     * Reads the DATA column of the first row only; no cursor, no rows or no such column yield
     * null, and any returned cursor is closed.
     */
    public static String getImagePathByUriWithSelection(Context ctx, Uri uri, String selection) {
        String imagePath = null;
        Cursor cursor = ctx.getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column != -1) {
                    imagePath = cursor.getString(column);
                }
            }

            cursor.close();
        }

        return imagePath;
    }

    public static String getImageIntentFilePath(Context ctx, Intent intent) {
        String imagePath = null;
        Uri uri = intent.getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // The part after the colon is used as the image id, e.g. image:42 gives the
                // selection _id=42 against external images.
                String id = docId.split(":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = FileUtil.getImagePathByUriWithSelection(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Non-numeric download document ids and other document authorities leave the
                // result null.
                try {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    imagePath = FileUtil.getImagePathByUriWithSelection(ctx, contentUri, null);
                } catch (NumberFormatException e) {
                }
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            imagePath = FileUtil.getImagePathByUriWithSelection(ctx, uri, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            imagePath = uri.getPath();
        }
        return imagePath;
    }
}
