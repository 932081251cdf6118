package com.dm.mmc.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dm.mmc.cache.MemCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VoucherJobsTest {

    private AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    /** The store's answer to route, posted as the app posts it (token, storeid and the given fields). */
    private JSONObject post(String route, String... fields) throws Exception {
        FormBody.Builder b = new FormBody.Builder().add("token", MemCache.getToken())
                .add("storeid", String.valueOf(MemCache.getStore().getId()));
        for (int i = 0; i < fields.length; i += 2) {
            b.add(fields[i], fields[i + 1]);
        }
        try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder()
                .url(f.server.baseUrl() + route).post(b.build()).build()).execute()) {
            return JSON.parseObject(r.body().string());
        }
    }

    /** A customer's paid mini-program order, taken by the store, is redeemed by its code; the server marks it Used. */
    @Test
    public void redeemsMiniProgramVoucherByCode() throws Exception {
        f.bossAtHome("验券店");
        // a customer books and pays on the store's mini-program; the store takes the order from the push's screen
        f.act("mporder 李雷 13912345678 洗剪吹 2 99");
        f.run("tap notification mporder", "tap 确定", "tap 李雷", "tap 接单");
        assertShows(f.act("tap 确定"), "toast: 操作成功！");
        String uuid = post("api/mp/querylist.do", "page", "1").getJSONObject("object").getJSONArray("content")
                .getJSONObject(0).getString("uuid");
        // the boss logs in again: the store now has the mini-program
        f.run("tap 设置", "tap 个人信息", "tap 退出登录", "type 密码 = 123456");
        assertShows(f.act("tap 登录"), "HomeActivity");
        assertShows(f.run("tap 小程序订单核销", "type code = 12345678", "tap OK"), "toast: 券码不存在");
        assertShows(f.run("tap 小程序订单核销", "type code = " + uuid, "tap OK"), "号码：13912345678，李雷先生",
                "支付：2人，共99元", "1.0次 洗剪吹");
        assertShows(f.act("tap 确认使用"), "确定提交吗？");
        assertShows(f.act("tap 确定"), "HomeActivity", "toast: 验券成功！");
        JSONObject order = post("api/mp/info.do", "uuid", uuid).getJSONObject("object");
        assertEquals("Used", order.getString("status"));
        // the checked order is booked as a bill paid by the mini-program (-3), named in the month's takings
        assertShows(f.run("tap 数据统计", "tap 营业统计", "tap 本月", "wait"), "小程序订单支付金额99元 | 非会员消费服务99元");
    }
}
