package com.elvator.support.file;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file helpers; text is read and written as UTF-8.
 */
public class FileUtil {

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Path of fileName in a "cache" folder of the external storage, creating the folder.
	 */
	public static String getCacheFilePath(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), "cache");
		dir.mkdirs();
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * Whole content of a text file; null when it cannot be read.
	 */
	public static String getContent(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Replaces the file's content with content; false when it cannot be written.
	 */
	public static boolean writeContent(String path, String content) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(content.getBytes("UTF-8"));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(out);
		}
	}

	public static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
