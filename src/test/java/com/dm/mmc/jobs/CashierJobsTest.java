package com.dm.mmc.jobs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;


@RunWith(RobolectricTestRunner.class)
public class CashierJobsTest {
    private static final String TEXT = "亲爱的会员您好，本店周末全场八折欢迎光临";
    private AppFixture f;
    private String token;
    private String phone;
    private JSONObject account;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        phone = f.bossAtHome("小店");
        account = post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object");
        token = account.getString("token");
        JSONObject grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        grade.remove("item"); // the app sends a card type without its display text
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
     * The boss recharges a member with a direct charge and a gift; the card takes both, the screen shows the
     * new balance, and the reminder SMS through the cloud is refused while the store has no SMS quota.
     */
    @Test
    public void rechargeMemberCard() throws Exception {
        run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 充值", "tap 充值活动", "tap 客户直充",
                "tap 充值金额", "type 200", "tap 确定", "tap 赠送金额", "type 50", "tap 确定", "tap 确定");
        assertShows(f.act("tap 确认充值"), "张三，金卡，充值金额200元，赠送金额50元，现金支付，确定要充值吗？");
        assertShows(f.act("tap 确定"), "充值成功,卡上余额370元", "是否要给用户发送充值提醒短信？");
        JSONObject m = member("张三");
        assertEquals(300f, m.getFloatValue("money"), 0.001f);
        assertEquals(70f, m.getFloatValue("bonus"), 0.001f);
        assertShows(f.act("tap 确定"), "短信余额不足");
    }

    /** Moving balance between members; more than the card holds is refused before anything is sent. */
    @Test
    public void transferBalance() throws Exception {
        run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 会员转账", "tap 转入账户", "type 李四", "tap 确定",
                "tap 李四", "tap 转账本金", "type 150", "tap 确定");
        assertShows(f.act("tap 确认转账"), "转出账户余额不足,不允许转帐");
        assertEquals(100f, member("张三").getFloatValue("money"), 0.001f);
        // more principal than the card's principal is refused too, though the bonus would cover it
        run("tap 转账本金", "type 110", "tap 确定");
        assertShows(f.act("tap 确认转账"), "转出账户余额不足,不允许转帐");
        run("tap 转账本金", "type 80", "tap 确定");
        assertShows(f.act("tap 确认转账"), "是否要发送转帐提醒短信");
        JSONObject out = member("张三");
        JSONObject in = member("李四");
        assertEquals(20f, out.getFloatValue("money") + out.getFloatValue("bonus"), 0.001f);
        assertEquals(80f, in.getFloatValue("money"), 0.001f);
        assertEquals(20f, in.getFloatValue("bonus"), 0.001f);
        assertEquals(20f, out.getFloatValue("refund"), 0.001f); // the refundable principal moves with it
        assertEquals(80f, in.getFloatValue("refund"), 0.001f);
    }

    /**
     * A group SMS through the cloud is refused while the account has no quota; with a quota (bought outside the
     * app, seen at the next login) it goes out and the quota goes down. Through the SIM, both members' texts go out,
     * then one member's.
     */
    @Test
    public void sendSmsToMembers() throws Exception {
        f.act("tap 群发短信");
        assertShows(f.act("tap 李四"), "toast: 未选中1002，李四，金卡，余额0元，积分0");
        run("tap 李四", "tap 快速发送短信", "type " + TEXT, "tap 确定");
        assertShows(f.act("tap 云端发送"), "云短信剩余0条，此次发送需要2条，配额不足无法发送！");
        post("api/account/update.do", "id", account.getString("id"), "account", "{\"leftSms\":10}");
        run("back", "tap 设置", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456");
        assertShows(f.act("tap 登录"), "云短信剩余10条");
        run("tap 确定", "tap 群发短信", "tap 快速发送短信", "type " + TEXT, "tap 确定");
        assertShows(f.act("tap 云端发送"), "本次短信会分成1条短信发送，您确定要给2个会员发送短信吗？");
        assertShows(f.act("tap 确定"), "本次短信提交成功");
        assertEquals(8, post("api/auth/login.do", "login", phone, "password", "e10adc3949ba59abbe56e057f20f883e")
                .getJSONObject("object").getIntValue("leftSms"));

        // both members through the SIM: the radio reports each text sent, in order
        run("back", "back", "tap 群发短信", "tap 快速发送短信", "type " + TEXT, "tap 确定");
        assertShows(f.act("tap 本机发送"), "确定要给2个会员发送短信吗？");
        f.act("tap 确定");
        assertShows(f.act("wait"), "短信发送成功！", "toast: 短信发送成功");
        run("tap 确定", "tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 给会员发短信", "type " + TEXT, "tap 确定");
        assertShows(f.act("tap 本机发送"), "确定要给张三发送短信吗？");
        f.act("tap 确定");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("13800000001", sent.getDestinationAddress());
        assertEquals(TEXT, String.join("", sent.getParts()));
        // the radio reports the message sent
        assertShows(f.act("wait 200"), "短信发送成功！");
    }

    /**
     * An amount only, paid from the member card: the card and the consume record (a fast checkout) take it, the
     * SMS is refused without quota; then more than the card holds brings the short-balance choices (go on, recharge,
     * owe) before anything is sent, and the card keeps its balance.
     */
    @Test
    public void fastCheckout() throws Exception {
        run("tap 快速结账", "type 50", "tap 确定", "tap 会员卡支付", "type 张三", "tap 确定");
        assertShows(f.act("tap 张三"), "本次消费应收金额50元，刷卡金额 50元，确定要结帐吗？");
        assertShows(f.act("tap 确定"), "结帐成功，卡上余额70元", "是否要给用户发送消费提醒短信？");
        assertShows(f.act("tap 确定"), "短信余额不足");
        assertEquals(70f, balance(member("张三")), 0.001f);
        JSONObject consume = post("api/consume/querylist.do", "criteria", "temperory = 1").getJSONArray("items").getJSONObject(0);
        assertEquals(50f, consume.getFloatValue("realPay"), 0.001f);

        assertShows(f.act("back"), "确定对发送失败的消费提醒不做处理吗？");
        assertShows(f.act("tap 确定"), "== HomeActivity");
        run("tap 快速结账", "type 100", "tap 确定", "tap 会员卡支付", "type 张三", "tap 确定", "tap 张三");
        assertShows(f.act("tap 确定"), "继续", "充值", "欠款会员");
        assertEquals(70f, balance(member("张三")), 0.001f);
        // owing: the card pays what it holds, the rest is the member's checkout debt
        assertShows(f.act("tap 欠款会员"), "刷卡金额 70元，本次消费欠款30元");
        assertShows(f.act("tap 确定"), "结帐成功，卡上余额0元");
        assertEquals(30f, member("张三").getFloatValue("owConsume"), 0.001f);
    }

    /** A service checked out for a member at the card type's price, paid from the card. */
    @Test
    public void checkoutServices() throws Exception {
        int card = member("张三").getJSONObject("grade").getIntValue("id");
        int walkIn = post("api/grade/querylist.do", "criteria", "name = '非会员'").getJSONArray("items").getJSONObject(0)
                .getIntValue("id");
        post("api/service/create.do", "service", "{\"name\":\"足疗\",\"duration\":60,\"price\":{\"" + card + "\":80,\""
                + walkIn + "\":100}}");
        post("api/employee/create.do", "employee", "{\"name\":\"王五\",\"sn\":\"1\",\"role\":\"EMPLOYEE\"}");
        post("api/paytype/create.do", "paytype", "{\"name\":\"微信支付\",\"category\":\"OTHERS\"}");
        post("api/sqboption/create.do", "sqboption", "{\"terminal_sn\":\"T100\",\"terminal_key\":\"K100\"}");
        restart(); // the app loads services, payments and the scan-to-pay terminal as it starts

        String[] service = {"tap 足疗", "tap 1.0次", "tap 王五", "tap 轮钟"};
        run("tap 查询会员", "type 张三", "tap 确定", "tap 张三", "tap 结账");
        run(service);
        assertShows(f.act("tap 会员卡支付"), "应付金额 | 80元");
        assertShows(f.act("tap 确定"), "本次消费应收金额80元，实收金额80元，刷卡金额80元，确定要结帐吗？");
        assertShows(f.act("tap 确定"), "结账成功，您本次消费80元，卡上余额40元");
        assertEquals(40f, balance(member("张三")), 0.001f);
    }

    /** Starts the app again: it logs in with the remembered account and loads the store's data afresh. */
    private void restart() throws Exception {
        f.host.close();
        f.open(null);
    }

    private static float balance(JSONObject member) {
        return member.getFloatValue("money") + member.getFloatValue("bonus");
    }

    private void run(String... lines) throws Exception {
        for (String l : lines) {
            f.act(l);
        }
    }
}
