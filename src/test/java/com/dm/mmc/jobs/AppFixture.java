package com.dm.mmc.jobs;

import android.app.Activity;
import com.dm.mmc.cache.PreferenceCache;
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
    /**
     * One server for all the tests of a JVM: the app keeps its server url in static fields (the login and logic
     * server urls, the Retrofit clients), as it does for its whole life on a device. Each test uses accounts of its own.
     */
    private static Server shared;
    public final Server server = shared != null ? shared : (shared = Server.start());
    /** The scan-to-pay gateway's stand-in (it answers unpaid); it points the app's "sqb.url" setting at itself. */
    private static final stub.server.PayGateway gateway = stub.server.PayGateway.start();
    public final StartHost host = new StartHost();
    private static int phones;

    public AppFixture() {
        StartMain.Server.use(server);
    }

    /** Starts the launcher (name null) or the named activity of the manifest. */
    public String open(String name) throws Exception {
        // A device starts the app afresh: drop what a previous test's session left in the app's static caches
        // (the app itself clears them the same way at logout) and the preferences of the previous Application.
        PreferenceCache.clearPreference();
        java.lang.reflect.Field sp = PreferenceCache.class.getDeclaredField("sp");
        sp.setAccessible(true);
        sp.set(null, null);
        // the automation config's keeper holds the previous Application's files folder
        java.lang.reflect.Field util = com.dm.support.automation.AutomationTaskFileUtil.class.getDeclaredField("util");
        util.setAccessible(true);
        util.set(null, null);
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
        run("tap 同意", "tap 注册", "type 手机号码 = " + phone, "tap checkbox", "tap 发送验证码",
                "type 密码 = 123456", "type 验证码 = {sms:" + phone + "}");
        // a new account has no role: the app shows the open-or-join list; log out and in again
        assertShows(run("tap 注册"), "开店", "退出登录");
        run("tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456");
        assertShows(act("tap 登录"), "开店");
        run("tap 开店", "tap 店名", "type " + shop, "tap 确定", "tap 店面电话", "type 01088880000", "tap 确定");
        String screen = act("tap 确认开店");
        assertShows(screen, "== HomeActivity | title: " + shop + " ==");
        return phone;
    }

    /** Closes the app; the server stays for the JVM's other tests. */
    public void close() {
        host.close();
    }

    public static void assertShows(String screen, String... texts) {
        for (String t : texts) {
            assertTrue("screen lacks \"" + t + "\":\n" + screen, screen.contains(t));
        }
    }
}
