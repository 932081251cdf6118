package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;

/** J24-J34: work orders, technician queue, rooms and reservations, run as a boss from the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class WorkJobsTest {

    private AppFixture f;
    private int zhang;
    private int li;

    @Before
    public void setUp() {
        f = new AppFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** A boss account with one store, stored on the server, logged in through the login screen. */
    private String home() throws Exception {
        String phone = AppFixture.newPhone();
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"老板\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        WorkHandlers.put(f.server, "store", "{\"shopName\":\"测试店\",\"cloudId\":" + account + ",\"ownerId\":" + account
                + ",\"vdate\":" + (System.currentTimeMillis() + 86400000L * 365) + "}");
        WorkHandlers.put(f.server, "service", "{\"name\":\"足疗\",\"item\":\"足疗\",\"price\":100,\"duration\":60}");
        zhang = WorkHandlers.put(f.server, "employee", "{\"name\":\"张三\",\"item\":\"张三\",\"role\":\"EMPLOYEE\",\"sn\":\"1\"}");
        li = WorkHandlers.put(f.server, "employee", "{\"name\":\"李四\",\"item\":\"李四\",\"role\":\"EMPLOYEE\",\"sn\":\"2\"}");
        return login(phone);
    }

    /** Starts the app afresh and logs in with that phone and password 123456. */
    private String login(String phone) throws Exception {
        f.open(null);
        return f.run("tap 同意", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait");
    }

    /** An account of its own for employee 张三 (password 123456); returns its phone. */
    private String zhangAccount() {
        String phone = AppFixture.newPhone();
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"张三\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        WorkHandlers.set(f.server, "employee", zhang, "accountId", account);
        return phone;
    }

    /** Opens an order: service, count, employee, turn type, confirm, then all staff start. */
    private String openOrder() throws Exception {
        return f.run("tap 开单", "tap 足疗", "tap 1.0次", "tap 1号张三，空闲", "tap 轮钟", "tap 确认开单");
    }

    @Test
    public void j24OpenWorkOrderAndStartAllStaff() throws Exception {
        home();
        AppFixture.assertShows(openOrder(), "开单成功，是否要所有员工马上上钟？");
        AppFixture.assertShows(f.act("tap 确定"), "所有员工上钟成功", "HomeActivity");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "order", WorkHandlers.last(f.server, "order")).contains("\"cdate\""));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"busy\":true"));
    }

    @Test
    public void j25AddClockThenDeleteOrderKeepingQueuePlace() throws Exception {
        home();
        openOrder();
        f.act("tap 确定");
        assertShows(f.run("tap 工单管理", "tap 张三，足疗", "tap 批量加钟", "tap 1次"), "修改成功");
        assertShows(f.act("tap 确定"), "张三，足疗轮钟1次，加钟1次", "剩余120分钟");
        int order = WorkHandlers.last(f.server, "order");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "order", order).contains("\"assignType\":\"ADD\""));
        assertShows(f.run("tap 张三，足疗", "tap 删除"), "确定要删除该工单吗？");
        assertShows(f.act("tap 确定"), "是否将员工 张三 放到排钟顺序原来位置");
        assertShows(f.act("tap 确定"), "删除成功", "HomeActivity");
        org.junit.Assert.assertNull(WorkHandlers.get(f.server, "order", order));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"busy\":false"));
    }

    @Test
    public void j27QueueReorderStopAndTurnCount() throws Exception {
        home();
        assertShows(f.run("tap 排队", "wait"), "张三 | 空闲，轮钟0圈，序号1", "李四 | 空闲，轮钟0圈，序号2");
        assertShows(f.run("tap 李四", "tap 移至首位"), "提交成功", "李四 | 空闲，轮钟0圈，序号1", "张三 | 空闲，轮钟0圈，序号2");
        assertShows(f.run("tap 张三", "tap 停排"), "设置为停排成功！", "张三 | 轮钟0圈，序号2，停排");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"leaved\":true"));
        assertShows(f.run("tap 李四", "tap 修改圈数", "type 3", "tap 确定"), "修改圈数成功!", "李四 | 空闲，轮钟3圈，序号1");
    }

    @Test
    public void explore() throws Exception {
        home();
        String phone = zhangAccount();
        openOrder();
        System.out.println("XXX" + f.act("tap 取消"));
        System.out.println("XXX" + login(phone));
        System.out.println("XXX" + f.run("tap 上下钟管理", "wait"));
    }
}
