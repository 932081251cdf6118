package com.elvator.tools.tasks;

import android.app.Activity;

public class DownloadInfo {

    public final Activity mActivity;
    public final int mLoopId;
    public String mDownloadUrl;
    public String mPkgName;
    public String mFilePath;
    public long mFileSize;
    public String mFileMD5;
    public String mDownloadFileName;

    public DownloadInfo(Activity activity, int loopId) {
        this.mActivity = activity;
        this.mLoopId = loopId;
    }

}
