package com.dm.dmbtspp;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvator.support.Fusion;
import com.elvator.support.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * when app crashed, 
 * this class is handle the exception and record the exception info into a log file,
 * then passes the exception on to the default handler.
 * in order to determine the problem, can helped to fix some application error.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * the crash log folder name for storage, when exception is happened
     */
    private static final String crashDirName = "示例云记账崩溃日志";

    /**
     * the default exception handler
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    /**
     * the date formatter, to format file name using
     */
    private final DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

    /**
     * the default constructor
     */
    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Keeps the previous default handler so crashes still reach it after the log is written. Call
     * once only: a second call would store this handler as its own default and recurse.
     */
    public void initial() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // save the exception stack to file
        String path = saveCrashInfoFile(ex);
        // Posted to the main looper because uncaughtException can run on any thread. path is null
        // when nothing was saved.
        if (!Fusion.isEmpty(path)) {
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(DmBTSPPApplication.getContext(),
                            "异常数据已保存在" + path + ", 可以向示例公司提供该文件以获得帮助", Toast.LENGTH_SHORT)
                            .show());
        }

        // Runs last, so the file is written before the previous handler takes over.
        if (null != defaultExceptionHandler) {
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * Report order: time, every Build field, then the stack trace and each cause's trace in turn.
     * Returns null for a null throwable or on any failure.
     */
    private String saveCrashInfoFile(Throwable ex) {
        if (null == ex) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String time = sdf.format(new Date());
            sb.append("崩溃时间: ").append(time).append("\r\n");
            sb.append(PhoneDeviceUtil.getDeviceDetail()).append("\r\n");
            Writer writer = new StringWriter();
            PrintWriter printerWriter = new PrintWriter(writer);
            ex.printStackTrace(printerWriter);
            Throwable t = ex.getCause();
            while (null != t) {
                t.printStackTrace(printerWriter);
                t = t.getCause();
            }
            printerWriter.flush();
            printerWriter.close();
            sb.append(writer.toString());

            return writeFile(sb.toString());
        } catch (Exception e) {
            Log.d("DM_DEBUG", e.toString(), e);
        }

        return null;
    }

    private String writeFile(String exceptionInfo) throws Exception {
        // Name is the crash time to the second, a 14-digit stamp plus ".log". The file is opened
        // for append, so two crashes in the same second share one file.
        String path = formatter.format(new Date()) + ".log";
        // When external storage is not writable, nothing is written and the bare file name is
        // returned.
        if (FileUtil.isExternalStorageWritable()) {
            String globalPath = getGlobalPath();
            File crashDir = new File(globalPath);
            if (!crashDir.exists()) {
                if (!crashDir.mkdirs()) {
                    return null;
                }
            }
            path = globalPath + path;
            FileOutputStream fos = new FileOutputStream(path, true);
            try {
                fos.write(exceptionInfo.getBytes());
                fos.flush();
            } finally {
                fos.close();
            }
        }
        return path;
    }

    /**
     * Ends with a separator so a file name can be appended directly.
     */
    public static String getGlobalPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + crashDirName + File.separator;
    }


    /**
     * the internal instance holder, this hold the instance of the CrashHandler
     */
    private static final class InstanceHolder {
        /**
         * Built on first getInstance; class initialization guarantees a single instance across
         * threads.
         */
        static final CrashHandler instance = new CrashHandler();
    }
}
