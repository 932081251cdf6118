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
public class CashierJobsTest {
    private AppFixture f;
    private String token;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        String phone = f.bossAtHome("小店");
        token = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getString("token");
        JSONObject grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        post("api/customer/create.do", "customer", "{\"name\":\"张三\",\"serial\":\"1001\",\"tel\":\"13800000001\",\"money\":100,"
                + "\"bonus\":20,\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}");
        post("api/customer/create.do", "customer", "{\"name\":\"李四\",\"serial\":\"1002\",\"tel\":\"13800000002\",\"money\":0,"
                + "\"bonus\":0,\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}");
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** A request to the backend stand-in as the boss (storeid 1 is the store bossAtHome opened). */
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

    private JSONObject member(String name) throws Exception {
        return post("api/customer/querylist.do", "criteria", "name = '" + name + "'").getJSONArray("items").getJSONObject(0);
    }

    /**
     * J17: the boss recharges a member with a direct charge and a gift; the card takes both, the screen shows the
     * new balance, and the reminder SMS through the cloud is refused while the store has no SMS quota.
     */
    @Test
    public void rechargeMemberCard() throws Exception {
        run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 充值", "tap 充值活动", "tap 客户直充",
                "tap 充值金额", "type 200", "tap 确定", "tap 赠送金额", "type 50", "tap 确定", "tap 确定");
        assertShows(f.act("tap 确认充值"), "充值金额200元，赠送金额50元，现金支付，确定要充值吗？");
        assertShows(f.act("tap 确定"), "充值成功,卡上余额370元", "是否要给用户发送充值提醒短信？");
        JSONObject m = member("张三");
        assertEquals(300f, m.getFloatValue("money"), 0.001f);
        assertEquals(70f, m.getFloatValue("bonus"), 0.001f);
        assertShows(f.act("tap 确定"), "短信余额不足");
    }

    /** J18: moving balance between members; more than the card holds is refused before anything is sent. */
    @Test
    public void transferBalance() throws Exception {
        run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 会员转账", "tap 转入账户", "type 李四", "tap 确定",
                "tap 李四", "tap 转账本金", "type 150", "tap 确定");
        assertShows(f.act("tap 确认转账"), "转出账户余额不足,不允许转帐");
        assertEquals(100f, member("张三").getFloatValue("money"), 0.001f);
        run("tap 转账本金", "type 80", "tap 确定");
        assertShows(f.act("tap 确认转账"), "是否要发送转帐提醒短信");
        JSONObject out = member("张三");
        JSONObject in = member("李四");
        assertEquals(20f, out.getFloatValue("money") + out.getFloatValue("bonus"), 0.001f);
        assertEquals(80f, in.getFloatValue("money"), 0.001f);
        assertEquals(20f, in.getFloatValue("bonus"), 0.001f);
    }

    private void run(String... lines) throws Exception {
        for (String l : lines) {
            f.act(l);
        }
    }
}
