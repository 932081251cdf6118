package com.dm.mmc.jobs;

import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, login, stores and membership, through the app's own screens and the backend stand-in. */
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

    /** Register (code from the server's log), log in through LoginFragment, open a store, land at home. */
    @Test
    public void registerLoginAndOpenStoreLandsOnHome() throws Exception {
        f.bossAtHome("测试小店");
        assertShows(f.act("show"), "== HomeActivity | title: 测试小店 ==", "tab: 首页 [selected]");
    }

    /** Logging out from the settings returns to the login screen without logging in again; a restart logs in by itself. */
    @Test
    public void logoutReturnsToLoginAndRestartLogsInAutomatically() throws Exception {
        f.bossAtHome("一号店");
        f.act("tap 设置");
        String screen = f.act("tap 退出登录");
        assertShows(screen, "== Login3rdActivity", "button: 登录");
        f.host.close();
        assertShows(f.open(null), "== HomeActivity | title: 一号店 ==");
    }

    /** Login rules: empty phone or password, a wrong password and an unregistered phone do not log in. */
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

    /** The forgotten password is reset with the SMS code; the new one logs in. */
    @Test
    public void forgottenPasswordIsResetWithSmsCode() throws Exception {
        String phone = registered();
        f.run("tap 忘记密码", "type 手机号码 = " + phone, "tap checkbox", "tap 发送验证码", "type 密码 = 654321",
                "type 验证码 = {sms:" + phone + "}");
        assertShows(f.act("tap 重设密码"), "toast: 密码重设成功！", "button: 登录");
        assertShows(f.run("type 手机号码 = " + phone, "type 密码 = 654321", "tap 登录"), "row 1/4: 开店");
        // the list screen of LoginActivity counts down the wait the server names, then resets to the phone's last six digits
        f.host.close();
        f.open("LoginActivity");
        assertShows(f.run("tap 忘记密码", "type " + phone, "tap 确定"), "秒后点击重新获取验证码");
        assertShows(f.run("type {sms:" + phone + "}", "tap 确定"), "toast: 密码已重置为手机号码后六位数字");
    }

    /** Once the SMS permission the register screen asks for is allowed, the screen watches the texts for the code. */
    @Test
    public void registerWatchesTextsOnceSmsAllowed() throws Exception {
        f.open(null);
        f.run("tap 同意", "tap 注册", "type 手机号码 = " + AppFixture.newPhone(), "tap checkbox", "tap 发送验证码", "wait");
        assertFalse(shadowOf(f.activity().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
    }

    /** Register and reset rules: no code without the policy ticked or with a bad phone; a wrong code, a taken or unknown phone fail. */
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

    /** Forbidding computer login shows in the row and in the security log; the password is changed. */
    @Test
    public void accountSecurityPolicyLogAndPassword() throws Exception {
        String phone = f.bossAtHome("二号店");
        f.run("tap 设置", "tap 个人信息");
        assertShows(f.act("tap 账户有效期"), "剩余365天");
        String id = com.alibaba.fastjson.JSON.parseObject(post("api/auth/getbylogin.do", "login=" + phone))
                .getJSONObject("object").getString("id");
        post("api/account/update.do", "id=" + id + "&account=" + java.net.URLEncoder.encode("{\"leftSms\":10}", "UTF-8"));
        assertShows(f.act("tap 查看短信"), "短信剩余10条");
        f.run("back", "tap 电脑登录");
        assertShows(f.act("tap 确定"), "toast: 禁止电脑登陆成功");
        assertShows(f.act("tap 查看账户日志"), "row 1/2: 禁止电脑登录", "row 2/2: 登录");
        f.run("back", "tap 修改密码", "type 111111");
        assertShows(f.act("tap 确定"), "toast: 密码不正确", "请输入原密码");
        f.run("type 123456", "tap 确定", "type 222222", "tap 确定", "type 333333");
        assertShows(f.act("tap 确定"), "toast: 新密码输入不一致,请重新输入新密码", "请输入新密码");
        f.run("type 222222", "tap 确定", "type 222222");
        assertShows(f.act("tap 确定"), "toast: 修改成功");
        f.run("back", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456");
        assertShows(f.act("tap 登录"), "text: 密码错误");
        f.run("tap 确定", "type 密码 = 222222");
        assertShows(f.act("tap 登录"), "== HomeActivity | title: 二号店 ==");
    }

    /** The security phone is set with a code sent to each phone; a wrong code leaves it unset. */
    @Test
    public void securityPhoneNeedsBothCodes() throws Exception {
        String phone = f.bossAtHome("五号店");
        String second = AppFixture.newPhone();
        f.run("tap 设置", "tap 个人信息", "tap 设置密保手机", "tap 获取登录账号验证码", "tap 确定", "tap 输入登录账号验证码",
                "type {sms:" + phone + "}", "tap 确定", "tap 密保手机", "type " + second, "tap 确定",
                "tap 获取密保手机验证码", "tap 确定", "tap 输入密保手机验证码", "type 000000", "tap 确定");
        assertShows(f.act("tap 确定"), "text: 验证码错误");
        f.run("tap 确定", "tap 输入密保手机验证码", "type {sms:" + second + "}", "tap 确定");
        assertShows(f.act("tap 确定"), "text: 密保手机设置成功");
        f.act("tap 确定");
        assertShows(f.act("tap 查看账户日志"), "row 1/2: 设置密保手机");
    }

    /** Deleting an account needs its password and the SMS code; afterwards the phone can't log in. */
    @Test
    public void deleteAccountWithPasswordAndSmsCode() throws Exception {
        String phone = registered();
        f.run("type 密码 = 123456", "tap 登录", "tap 注销账号", "tap 确定");
        assertShows(f.act("tap 获取验证码"), "toast: 密码不能为空！请输入密码！");
        f.run("tap 密码", "type 123456", "tap 确定", "tap 获取验证码");
        assertShows(f.act("tap 确认注销"), "toast: 验证码不能为空！请输入验证码！");
        f.run("tap 验证码", "type 000000", "tap 确定", "tap 确认注销");
        assertShows(f.act("tap 确定"), "toast: 验证码错误", "row 4/4: 确认注销");
        f.run("tap 获取验证码", "tap 验证码", "type {sms:" + phone + "}", "tap 确定", "tap 确认注销");
        assertShows(f.act("tap 确定"), "== Login3rdActivity");
        f.run("tap 同意", "type 手机号码 = " + phone, "type 密码 = 123456");
        assertShows(f.act("tap 登录"), "该手机号码尚未注册");
    }

    /** A form post to the stand-in's generic engine (the market publishing or withdrawing a version); returns its answer. */
    private String post(String route, String fields) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(f.server.baseUrl() + route).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(fields.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String answer = new String(readAll(c.getInputStream()), java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(answer, answer.contains("\"code\":200"));
        return answer;
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    /** Login offers a newer version; accepting downloads the package and hands it to the installer. */
    @Test
    public void loginOffersUpdateDownloadsAndInstalls() throws Exception {
        String phone = registered();
        String made = post("api/update/create.do", "update=" + java.net.URLEncoder.encode("{\"type\":\"NEW_MOBILE_CLIENT\","
                + "\"vc\":4000,\"version\":\"2.0\",\"note\":\"修复\"}", "UTF-8"));
        String id = com.alibaba.fastjson.JSON.parseObject(made).getJSONObject("object").getString("id");
        try {
            post("api/update/update.do", "id=" + id + "&url=" + java.net.URLEncoder.encode(f.server.baseUrl() + "api/update/query.do?id=" + id, "UTF-8"));
            f.run("type 手机号码 = " + phone, "type 密码 = 123456");
            assertShows(f.act("tap 登录"), "检测到新版本2.0");
            assertShows(f.act("tap 确定"), "toast: 新版本下载成功,开始安装...");
        } finally {
            post("api/update/delete.do", "id=" + id); // the server is shared by the JVM's other tests
        }
    }
}
