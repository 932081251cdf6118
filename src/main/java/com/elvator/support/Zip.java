package com.elvator.support;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;
import org.apache.tools.zip.ZipOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Zip archives with the ant zip classes, entry names in UTF-8.
 */
public class Zip {
	private static final String ENCODING = "UTF-8";

	/**
	 * Writes each file as one entry named after the file, at the top level of zipFile.
	 */
	public static void zipFiles(File[] files, File zipFile) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		out.setEncoding(ENCODING);
		try {
			for (File f : files) {
				out.putNextEntry(new ZipEntry(f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Unpacks every entry of zipFile below the folder folderPath, creating folders as needed.
	 */
	public static void upZipFile(File zipFile, String folderPath) throws IOException {
		ZipFile zf = new ZipFile(zipFile, ENCODING);
		try {
			File root = new File(folderPath);
			String rootPath = root.getCanonicalPath();
			Enumeration<ZipEntry> entries = zf.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(root, entry.getName());
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
					throw new IOException("Entry outside target folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					copy(in, out);
				} finally {
					out.close();
					in.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
	}
}
