/*
 * Supplies the app's automation tasks, preferring a cached copy and falling back to the server.
 * getAutomationTask first runs checkLastVersion to decide whether the cache counts as current. If
 * it does, and the cache parses with code 200 and a non-empty task list, that list is returned;
 * otherwise syncAutomationFile downloads the config, writes it over the cache and passes it on.
 * The cache file's modification time drives the staleness check, so every write restarts the
 * five-hour window, including the error record saved after a failed download.
 */
package com.dm.support.automation;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.tools.tasks.IndependentTask;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.AutomationAdapterModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

/**
 * Keeps the automation config and the highest version seen under getFilesDir()/elvator. saveFile
 * creates that folder on the first write.
 */
public class AutomationTaskFileUtil {

    private final File configFile;
    private final File versionFile;

    private static AutomationTaskFileUtil util;
    private static final String versionFileName = "elvator/autocheckconfiguration.ver";
    private static final String configFileName = "elvator/autocheckconfiguration.dat";

    // 本地配置文件超过该时间未更新时，联网检查最新版本号
    private static final long EXCEED_TIME_LIMIT = 5 * 60 * 60 * 1000L;

    /**
     * Paths resolve under the app's private files directory; nothing is created here, so the files
     * may not exist until saveFile writes them.
     */
    private AutomationTaskFileUtil() {
        File baseDir = DmBTSPPApplication.getContext().getFilesDir();
        configFile = new File(baseDir, configFileName);
        versionFile = new File(baseDir, versionFileName);
    }

    public static AutomationTaskFileUtil getInstance() {
        if (util == null) {
            synchronized (AutomationTaskFileUtil.class) {
                if (util == null) {
                    util = new AutomationTaskFileUtil();
                }
            }
        }
        return util;
    }

    public void getAutomationTask(final Context context, final ApiCallback<List<IndependentTask>> callback) {
        checkLastVersion(new DefaultApiCallback<Boolean>() {
            @Override
            public void syncSuccess(Boolean newest) {
                // Set when the cached list has been delivered, so the download below is skipped.
                boolean already = false;
                if (newest) {
                    // 获取本地配置文件
                    AutomationTaskResponse config = getLocalConfigFile();
                    // A cached error record (code 1500) or an unreadable file fails this test and
                    // falls through to a download.
                    if (config != null && config.getCode() == 200) {
                        AutomationTaskData taskData = config.getTaskData();
                        if (taskData != null && !Fusion.isEmpty(taskData.getAppUsefulTaskList())) {
                            callback.syncSuccess(taskData.getAppUsefulTaskList());

                            already = true;
                        }
                    }
                }

                if (already) {
                    return;
                }

                // 若版本号不一致或本地配置文件不存在或获取数据失败，则联网获取新的配置文件

                DefaultApiCallback<AutomationTaskResponse> apiCallback = new DefaultApiCallback<AutomationTaskResponse>() {
                    @Override
                    public void syncSuccess(AutomationTaskResponse result) {
                        if (result != null) {
                            AutomationTaskData taskData = result.getTaskData();
                            if (taskData != null && !Fusion.isEmpty(taskData.getAppUsefulTaskList())) {
                                callback.syncSuccess(taskData.getAppUsefulTaskList());
                            }
                        } else {
                            callback.syncFailed("获取自动化配置文件失败！");
                        }
                    }

                    @Override
                    public void syncFailed(String errorInfo) {
                        callback.syncFailed(errorInfo);
                    }
                };

                syncAutomationFile(context, apiCallback);
            }
        });
    }

