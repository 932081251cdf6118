/*
 * Shows the feedback categories read from the "problems" meta-data of the named package, followed
 * by a fixed final row. It also holds an upload routine that sends device details as headers
 * together with a feedback file. getProblemTag also records the package's versionCode, which
 * submitFeedback sends, so it must run first for that header to be non-zero. Clicking a category
 * creates a temporary file marked for deletion on exit, and a failure is reported through
 * Fusion.syncTTS.
 */
package com.elvator.support.feedback;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.net.NetworkRequestDefaultListener;
import com.elvator.support.net.NetworkRequestDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FeedbackList extends CommonListFragment {
    private final String packageName;

    /**
     * This relative path is resolved by Fusion.getServerURL as the upload target in
     * submitFeedback.
     */
    public final static String RequstSchoolMateUrl = "site/post/getSchoolmates";

    private final IFeedbackAction action;

    public FeedbackList(CommonListActivity activity, String packageName, IFeedbackAction action) {
        super(activity);
        this.packageName = packageName;
        this.action = action;
    }

    /**
     * This stays 0 until getProblemTag reads the package info successfully.
     */
    private int versionCode = 0;

    String[] getProblemTag() {
        try {
            // GET_META_DATA is what makes Android fill app.metaData; without it the problems key
            // could not be read.
            ApplicationInfo app = mActivity.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            versionCode = mActivity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            if (app.metaData == null) {
                return null;
            }
            String problems = app.metaData.getString("problems");
            if (problems == null) {
                return null;
            }
            // Splits on commas without trimming, so "a,b,c" gives three rows, while "a, b" gives
            // "a" and " b".
            return problems.split(",");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        String[] problems = getProblemTag();
        // A missing package, missing meta-data or missing key all return null here, which skips
        // the loop.
        if (problems != null && problems.length > 0) {
            for (String problem : problems) {
                listModel.add(new CmdListItem(0, problem));
            }
        }
        // This row is always added, so the list has at least one entry even with no meta-data.
        listModel.add(new CmdListItem(0, "其他问题"));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        try {
            // The suffix is used as given, so names end in "txt" with no dot before it.
            File file = File.createTempFile("feed-", "txt");
            file.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            //若临时文件创建失败,只能放弃
            Fusion.syncTTS("无法创建反馈文件,反馈失败");
        }
    }

    private void submitFeedback(final File feedFile, String category, String content) {
        TelephonyManager telephonyManager = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        WifiManager wm = (WifiManager) mActivity.getSystemService(Context.WIFI_SERVICE);
        String deviceId = telephonyManager.getDeviceId();
        // An empty string is sent as the wifi header when there is no connection info.
        String macAddress = wm.getConnectionInfo() != null ? wm.getConnectionInfo().getMacAddress() : "";
        NetworkRequestDialog d = new NetworkRequestDialog(mActivity, "提交用户反馈");
        d.setHeader("category", category);
        d.setHeader("feedback", content);
        d.setHeader("packageName", packageName);
        d.setHeader("versionCode", String.valueOf(versionCode));
        d.setHeader("firmware", Build.DISPLAY);
        d.setHeader("model", Build.MODEL);
        d.setHeader("manufacturer", Build.MANUFACTURER);
        d.setHeader("androidCode", String.valueOf(Build.VERSION.SDK_INT));
        d.setHeader("wifi", macAddress);
        d.setHeader("imei", deviceId);
        // The file is uploaded to the server URL built from RequstSchoolMateUrl, with the headers
        // set above.
        d.upload(Fusion.getServerURL(RequstSchoolMateUrl), feedFile, new NetworkRequestDefaultListener() {
            @Override
            public boolean handleResponse(String response) {
                return super.handleResponse(response);
            }

            @Override
            public int prepare(NetworkRequestDialog d) {
                // Fills the feedback file before upload, using the caller's action if one was
                // given and DefaultFeedbackAction otherwise. Any exception is swallowed, and -200
                // is returned either way.
                try {
                    if (action != null) {
                        action.appendFeedback(feedFile);
                    } else {
                        new DefaultFeedbackAction().appendFeedback(feedFile);
                    }
                } catch (Exception e) {
                }
                return -200;
            }

            // This and onFail only delegate to NetworkRequestDefaultListener.
            @Override
            public boolean onSuccess() {
                return super.onSuccess();
            }

            @Override
            public boolean onFail() {
                return super.onFail();
            }
        });
    }

    @Override
    public String getPromptText() {
        return "关于点名圈界面";
    }
}
