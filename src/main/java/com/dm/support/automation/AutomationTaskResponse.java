/*
 * Models the server's automation reply: a code (200 marks a usable cache), result text, and the
 * task data carried as a JSON string in object. getTaskData rewrites another app's names in that
 * string to this app's name, package and login activity, then parses it.
 */
package com.dm.support.automation;

import com.alibaba.fastjson.JSON;

public class AutomationTaskResponse {

    private static final String USE_MODEL_APP_NAME = "点明语音";
    private static final String USE_MODEL_APP_PACKAGE_NAME = "com.elvator.dmvoice";
    private static final String USE_MODEL_APP_MAIN_ACTIVITY = "com.elvator.dmvoice.MainActivity";

    private static final String APP_NAME = "点明云记账";
    private static final String APP_PACKAGE_NAME = "com.dm.mmc";
    private static final String APP_MAIN_ACTIVITY = "com.dm.ui.activity.Login3rdActivity";

    protected AutomationTaskResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    /**
     * A null object gives an AutomationTaskData whose groups are all null.
     */
    public AutomationTaskData getTaskData() {
        if (object == null) {
            return new AutomationTaskData();
        }
        // The activity name is replaced before the package name because it starts with that
        // package; in the other order "com.elvator.dmvoice.MainActivity" would become
        // "com.dm.mmc.MainActivity" and no longer match. The patterns are regular expressions, so
        // each dot matches any character.
        String data = object.replaceAll(USE_MODEL_APP_NAME, APP_NAME)
                .replaceAll(USE_MODEL_APP_MAIN_ACTIVITY, APP_MAIN_ACTIVITY)
                .replaceAll(USE_MODEL_APP_PACKAGE_NAME, APP_PACKAGE_NAME)
                .replaceAll("点明设置", APP_NAME);
        return JSON.parseObject(data, AutomationTaskData.class);
    }

    private int code;
    private String result;
    private String object;

    @Override
    public String toString() {
        return "AutomationTaskResponse{" +
                "code=" + code +
                ", result='" + result + '\'' +
                ", object='" + object + '\'' +
                '}';
    }
}
