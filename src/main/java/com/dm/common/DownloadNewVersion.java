/*
 * Downloads an update package from the URL in an UpdateInfo into the app's external downloads
 * folder, then installs it. A UrlDownloader does the transfer and reports back through a
 * main-thread Handler. Progress, finished and failed messages each turn into a spoken prompt, and
 * only the finished message starts the install. The file name and folder are fixed in the
 * constructor, so the download and the install always agree on the path.
 */
package com.dm.common;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvator.common.UrlDownloader;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mms.entity.UpdateInfo;

import java.io.File;

public class DownloadNewVersion {
    private final Context context;
    private final UpdateInfo updateInfo;
    private final String newVersionFileName;
    private final String fileDir;

    /**
     * Bound to the main looper, so prompts and the install call run on the UI thread however the
     * downloader posts them.
     */
    private final Handler downloadHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UrlDownloader.MSG_DL_PROGRESS) {//下载进度
                MMCUtil.syncPrompt("已下载成功百分之" + msg.arg1);
            } else if (msg.what == UrlDownloader.MSG_DL_FINISHED) {//下载完成
                MMCUtil.syncPrompt("新版本下载成功,开始安装...");
                // Rebuilds the same path handed to the downloader, so the installed file is the
                // one just written.
                String newApkPath = fileDir + File.separator + newVersionFileName;
                MMCUtil.installApk(context, newApkPath);
            } else if (msg.what == UrlDownloader.MSG_DL_FAILED) {
                MMCUtil.syncPrompt("新版本下载失败，您可以在点明市场下载安装！");
            }
        }
    };

    // 初始化
    public DownloadNewVersion(Context context, UpdateInfo updateInfo) {
        this.context = context;
        this.updateInfo = updateInfo;
        // App name plus ".apk". For example, a name "Shop" gives "Shop.apk", and each download
        // overwrites the last one in the same folder.
        newVersionFileName = context.getString(R.string.app_name) + ".apk";
        fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    // 下载软件安装包
    public void downloadApkFile() {
        String url = updateInfo.getUrl();
        UrlDownloader downloader = new UrlDownloader(url, fileDir, newVersionFileName, downloadHandler);
        MMCUtil.syncForcePrompt("开始下载");
        downloader.start();
    }

    /**
     * Shortcut that builds a helper and starts the download at once. The helper stays alive only
     * through the downloader's reference to its handler.
     */
    public static void startDownloadNewVersion(Context context, UpdateInfo updateInfo) {
        DownloadNewVersion downloadNewVersion = new DownloadNewVersion(context, updateInfo);
        downloadNewVersion.downloadApkFile();
    }
}
