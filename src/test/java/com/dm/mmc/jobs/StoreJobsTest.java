package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Stores and membership: opening and switching stores, joining one, reviewing applications. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /**
     * From the login screen: registers a new phone, and asks to join the boss's shop (the SMS bind fails with a wrong
     * code, so the application form opens); returns the new phone, waiting for the answer.
     */
    private String applied(String bossPhone, String shop) throws Exception {
        String phone = AppFixture.newPhone();
        f.run("tap 注册", "type 手机号码 = " + phone, "tap checkbox", "tap 发送验证码", "type 密码 = 123456",
                "type 验证码 = {sms:" + phone + "}", "tap 注册", "tap 加入店面", "type " + bossPhone, "tap 确定", "tap " + shop,
                "tap 获取验证码", "tap 验证码", "type 000000", "tap 确定");
        assertShows(f.act("tap 确定"), "toast: 验证码错误", "row 7/7: 确认加入");
        assertShows(f.act("tap 确认加入"), "toast: 姓名不能为空,请输入姓名");
        f.run("tap 姓名", "type 张三", "tap 确定", "tap 电话", "type " + phone, "tap 确定", "tap 确认加入");
        assertShows(f.act("tap 确定"), "toast: 已向老板发出加入申请,请耐心等待老板回复！", "撤销加入申请 | " + shop);
        return phone;
    }

    /** An employee applies to join a store, waits (also after logging in again), and withdraws the application. */
    @Test
    public void employeeAppliesWaitsAndWithdraws() throws Exception {
        String boss = f.bossAtHome("三号店");
        f.run("tap 设置", "tap 退出登录");
        applied(boss, "三号店");
        f.host.close();
        assertShows(f.open(null), "撤销加入申请 | 三号店");
        f.act("tap 撤销加入申请");
        assertShows(f.act("tap 确定"), "toast: 撤销成功", "row 2/4: 加入店面");
        f.run("tap 退出登录", "type 手机号码 = " + boss, "type 密码 = 123456", "tap 登录", "tap 设置", "tap 店面管理");
        assertFalse(f.act("tap 员工加入申请").contains("张三"));
    }

    /** The boss sees the application, refuses it, and deletes it; the applicant is no longer waiting. */
    @Test
    public void bossRefusesAndDeletesApplication() throws Exception {
        String boss = f.bossAtHome("四号店");
        f.run("tap 设置", "tap 退出登录");
        applied(boss, "四号店");
        f.run("back", "type 手机号码 = " + boss, "type 密码 = 123456", "tap 登录", "tap 设置", "tap 店面管理");
        assertShows(f.act("tap 员工加入申请"), "row 1/1: 张三");
        f.run("tap 张三", "tap 拒绝");
        assertShows(f.act("tap 确定"), "toast: 申请处理成功");
        f.run("tap 张三", "tap 删除");
        assertShows(f.act("tap 确定"), "toast: 删除成功");
        assertShows(f.act("tap 员工加入申请"), "list: (empty)");
    }

    /** A boss opens a second store, switches to it from the menu, and deletes it in chain-store management. */
    @Test
    public void bossOpensSecondStoreSwitchesAndDeletesIt() throws Exception {
        f.bossAtHome("总店");
        f.run("tap More options", "tap 开店");
        assertShows(f.act("tap 确认开店"), "toast: 店名不能为空,请输入店名！");
        f.run("tap 店名", "type 分店", "tap 确定");
        assertShows(f.act("tap 确认开店"), "toast: 店面电话号码不能为空,请输入店面电话号码！");
        f.run("tap 店面电话", "type 01077776666", "tap 确定");
        assertShows(f.act("tap 确认开店"), "toast: 开店成功！", "== HomeActivity | title: 总店 ==");
        assertShows(f.act("tap More options"), "menu: 分店 | 开店");
        assertShows(f.act("tap 分店"), "== HomeActivity | title: 分店 ==");
        f.run("tap 设置", "tap 老板");
        assertShows(f.act("tap 连锁店管理"), "row 1/3: 总店", "row 2/3: 分店");
        f.run("tap 分店", "tap 修改店面信息", "tap 店面电话", "type 01066665555", "tap 确定");
        assertShows(f.act("tap 确认修改"), "toast: 修改成功", "row 2/3: 分店");
        f.run("tap 总店", "tap 删除店面", "tap 确定", "type 999999");
        assertShows(f.act("tap 确定"), "toast: 密码不正确");
        f.run("tap 删除店面", "tap 确定", "type 123456");
        assertShows(f.act("tap 确定"), "toast: 删除成功！", "row 1/2: 分店");
    }

    /** Posts a form to the stand-in with the logged-in app's token and store, as MmcAsyncPostDialog does. */
    private void post(String path, String field, String json) throws Exception {
        String body = "token=" + java.net.URLEncoder.encode(com.dm.mmc.cache.MemCache.getToken(), "UTF-8") + "&storeid="
                + com.dm.mmc.cache.PreferenceCache.getCurrentStoreIdStr(org.robolectric.RuntimeEnvironment.getApplication())
                + "&" + field + "=" + java.net.URLEncoder.encode(json, "UTF-8");
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(f.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes("UTF-8"));
        String answer = new String(c.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(answer, answer.contains("\"code\":200"));
    }

    /**
     * The boss accepts the application as a new employee (title seeded as the title screen posts it), the
     * applicant logs in as that employee, leaves the store, and joins again by the SMS code sent to its phone.
     */
    @Test
    public void bossAcceptsApplicationEmployeeLeavesAndRejoinsByCode() throws Exception {
        String boss = f.bossAtHome("六号店");
        post("api/title/create.do", "title", "{\"name\":\"技师\",\"deduct\":\"FIXED_DEDUCT_PER_SERVICE\",\"data\":\"{}\"}");
        f.run("tap 设置", "tap 退出登录");
        String phone = applied(boss, "六号店");
        f.run("back", "type 手机号码 = " + boss, "type 密码 = 123456", "tap 登录", "tap 设置", "tap 店面管理",
                "tap 员工加入申请", "tap 张三", "tap 同意");
        assertShows(f.act("tap 添加员工"), "员工姓名 | 张三", "电话 | " + phone);
        f.run("tap 员工职位", "tap 技师");
        assertShows(f.act("tap 确认添加"), "toast: 申请处理成功");
        f.run("back", "back", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456");
        assertShows(f.act("tap 登录"), "row 1/13: 下钟管理");
        f.run("tap 个人信息", "tap 退出店面");
        assertShows(f.act("tap 确定"), "row 2/4: 加入店面");
        f.run("tap 加入店面", "type " + boss, "tap 确定", "tap 六号店", "tap 获取验证码", "tap 验证码",
                "type {sms:" + phone + "}", "tap 确定");
        assertShows(f.act("tap 确定"), "toast: 绑定成功");
    }
}
