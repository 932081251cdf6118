package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.alibaba.fastjson.JSON;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;

/** The cash on duty, store income and expenses, staff pay, as the boss runs them from the home screen. */
/* A tall screen lays out every row, so "tap 补充" finds the button row rather than "补充金额". */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {

    private AppFixture f;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        WeChatJobsTest.bossAtHome(f);
    }

    @After
    public void tearDown() {
        f.close();
    }

    private String supply(String money, String password) throws Exception {
        return f.run("tap 补充现金", "tap 补充金额", "type " + money, "key ENTER",
                "tap 当班人员密码", "type " + password, "key ENTER", "tap 补充");
    }

    /** The boss tops up the cash on duty; opened again from home, the server's record holds it. */
    @Test
    public void shiftCashSupplied() throws Exception {
        f.run("tap 交班", "wait 500");
        assertShows(supply("500", "123456"), "补充营业额成功");
        f.run("back", "wait 200");
        String screen = f.run("tap 交班", "wait 500", "tap 补充现金");
        assertShows(screen, "剩余金额 | 500元");
        // the balance after the top-up follows the amount typed
        assertShows(f.run("tap 补充金额", "type 50", "key ENTER"), "补充后剩余金额 | 550元");
    }

    /** Top-up rules: no amount, then a wrong password of the one on duty, leave the cash as it was. */
    @Test
    public void shiftSupplyRefusedWithoutAmountOrWithWrongPassword() throws Exception {
        f.run("tap 交班", "wait 500");
        String screen = f.run("tap 补充现金", "tap 当班人员密码", "type 654321", "key ENTER", "tap 补充");
        assertShows(screen, "补充金额不能为0");
        screen = f.run("tap 补充金额", "type 50", "key ENTER", "tap 补充");
        assertShows(screen, "你输入的密码有误");
        assertShows(f.run("back", "tap 取消", "tap 剩余金额"), "剩余金额 | 0元");
    }
    /** An income-and-expense type added (a name is required), then a record of that type (type and amount required). */
    @Test
    public void balanceItemAndRecord() throws Exception {
        f.run("tap 收支管理", "tap 收支类型管理", "wait 300", "tap 添加收支类型");
        assertShows(f.act("tap 确认添加"), "名称不能为空");
        String screen = f.run("tap 名称", "type 房租", "key ENTER", "tap 确认添加", "wait 500");
        assertShows(screen, "房租");
        f.run("back", "tap 添加收支", "wait 300");
        assertShows(f.act("tap 确认添加"), "类型不能为空");
        f.run("tap 类型", "wait 300", "tap 房租", "wait 300");
        assertShows(f.act("tap 确认添加"), "金额不能为空");
        f.run("tap 金额", "type 300", "key ENTER");
        assertShows(f.act("tap 确认添加"), "添加成功", "添加收支");
    }

    /** Posts form fields to an api path of the server with the given token and the app's store, as the app's requests go. */
    private String post(String token, String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("token=" + (token == null ? "" : token)
                + "&storeid=" + PreferenceCache.getCurrentStoreIdStr(org.robolectric.RuntimeEnvironment.getApplication()));
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(f.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        String answer = out.toString("UTF-8");
        AppFixture.assertShows(answer, "\"code\":200");
        return answer;
    }

    /** A cashier of the store whose record is bound to an account of its own (password 654321), as the app's screens post them; its id. */
    private int boundCashier(String name) throws Exception {
        String phone = AppFixture.newPhone();
        post(null, "api/sms/verifycode.do", "mobile", phone, "ct", "0");
        String token = JSON.parseObject(post(null, "api/auth/register.do", "login", phone, "password",
                MMCUtil.getMD5passwd("654321"), "code", f.server.lastSmsCode(phone))).getJSONObject("object").getString("token");
        int id = JSON.parseObject(post(MemCache.getToken(), "api/employee/create.do", "employee",
                "{\"sn\":\"1\",\"name\":\"" + name + "\",\"role\":\"CASHIER\",\"tel\":\"" + phone + "\"}"))
                .getJSONObject("object").getIntValue("id");
        post(null, "api/sms/verifycode.do", "mobile", phone, "ct", "1");
        post(token, "api/employee/bind.do", "mobile", phone, "code", f.server.lastSmsCode(phone));
        return id;
    }

    /** The boss hands over 300 of 500 to a cashier (the cashier's own password), then withdraws 100 with it. */
    @Test
    public void shiftHandedOverToCashierThenWithdrawn() throws Exception {
        int cashier = boundCashier("小刘");
        f.run("tap 交班", "wait 500");
        supply("500", "123456");
        f.run("back", "wait 200", "tap 交班", "wait 500", "tap 交班", "tap 提取金额", "type 200", "key ENTER",
                "tap 提取人员", "wait 500", "tap 小刘", "wait 200", "tap 提取人员密码", "type 654321", "key ENTER");
        assertShows(f.act("tap 交班"), "交接班成功");
        assertEquals(300f, JSON.parseObject(post(MemCache.getToken(), "api/employee/query.do", "id", "" + cashier))
                .getJSONObject("object").getFloatValue("cash"), 0);
        f.run("wait 300", "tap 提取现金", "tap 提取金额", "type 100", "key ENTER", "tap 提取人员", "wait 500", "tap 小刘",
                "wait 200", "tap 提取人员密码", "type 654321", "key ENTER");
        assertShows(f.act("tap 提取"), "提取营业额成功");
        assertShows(f.run("wait 300", "tap 补充现金"), "剩余金额 | 100元");
    }

    /** A prepayment for this month, then the month's pay (base pay and a monthly bonus, less the prepayment) paid and logged. */
    @Test
    public void wagesPrepaidThenPaidAndLogged() throws Exception {
        technicianXiaoZhang();
        post(MemCache.getToken(), "api/addminus/create.do", "addminus", "{\"name\":\"全勤奖\",\"type\":\"ALL_STUFF_PER_MONTH\",\"value\":200}");
        String month = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.CHINA).format(new java.util.Date());
        f.run("tap 预支工资管理", "wait 300", "tap 添加预支工资", "tap 选择员工", "wait 300", "tap 小张",
                "tap 预支月份", "tap 本月", "tap 预支金额", "type 500", "key ENTER");
        assertShows(f.act("tap 确认添加"), "添加成功");
        assertShows(f.run("back", "tap 预支工资管理", "wait 300"),
                "小张，" + month.substring(0, 4) + "年" + Integer.parseInt(month.substring(4)) + "月，工资预提金额：500元");
        String screen = f.run("back", "tap 工资发放管理", "tap 本月", "wait 300");
        assertShows(screen, "小张，当月工资：3200元，已发工资：0元，待发工资：2700元", "基础工资：3000元，预提工资：500元",
                "加项：200元");
        assertShows(f.run("tap 小张", "tap 发放工资", "wait 300"), "发放金额 | 2700元");
        assertShows(f.act("tap 确定"), "发放成功！");
        assertShows(f.run("tap 确定", "wait 300"), "小张，当月工资：3200元，已发工资：2700元，待发工资：0元");
        assertShows(f.run("tap 小张", "wait 300"), "小张，" + month + "工资2700元");
    }

    /** An amount typed to the cent is paid to the cent (2.10 as 210 cents, not 209). */
    @Test
    public void wagesPaidToTheCent() throws Exception {
        technicianXiaoZhang();
        f.run("tap 工资发放管理", "tap 本月", "wait 300", "tap 小张", "tap 发放工资", "wait 300",
                "tap 发放金额", "type 2.10", "key ENTER");
        assertShows(f.act("tap 确定"), "发放成功！");
        assertShows(f.run("tap 确定", "wait 300"), "小张，当月工资：3000元，已发工资：2.1元，待发工资：2997.9元");
    }

    /** Back from the pay screen, picked from an employee's pay-or-log choice, shows the wages list, not the choice. */
    @Test
    public void wagesPayScreenLeftBackToTheList() throws Exception {
        technicianXiaoZhang();
        f.run("tap 工资发放管理", "tap 本月", "wait 300", "tap 小张", "tap 发放工资", "wait 300");
        assertShows(f.run("back", "wait 300"), "小张，当月工资：3000元，已发工资：0元，待发工资：3000元");
    }

    /** 小张, a technician whose position pays 3000 a month. */
    private void technicianXiaoZhang() throws Exception {
        int title = JSON.parseObject(post(MemCache.getToken(), "api/title/create.do", "title",
                "{\"name\":\"技师\",\"salary\":3000}")).getJSONObject("object").getIntValue("id");
        // the position goes as "titleid", as the employee screen sends it
        post(MemCache.getToken(), "api/employee/create.do", "titleid", String.valueOf(title), "employee",
                "{\"sn\":\"2\",\"name\":\"小张\",\"role\":\"TECHNICIAN\"}");
    }
}
