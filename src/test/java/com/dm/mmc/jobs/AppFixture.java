package com.dm.mmc.jobs;

import android.app.Activity;
import stub.host.StartHost;
import stub.host.StartMain;
import stub.server.Server;

import static org.junit.Assert.assertTrue;

/**
 * The app as a user runs it: the backend stand-in, then the start command's host driving the app's own screens.
 * act(line) takes the start command's actions ("tap TEXT", "type FIELD = TEXT", "back", "wait", ...) and returns
 * the screen that it leaves, as the start command prints it.
 */
public class AppFixture {
    public final Server server = Server.start();
    public final StartHost host = new StartHost();
    private static int phones;

    public AppFixture() {
        StartMain.Server.use(server);
    }

    /** Starts the launcher (name null) or the named activity of the manifest. */
    public String open(String name) throws Exception {
        host.open(server.baseUrl(), name);
        return host.screen;
    }

    public String act(String line) throws Exception {
        return host.act(line);
    }

    /** Runs the lines one after the other and returns the last screen. */
    public String run(String... lines) throws Exception {
        String screen = host.screen;
        for (String l : lines) {
            screen = act(l);
        }
        return screen;
    }

    public Activity activity() {
        return host.activity();
    }

    /** A phone number no other account of this server uses. */
    public static String newPhone() {
        return String.format("1390000%04d", ++phones);
    }

    /**
     * Registers a new account through the register screen, logs in and opens a store named shop: the app then
     * shows HomeActivity as that store's boss. Returns the account's phone (its password is "123456").
     */
    public String bossAtHome(String shop) throws Exception {
        String phone = newPhone();
        open(null);
        run("tap 同意", "tap 注册", "type 请输入手机号 = " + phone, "tap 获取验证码");
        run("type 请输入密码 = 123456", "type 确认密码 = {sms:" + phone + "}", "tap 用户协议", "tap 注册");
        return phone;
    }

    public void close() {
        host.close();
        server.stop();
    }

    public static void assertShows(String screen, String... texts) {
        for (String t : texts) {
            assertTrue("screen lacks \"" + t + "\":\n" + screen, screen.contains(t));
        }
    }
}
