package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;

/** Account, login, stores and membership (jobs J01–J08), through the app's own screens and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    /** Registers phone through the register screen (password 123456), then logs out to the login screen. */
    private String registered() throws Exception {
        String phone = AppFixture.newPhone();
        f.open(null);
        f.run("tap 同意", "tap 注册", "type 手机号码 = " + phone, "tap checkbox", "tap 发送验证码",
                "type 密码 = 123456", "type 验证码 = {sms:" + phone + "}", "tap 注册", "tap 退出登录");
        return phone;
    }

    /** Issue 9: register (code from the server's log), log in through LoginFragment, open a store, land at home. */
    @Test
    public void registerLoginAndOpenStoreLandsOnHome() throws Exception {
        f.bossAtHome("测试小店");
        assertShows(f.act("show"), "== HomeActivity | title: 测试小店 ==", "tab: 首页 [selected]");
    }

    /** J01: logging out from the settings returns to the login screen without logging in again; a restart logs in by itself. */
    @Test
    public void logoutReturnsToLoginAndRestartLogsInAutomatically() throws Exception {
        f.bossAtHome("一号店");
        f.act("tap 设置");
        String screen = f.act("tap 退出登录");
        assertShows(screen, "== Login3rdActivity", "button: 登录");
        f.host.close();
        assertShows(f.open(null), "== HomeActivity | title: 一号店 ==");
    }

    /** J01 rules: empty phone or password, a wrong password and an unregistered phone do not log in. */
    @Test
    public void loginRefusesEmptyFieldsWrongPasswordAndUnknownPhone() throws Exception {
        String phone = registered();
        assertShows(f.run("type 手机号码 = ", "tap 登录"), "toast: 电话号码不能为空，请输入电话号码");
        assertShows(f.run("type 手机号码 = " + phone, "type 密码 = 111111", "tap 登录"), "text: 密码错误", "== Login3rdActivity");
        f.act("tap 确定");
        assertShows(f.run("type 手机号码 = 13999999999", "type 密码 = 123456", "tap 登录"), "该手机号码尚未注册");
        f.act("tap 确定");
        assertShows(f.run("type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录"), "== DMFragmentActivity", "row 1/4: 开店");
    }

    /** J02: the forgotten password is reset with the SMS code; the new one logs in. */
    @Test
    public void forgottenPasswordIsResetWithSmsCode() throws Exception {
        String phone = registered();
        f.run("tap 忘记密码", "type 手机号码 = " + phone, "tap checkbox", "tap 发送验证码", "type 密码 = 654321",
                "type 验证码 = {sms:" + phone + "}");
        assertShows(f.act("tap 重设密码"), "toast: 密码重设成功！", "button: 登录");
        assertShows(f.run("type 手机号码 = " + phone, "type 密码 = 654321", "tap 登录"), "row 1/4: 开店");
    }

    /** J02 rules: no code without the policy ticked or with a bad phone; a wrong code, a taken or unknown phone fail. */
    @Test
    public void registerAndResetRefuseBadInput() throws Exception {
        String phone = registered();
        f.run("tap 注册", "type 手机号码 = " + phone);
        assertShows(f.act("tap 发送验证码"), "toast: 您必须先同意《用户隐私政策》后才能获取短信验证码！");
        f.act("tap checkbox");
        assertShows(f.run("type 手机号码 = 12345", "tap 发送验证码"), "toast: 请输入正确的手机号码！");
        assertShows(f.run("type 手机号码 = " + phone, "tap 发送验证码"), "该手机号码已经被注册");
        String fresh = AppFixture.newPhone();
        f.run("type 手机号码 = " + fresh, "tap 发送验证码", "type 密码 = 123456", "type 验证码 = 000000");
        assertShows(f.act("tap 注册"), "验证码错误", "button: 注册");
        f.run("up", "tap 忘记密码", "type 手机号码 = 13999999998", "tap checkbox");
        assertShows(f.act("tap 发送验证码"), "toast: 该手机号码尚未注册,无法使用重置密码功能");
        assertShows(f.run("type 手机号码 = " + phone, "tap 重设密码"), "toast: 请输入修改后的密码!");
        assertFalse(f.act("show").contains("密码重设成功"));
    }
}
