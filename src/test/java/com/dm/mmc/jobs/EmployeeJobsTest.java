package com.dm.mmc.jobs;

import org.junit.After;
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

/** An employee logs in with its own account and opens its self-service items (prepayments, payslips). */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class EmployeeJobsTest {

    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    /** Posts form fields to an api path of the server with the given token and the app's store, as the app's requests go. */
    private String post(String token, String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("token=" + (token == null ? "" : URLEncoder.encode(token, "UTF-8"))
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
        assertShows(answer, "\"code\":200");
        return answer;
    }

    /** The boss prepays and pays an employee bound to its own account; logged in, it sees only its own records. */
    @Test
    public void employeeSeesOwnPrepaymentsAndPayslips() throws Exception {
        f.bossAtHome("七号店");
        String boss = MemCache.getToken();
        int title = JSON.parseObject(post(boss, "api/title/create.do", "title",
                "{\"name\":\"技师\",\"salary\":3000}")).getJSONObject("object").getIntValue("id");
        String phone = AppFixture.newPhone();
        post(null, "api/sms/verifycode.do", "mobile", phone, "ct", "0");
        String token = JSON.parseObject(post(null, "api/auth/register.do", "login", phone, "password",
                MMCUtil.getMD5passwd("654321"), "code", f.server.lastSmsCode(phone))).getJSONObject("object").getString("token");
        String employee = JSON.parseObject(post(boss, "api/employee/create.do", "employee",
                "{\"sn\":\"1\",\"name\":\"小王\",\"role\":\"EMPLOYEE\",\"tel\":\"" + phone + "\",\"title\":{\"id\":" + title
                        + ",\"name\":\"技师\"}}")).getJSONObject("object").getString("id");
        post(null, "api/sms/verifycode.do", "mobile", phone, "ct", "1");
        post(token, "api/employee/bind.do", "mobile", phone, "code", f.server.lastSmsCode(phone));
        String month = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.CHINA).format(new java.util.Date());
        // the boss's prepayment form posts the loan with the employee's id beside it; pay goes out in cents
        post(boss, "api/loan/create.do", "employeeid", employee, "loan",
                "{\"month\":" + month + ",\"money\":500,\"employee\":{\"id\":" + employee + ",\"name\":\"小王\"}}");
        post(boss, "api/employeePayRoll/send.do", "employeeId", employee, "month", month, "money", "250000",
                "paymentid", "1", "payTime", "" + System.currentTimeMillis());
        // another employee's prepayment is not this employee's to see
        String other = JSON.parseObject(post(boss, "api/employee/create.do", "employee",
                "{\"sn\":\"2\",\"name\":\"小李\",\"role\":\"EMPLOYEE\"}")).getJSONObject("object").getString("id");
        post(boss, "api/loan/create.do", "employeeid", other, "loan",
                "{\"month\":" + month + ",\"money\":300,\"employee\":{\"id\":" + other + ",\"name\":\"小李\"}}");
        // a sale of 3 goods by this employee (12 commission), as GoodSaleAction posts it (the seller as the line's operator)
        post(boss, "api/expense/sell.do", "expense", "{\"majorPaymentId\":-1,\"majorPaymentValue\":90,\"supplyExpenses\":[{\"goodId\":1,"
                + "\"gname\":\"艾草贴\",\"goodCount\":3,\"price\":90,\"commission\":12,\"employeeId\":" + employee + ",\"ename\":\"小王\","
                + "\"operator\":{\"id\":" + employee + ",\"name\":\"小王\"}}]}");
        // a member's recharge that both employees recommended (10 each), as the recharge screen posts its referrers
        int member = stub.server.WorkHandlers.put(f.server, "customer", "{\"name\":\"张三\",\"money\":0}");
        post(boss, "api/customer/charge.do", "id", "" + member, "money", "300", "paymentid", "-1",
                "referid", "[" + employee + "," + other + "]", "commission", "10");
        // a deduction of this month for this employee, dated the 1st as the add/minus form sends it
        post(boss, "api/addminus/create.do", "addminus", "{\"name\":\"迟到扣款\",\"type\":\"SINGLE_STUFF_CURRENT_MONTH\","
                + "\"value\":-20,\"employeeId\":" + employee + "}", "month", month + "01");
        f.run("tap 设置", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 654321");
        assertShows(f.act("tap 登录"), "我的预支工资记录", "我的工资单");
        f.act("tap 我的预支工资记录");
        assertShows(f.run("tap 本月", "wait 300"), "row 1/1: 小王，" + month.substring(0, 4) + "年"
                + Integer.parseInt(month.substring(4)) + "月，工资预提金额：500元");
        f.run("back", "tap 我的工资单");
        assertShows(f.run("tap 本月", "wait 300"), "row 1/1: 小王，" + month + "工资2500元");
        f.run("back", "back", "tap 商品销售提成统计");
        assertShows(f.run("tap 今日统计", "wait 300"), "总计：总销售数量3次，总销售提成12.0元", "操作员:小王，");
        f.run("back", "back", "tap 我的服务统计", "tap 本月统计", "wait 300");
        assertShows(f.run("tap 充值提成", "wait 300"), "row 1/1: 张三，");
        assertShows(f.run("back", "tap 办卡提成"), "toast: 没有相关的充值办卡提成记录", "充值提成");
        assertShows(f.run("tap 减项金额", "wait 300"), "row 1/1: 小王，迟到扣款，个别员工单月减项，20元，");
    }
}
