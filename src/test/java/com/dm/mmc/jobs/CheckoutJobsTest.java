package com.dm.mmc.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dm.xprinter.XPrinterHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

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

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        String phone = f.bossAtHome("小店");
        token = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getString("token");
        JSONObject card = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        int walkIn = post("api/grade/querylist.do", "criteria", "name = '非会员'").getJSONArray("items").getJSONObject(0)
                .getIntValue("id");
        post("api/customer/create.do", "customer", "{\"name\":\"李四\",\"serial\":\"1002\",\"tel\":\"13800000002\",\"money\":10,"
                + "\"bonus\":0,\"grade\":" + card.toJSONString() + ",\"smsPolicy\":255}");
        post("api/service/create.do", "service", "{\"name\":\"足疗\",\"duration\":60,\"price\":{\"" + card.getIntValue("id")
                + "\":100,\"" + walkIn + "\":120}}");
        post("api/employee/create.do", "employee", "{\"name\":\"王五\",\"sn\":\"1\",\"role\":\"EMPLOYEE\"}");
    }

    @After
    public void tearDown() {
        f.close();
    }

    /**
     * A checkout with arrears: a service dearer than the member's card; the short-balance choices come up, the member owes
     * the rest, the card is emptied and the debt is kept on the server; the pickers still name the employee who served.
     */
    @Test
    public void checkoutWithArrears() throws Exception {
        restart(); // the app loads the store's services as it starts
        f.run("tap 查询会员", "type 李四", "tap 确定", "tap 李四", "tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟",
                "tap 会员卡支付");
        assertShows(f.act("tap 确定"), "继续", "充值", "欠款会员");
        assertShows(f.act("tap 欠款会员"), "刷卡金额10元，本次消费欠款90元。确定要结帐吗？");
        assertShows(f.act("tap 确定"), "结账成功，您本次消费100元，卡上余额0元，共计欠款90元");
        JSONObject m = post("api/customer/querylist.do", "criteria", "name = '李四'").getJSONArray("items").getJSONObject(0);
        assertEquals(0f, m.getFloatValue("money"), 0.001f);
        assertEquals(90f, m.getFloatValue("owConsume"), 0.001f);
        // the employee who served is still named in the employee pickers
        assertShows(f.run("tap 确定", "tap 取消", "wait", "tap 预支工资管理", "wait 300", "tap 添加预支工资", "tap 选择员工", "wait 300"), "row 1/2: 1号王五");
        post("api/paytype/create.do", "name", "银联刷卡");
        restart();
        assertShows(f.run("tap 查询会员", "type 李四", "tap 确定", "tap 李四", "tap 偿还欠款消费"), "还款金额 | 90元");
        assertShows(f.run("tap 支付方式", "tap 现金支付"), "支付方式 | 现金支付");
        assertShows(f.act("tap 确定还款"), "现金支付，确定还款吗？");
    }

    /** Goods sold for cash at the walk-in card type's price; the sale is stored and the stock goes down. */
    @Test
    public void sellGoods() throws Exception {
        int walkIn = post("api/grade/querylist.do", "criteria", "name = '非会员'").getJSONArray("items").getJSONObject(0)
                .getIntValue("id");
        int good = post("api/good/create.do", "good", "{\"name\":\"洗发水\",\"unit\":\"瓶\",\"commission\":0,\"commType\":0}",
                "price", "{\"" + walkIn + "\":30}", "points", "{}").getJSONObject("object").getIntValue("id");
        post("api/expense/create.do", "goodid", String.valueOf(good), "expense", "{\"goodCount\":10,\"price\":100}");
        restart();
        assertShows(f.run("tap 销售商品", "tap 洗发水", "type 2", "tap 确定", "tap 王五", "tap 现金支付"),
                "洗发水 | 2件，价格:60元", "应付金额 | 60元");
        assertShows(f.act("tap 确定"), "本次消费应收金额60元，实收金额60元，确定要结帐吗？");
        assertShows(f.act("tap 确定"), "== HomeActivity");
        assertEquals(8, post("api/good/querylist.do", "criteria", "name = '洗发水'").getJSONArray("items").getJSONObject(0)
                .getIntValue("count"));
        assertEquals(1, post("api/expense/querylist.do", "criteria", "shouldPay = 60").getJSONArray("items").size());
        // with the printer picked, the store's default (no consume ticket) ends the sale at home too
        ReflectionHelpers.setStaticField(XPrinterHelper.class, "helper", null); // made once per process, as on a phone
        f.run("tap 设置", "tap 设置", "tap 打印设置", "tap 打印设备", "tap XP-58", "back", "back", "tap 首页");
        f.run("tap 销售商品", "tap 洗发水", "type 1", "tap 确定", "tap 王五", "tap 现金支付", "tap 确定");
        assertShows(f.act("tap 确定"), "== HomeActivity");
    }

    /**
     * A walk-in checkout paying by scan-to-pay: with the store's terminal set, the payment choices include it; the typed
     * payer code goes to the gateway stand-in, which answers unpaid, so the app says the payment failed and no
     * checkout is stored.
     */
    @Test
    public void walkInScanToPayFails() throws Exception {
        post("api/sqboption/create.do", "sqboption", "{\"terminal_sn\":\"T100\",\"terminal_key\":\"K100\"}");
        restart();
        assertShows(f.run("tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟"), "现金支付", "会员卡支付", "收钱吧支付",
                "多支付方式支付");
        f.run("tap 收钱吧支付", "tap 确定");
        assertShows(f.act("tap 确定"), "== SQBScanQrCodeActivity");
        f.act("type 28012345678901234567");
        assertShows(f.act("tap OK"), "toast: 支付失败！请重试！");
        assertEquals(9004, post("api/consume/querylist.do").getIntValue("code"));
    }

    /**
     * A walk-in checkout paying in two parts: cash as the main payment and the store's own payment type for the rest; the
     * split is confirmed and one checkout with both parts is stored.
     */
    @Test
    public void walkInMultiPayment() throws Exception {
        post("api/paytype/create.do", "name", "微信支付", "ratio", "100");
        restart();
        assertShows(f.run("tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟", "tap 多支付方式支付", "tap 主支付方式",
                "tap 现金支付", "type 100", "tap 确定", "tap 辅助支付方式", "tap 微信支付", "type 20", "tap 确定"),
                "主支付方式 | 现金支付100元", "辅助支付方式 | 微信支付20元");
        assertShows(f.act("tap 确定"), "应收120元，实收120元，现金支付支付100元，微信支付支付20元，确认要支付吗？");
        assertShows(f.act("tap 确定"), "== HomeActivity", "toast: 结帐成功！");
        JSONObject c = post("api/consume/querylist.do").getJSONArray("items").getJSONObject(0);
        assertEquals("CASH", c.getString("majorPaymentType"));
        assertEquals(100f, c.getFloatValue("majorPaymentValue"), 0.001f);
        assertEquals("微信支付", c.getString("secondaryPaymentName"));
        assertEquals(20f, c.getFloatValue("secondaryPaymentValue"), 0.001f);
    }

    /**
     * A walk-in checkout with the same service added several times, paying on the 多支付方式 screen: the lines are shown as
     * one item and all of them are due. A new store's service ids are small (足疗 is 1 when run alone), so line id + 2
     * must not be counted into the item of line id + 1 at price 0, which would leave one service not asked for.
     */
    @Test
    public void walkInMultiPaymentSameServiceRepeated() throws Exception {
        restart();
        int n = post("api/service/querylist.do", "criteria", "name = '足疗'").getJSONArray("items").getJSONObject(0)
                .getIntValue("id") + 2;
        f.run("tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟");
        for (int i = 1; i < n; i++) {
            f.run("tap 添加服务项目", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟");
        }
        assertShows(f.act("tap 多支付方式支付"), "应付金额 | " + 120 * n + "元", "足疗 | " + n + "次，" + 120 * n + "元");
        assertShows(f.run("tap 主支付方式", "tap 现金支付", "type " + 120 * n, "tap 确定", "tap 确定"),
                "应收" + 120 * n + "元，实收" + 120 * n + "元");
    }

    /**
     * A time-period discount with a rule for all customers and one for the walk-in card type on the same service, all
     * day every day: a walk-in checkout takes the walk-in card type's own rule (half price), not the catch-all's 80%.
     */
    @Test
    public void walkInTakesItsOwnDiscountRule() throws Exception {
        int walkIn = post("api/grade/querylist.do", "criteria", "name = '非会员'").getJSONArray("items").getJSONObject(0)
                .getIntValue("id");
        String rules = "[{\"gradeId\":-1,\"serviceId\":0,\"type\":0,\"value\":80},{\"gradeId\":" + walkIn
                + ",\"serviceId\":0,\"type\":0,\"value\":50}]";
        JSONObject offer = JSON.parseObject("{\"name\":\"全天优惠\",\"enable\":true,\"periodLoop\":\"WEEK\","
                + "\"weekDays\":\"[1,2,3,4,5,6,7]\",\"startTime\":0,\"endTime\":0}");
        offer.put("rules", rules);
        post("api/offer/create.do", "offer", offer.toJSONString());
        restart();
        assertShows(f.run("tap 结账", "tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟", "tap 现金支付"), "实付金额 | 60元");
    }

    /** A request to the backend stand-in as the boss, for the store bossAtHome opened. */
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

    /** Starts the app again: it logs in with the remembered account and loads the store's data afresh. */
    private void restart() throws Exception {
        f.host.close();
        f.open(null);
    }
}
