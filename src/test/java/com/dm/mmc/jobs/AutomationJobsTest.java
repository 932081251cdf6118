package com.dm.mmc.jobs;

import static com.dm.mmc.jobs.AppFixture.assertShows;

import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.AdapterHandlers;

/** Phone automation through the other app's speech service and the adapter host. */
@RunWith(RobolectricTestRunner.class)
public class AutomationJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /**
     * With the accessibility service on (as the host has it), the boss starts the automation: the app binds the speech service, fetches
     * the tasks published for this phone and runs this app's task (its step speaks its hint and asks the service to
     * suspend touch exploration), then says the configuration is done. A task for another maker is not fetched.
     */
    @Test
    public void automationRunsTheFetchedTask() throws Exception {
        AdapterHandlers.publishTask(f.server, "settingTasks", Build.MANUFACTURER, 3,
                "{\"taskId\":1301,\"desc\":\"点明语音开机自启\",\"taskItems\":[{\"type\":\"suspendTouchExplore\","
                        + "\"speakHint\":\"正在设置点明语音自启动\",\"delayAfterRun\":10}]}");
        AdapterHandlers.publishTask(f.server, "settingTasks", "OtherMaker", 4,
                "{\"taskId\":1302,\"desc\":\"点明语音悬浮窗\",\"taskItems\":[{\"type\":\"suspendTouchExplore\","
                        + "\"speakHint\":\"别家手机的步骤\",\"delayAfterRun\":10}]}");
        f.bossAtHome("自动店");
        f.act("tap 设置");
        // each screen prints only the speech and toasts new since the last one
        String s = f.act("tap 自动化适配") + f.act("wait 1500");
        assertShows(s, "正在设置点明云记账自启动", "自动化配置完成");
        org.junit.Assert.assertFalse(s, s.contains("别家手机的步骤"));
    }

    /** An install-apps task (group 12) on a phone without the apps' folder installs nothing and still finishes. */
    @Test
    public void installTaskWithoutApkFolderFinishes() throws Exception {
        AdapterHandlers.publishTask(f.server, "settingTasks", null, 5,
                "{\"taskId\":65548,\"desc\":\"安装点明语音\",\"taskItems\":[{\"type\":\"suspendTouchExplore\","
                        + "\"speakHint\":\"正在安装点明语音\",\"delayAfterRun\":10}]}");
        f.bossAtHome("安装店");
        f.act("tap 设置");
        String s = f.act("tap 自动化适配") + f.act("wait 1500");
        assertShows(s, "正在安装点明云记账", "自动化配置完成");
    }

    /** With the adapter host out of reach, the fetch fails and the boss is told so by the automation's own prompt. */
    @Test
    public void unreachableAdapterIsReported() throws Exception {
        f.bossAtHome("断网店");
        System.setProperty("adapter.url", "http://127.0.0.1:1/");
        f.act("tap 设置");
        String s = f.act("tap 自动化适配") + f.act("wait 1500");
        assertShows(s, "JSON文件解析失败！");
    }
}
