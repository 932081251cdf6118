/*
 * Packs files and directory trees into a zip archive and extracts archives into a folder, copying
 * through 8 KB buffers. zipFiles opens one output stream and hands each file to the recursive
 * zipFile, which writes one entry per regular file; unzipFile creates the target folder, then
 * writes each entry resolving inside it.
 */
package com.elvator.tools.tasks;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static final int BUFFER_SIZE = 8192;

    public static void zipFiles(Collection<File> files, File zipFile) throws Exception {
        ZipOutputStream zos = null;
        try {
            // Created inside try, so a failing constructor leaves zos null and the finally block
            // skips closing it.
            zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile), BUFFER_SIZE));
            for (File file : files) {
                zipFile(file, zos, "");
            }
        } finally {
            if (zos != null) {
                zos.close();
            }
        }
    }

    public static void unzipFile(File zipFile, String outputFolder) throws Exception {
        File folder = new File(outputFolder);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // The trailing separator makes the prefix test exact: with target /out, a path such as
        // /output/x does not count as inside.
        String folderPath = folder.getCanonicalPath() + File.separator;

        InputStream inputStream = null;
        ZipFile zip = null;
        OutputStream os = null;

        try{
            zip = new ZipFile(zipFile);
            for (Enumeration enumeration = zip.entries(); enumeration.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                // An entry named ../a.txt resolves above outputFolder once canonicalized and is
                // skipped by the check below.
                String zipEntryName = outputFolder + File.separator + entry.getName();
                File file = new File(zipEntryName);
                // 跳过解压后会落到目标目录之外的条目
                if (!file.getCanonicalPath().startsWith(folderPath)) {
                    continue;
                }
                
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent directories are created first because an archive may list a file without
                // a separate entry for its directory.
                if (!file.exists()) {
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }
                    file.createNewFile();
                }
                
                inputStream = zip.getInputStream(entry);
                os = new FileOutputStream(file);
                int length;
                byte[] buffer = new byte[BUFFER_SIZE];
                while ((length = inputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                // Each entry's streams are closed before the next entry opens new ones; the
                // finally block closes the last pair if an exception ends the loop.
                inputStream.close();
                os.close();
            }
        } finally {
            if(inputStream!=null){
                inputStream.close();
            }
            if(os!=null){
                os.close();
            }
            if(zip!=null){
                zip.close();
            }
        }
    }

    private static void zipFile(File file, ZipOutputStream zos, String path) throws Exception {
        // With an empty path the name starts with the separator: a directory docs holding a.txt
        // gives the entry separator+docs+separator+a.txt.
        String entryName = path + File.separator + file.getName();
        if (file.isDirectory()) {
            for (File childFile : file.listFiles()) {
                zipFile(childFile, zos, entryName);
            }
        } else {
            BufferedInputStream bis = null;
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                bis = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                int read = 0;
                while ((read = bis.read(buffer)) != -1) {
                    zos.write(buffer, 0, read);
                }
                // Flushing and closing the entry completes its data before the next putNextEntry
                // call starts another.
                zos.flush();
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }
}
