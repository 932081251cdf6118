/*
 * Checks a market server for a newer version of one package, at most once per 24 hours, asks the
 * user through DialogActivity, and then downloads and installs the APK. upgrade() records the
 * installed version code and, 2 s later, starts a background thread that runs checkUpgrade. The
 * server reply fills the version, size, MD5 and id fields, which apkDownloader and the download
 * handler use later, so apkDownloader needs a successful check first. The download first goes
 * through a service intent to the market package; if starting that throws, UrlDownloader fetches
 * the file directly and mDownloadHanlder verifies it before installing.
 */
package com.elvator.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvator.common.security.ApkPackageParser;
import com.elvator.common.security.Feedback;
import com.elvator.support.Md5;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AutoUpdate {
    /**
     * Stays -1 until upgrade() runs or if the package is not installed; any server code of 0 or
     * more then counts as newer.
     */
    private int verCode = -1;
    private int serverVersionCode;
    private String serverVersionName;
    private String serverDesc;
    private String packageName;
    private int serverId;
    private long fileSize;
    private String fileMd5;

    private Activity context;
    /**
     * The base address can be overridden with the market.url system property.
     */
    private String url = System.getProperty("market.url", "http://market.example/market/") + "checkupdate.do";
    //向服务器验证新版本
    private Runnable checkThread = new Runnable() {
        @Override
        public void run() {
            new Thread() {
                @Override
                public void run() {
                    if(checkUpgrade()){
                        Intent intent = new Intent(context, DialogActivity.class);
                        intent.putExtra("PromptString", "检测到新版本"
                                + serverVersionName + "," + "\n" + serverDesc + "您确定要升级吗？");
                        context.startActivityForResult(intent, AutoUpdate.UPGRADE_RESULT);
                    }
                    // Runs whether or not an upgrade was found.
                    SessionManager.getInstance().removeUserKeyIfExpired(context);
                }
            }.start();
        }
    };

    //下载apk文件
    private String mDownloadFileName = null;
    private int mDownloadProgress = 0;
    private boolean mProgressSpeaking = false;
    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, so this
     * object must be built on a thread that has a looper.
     */
    private Handler mDownloadHanlder = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case UrlDownloader.MSG_DL_FINISHED:
                    // Must match the folder used by the fallback download in apkDownloader:
                    // external storage, then the download folder, then mDownloadFileName.
                    String downloadFile = Util.getExternalStorageDirectory(context).getAbsolutePath() + "/下载/" + mDownloadFileName;
                    ApkPackageParser parser = ApkPackageParser.getInstance(context, downloadFile);
                    String finalPackageName = parser.getPackageName();
                    String finalMd5 = Md5.md5(new java.io.File(downloadFile));
                    long finalSize = parser.getSize();
                    // Uses the same 512-byte size tolerance, MD5 comparison and certificate check
                    // as the automation download path. The package-name check is added below. A
                    // failure deletes the file and reports all expected and actual values through
                    // Feedback.
                    boolean checkSuss = Math.abs(fileSize - finalSize) < 512 && finalMd5.equals(fileMd5)
                            && Util.isArchiveSignedByDMCertificate(context, downloadFile);
                    if (!checkSuss || !packageName.equals(finalPackageName)) {
                        SessionManager.getInstance().speakNow("下载失败，文件校验失败，请稍候再试！");
                        parser.deleteFile();
                        String msgStr = MessageFormat.format("检测到下载apk文件包名或MD5异常： targetPackageName = {0}, finalPackageName={1}; targetmd5={2}, fmd5={3}; targetSize={4}, fSize={5}",
                                packageName, finalPackageName, fileMd5, finalMd5, fileSize, finalSize);
                        Feedback.sendLogToService(context, msgStr);
                        break;
                    }
                    SessionManager.getInstance().speakNowToEnd("下载成功,开始安装...");

                    Util.installThirdPartyApplication(context, mDownloadFileName);
                    break;
                case UrlDownloader.MSG_DL_PROGRESS:
                    mDownloadProgress = msg.arg1;
                    // Lets only one progress message be spoken at a time. Example: if 20% and 30%
                    // arrive while 10% is still being spoken, they only update mDownloadProgress
                    // and are not spoken; the flag clears when speech ends.
                    if (!mProgressSpeaking) {
                        mProgressSpeaking = true;
                        SessionManager.getInstance().speakNowToEndWithRunnable("已下载百分之" + mDownloadProgress, new Runnable() {
                            @Override
                            public void run() {
                                mProgressSpeaking = false;
                            }
                        });
                    }
                    break;
                case UrlDownloader.MSG_DL_FAILED:
                    // The failure message arrives as a String in msg.obj and is shown in a toast.
                    final String exceptionMsg = (String) msg.obj;
                    SessionManager.getInstance().speakNow("下载失败，请稍候再试！");
                    Toast.makeText(context,"Fail:"+exceptionMsg,Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    //升级提示对话框的请求码
    public static final int UPGRADE_RESULT = 1000;

    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    public AutoUpdate(String downloadName, String packName, Activity context) {
        packageName = packName;
        mDownloadFileName = downloadName;
        this.context = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mSharedPreferences.edit();
    }

    /**
     * The last-success time is stored as a string under packageName + "LastCheck". The method
     * returns false with no network or within 86,400,000 ms of that time. Example: last check at
     * T, a call at T + 86,400,000 still returns false, and T + 86,400,001 goes ahead. The time is
     * saved only after a successful reply, so failed requests are retried on the next call.
     */
    private boolean checkUpgrade() {
        long currentTime = System.currentTimeMillis();
        String lastCheckStr = mSharedPreferences.getString(packageName + "LastCheck", null);
        long lastCheck = (lastCheckStr == null) ? 0 : Long.valueOf(lastCheckStr);

        if (!Util.isNetworkEnabled(context) || (currentTime - lastCheck) <= 24 * 60 * 60 * 1000) {

            return false;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String imei = tm.getDeviceId();
        String mac = null;
        if (wm.getConnectionInfo() != null) {
            mac = wm.getConnectionInfo().getMacAddress();
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
            e2.printStackTrace();
        }
        try {
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // Sends the part after the last dot, so "a.b.c" sends "c"; a name with no dot is sent
            // whole, because lastIndexOf returns -1 and the substring starts at 0.
            params.add(new BasicNameValuePair("name", packageName
                    .substring(packageName.lastIndexOf(".") + 1)));
            // Version and device details are sent only when this app's own package info was found.
            if (packageInfo != null) {
                params.add(new BasicNameValuePair("version", packageInfo.versionName));
                params.add(new BasicNameValuePair("buildkey", Util.getBuildKey()));
                params.add(new BasicNameValuePair("androidversion", Build.VERSION.RELEASE));
                params.add(new BasicNameValuePair("imei", imei));
                params.add(new BasicNameValuePair("mac", mac));
            }
            httppost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            HttpResponse response = httpclient.execute(httppost);
            if (response.getStatusLine().getStatusCode() == 200) {
                String retStr = EntityUtils.toString(response.getEntity());
                JSONObject jo = new JSONObject(retStr);
                // A missing key throws a JSONException, which is caught below, so the method
                // returns false and the timestamp is left unchanged.
                if (jo.getBoolean("success")) {
                    serverVersionName = jo.getString("version");
                    serverVersionCode = jo.getInt("code");
                    serverDesc = jo.getString("desc");
                    serverId = jo.getInt("id");
                    fileSize = jo.getLong("size");
                    fileMd5 = jo.getString("md5");
                    mEditor.putString(packageName + "LastCheck", String.valueOf(currentTime));
                    mEditor.commit();
                    // A new version counts only if its code is strictly greater than the installed
                    // one.
                    return serverVersionCode > verCode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // 获取版本号
    private int getVerCode(Context context) {
        // Reads the version of the target packageName, not this app's own package; the result is
        // -1 when that package is not installed.
        int verCode = -1;
        try {
            verCode = context.getPackageManager().getPackageInfo(
                    packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    public void upgrade() {
        verCode = this.getVerCode(context);
        // The check starts 2000 ms later through the download handler's queue.
        mDownloadHanlder.postDelayed(checkThread, 2000);
    }

    public void apkDownloader() {
        try {
            // The explicit component makes the request go only to that service in the market
            // package.
            Intent startIntent = new Intent("com.elvator.providers.downloads.AddMessionService");
            startIntent.setClassName("com.elvator.market",
                    "com.elvator.providers.downloads.AddMessionService");
            startIntent.putExtra("package", packageName);
            startIntent.putExtra("title", mDownloadFileName.replace(".apk", ""));
            startIntent.putExtra("filename", mDownloadFileName);
            context.startService(startIntent);
        } catch (Exception e) {
            // The direct download runs only when starting the service throws.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String path = Util.getExternalStorageDirectory(context).getAbsolutePath() + "/下载/";
                    // Uses serverId from the last successful check; without one the field still
                    // holds its default of 0.
                    final String downloadUrl = System.getProperty("market.url", "http://market.example/market/") + "dmapkupgrade.do?id=" + serverId;
                    UrlDownloader downLoader = new UrlDownloader(downloadUrl, path,
                            mDownloadFileName, mDownloadHanlder);

                    SessionManager.getInstance().speakNowToEnd("开始下载");
                    mDownloadProgress = 0;

                    // run() is called directly, so the download blocks this thread, and its
                    // progress and result go to mDownloadHanlder.
                    downLoader.run();
                }
            }).start();
        }
    }
}
