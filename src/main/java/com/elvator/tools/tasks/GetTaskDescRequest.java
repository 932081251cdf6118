package com.elvator.tools.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class GetTaskDescRequest implements IPhoneCheckRequest {

    private final TaskDescCommParam mParam;

    private final File localFile = new File(Environment.getExternalStorageDirectory(), "elvator/autocheckconfiguration.dat");
    private final File versionFile = new File(Environment.getExternalStorageDirectory(), "elvator/autocheckconfiguration.ver");

    /**
     * 获取任务描述文件listener
     */
    public interface IGetTaskDescRequestListener {

        /**
         * 任务描述获取完毕
         *
         * @param result 任务描述
         */
        void onResult(GetTaskDescResponse result);
    }

    public GetTaskDescRequest(Context context) {
        mParam = TaskDescCommParam.newInstance(context);
    }

    @Override
    public HttpRequestBase getDataRequest() {
        HttpPost httpRequest = new HttpPost(IPhoneCheckRequest.URL_GET_TASK_DESC);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // 构造通用参数
        params.add(new BasicNameValuePair("manufacture", mParam.getManufacture()));
        params.add(new BasicNameValuePair("product", mParam.getProduct()));
        params.add(new BasicNameValuePair("installerVC", String.valueOf(mParam.getInstallerVersion())));
        params.add(new BasicNameValuePair("settingVC", String.valueOf(mParam.getSettingsVersion())));
        params.add(new BasicNameValuePair("systemManagerVC", String.valueOf(mParam.getSystemManagerVersion())));

        try {
            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return httpRequest;
    }

    @Override
    public HttpRequestBase getVersionRequest() {
        return new HttpGet(IPhoneCheckRequest.URL_GET_VERSION);
    }

    private int getLastVersionCode() {

        int ret = -1;

        String httpResp = getHttpResponse(getVersionRequest());
        if (!TextUtils.isEmpty(httpResp)) {
            JSONObject jsonObject = JSON.parseObject(httpResp);
            ret = jsonObject.getIntValue("result");
            if(localFile.exists()) {
                localFile.setLastModified(System.currentTimeMillis());
            }
        }

        return ret;
    }

    public GetTaskDescResponse doInBackground() {

        GetTaskDescResponse ret = null;

        int localVersionCode = -1;
        if(versionFile.exists()) {
            try {
                BufferedReader r = new BufferedReader(new FileReader(versionFile));
                String str = r.readLine();
                r.close();
                localVersionCode = Integer.valueOf(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int lastVersionCode = 0;
        long lastModified = localFile.lastModified();
        if(localFile.exists()) {
            // the cached copy is trusted for one day before the server version is checked again
            if(System.currentTimeMillis() > lastModified &&
                    System.currentTimeMillis() - lastModified < 24 * 60 * 60 * 1000) {
                lastVersionCode = localVersionCode;
            } else {
                lastVersionCode = getLastVersionCode();
            }
            if(localVersionCode >= lastVersionCode) {
                try {
                    BufferedReader r = new BufferedReader(new FileReader(localFile));
                    String str = null;
                    StringBuilder data = new StringBuilder();
                    while( (str = r.readLine()) != null) {
                        data.append(str);
                    }
                    r.close();
                    return JSON.parseObject(data.toString(), GetTaskDescResponse.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if(lastVersionCode <= 0 || localVersionCode >= lastVersionCode) {
            lastVersionCode = getLastVersionCode();
        }

        String httpResp = getHttpResponse(getDataRequest());
        if (!TextUtils.isEmpty(httpResp)) {
            ret = JSON.parseObject(httpResp, GetTaskDescResponse.class);
        }

        if (ret == null) {

            ret = new GetTaskDescResponse();
            if (TextUtils.isEmpty(httpResp)) {
                ret.setCode(1500);
                ret.setResult("网络异常！");
            } else {
                ret.setCode(1500);
                ret.setResult("JSON解析出错");
            }
        } else {
            try {
                if (!localFile.getParentFile().exists()) {
                    localFile.getParentFile().mkdirs();
                }
                FileWriter w = new FileWriter(localFile);
                w.append(httpResp);
                w.flush();
                w.close();
                w = new FileWriter(versionFile);
                w.append(String.valueOf(Math.max(lastVersionCode, localVersionCode)));
                w.flush();
                w.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    private String getHttpResponse(HttpRequestBase request) {
        String httpResp = null;

        try {
            HttpParams params = new BasicHttpParams();
            DefaultHttpClient client = new DefaultHttpClient(params);
            HttpResponse httpResponse = client.execute(request);
            httpResp = EntityUtils.toString(httpResponse.getEntity());
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return httpResp;
    }

    private List<IndependentTask> getInstallTasks() {

        GetTaskDescResponse response = doInBackground();
        if (response != null) {
            if (response.getCode() == 200) {
                String result = response.getObject();
                if (!TextUtils.isEmpty(result)) {
                    GetTaskDescResponse.ResultObjec resultObjec = JSON.parseObject(result, GetTaskDescResponse.ResultObjec.class);
                    GetTaskDescResponse.ResultTasksList installerObj = JSON.parseObject(resultObjec.getInstallerTasks(), GetTaskDescResponse.ResultTasksList.class);
                    return installerObj.getTasks();
                }
            }
        }
        return null;
    }

    @SuppressLint("SdCardPath")
    public IndependentTask getInstallTask() {
        try {
            String curBuildKey = Util.getBuildKey();
            if(curBuildKey.startsWith("Xiaomi") ||
                    curBuildKey.startsWith("HUAWEI") ||
                    curBuildKey.startsWith("OPPO")) {
                IndependentTask installTask = null;
                List<IndependentTask> taskList = getInstallTasks();
                if(taskList != null) {
                    for(IndependentTask task : taskList) {
                        if(task.getLoopId() == Conditions.IS_DM_INPUT_METHOD_INSTALLED) {
                            String taskstr = JSON.toJSONString(task);
                            installTask = JSON.parseObject(taskstr, IndependentTask.class);
                            try {
                                installTask.getTaskItems().remove(0);
                            } catch (Throwable t) {

                            }
                            break;
                        }
                    }
                }
                if(installTask != null) {
                    return installTask;
                }
                installTask = JSON.parseObject(JSON.toJSONString(taskList.get(0)), IndependentTask.class);
                try {
                    installTask.getTaskItems().remove(0);
                } catch (Throwable t) {

                }
                return installTask;
            }
        } catch (Throwable t) {

        }
        return null;
    }


    public List<IndependentTask> getAllTasks() {
        GetTaskDescResponse response = doInBackground();
        if (response.getCode() == 200) {
            String result = response.getObject();
            if (!TextUtils.isEmpty(result)) {
                List<IndependentTask> resTaskList = new ArrayList<IndependentTask>();

                GetTaskDescResponse.ResultObjec resultObjec = JSON.parseObject(result, GetTaskDescResponse.ResultObjec.class);
                //获取设置任务和系统管理任务 两个任务列表

                GetTaskDescResponse.ResultTasksList settingsObj = JSON.parseObject(resultObjec.getSettingTasks(),
                        GetTaskDescResponse.ResultTasksList.class);
                resTaskList.addAll(settingsObj.getTasks());

                GetTaskDescResponse.ResultTasksList systemManagerObj = JSON.parseObject(resultObjec.getSystemManagerTasks(),
                        GetTaskDescResponse.ResultTasksList.class);
                resTaskList.addAll(systemManagerObj.getTasks());
                android.util.SparseArray<List<IndependentTask>> taskTypeListMap = Conditions.groupTasks(resTaskList);
                return taskTypeListMap.get(Conditions.GID_DMVOICE);
            }
        }
        return null;
    }

}
