package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;

@RunWith(RobolectricTestRunner.class)
public class AccountMoreJobsTest {

    private final AppFixture f = new AppFixture();

    @After
    public void close() {
        f.close();
    }

    @Test
    public void changeNicknameAndLoginPhone() throws Exception {
        String phone = f.bossAtHome("六号店");
        String second = AppFixture.newPhone();
        String fresh = AppFixture.newPhone();
        f.run("tap 设置", "tap 个人信息", "tap 昵称", "type 小王", "tap 确定");
        f.run("tap 设置密保手机", "tap 获取登录账号验证码", "tap 确定", "tap 输入登录账号验证码",
                "type {sms:" + phone + "}", "tap 确定", "tap 密保手机", "type " + second, "tap 确定",
                "tap 获取密保手机验证码", "tap 确定", "tap 输入密保手机验证码", "type {sms:" + second + "}", "tap 确定", "tap 确定");
        System.out.println(f.run("tap 确定"));
        System.out.println(f.run("tap 更换登录手机号"));
        System.out.println(f.run("tap 获取安全验证码"));
        System.out.println(f.run("tap 确定", "tap 输入安全验证码", "type {sms:" + phone + "}", "tap 确定",
                "tap 输入新登录手机号码", "type " + fresh, "tap 确定", "tap 获取验证码"));
        System.out.println(f.run("tap 确定", "tap 输入新手机验证码", "type {sms:" + fresh + "}", "tap 确定"));
        System.out.println(f.run("tap 确定"));
        System.out.println(f.run("tap 确定"));
        System.out.println(f.run("type 手机号码 = " + fresh, "type 密码 = 123456", "tap 登录"));
        System.out.println(f.run("tap 设置", "tap 个人信息"));
    }

    @Test
    public void oldLoginActivity() throws Exception {
        String phone = f.bossAtHome("七号店");
        f.host.close();
        f.open("LoginActivity");
        System.out.println(f.run("tap 使用其他账号登录"));
        System.out.println(f.run("tap 登录"));
        System.out.println(f.run("tap 手机号码"));
    }
}
