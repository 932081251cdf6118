package com.elvator.tools.tasks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.elvator.common.SessionManager;
import com.elvator.common.Util;
import com.elvator.common2.DMSettingsRelated;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class AppDownloadAndInstallTask extends AsyncTask<Void, Void, Boolean> implements FullScreenDialog.onResultListener {

    private static AppDownloadAndInstallTask INSTANCE;

    private static final HashMap<String, String> AUTOCONFIGPACKAGES = new HashMap<>();

    static {
        AUTOCONFIGPACKAGES.put("com.elvator.inputmethod",  "点明输入法");
        AUTOCONFIGPACKAGES.put("com.elvator.desktop",      "点明桌面");
        AUTOCONFIGPACKAGES.put("com.elvator.phonepackage", "点明通讯");
        AUTOCONFIGPACKAGES.put("com.elvator.lockscreen",   "点明锁屏");
        AUTOCONFIGPACKAGES.put("com.elvator.dmvoice",      "点明语音");
        AUTOCONFIGPACKAGES.put("com.elvator.clock",        "点明时钟");
        AUTOCONFIGPACKAGES.put("com.elvator.market",       "点明市场");
    }

    private final File localFile;
    private final String packageName;
    private String mDownloadUrl;
    private final String appName;

    private IndependentTask installTask;
    private final GetTaskDescRequest getTaskDescRequest;

    private final Activity context;

    public AppDownloadAndInstallTask(Activity context,String packageName, String appName) {
        super();

        this.packageName = packageName;
        this.appName = appName;
        localFile = new File(Environment.getExternalStorageDirectory(),"/下载/" + appName + ".apk");
        this.context = context;
        this.getTaskDescRequest = new GetTaskDescRequest(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean ret = false;
        String url = requestDownloadUrl();
        if (!TextUtils.isEmpty(url)){
            ret = downloadApk(url) && Util.isArchiveSignedByDMCertificate(context, localFile.getAbsolutePath());
        }
        if (ret){
            this.installTask = this.getTaskDescRequest.getInstallTask();
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (INSTANCE == this) {
            INSTANCE = null;
        }
        SessionManager.getInstance().speakNowToEnd(appName + (result?"下载成功":"下载失败！"));
        if (result) {
            install();
        } else {
            if (localFile.exists()) {
                localFile.delete();
            }
        }

    }

    private String requestDownloadUrl() {
        int nTryCnt = 3;
        String downloadUrl = null;
        while(nTryCnt > 0 && TextUtils.isEmpty(mDownloadUrl)) {

            HttpClient httpClient = null;
            try {
                httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(System.getProperty("market.url", "http://market.example:8080/DMMarketSite/") + "getfullurl.do");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("from", "desktop"));
                params.add(new BasicNameValuePair("package", this.packageName));
                httpPost.setEntity(new UrlEncodedFormEntity(params));

                HttpResponse resp = null;
                resp = httpClient.execute(httpPost);
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String str = EntityUtils.toString(resp.getEntity());
                    JSONObject jsonObject = JSONObject.parseObject(str);
                    String filePath = jsonObject.getString("filePath");
                    String mirror = jsonObject.getString("mirror");
                    if (filePath != null && filePath.length() > 0) {
                        downloadUrl = mirror + URLEncoder.encode(filePath, "utf-8");
                        this.mDownloadUrl = downloadUrl;
                        break;
                    }
                    Thread.sleep(3000L);
                }
                else {
                    Thread.sleep(3000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            --nTryCnt;
        }
        return this.mDownloadUrl;
    }

    private boolean downloadApk(String downloadUrl) {

        int nTryCount = 5;
        boolean bRet = false;
        byte[] data = new byte[8192];

        if(localFile.exists()) {
            localFile.delete();
        }

        while(nTryCount > 0) {
            HttpURLConnection urlConnection = null;
            FileOutputStream fs = null;
            InputStream is = null;
            try {
                URL url = new URL(downloadUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setUseCaches(false);
                // resume from whatever part of the file is already on disk
                urlConnection.setRequestProperty("Range", String.format("bytes=%d-", localFile.length()));
                int responseCode = urlConnection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_OK
                        || responseCode == HttpURLConnection.HTTP_PARTIAL) {

                    if (!localFile.getParentFile().exists()) {
                        localFile.getParentFile().mkdirs();
                    }

                    is = urlConnection.getInputStream();
                    fs = new FileOutputStream(localFile, responseCode == HttpURLConnection.HTTP_PARTIAL);

                    int count=0;
                    while((count=is.read(data)) > 0) {
                        fs.write(data, 0, count);
                    }
                    fs.flush();
                    bRet = true;
                    break;
                } else {
                    Thread.sleep(2000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            } finally {
                --nTryCount;
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(fs != null) {
                    try {
                        fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }

        return bRet;
    }

    @SuppressLint("ServiceCast")
    private void install() {
        if (Util.isElvator2018Device()) {
            int versionCode = 0;
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo packageInfo = pm.getPackageInfo("com.elvator.dmoption", 0);
                versionCode = packageInfo.versionCode;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (versionCode >= 1113) {
                SessionManager.getInstance().speakNowToEnd("开始自动安装");
                Intent intent = new Intent("com.android.broadcast.SYSTEM_OPERATION");
                intent.setPackage("com.elvator.dmoption");
                intent.putExtra("so", "installApp");
                intent.putExtra("path", localFile.getAbsolutePath());
                context.startService(intent);
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.intent.action.PACKAGE_ADDED");
                filter.addAction("android.intent.action.PACKAGE_CHANGED");
                filter.addDataScheme("package");
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getDataString() != null && intent.getDataString().contains(packageName)) {
                            SessionManager.getInstance().speakNowToEnd("安装成功");
                            context.unregisterReceiver(this);
                        }
                    }
                }, filter);
            } else {
                Util.startInstall(context, localFile);
            }
        } else {
            Util.startInstall(context, localFile);
            if (installTask != null && Conditions.isAccessibilityServiceEnabled(context)) {
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Activity.KEYGUARD_SERVICE);
                boolean isLocked = keyguardManager.inKeyguardRestrictedInputMode();
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = powerManager.isScreenOn();
                String prefLastPackageName = SessionManager.getInstance().GMemString(
                        "com.elvator.phoneapp.lastscreen.packagename", null);
                /***
                 * isLocked--是否已锁屏 isScreenOn--屏幕是否亮屏
                 */
                if (!isLocked && isScreenOn && !TextUtils.equals("com.elvator.lockscreen",prefLastPackageName)) {
                    new AsyncTask<Void, Void, Boolean>() {

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            SessionManager.getInstance().speakNowToEnd("开始自动安装，请勿触摸屏幕");
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            installTask.setLoopId(0);
                            return installTask.execute(SessionManager.getInstance());
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            SessionManager.getInstance().speakNowToEndWithRunnable(
                                    result ? "安装成功" : "安装失败，请手动安装",new Runnable(){
                                        @Override
                                        public void run() {
                                            if (AUTOCONFIGPACKAGES.containsKey(packageName)) {
                                                int versionCode = -1;
                                                try {
                                                    PackageManager pm = context.getPackageManager();
                                                    PackageInfo packageInfo = pm.getPackageInfo("com.elvator.phoneapp", 0);
                                                    versionCode = packageInfo.versionCode;
                                                } catch (PackageManager.NameNotFoundException e) {

                                                }
                                                if (versionCode >= 4278) {
                                                    ConfirmDialog.open(context, "您刚安装了" + appName + "，请先配置权限，否则会影响正常使用，右滑开始自动化配置", AppDownloadAndInstallTask.this);
                                                }
                                            }
                                        }
                                    });
                        }
                    }.executeOnExecutor(Executors.newCachedThreadPool());
                }
            }

        }

    }

    @Override
    public void onResult(boolean result) {
        if (result) {
            ComponentName componentName = new ComponentName("com.elvator.phoneapp",
                    "com.elvator.settings.SystemSettingActivity");
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setComponent(componentName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("LaunchMode", DMSettingsRelated.MODE_CHECK_CONFIGRURATION);
            intent.putExtra("LaunchParams", appName);
            context.startActivity(intent);
        }
    }

    public static boolean execute(Activity context, String packageName, String appName) {
        if (INSTANCE != null) {
            if (INSTANCE.getStatus() != Status.FINISHED) {
                SessionManager.getInstance().speakNowToEnd(INSTANCE.appName + "下载中，请稍后！");
                return false;
            }
        }
        SessionManager.getInstance().speakNowToEnd("开始下载");
        INSTANCE = new AppDownloadAndInstallTask(context, packageName, appName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            INSTANCE.executeOnExecutor(Executors.newCachedThreadPool());
        } else {
            INSTANCE.execute();
        }
        return true;
    }

    public static boolean isAppDownloading() {
        return INSTANCE != null && INSTANCE.getStatus() != Status.FINISHED;
    }

}
