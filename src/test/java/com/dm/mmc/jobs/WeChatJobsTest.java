package com.dm.mmc.jobs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.dm.mmc.MMCUtil;

import java.io.File;
import java.nio.file.Files;

import stub.server.MiniProgramHandlers;
import stub.server.WeChatHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The WeChat official account's customer chat and broadcasts, as the boss runs them from the home screen. */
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

    /** The device's media library: an image put into it gets a content address (Robolectric's own decodes no file). */
    @Implements(MediaStore.Images.Media.class)
    public static class MediaLibrary {
        @Implementation
        protected static String insertImage(ContentResolver cr, String imagePath, String name, String description) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.TITLE, name);
            return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v).toString();
        }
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

    /**
     * A follower's message shows in the customer list; choosing the customer opens the chat with it. The boss
     * answers with a text in Chinese (an empty one is refused), a photo from the phone and a voice message; the chat
     * shows all three afterwards.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures decode as on the device (a voice recording is none)
    public void chatWithFollower() throws Exception {
        String screen = f.run("wechat 小王 请问周末营业吗", "tap 微信客服", "wait 800");
        assertShows(screen, "WeChatCustomerServerActivity", "小王");
        screen = f.run("tap 小王", "wait 800");
        assertShows(screen, "WxKfMsgAlertActivity", "小王：请问周末营业吗", "发送文字消息");
        assertShows(f.run("tap 发送文字消息", "key ENTER"), "toast: 输入内容不能为空");
        assertShows(f.run("tap 取消", "tap 发送文字消息", "type 您好，周末照常营业", "key ENTER"), "toast: 发送成功！");
        f.run("tap 发送图片", "wait", "tap 图库", "tap IMG_20261216_093000.jpg");
        assertShows(f.act("tap 发送"), "toast: 图片发送成功!");
        assertShows(f.run("tap 小王", "wait", "tap 发送语音消息", "hold 2000"), "toast: 发送成功！");
        assertShows(f.run("back", "tap 小王", "wait"), "我：语音消息，请点击播放。", "我：图片消息，请点击查看。", "我：您好，周末照常营业");
        // each opens again from the server: the picture in the viewer, the voice (kept as recorded) in the player
        assertShows(f.run("tap 我：图片消息，请点击查看。", "wait"), "ShowWXImageActivity", "image:");
        screen = f.run("back", "tap 我：语音消息，请点击播放。", "wait");
        assertFalse(screen, screen.contains("多媒体文件已失效"));
        File[] voice = f.activity().getCacheDir().listFiles((d, n) -> n.endsWith(".amr"));
        assertEquals(1, voice.length);
        byte[] mp3 = Files.readAllBytes(voice[0].toPath());
        assertTrue((mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0); // an MP3 frame
        assertShows(f.run("back", "wait"), "小王 | 已读，", "，语音消息 | 删除聊天记录");
    }

    /** The month's broadcast count (none yet) shown, then a broadcast sent. */
    @Test
    public void broadcastCounted() throws Exception {
        String screen = f.run("tap 微信营销", "wait 800");
        assertShows(screen, "您本月已经发送公众号消息0条");
        screen = f.run("tap 微信群发", "type 新品上市", "key ENTER", "wait 800");
        assertShows(screen, "发送成功");
    }

    /** The boss switches member names in WeChat messages off and on (the server keeps it), and a chat alert off. */
    @Test
    public void wechatNameShownAndAlertSwitched() throws Exception {
        f.run("tap 设置", "tap 老板", "wait");
        String screen = f.act("tap 微信消息显示会员姓名");
        assertShows(screen, "toast: 切换成功", "微信消息显示会员姓名 | 不显示");
        assertShows(f.act("tap 微信消息显示会员姓名"), "微信消息显示会员姓名 | 显示");
        screen = f.run("tap 微信客服设置", "wait");
        assertShows(screen, "声音提醒 | 开", "弹窗提醒 | 关");
        assertShows(f.run("tap 声音提醒"), "toast: 已关闭", "声音提醒 | 关");
        assertShows(f.run("back", "tap 微信客服设置", "wait"), "声音提醒 | 关");
    }

    /** The store's QR code, fetched from the address the server gives, is shown, then shared from a copy in DCIM. */
    @Test
    @Config(shadows = MediaLibrary.class)
    public void storeQrShownAndShared() throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        String screen = f.run("tap 设置", "tap 微信二维码", "wait");
        assertShows(screen, "微信公众号二维码", "button: 分享");
        f.run("tap 分享");
        Intent chooser = f.host.outside.get(f.host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/"));
        byte[] shared = Files.readAllBytes(new File(dcim, "微信公众号.jpg").toPath());
        assertArrayEquals(Files.readAllBytes(MMCUtil.getWxqr(f.activity()).toPath()), shared);
        assertEquals("PNG", new String(shared, 1, 3, "ISO-8859-1"));
    }

    /**
     * The WeChat settings stay closed until an official account is bound; then the boss lets members join by
     * WeChat, adds (keyword required), edits and deletes a keyword reply, and sets the catch-all reply, which the
     * server keeps across a restart.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void wechatSettingsAndAutoReplies() throws Exception {
        f.run("tap 设置", "tap 老板", "wait");
        String screen = f.run("tap 微信设置", "wait 500");
        assertShows(screen, "微信消息显示会员姓名");
        assertFalse(screen.contains("允许微信办卡"));
        WeChatHandlers.officialAccount(f.server, phone, "gh_1", "欢迎光临");
        f.host.close();
        f.open(null);
        screen = f.run("tap 设置", "tap 老板", "wait", "tap 微信设置", "wait");
        assertShows(screen, "允许微信办卡 | 不允许", "微信欢迎语 | 欢迎光临");
        assertShows(f.run("tap 允许微信办卡", "wait"), "允许微信办卡 | 允许");
        f.run("tap 自动回复", "tap 添加");
        assertShows(f.act("tap 确定"), "toast: 关键词不能为空");
        f.run("tap 关键词", "type 营业时间", "tap 确定", "tap 自动回复内容", "type 每天9点到21点", "tap 确定");
        assertShows(f.run("tap 确定", "wait"), "row 1/2: 营业时间 | 每天9点到21点");
        f.run("tap 营业时间", "tap 回复内容", "type 每天9点到22点", "tap 确定");
        assertShows(f.run("tap 修改", "wait"), "row 1/2: 营业时间 | 每天9点到22点");
        assertShows(f.run("tap 营业时间", "tap 删除", "wait"), "row 1/1: 添加");
        f.run("back", "tap 无匹配时回复", "tap 万用回复内容", "type 稍后回复您", "tap 确定");
        assertShows(f.run("tap 添加", "wait"), "无匹配时回复 | 稍后回复您");
        f.host.close();
        f.open(null);
        screen = f.run("tap 设置", "tap 老板", "wait", "tap 微信设置", "wait");
        assertShows(screen, "允许微信办卡 | 允许", "无匹配时回复 | 稍后回复您");
    }

    /** Binds a mini-program to the boss's account and restarts the app, which logs in again with it. */
    private void withMiniProgram() throws Exception {
        MiniProgramHandlers.bind(f.server, phone);
        f.host.close();
        f.open(null);
    }

    /** A paid order and a refund request wait; the boss takes the paid one, which leaves the pending list. */
    @Test
    public void miniProgramOrderConfirmed() throws Exception {
        long tomorrow = System.currentTimeMillis() + 86400000L;
        MiniProgramHandlers.customerOrders(f.server, phone, "张三", "13800000009", "洗剪吹套餐", 2, 98f, tomorrow, false);
        MiniProgramHandlers.customerOrders(f.server, phone, "李四", "13800000008", "染发套餐", 1, 198f, tomorrow, true);
        withMiniProgram();
        f.run("tap 小程序订单管理", "wait", "tap 待处理订单", "wait");
        String screen = f.run("tap 确定", "wait");
        assertShows(screen, "张三先生 | 2人，洗剪吹套餐，13800000009", "待退款，", "李四先生 | 1人，染发套餐");
        screen = f.run("tap 张三先生", "wait");
        assertShows(screen, "接受订单接单", "号码 | 13800000009，张三先生", "内容 | 洗剪吹套餐");
        assertShows(f.run("tap 接受订单接单"), "确认要接单吗？");
        screen = f.act("tap 确定");
        assertShows(screen, "toast: 操作成功！", "row 1/1: 待退款");
    }

    /** A refund request turned down needs a reason, which the order's log then shows. */
    @Test
    public void miniProgramRefundRejectedWithReason() throws Exception {
        long tomorrow = System.currentTimeMillis() + 86400000L;
        MiniProgramHandlers.customerOrders(f.server, phone, "李四", "13800000008", "染发套餐", 1, 198f, tomorrow, true);
        withMiniProgram();
        f.run("tap 小程序订单管理", "wait", "tap 待处理订单", "wait", "tap 确定", "wait", "tap 李四先生", "wait");
        String screen = f.run("tap 拒绝订单退款", "wait");
        assertShows(screen, "请填写拒绝原因");
        assertShows(f.act("key ENTER"), "toast: 输入内容不能为空", "请填写拒绝原因");
        screen = f.run("type 已经服务", "key ENTER");
        assertShows(screen, "toast: 未查询到订单", "row 2/4: 待处理订单");
        assertShows(f.run("tap 订单查询", "wait"), "待使用，", "李四先生");
        screen = f.run("tap 李四先生", "wait", "tap 订单日志", "wait");
        assertShows(screen, "李四，申请退款", "拒绝退款：已经服务");
    }

    /** A customer's review of an order is listed with its score; the boss's reply is kept and shown with it. */
    @Test
    public void miniProgramReviewReplied() throws Exception {
        reviewedOrder();
        String screen = f.run("tap 小程序订单管理", "wait", "tap 订单评价", "wait");
        assertShows(screen, "评分：全部", "张三，服务很好");
        screen = f.run("tap 张三", "wait");
        assertShows(screen, "4分 | 服务很好", "回复订单评价 | 无", "洗剪吹套餐，2.0次");
        f.run("tap 回复订单评价", "type 谢谢光临", "tap 确定");
        assertShows(f.run("tap 确定", "wait"), "评分：全部", "张三，服务很好");
        assertShows(f.run("tap 张三", "wait"), "回复订单评价 | 谢谢光临");
    }

    /** Picking today as the start day in the date picker still lists a review made earlier today. */
    @Test
    public void miniProgramReviewFromPickedStartDay() throws Exception {
        reviewedOrder();
        com.dm.mmc.cache.PreferenceCache.setSimpleTimeSelector(f.activity(), false);
        java.util.Calendar today = java.util.Calendar.getInstance();
        f.run("tap 小程序订单管理", "wait", "tap 订单评价", "wait", "tap 开始日期",
                "type 请输入年，内容不能为空 = " + today.get(java.util.Calendar.YEAR),
                "type 请输入月，内容不能为空 = " + (today.get(java.util.Calendar.MONTH) + 1),
                "type 请输入日，内容不能为空 = " + today.get(java.util.Calendar.DATE));
        assertShows(f.run("tap 确定", "wait"), "张三，服务很好");
    }

    /** 张三's order of today, reviewed with a score of 80, on the account's mini-program. */
    private void reviewedOrder() throws Exception {
        int order = MiniProgramHandlers.customerOrders(f.server, phone, "张三", "13800000009", "洗剪吹套餐", 2, 98f,
                System.currentTimeMillis(), false);
        MiniProgramHandlers.customerComments(f.server, order, 80, "服务很好");
        withMiniProgram();
    }
}