    /**
     * Reports true when the cache may be used: it was written within EXCEED_TIME_LIMIT, or it is
     * older but the server version is not newer than the stored one. No cache file, or a failed
     * version query, gives false, and the caller then downloads.
     */
    private void checkLastVersion(final ApiCallback<Boolean> callback) {
        if (configFile.exists()) {
            long lastModified = configFile.lastModified();

            // 5 * 60 * 60 * 1000 = 18,000,000 ms; a file written 4 hours ago is used without a
            // network call, while one written 6 hours ago triggers a version query.
            if (System.currentTimeMillis() - lastModified <= EXCEED_TIME_LIMIT) {
                // 上次更新时间未超过预设时间，不检查更新数据
                callback.syncSuccess(true);
            } else {
                // 上次更新时间超过预设时间，进行网络请求获取最新版本号

                ApiModel.Builder.getInstance(AutomationAdapterModel.class).get()
                        .queryVersion(new DefaultApiCallback<Integer>() {
                            @Override
                            public void syncSuccess(Integer remoteVersion) {
                                // Example: local 3 and remote 4 store 4 and report false, so a
                                // download follows; local 4 and remote 4 report true. A missing or
                                // unreadable version file reads as -1, so any non-negative remote
                                // version counts as newer.
                                int localVersion = getLocalVersion();
                                // The stored version never goes down, and it is written before the
                                // new config is downloaded.
                                saveFile(versionFile, String.valueOf(Math.max(remoteVersion, localVersion)));
                                callback.syncSuccess(remoteVersion <= localVersion);
                            }

                            @Override
                            public void syncFailed() {
                                // 查询版本号失败
                                callback.syncSuccess(false);
                            }
                        });
            }
        } else {
            callback.syncSuccess(false);
        }
    }

    private void syncAutomationFile(Context context, final ApiCallback<AutomationTaskResponse> callback) {
        ApiModel.Builder.getInstance(AutomationAdapterModel.class)
                .context(context)
                .progress(true)
                .get()
                .queryInfo(new DefaultApiCallback<AutomationTaskResponse>() {
                    @Override
                    public void syncSuccess(AutomationTaskResponse result) {
                        // Overwriting the cache also updates its modification time, restarting the
                        // five-hour window; the result is passed on even if the write fails.
                        boolean saveResult = saveFile(configFile, JSON.toJSONString(result, false));

                        Log.d("DM_IGNORE", "save automation config " + (saveResult ? "success" : "fail"));

                        callback.syncSuccess(result);
                    }

                    @Override
                    public void syncFailed() {
                        // JSON文件解析失败
                        AutomationTaskResponse response = new AutomationTaskResponse();
                        // Any code other than 200 makes the cached file rejected on the next call.
                        // The caller gets the failure with this result text.
                        response.setCode(1500);
                        response.setResult("JSON文件解析失败！");
                        // Saving this record resets the modification time, so for the next five
                        // hours checkLastVersion trusts the cache, the code check rejects it, and
                        // each call downloads again.
                        boolean saveResult = saveFile(configFile, JSON.toJSONString(response, false));

                        Log.d("DM_IGNORE", "save automation config " + (saveResult ? "success" : "fail"));
                        callback.syncFailed(response.getResult());
                    }
                });
    }

    /**
     * Overwrites the whole file and creates missing parent folders; it returns false instead of
     * throwing for a null target, a path without a parent, a failed mkdirs or any write error.
     */
    private boolean saveFile(File targetFile, String data) {
        if (targetFile == null) {
            return false;
        }

        try {
            File parentFile = targetFile.getParentFile();
            if (parentFile == null) {
                // 根目录，返回失败
                return false;
            }

            if (!parentFile.exists()) {
                if (!parentFile.mkdirs()) {
                    return false;
                }
            }

            FileWriter writer = new FileWriter(targetFile);
            try {
                writer.append(data);
                writer.flush();
            } finally {
                writer.close();
            }

            return true;
        } catch (Exception e) {
            Log.d("DM_ERROR", e.toString(), e);
            return false;
        }
    }

    /**
     * Returns null when the file is missing, unreadable or not parseable; lines are joined without
     * separators, which suits the single-line JSON written by syncAutomationFile.
     */
    private AutomationTaskResponse getLocalConfigFile() {
        if (!configFile.exists()) {
            return null;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(configFile));
            String data;
            StringBuilder builder = new StringBuilder();
            try {
                while ((data = reader.readLine()) != null) {
                    builder.append(data);
                }
            } finally {
                reader.close();
            }
            data = builder.toString();

            return JSON.parseObject(data, AutomationTaskResponse.class);
        } catch (Exception e) {
            Log.d("DM_ERROR", e.toString(), e);
            return null;
        }
    }

    /**
     * Reads the first line as an int; a missing file, an empty file or non-numeric text gives -1.
     */
    private int getLocalVersion() {
        if (!versionFile.exists()) {
            return -1;
        }

        try {
            BufferedReader reader = new BufferedReader(new FileReader(versionFile));
            String data = reader.readLine();
            reader.close();
            return Integer.parseInt(data);
        } catch (Exception e) {
            Log.d("DM_ERROR", e.toString(), e);
            return -1;
        }
    }
}
