package com.dm.mmc.jobs;

import android.app.NotificationManager;
import android.content.Context;

import com.dm.common.AsyncMemCacheUtils;
import com.elvator.push.PushDb;
import com.elvator.push.PushMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stub.server.NoticeHandlers;
import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notices, announcements, help and feedback; push notifications and sync. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /** The boss publishes an announcement from Settings (empty fields refused), reads it back, then the system notices. */
    @Test
    public void announcementPublishAndRead() throws Exception {
        f.bossAtHome("公告店");
        assertShows(f.run("tap 设置", "tap 公告"), "DMFragmentActivity", "发布公告");
        assertShows(f.run("tap 发布公告", "tap 发布"), "toast: 公告标题不能为空");
        assertShows(f.run("tap 公告标题", "type 明天休息", "tap 确定", "tap 发布"), "toast: 公告内容不能为空");
        String s = f.run("tap 公告内容", "type 全店明天休息一天", "tap 确定", "tap 发布");
        assertShows(s, "toast: 发布成功", "明天休息 | 全店明天休息一天");
        assertShows(f.run("tap 明天休息", "tap 查看"), "公告标题 | 明天休息", "公告内容 | 全店明天休息一天");
        assertShows(f.run("back", "back", "back", "tap 系统通知"), "toast: 当前没有系统公告信息");
    }

    /**
     * The update log and the support staff come from the vendor; the boss calls support, submits feedback
     * (an empty one refused), reads About and the bundled instructions down to a function's help text.
     */
    @Test
    public void helpFeedbackAndAbout() throws Exception {
        NoticeHandlers.vendor(f.server, "update", "type", "LOG", "ut", 13, "vc", 144, "version", "1.4.44", "content", "新增首页菜单设置");
        NoticeHandlers.vendor(f.server, "contractme", "name", "客服小王", "tel", "4008001234");
        f.bossAtHome("帮助店");
        assertShows(f.run("tap 设置", "tap 更新日志"), "1.4.44 | 新增首页菜单设置");
        assertShows(f.run("back", "tap 联系我们", "tap 客服小王"), "客服小王 | 4008001234");
        android.content.Intent call = f.host.outside.get(f.host.outside.size() - 1);
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:4008001234", call.getDataString());
        assertShows(f.run("back", "tap 意见反馈", "tap 提交反馈", "tap 确定"), "内容不能为空");
        String s = f.run("type 打印机连不上", "tap 确定", "tap 确定");
        assertShows(s, "toast: 提交问题成功", "打印机连不上 | ");
        assertShows(f.run("back", "tap 关于"), "关于店务管家", "版本 ");
        assertShows(f.run("back", "tap 使用说明"), "登录与开店 | 第一次使用");
        assertShows(f.run("tap 功能说明", "tap 打印机"), "== ContentShowActivity", "先在手机的蓝牙设置中配对打印机");
    }

    /**
     * The push poller stores what the push peer sends; a Umeng push of each kind posts a
     * notification whose intent leads HomeActivity to its screen; the store heartbeat reloads the
     * employees another device changed.
     */
    @Test
    public void pushOpensItsScreen() throws Exception {
        NoticeHandlers.publish(f.server, "系统维护通知");
        f.bossAtHome("推送店");
        List<PushMessage> stored = PushDb.getContent();
        assertEquals("系统维护通知", stored.get(stored.size() - 1).getContent());

        int store = AsyncMemCacheUtils.getCurrentStore().getId();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertShows(f.act("push workorder"), "notification: workorder | workorder");
        assertShows(f.act("tap notification workorder"), "toast: 没有找到需要完成的工单");

        assertShows(f.act("push mporder {\"storeId\":" + store + "}"), "toast: 您有新的小程序订单", "notification: mporder");
        assertShows(f.act("tap notification mporder"), "== DMFragmentActivity", "待处理订单包括待接单和待退款的订单");

        // a boss hears of every store's orders, each store on its own notification; a push of no known kind posts nothing
        assertShows(f.act("push mporder {\"storeId\":" + (store + 100) + "}"), "toast: 您有新的小程序订单");
        int posted = shadowOf(nm).size();
        f.act("push other");
        assertEquals(posted, shadowOf(nm).size());

        // a beat, another device adds an employee, the next beat tells the app to reload its employees
        f.run("back", "tap 排队", "wait 12000");
        WorkHandlers.put(f.server, "employee", "{\"sn\":\"9\",\"name\":\"阿强\",\"role\":\"EMPLOYEE\"}");
        assertShows(f.act("wait 12000"), "阿强");
    }
}
