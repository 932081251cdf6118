package com.dm.mmc.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {
    private AppFixture f;
    private String token;
    private String phone;
    private int card;
    private int walkIn;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        phone = f.bossAtHome("小店");
        token = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getString("token");
        JSONObject grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        card = grade.getIntValue("id");
        walkIn = post("api/grade/create.do", "grade", "{\"name\":\"非会员\",\"cardType\":\"NORMAL\",\"readonly\":1}")
                .getJSONObject("object").getIntValue("id");
        post("api/customer/create.do", "customer", "{\"name\":\"李四\",\"serial\":\"1002\",\"tel\":\"13800000002\",\"money\":10,"
                + "\"bonus\":0,\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}");
        post("api/service/create.do", "service", "{\"name\":\"足疗\",\"duration\":60,\"price\":{\"" + card + "\":100,\""
                + walkIn + "\":120}}");
        post("api/employee/create.do", "employee", "{\"name\":\"王五\",\"sn\":\"1\",\"role\":\"EMPLOYEE\"}");
    }

    @After
    public void tearDown() {
        f.close();
    }

    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("storeid=" + com.dm.common.AsyncMemCacheUtils.getCurrentStore().getId());
        if (token != null) {
            body.append("&token=").append(token);
        }
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(f.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** J20: a member whose card holds less than the bill checks out owing the rest. */
    @Test
    public void checkoutWithArrears() throws Exception {
        f.run("tap 查询会员", "type 李四", "tap 确定", "tap 李四", "tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟",
                "tap 会员卡支付", "tap 确定");
        assertShows(f.act("tap 欠款会员"), "刷卡金额10元，本次消费欠款90元");
        assertShows(f.act("tap 确定"), "共计欠款90元");
        f.run("tap 确定", "tap 取消");
    }

    private void show(String... lines) throws Exception {
        for (String l : lines) {
            System.out.println(">>> " + l + "\n" + f.act(l));
        }
    }

    private void restart() throws Exception {
        f.host.close();
        f.open(null);
    }
}
