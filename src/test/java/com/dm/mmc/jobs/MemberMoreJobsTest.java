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
public class MemberMoreJobsTest {
    private AppFixture f;
    private String token;
    private JSONObject grade;
    private int storeId = -1;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        post("api/grade/create.do", "grade",
                "{\"name\":\"银卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        String phone = f.bossAtHome("小店");
        token = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getString("token");
        storeId = com.dm.mmc.cache.MemCache.getStore().getId();
    }

    @After
    public void tearDown() {
        f.close();
    }

    private JSONObject post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("storeid=" + storeId);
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

    private JSONObject member(int id) throws Exception {
        return post("api/customer/query.do", "id", String.valueOf(id)).getJSONObject("object");
    }

    /** Puts the store option first in the app's cached options; returns the options before, to put back. */
    private static java.util.List<com.dm.mms.entity.StoreOption> option(com.dm.mms.enumerate.Option key, String value) {
        java.util.List<com.dm.mms.entity.StoreOption> before = com.dm.mmc.cache.PreferenceCache.getStoreOption() == null
                ? new java.util.ArrayList<>() : new java.util.ArrayList<>(com.dm.mmc.cache.PreferenceCache.getStoreOption());
        java.util.List<com.dm.mms.entity.StoreOption> options = new java.util.ArrayList<>(before);
        options.add(0, new com.dm.mms.entity.StoreOption(key, value));
        com.dm.mmc.cache.PreferenceCache.setStoreOption(options);
        return before;
    }

    /**
     * An expired member asked to recharge, with the store's option "remind to extend": the validity is extended
     * (ValidityDateSeletor), then the recharge screen opens. The WeChat bind QR address serves a PNG.
     */
    @Test
    public void extendValidity() throws Exception {
        int id = post("api/customer/create.do", "customer", "{\"name\":\"张三\",\"serial\":\"1001\",\"tel\":\"13800000001\","
                + "\"money\":0,\"bonus\":0,\"points\":0,\"grade\":" + grade.toJSONString() + "}", "field", "TIMESTAMP",
                "term", String.valueOf(System.currentTimeMillis() - 86400000L)).getJSONObject("object").getIntValue("id");
        java.util.List<com.dm.mms.entity.StoreOption> before = option(com.dm.mms.enumerate.Option.CUSTOMER_EXPIRED_CHARGE, "3");
        try {
        f.run("tap 查询会员", "type 张", "key ENTER", "tap 张三");
        assertShows(f.act("tap 充值"), "该会员已经过期，是否要延期？");
        f.act("tap 确定");
        String screen = f.act("tap 延期半年");
        JSONObject m = member(id);
        org.junit.Assert.assertFalse(m.getBooleanValue("expired"));
        org.junit.Assert.assertTrue(m.getLongValue("vdate") > System.currentTimeMillis() + 150L * 86400000L);
        assertShows(screen, "toast: 修改成功", "会员卡名称 | 金卡", "充值延长有效期");
        } finally {
            com.dm.mmc.cache.PreferenceCache.setStoreOption(before);
        }
        // the bind QR the app shows is a picture the server draws
        String url = post("api/wx/createwxbindcustomerqrcode.do", "wxBossId", "1", "customerId", String.valueOf(id),
                "serverId", "1").getString("object");
        byte[] png = new URL(url).openStream().readAllBytes();
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    /**
     * The member's card type is changed on the recharge screen (会员卡名称): after the confirmation the new
     * grade is saved before the recharge, and both land on the member.
     */
    @Test
    public void changeGradeOnRecharge() throws Exception {
        int id = post("api/customer/create.do", "customer", "{\"name\":\"李四\",\"serial\":\"1002\",\"tel\":\"13800000002\","
                + "\"money\":0,\"bonus\":0,\"points\":0,\"grade\":" + grade.toJSONString() + "}")
                .getJSONObject("object").getIntValue("id");
        f.run("tap 查询会员", "type 李", "key ENTER", "tap 李四", "tap 充值");
        assertShows(f.act("tap 会员卡名称"), "银卡");
        assertShows(f.act("tap 银卡"), "是否确定要修改此会员的会员卡类型？");
        assertShows(f.act("tap 确定"), "会员卡名称 | 银卡");
        f.run("tap 充值活动", "tap 客户直充", "tap 充值金额", "type 200", "tap 确定", "tap 确定");
        assertShows(f.act("tap 确认充值"), "充值金额200元");
        String screen = f.act("tap 确定");
        JSONObject m = member(id);
        assertEquals("银卡", m.getJSONObject("grade").getString("name"));
        assertEquals(200f, m.getFloatValue("money"), 0.001f);
        assertShows(screen, "充值成功");
    }

    /**
     * An expired points-card member at a fast checkout is extended for a fee typed in at 会费 (120, not the card
     * type's 100): the fee is kept as a membership fee (a MEMBERSHIP log), the card's balance stays 0.
     */
    @Test
    public void extendPointsCardForFee() throws Exception {
        JSONObject points = post("api/grade/create.do", "grade",
                "{\"name\":\"积分卡\",\"cardType\":\"POINTS\",\"fee\":100,\"pointable\":1}").getJSONObject("object");
        int id = post("api/customer/create.do", "customer", "{\"name\":\"王五\",\"serial\":\"1003\",\"tel\":\"13800000003\","
                + "\"money\":0,\"bonus\":0,\"points\":0,\"grade\":" + points.toJSONString() + "}", "field", "TIMESTAMP",
                "term", String.valueOf(System.currentTimeMillis() - 86400000L)).getJSONObject("object").getIntValue("id");
        java.util.List<com.dm.mms.entity.StoreOption> before = option(com.dm.mms.enumerate.Option.CUSTOMER_EXPIRED_CONSUME, "3");
        try {
            f.run("tap 快速结账", "type 50", "tap 确定", "tap 会员卡支付", "type 1003", "tap 确定");
            assertShows(f.act("tap 王五"), "该会员已经过期，是否要延期？");
            assertShows(f.run("tap 确定", "tap 会费"), "请输入会费");
            assertShows(f.run("type 120", "tap 确定", "tap 现金"), "缴纳120.00元，现金");
            assertShows(f.act("tap 延期一年"), "toast: 修改成功");
        } finally {
            com.dm.mmc.cache.PreferenceCache.setStoreOption(before);
        }
        JSONObject m = member(id);
        org.junit.Assert.assertFalse(m.getBooleanValue("expired"));
        assertEquals(0f, m.getFloatValue("money"), 0.001f);
        JSONObject fee = post("api/query/querylist.do", "criteria", "action = 'MEMBERSHIP'").getJSONArray("items").getJSONObject(0);
        assertEquals(id, fee.getJSONObject("customer").getIntValue("id"));
        assertEquals(120f, fee.getFloatValue("fee1"), 0.001f);
    }

}
