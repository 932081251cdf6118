package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;

/** More of the account jobs through the app's own screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountMoreJobsTest {

    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /**
     * The nickname is changed; the login phone is changed with a code to the current phone and one to the new
     * phone (a security phone must be set first); the app logs out, the old phone no longer logs in, the new one does
     * (the keep-alive notification names the account by its new nickname) and the account the server hands out
     * carries the new phone and nickname.
     */
    @Test
    public void changeNicknameAndLoginPhone() throws Exception {
        String phone = f.bossAtHome("六号店");
        String second = AppFixture.newPhone();
        String fresh = AppFixture.newPhone();
        f.run("tap 设置", "tap 个人信息", "tap 昵称", "type 小王");
        assertShows(f.act("tap 确定"), "row 1/13: 昵称 | 小王", "toast: 修改成功");
        assertShows(f.act("tap 更换登录手机号"), "您还没有设置密保手机号码，请先设置密保手机号码！");
        f.run("tap 确定", "tap 设置密保手机", "tap 获取登录账号验证码", "tap 确定", "tap 输入登录账号验证码",
                "type {sms:" + phone + "}", "tap 确定", "tap 密保手机", "type " + second, "tap 确定",
                "tap 获取密保手机验证码", "tap 确定", "tap 输入密保手机验证码", "type {sms:" + second + "}", "tap 确定",
                "tap 确定", "tap 确定");
        assertShows(f.act("tap 更换登录手机号"), "row 1/7: 登录手机号码或密保号码 | " + phone);
        f.run("tap 获取安全验证码", "tap 确定", "tap 输入安全验证码", "type {sms:" + phone + "}", "tap 确定",
                "tap 输入新登录手机号码", "type " + fresh, "tap 确定", "tap 获取验证码", "tap 确定",
                "tap 输入新手机验证码", "type {sms:" + fresh + "}", "tap 确定");
        assertShows(f.act("tap 确定"), "登录手机号已更换，请重新登录");
        assertShows(f.act("tap 确定"), "== Login3rdActivity", "button: 登录");
        assertShows(f.run("type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录"), "该手机号码尚未注册");
        f.act("tap 确定");
        assertShows(f.run("type 手机号码 = " + fresh, "type 密码 = 123456", "tap 登录"), "== HomeActivity | title: 六号店 ==",
                "notification: 点明云记账 | 当前登录帐号:小王");
        assertShows(f.run("tap 设置", "tap 个人信息"), "row 1/13: 昵称 | 小王", "row 3/13: 登录账号 | " + fresh);
    }

    /**
     * The older entry LoginActivity (LoginListFragment) logs in with the remembered account, and with another
     * account typed in: a wrong password is refused, the right one lands on the store's home.
     */
    @Test
    public void olderLoginActivityLogsInBossWithStore() throws Exception {
        String phone = f.bossAtHome("七号店");
        f.host.close();
        assertShows(f.open("LoginActivity"), "== LoginActivity", "row 1/6: 登录(" + phone + ")", "row 2/6: 使用其他账号登录");
        assertShows(f.act("tap 登录(" + phone + ")"), "== HomeActivity | title: 七号店 ==");
        f.host.close();
        f.open("LoginActivity");
        assertShows(f.act("tap 使用其他账号登录"), "row 1/3: 电话", "row 2/3: 密码 | 未输入");
        f.run("tap 电话", "type " + phone, "tap 确定", "tap 密码", "type 111111", "tap 确定");
        assertShows(f.act("tap 登录"), "toast: 密码错误", "== LoginActivity");
        f.run("tap 密码", "type 123456", "tap 确定");
        assertShows(f.act("tap 登录"), "== HomeActivity | title: 七号店 ==");
    }

    /** On LoginActivity a login refused for an unknown phone logs in once the phone is corrected, the password kept. */
    @Test
    public void olderLoginActivityRetriesWithTypedPassword() throws Exception {
        String phone = f.bossAtHome("八号店");
        f.host.close();
        f.open("LoginActivity");
        f.run("tap 使用其他账号登录", "tap 电话", "type 13999999997", "tap 确定", "tap 密码", "type 123456", "tap 确定");
        assertShows(f.act("tap 登录"), "该手机号码尚未注册");
        f.run("tap 电话", "type " + phone, "tap 确定");
        assertShows(f.act("tap 登录"), "== HomeActivity | title: 八号店 ==");
    }
}
