package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.WeChatHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;

/** J35–J38: the WeChat official account's customer chat and broadcasts, as the boss runs them from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class WeChatJobsTest {

    private AppFixture f;
    private String phone;

    /** Registers a boss through the app, opens a store, and lands on its home screen; returns the phone. */
    static String bossAtHome(AppFixture f) throws Exception {
        String phone = AppFixture.newPhone();
        f.open(null);
        f.run("tap 同意", "tap 注册", "tap checkbox", "type 手机号码 = " + phone, "tap 发送验证码", "wait 500",
                "type 密码 = 123456", "type 验证码 = {sms:" + phone + "}", "tap 注册", "wait 1000");
        f.run("tap 开店", "tap 店名", "type 测试店", "key ENTER", "tap 店面电话", "type " + phone, "key ENTER",
                "tap 店面地址", "tap 浙江省", "tap 杭州市", "tap 西湖区", "type 文三路1号", "key ENTER");
        assertShows(f.run("tap 确认开店", "wait 1000"), "HomeActivity", "交班");
        return phone;
    }

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        phone = bossAtHome(f);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** J35: a follower's message shows in the customer list; choosing the customer opens the chat with it. */
    @Test
    public void chatWithFollower() throws Exception {
        WeChatHandlers.followerWrites(f.server, phone, "o-1", "小王", "请问周末营业吗");
        String screen = f.run("tap 微信客服", "wait 800");
        assertShows(screen, "WeChatCustomerServerActivity", "小王");
        screen = f.run("tap 小王", "wait 800");
        assertShows(screen, "WxKfMsgAlertActivity", "小王：请问周末营业吗", "发送文字消息");
    }

    /** J37: the month's broadcast count (none yet) shown, then a broadcast sent. */
    @Test
    public void broadcastCounted() throws Exception {
        String screen = f.run("tap 微信营销", "wait 800");
        assertShows(screen, "您本月已经发送公众号消息0条");
        screen = f.run("tap 微信群发", "type 新品上市", "key ENTER", "wait 800");
        assertShows(screen, "发送成功");
    }
}
