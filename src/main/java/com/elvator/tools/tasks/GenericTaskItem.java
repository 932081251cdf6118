package com.elvator.tools.tasks;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.accessibility.ActionType;
import com.elvator.accessibility.CmdAction;
import com.elvator.accessibility.CmdIfThen;
import com.elvator.accessibility.CmdNode;
import com.elvator.accessibility.IfCluster;
import com.elvator.accessibility.SingleTask;
import com.elvator.accessibility.TaskType;
import com.elvator.automationtools.AutomationApplication;
import com.elvator.common.SessionManager;
import com.elvator.common.UrlDownloader;
import com.elvator.common.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericTaskItem extends SingleTask {
    public static int DOWNLOAD_DMAPP_CONTENT_LEN = 0;
    public static int DOWNLOAD_DMAPP_DONE_LEN = 0;

    public final static PropertyFilter JSON_FILTER = new PropertyFilter() {
        @Override
        public boolean apply(Object object, String name, Object value) {
            if (object instanceof GenericTaskItem) {
                GenericTaskItem item = (GenericTaskItem) object;
                if (TextUtils.equals(name, "executeWhileErrorIndexMin")) {
                    if (item.executeWhileErrorIndexMin == Integer.MAX_VALUE) {
                        return false;
                    }
                } else if (TextUtils.equals(name, "categories")) {
                    if (item.categories.isEmpty()) {
                        return false;
                    }
                } else if (TextUtils.equals(name, "flags")) {
                    if (item.flags == -1) {
                        return false;
                    }
                } else if (TextUtils.equals(name, "executeWhileTrue")) {
                    if (!item.executeWhileTrue) {
                        return false;
                    }
                } else if (TextUtils.equals(name, "thenItems")) {
                    if (item.thenItems.isEmpty()) {
                        return false;
                    }
                } else if (TextUtils.equals(name, "elseItems")) {
                    if (item.elseItems.isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    private String scheme;//intent data scheme
    private String ssp;//intent data ssp
    private String pkgName;//launchIntent.setComponent(new ComponentName(pkgName, className));
    private String className;
    private String speakHint;
    private String action;
    private List<String> categories = new ArrayList<>();//intent
    private int flags = -1;
    private boolean executeWhileTrue = false;
    private int executeWhileErrorIndexMin = Integer.MAX_VALUE;

    private GenericTaskItem condItem = null;
    private List<GenericTaskItem> thenItems = new ArrayList<>();
    private List<GenericTaskItem> elseItems = new ArrayList<>();

    public GenericTaskItem() {

    }

    public GenericTaskItem(TaskType taskId) {
        super(taskId);
    }

    public GenericTaskItem(TaskType taskId, String parameter) {
        super(taskId, parameter);
    }

    public int getExecuteWhileErrorIndexMin() {
        return executeWhileErrorIndexMin;
    }

    public void setExecuteWhileErrorIndexMin(int executeWhileErrorIndexMin) {
        this.executeWhileErrorIndexMin = executeWhileErrorIndexMin;
    }

    public boolean canExecuteWhileError(int erroredIndex) {
        if (erroredIndex < 0) {
            return true;
        }
        return (erroredIndex > executeWhileErrorIndexMin);
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getSpeakHint() {
        return speakHint;
    }

    public void setSpeakHint(String speakHint) {
        this.speakHint = speakHint;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getSsp() {
        return ssp;
    }

    public void setSsp(String ssp) {
        this.ssp = ssp;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void addCategory(String category) {
        this.categories.add(category);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public boolean isExecuteWhileTrue() {
        return executeWhileTrue;
    }

    public GenericTaskItem getCondItem() {
        return condItem;
    }

    public void setCondItem(GenericTaskItem condItem) {
        this.condItem = condItem;
    }

    public void setExecuteWhileTrue(boolean executeWhileTrue) {
        this.executeWhileTrue = executeWhileTrue;
    }

    public List<GenericTaskItem> getThenItems() {
        return thenItems;
    }

    public void setThenItems(List<GenericTaskItem> thenItems) {
        this.thenItems = thenItems;
    }

    public List<GenericTaskItem> getElseItems() {
        return elseItems;
    }

    public void addThenItem(GenericTaskItem item) {
        this.thenItems.add(item);
    }

    public void addElseItem(GenericTaskItem item) {
        this.elseItems.add(item);
    }

    public void setElseItems(List<GenericTaskItem> elseItems) {
        this.elseItems = elseItems;
    }

    public int execute(final Activity activity, final SessionManager session, int scheduleItemId) {
        if (!TextUtils.isEmpty(speakHint)) {
            session.speakNowToEnd(speakHint);
        }
        if (getType() == TaskType.ifThenElse) {
            return executeIfThenElse(activity, session, scheduleItemId);
        }
        return realExecute(activity, session, scheduleItemId);
    }

    private int executeIfThenElse(final Activity activity, final SessionManager session, int scheduleItemId) {
        if (condItem == null && flags != Conditions.IS_DM_DESKTOPSHELL_INSTALLED) {
            return -1;
        }
        List<GenericTaskItem> items;
        if (condItem != null) {
            items = condItem.realExecute(activity, session, scheduleItemId) == 0 ? elseItems : thenItems;
        } else if (Conditions.ifByID(activity, flags) == true) {
            items = thenItems;
        } else {
            items = elseItems;
        }
        int erroredIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            GenericTaskItem item = items.get(i);
            if (!item.canExecuteWhileError(erroredIndex)) {
                continue;
            }
            int result = item.execute(activity, session, (flags == Conditions.IS_DM_DESKTOPSHELL_INSTALLED && item.getType() == TaskType.downloadInstall) ? flags : 0);
            if (result == -1) {
                if (erroredIndex == -1) {
                    erroredIndex = i;
                }
            } else if (item.getType() != TaskType.waitingForActivityUntilTimeout) {
                int delay = item.getDelayAfterRun();
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (condItem != null) {
            return 0;
        }
        return Conditions.ifByID(activity, flags) == true ? 0 : -1;
    }

    public boolean isExecuteSuccess(int erroredIndex) {
        if (erroredIndex < 0) {
            return true;
        }

        // after an earlier error these task types count as failed
        switch (getType()) {
            case launchActivity:
            case downloadInstall:
            case suspendTouchExplore:
            case resumeTouchExplore:
            case performActionWithNode:
                return false;
        }
        return true;
    }

    private int realExecute(final Activity activity, final SessionManager session, int scheduleItemId) {
        int result = 0;
        switch (getType()) {
            case launchActivity:
                result = executeLaunchActivity(activity, scheduleItemId);
                break;
            case downloadInstall:
                result = executeDownloadInstall(activity, scheduleItemId);
                break;
            case suspendTouchExplore:
                result = executeTouchExploreTask(session, false);
                break;
            case resumeTouchExplore:
                result = executeTouchExploreTask(session, true);
                break;
            case downloadUnzip:
                result = executeDownloadUnzip(activity);
                break;
            case showInputMethodPicker:
                result = executeShowInputMethodPicker(activity, scheduleItemId);
                break;
            case clickInstallButtonWhenNextButtonAppear:
                result = executeclickInstallButtonWhenNextButtonAppear(session);
                break;
            case associatedStart:
                result = executeAssociatedStart(activity);
                break;
            case installDMApps:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Util.installThirdPartyAppWithFullPath(activity, getParameter());
                    }
                });
                break;
            case clearDefaultLauncher:
                result = executeClearDefaultLauncherTask(activity, session);
                break;
            default:
                result = executeJsonTask(session, scheduleItemId);
                break;
        }
        return result;
    }

    private int executeClearDefaultLauncherTask(Activity activity, SessionManager sessionManager) {
        CharSequence launcherName = Conditions.getDefaultLauncherLabel(activity);
        if (TextUtils.isEmpty(launcherName) || "Android系统".equals(launcherName)) {
            //没有设置默认桌面，或默认桌面为“Android系统”
            return 0;
        }
        String jsonStr = "{\"childCount\":0,\"className\":\"android.widget.TextView\",\"index\":-1,\"matcheWithEquals\":false," +
                "\"msTimeout\":0,\"needTryScroll\":false,\"text\":\"示例桌面\"}".replace("示例桌面", launcherName);
        GenericTaskItem item = clickNode(jsonStr, -1);
        return item.execute(activity, sessionManager, 0);
    }

    private int executeAssociatedStart(final Activity activity) {
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        Intent intent_service = new Intent("com.elvator.providers.downloads.AddMessionService");
        try {
            activity.bindService(intent_service, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private int executeclickInstallButtonWhenNextButtonAppear(final SessionManager session) {
        while (true) {
            CmdNode installNode = new CmdNode("android.widget.Button", -1, -1, "安装", null);
            CmdNode install2Node = installNode.setCmdIfThen(new CmdIfThen().AddIfCluster(IfCluster.textContains, "安装"));
            String installJsonStr = JSON.toJSONString(install2Node, false);
            GenericTaskItem installItem = new GenericTaskItem(TaskType.judgeCondition, installJsonStr);
            if (session.requestJsonAction(JSON.toJSONString(installItem, false), null) == 0) {

                CmdNode clickInstallNode = new CmdNode("android.widget.Button", -1, -1, "安装", null);
                String clickInstallNodeJSonStr = JSON.toJSONString(clickInstallNode.click(null));
                return session.requestJsonAction(JSON.toJSONString(new GenericTaskItem(TaskType.performActionWithNode, clickInstallNodeJSonStr), false), null);
            }

            CmdNode nextNode = new CmdNode("android.widget.Button", -1, -1, "下一步", null);
            CmdNode next2Node = nextNode.setCmdIfThen(new CmdIfThen().AddIfCluster(IfCluster.textContains, "下一步"));
            String NextJsonStr = JSON.toJSONString(next2Node, false);
            GenericTaskItem nextItem = new GenericTaskItem(TaskType.judgeCondition, NextJsonStr);
            if (session.requestJsonAction(JSON.toJSONString(nextItem, false), null) != 0) {
                return -1;
            }
            CmdNode clickNextNode = new CmdNode("android.widget.Button", -1, -1, "下一步", null);
            String clickNextNodeJSonStr = JSON.toJSONString(clickNextNode.click(null));
            if (session.requestJsonAction(JSON.toJSONString(new GenericTaskItem(TaskType.performActionWithNode, clickNextNodeJSonStr), false), null) != 0) {
                return -1;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private int executeTouchExploreTask(final SessionManager session, boolean resume) {
        int result = session.requestAction(resume ? 1 : 2, null);
        if (result == 1) {
            result = 0;
        }
        return result;
    }

    private int executeShowInputMethodPicker(Activity activity, int scheduleItemId) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showInputMethodPicker();
        return 0;
    }

    private int executeLaunchActivity(final Activity activity, int scheduleItemId) {
        int result = -1;
        try {
            Intent launchIntent = new Intent();
            if (!TextUtils.isEmpty(action)) {
                launchIntent.setAction(action);
                if (action.equals(Intent.ACTION_MAIN) &&
                        !"com.android.internal.app.ResolverActivityZTE".equals(className)) {
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                }
            }
            if (!TextUtils.isEmpty(pkgName)) {
                launchIntent.setComponent(new ComponentName(pkgName, className));
            }
            if (!TextUtils.isEmpty(scheme)) {
                launchIntent.setData(Uri.fromParts(scheme, ssp, null));
            }
            if (categories != null && !categories.isEmpty()) {
                for (String category : categories) {
                    launchIntent.addCategory(category);
                }
            }
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (flags != -1) {
                launchIntent.setFlags(flags);
            }
            if (scheduleItemId > 0) {
                activity.startActivityForResult(launchIntent, scheduleItemId);
            } else {
                activity.startActivity(launchIntent);
            }
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private int executeDownloadInstall(final Activity activity, int scheduleItemId) {
        final AutomationApplication application = (AutomationApplication) activity.getApplication();
        String packageName = Conditions.getPkgNameByID(scheduleItemId);
        String apkFileName = Conditions.getApkNameByID(scheduleItemId);
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(apkFileName)) {
            return -1;
        }
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(System.getProperty("market.url", "http://www.vendor.example:8080/MarketSite/") + "getfullurl.do");
            List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
            nvps.add(new BasicNameValuePair("from", "desktop"));
            nvps.add(new BasicNameValuePair("package", packageName));
            try {
                httppost.setEntity(new UrlEncodedFormEntity(nvps));
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    DownloadInfo downloadInfo = new DownloadInfo(activity, scheduleItemId);
                    String jsonString = EntityUtils.toString(response.getEntity());
                    JSONObject json = new JSONObject(jsonString);
                    downloadInfo.mPkgName = packageName;
                    downloadInfo.mDownloadFileName = apkFileName;
                    downloadInfo.mFileMD5 = json.getString("fileMD5");
                    downloadInfo.mFilePath = json.getString("filePath");
                    downloadInfo.mFileSize = json.getLong("size");
                    String mirror = json.getString("mirror");
                    if (!TextUtils.isEmpty(downloadInfo.mFilePath)) {
                        downloadInfo.mDownloadUrl = mirror + URLEncoder.encode(downloadInfo.mFilePath, "utf-8");
                        application.getUiHandler().obtainMessage(AutomationApplication.MSG_DOWNLOAD_PREPARE, downloadInfo).sendToTarget();
                        String downloadDir = Conditions.getDownloadDir(activity);
                        new UrlDownloader(downloadInfo.mDownloadUrl, downloadDir, downloadInfo.mDownloadFileName,
                                application.getUiHandler(), -1).run();
                        return 0;
                    }
                }
            } catch (ClientProtocolException e) {
                application.speakNow("客户端请求失败，请稍候再试！", null);
                e.printStackTrace();
            } catch (IOException e) {
                application.speakNow("读取文件失败，请稍候再试！", null);
                e.printStackTrace();
            } catch (JSONException e) {
                application.speakNow("文件解析失败，请稍候再试！", null);
                e.printStackTrace();
            }
        }
        return -1;
    }

    private int executeDownloadUnzip(final Activity activity) {
        DOWNLOAD_DMAPP_CONTENT_LEN = 0;
        DOWNLOAD_DMAPP_DONE_LEN = 1;
        String urlString = null;

        final AutomationApplication application = (AutomationApplication) activity.getApplication();
        for (int i = 5; i > 0; i--) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(System.getProperty("market.url", "http://www.vendor.example/post/") + "getDownloadUrl.do");
            try {
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String jsonStr = EntityUtils.toString(response.getEntity());
                    JSONArray jsonArr = JSON.parseArray(jsonStr);
                    urlString = jsonArr.getJSONObject(0).getString("url");
                    break;
                }
            } catch (final Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
        if (urlString == null) {
            application.speakNow("下载失败，请检查网络后再试！", null);
            return -1;
        }
        String pathString = "示例软件/" + urlString.substring(urlString.lastIndexOf("/"));
        int result = -1;
        for (int i = 5; i > 0; i--) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpGet httpget = new HttpGet(urlString);
            {
                File folder = null;
                HttpResponse response = null;
                FileOutputStream fos = null;
                InputStream is = null;
                try {
                    folder = new File(Environment.getExternalStorageDirectory(), pathString);
                    if (folder.exists()) {
                        // resume a partial download
                        httpget.addHeader("Range", "bytes=" + (int) folder.length() + "-");
                    } else {
                        File pathParentPath = folder.getParentFile();
                        pathParentPath.mkdirs();
                    }
                    response = httpclient.execute(httpget);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_PARTIAL_CONTENT) {
                        if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                            ZipUtil.unzipFile(folder, folder.getParent());
                            result = 0;
                            break;
                        } else {
                            continue;
                        }
                    }
                    Header contentLength = response.getFirstHeader("Content-Length");
                    if (contentLength != null) {
                        DOWNLOAD_DMAPP_CONTENT_LEN = Integer.valueOf(contentLength.getValue());
                    }
                    fos = new FileOutputStream(folder, statusCode == HttpStatus.SC_PARTIAL_CONTENT);
                    is = response.getEntity().getContent();
                    byte[] buffer = new byte[10240];
                    int length;
                    long start = System.currentTimeMillis();
                    while ((length = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, length);
                        DOWNLOAD_DMAPP_DONE_LEN += length;
                        if (DOWNLOAD_DMAPP_CONTENT_LEN > DOWNLOAD_DMAPP_DONE_LEN && System.currentTimeMillis() - start > 5000) {
                            application.speakNow("已下载百分之" + (int) (DOWNLOAD_DMAPP_DONE_LEN / (float) DOWNLOAD_DMAPP_CONTENT_LEN * 100), null);
                            start = System.currentTimeMillis();
                        }
                    }
                    ZipUtil.unzipFile(folder, folder.getParent());
                    result = 0;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        DOWNLOAD_DMAPP_CONTENT_LEN = 0;
        DOWNLOAD_DMAPP_DONE_LEN = 0;
        if (result == -1) {
            application.speakNow("读取文件失败，请检查储存卡空间和网络后再试！", null);
        }
        return result;
    }

    private int executeJsonTask(final SessionManager session, int scheduleItemId) {
        String srcJsionStr = JSON.toJSONString(this, false);
        int result = session.requestJsonAction(srcJsionStr, null);
        // for these types a request result of 0 is reported as -1, any other result as 0
        switch (getType()) {
            case judgeCondition: {
                if (result != 0)
                    return 0;
                return -1;
            }
            case waitingForActivityUntilTimeout: {
                if (result != 0)
                    return 0;
                return -1;
            }
        }
        return result;
    }

    public static GenericTaskItem judgeNodeExist(String jsonStrKeyNode) {
        return GenericTaskItem.judgeCondition(jsonStrKeyNode, null);
    }

    public static GenericTaskItem judgeCondition(String jsonStrKeyNode, Map<IfCluster, String> ifClusters, int... indexPath) {
        GenericTaskItem item = new GenericTaskItem(TaskType.judgeCondition);
        CmdNode srcCmdNode = JSON.parseObject(jsonStrKeyNode, CmdNode.class);
        CmdNode destCmdNode = srcCmdNode.keyNode();

        CmdIfThen cmdIfThen = new CmdIfThen();
        destCmdNode.setCmdIfThen(cmdIfThen);
        if (ifClusters != null) {
            cmdIfThen.setIfClusters(ifClusters);
        }

        if (indexPath != null && indexPath.length > 0) {
            cmdIfThen.setIndexPath(indexPath);
        }

        item.setParameter(JSON.toJSONString(srcCmdNode));
        return item;
    }

    public static GenericTaskItem ifThenElse(GenericTaskItem condItems, List<GenericTaskItem> thenItems, List<GenericTaskItem> elseItems) {
        GenericTaskItem item = new GenericTaskItem(TaskType.ifThenElse);
        item.setCondItem(condItems);
        item.setDelayAfterRun(500);

        if (thenItems != null && !thenItems.isEmpty()) {
            item.setThenItems(thenItems);
        }

        if (elseItems != null && !elseItems.isEmpty()) {
            item.setElseItems(elseItems);
        }
        return item;
    }

    public static GenericTaskItem clickNode(String jsonStrScrollNode, String jsonStrKeyNode, int... indexPath) {
        CmdNode scrollNode = JSON.parseObject(jsonStrScrollNode, CmdNode.class);
        scrollNode.setChildCount(Integer.MAX_VALUE);
        scrollNode.AddChild(JSON.parseObject(jsonStrKeyNode, CmdNode.class));
        return clickNode(JSON.toJSONString(scrollNode), null, null, true, indexPath);
    }

    public static GenericTaskItem clickNode(String jsonStrKeyNode, int... indexPath) {
        return clickNode(jsonStrKeyNode, null, null, true, indexPath);
    }

    public static GenericTaskItem clickNode(String jsonStrKeyNode, Map<IfCluster, String> ifClusters, int[] indexPathRec, boolean clickOrNot, int... actionIndexPath) {
        GenericTaskItem item = new GenericTaskItem(TaskType.performActionWithNode);
        CmdNode srcCmdNode = JSON.parseObject(jsonStrKeyNode, CmdNode.class);
        CmdNode destCmdNode = srcCmdNode.keyNode();

        CmdIfThen cmdIfThen = new CmdIfThen();
        if (indexPathRec != null) {
            cmdIfThen.setIndexPath(indexPathRec);
        }
        destCmdNode.setCmdIfThen(cmdIfThen);

        CmdAction clickAction = new CmdAction(ActionType.clickAction);
        if (actionIndexPath != null && actionIndexPath.length > 0) {
            List<Integer> indexs = new ArrayList<>();
            for (int i = 0; i < actionIndexPath.length; i++) {
                indexs.add(actionIndexPath[i]);
            }
            clickAction.setParameters(JSON.toJSONString(indexs));
        }

        if (clickOrNot) {
            cmdIfThen.AddThenAction(clickAction);
        } else {
            cmdIfThen.AddElseAction(clickAction);
        }

        if (ifClusters != null) {
            cmdIfThen.setIfClusters(ifClusters);
        }
        item.setParameter(JSON.toJSONString(srcCmdNode));
        return item;
    }

    public static GenericTaskItem clickSwitch(String jsonStrKeyNode, int[] indexPathRec, boolean clickOrNot, int... actionIndexPath) {
        Map<IfCluster, String> ifClusters = new HashMap<>();
        ifClusters.put(IfCluster.isChecked, "");
        return clickNode(jsonStrKeyNode, ifClusters, indexPathRec, clickOrNot, actionIndexPath);
    }

    public static GenericTaskItem waittingNode(String jsonStrKeyNode, int timeout) {
        GenericTaskItem item = new GenericTaskItem(TaskType.waitingForNodeUntilTimeout);
        CmdNode srcCmdNode = JSON.parseObject(jsonStrKeyNode, CmdNode.class);
        srcCmdNode.setMsTimeout(timeout);
        item.setParameter(JSON.toJSONString(srcCmdNode));
        return item;
    }

    public static GenericTaskItem back() {
        GenericTaskItem item = new GenericTaskItem(TaskType.globalActionBack);
        item.setDelayAfterRun(500);
        return item;
    }

    public static GenericTaskItem scrollBackwardUntil(String nodeJsonStr) {
        GenericTaskItem item = new GenericTaskItem(TaskType.scrollBackwardUntil);
        item.setParameter(nodeJsonStr);
        item.setDelayAfterRun(500);
        return item;
    }

    public static GenericTaskItem launchActivity(String activityClassName, String pkgName, String action, String... categorys) {
        GenericTaskItem item = new GenericTaskItem(TaskType.launchActivity);
        item.setAction(action);
        item.setClassName(activityClassName);
        item.setPkgName(pkgName);
        if (categorys != null) {
            for (String category : categorys) {
                item.addCategory(category);
            }
        }
        item.setDelayAfterRun(1000);
        return item;
    }

    public static GenericTaskItem launchActivity(String activityClassName, String pkgName, int flags) {
        GenericTaskItem item = new GenericTaskItem(TaskType.launchActivity);
        item.setClassName(activityClassName);
        item.setPkgName(pkgName);
        item.setFlags(flags);
        item.setDelayAfterRun(1000);
        return item;
    }

    public static GenericTaskItem launchActivity(String action) {
        GenericTaskItem item = new GenericTaskItem(TaskType.launchActivity);
        item.setAction(action);
        item.setDelayAfterRun(1000);
        return item;
    }

    //ifThenElse应用实例, 如果节点存在则查找并点击节点
    public static GenericTaskItem clickNodeIfExists(String keyNode, int... actionIndexPath) {
        GenericTaskItem condItem = GenericTaskItem.judgeNodeExist(keyNode);
        List<GenericTaskItem> items = new ArrayList<>();
        items.add(GenericTaskItem.clickNode(keyNode, actionIndexPath));

        return GenericTaskItem.ifThenElse(condItem, items, null);
    }

    public static GenericTaskItem clickNodeIfExists(String scrollBackwardJsonStr) {
        return new GenericTaskItem(TaskType.scrollBackwardUntil, scrollBackwardJsonStr);
    }

    //ifThenElse应用实例, 如果节点存在则查找并执行动作
    public static GenericTaskItem performNodeIfExists(String keyNodeJSonStr) {
        GenericTaskItem condItem = GenericTaskItem.judgeNodeExist(keyNodeJSonStr);
        List<GenericTaskItem> items = new ArrayList<>();
        items.add(new GenericTaskItem(TaskType.performActionWithNode, keyNodeJSonStr));

        return GenericTaskItem.ifThenElse(condItem, items, null);
    }

    public static GenericTaskItem setText(String keyNodeJSonStr, String text) {
        GenericTaskItem item = new GenericTaskItem(TaskType.performActionWithNode);
        CmdNode srcCmdNode = JSON.parseObject(keyNodeJSonStr, CmdNode.class);
        CmdIfThen cmdIfThen = new CmdIfThen();
        srcCmdNode.setCmdIfThen(cmdIfThen);
        cmdIfThen.AddThenAction(new CmdAction(ActionType.setText, text));

        item.setParameter(JSON.toJSONString(srcCmdNode));
        return item;
    }

    public static GenericTaskItem swipeNode(String keyNodeJSonStr, float x, float y, int span) {
        GenericTaskItem item = new GenericTaskItem(TaskType.performActionWithNode);
        CmdNode srcCmdNode = JSON.parseObject(keyNodeJSonStr, CmdNode.class);
        CmdIfThen cmdIfThen = new CmdIfThen();
        srcCmdNode.setCmdIfThen(cmdIfThen);
        CmdAction swipeAction = new CmdAction(ActionType.swipeAction);

        swipeAction.setParameters(JSON.toJSONString(new float[]{x, y, span}));
        cmdIfThen.AddThenAction(swipeAction);

        item.setParameter(JSON.toJSONString(srcCmdNode));
        item.setDelayAfterRun(600);
        return item;
    }

    public static GenericTaskItem installDMApps(String filePath) {
        GenericTaskItem item = new GenericTaskItem(TaskType.installDMApps, filePath);
        item.setDelayAfterRun(500);
        return item;
    }
}
