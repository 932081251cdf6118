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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    private AppFixture f;
    private String token;
    private JSONObject grade;
    private int storeId = -1;
    private String phone;
    /** The linked PC; the app reads its address from system properties when it first links. */
    private final stub.server.LinkagePeer pc = stub.server.LinkagePeer.shared();

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        // the store's card type, there before the app loads the store's card types
        grade = post("api/grade/create.do", "grade",
                "{\"name\":\"金卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}").getJSONObject("object");
        post("api/grade/create.do", "grade", "{\"name\":\"银卡\",\"cardType\":\"NORMAL\",\"rechargeable\":1,\"pointable\":1}");
        phone = f.bossAtHome("小店");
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

    private JSONObject seed(String name, String serial, String tel, int money, int points) throws Exception {
        return post("api/customer/create.do", "customer", "{\"name\":\"" + name + "\",\"serial\":\"" + serial
                + "\",\"tel\":\"" + tel + "\",\"money\":" + money + ",\"bonus\":0,\"points\":" + points
                + ",\"grade\":" + grade.toJSONString() + ",\"smsPolicy\":255}").getJSONObject("object");
    }

    private JSONObject member(int id) throws Exception {
        return post("api/customer/query.do", "id", String.valueOf(id)).getJSONObject("object");
    }

    /** Backs out to the home screen. */
    private void home() throws Exception {
        for (int i = 0; i < 6 && !f.host.screen.contains("== HomeActivity"); i++) {
            f.act("back");
        }
    }

    /** Opens the member operate menu of the member that a fuzzy search for text finds. */
    private String operate(String text, String row) throws Exception {
        f.run("tap 查询会员", "type " + text, "key ENTER");
        return f.act("tap " + row);
    }

    /** The new add-member screen opens a card; the server keeps it and a second card with its number is refused. */
    @Test
    public void addMember() throws Exception {
        f.run("tap 添加会员", "type 姓名 = 王五", "type 手机号码 = 13800000009", "type 卡号 = 2001");
        assertShows(f.act("tap 提交"), "会员添加成功，是否要现在充值？", "toast: 添加成功");
        JSONObject c = post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(0);
        assertEquals("王五", c.getString("name"));
        assertEquals("2001", c.getString("serial"));
        assertEquals("VALID", c.getString("vs"));
        assertEquals("金卡", c.getJSONObject("grade").getString("name"));
        f.run("tap 取消", "back");
        f.run("tap 添加会员", "type 姓名 = 赵六", "type 手机号码 = 13800000010", "type 卡号 = 2001");
        assertShows(f.act("tap 提交"), "卡号2001已经存在");
        assertEquals(1, post("api/customer/querylist.do", "page", "-1").getJSONArray("items").size());
    }

    /** A birthday on day 0 is refused, so no member is saved with it. */
    @Test
    public void birthdayDayZeroRefused() throws Exception {
        f.run("tap 添加会员", "type 姓名 = 王五", "type 手机号码 = 13800000009", "type 卡号 = 2001", "tap 更多信息",
                "type 生日（月） = 3", "type 生日（日） = 0");
        String s = f.act("tap 提交");
        assertShows(s, "toast: 生日日期输入有误！");
        assertFalse(s.contains("添加成功"));
    }

    /**
     * Adding a member with the card number read by the paired Bluetooth reader: into the focused 卡号 of the new add-member
     * screen, then on the list screen (store option off). It runs as MemberReaderJobsTest, in a JVM of its own: the
     * reader's connection must be the JVM's first.
     */
    void addMemberWithCardReader() throws Exception {
        home();
        f.run("tap 设置", "tap 设置", "tap 蓝牙扫码枪设置", "tap 刷卡设备", "tap DM-Reader");
        home();
        f.run("tap 首页", "tap 添加会员", "type 姓名 = 周八", "type 手机号码 = 13800000012", "type 卡号 =");
        assertShows(f.act("reader 2003"), "field: 卡号 = \"2003\" (focused)");
        assertShows(f.act("tap 提交"), "toast: 添加成功");
        assertEquals("2003", post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(0).getString("serial"));
        f.run("tap 取消", "tap 设置", "tap 设置", "tap 新版添加会员界面", "tap 蓝牙扫码枪设置");
        assertShows(f.act("tap 自动配对刷卡设备"), "toast: 已存在配对成功的蓝牙读卡器。");
        home();
        f.run("tap 首页", "tap 添加会员");
        assertShows(f.act("tap 确认添加"), "会员名称不允许为空！");
        f.act("tap 卡号");
        assertShows(f.act("reader 2002"), "field: 请输入会员卡号 = \"2002\"");
        f.run("tap 确定", "tap 会员姓名", "type 孙七", "tap 确定", "tap 手机号码", "type 13800000011", "tap 确定");
        assertShows(f.act("tap 确认添加"), "会员添加成功，是否要现在充值？", "toast: 添加成功");
        JSONObject c = post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(1);
        assertEquals("孙七", c.getString("name"));
        assertEquals("2002", c.getString("serial"));
        assertShows(f.act("tap 确定"), "充值活动", "充值支付方式");
        // left without recharging: the saved member's form goes too
        assertShows(f.act("back"), "== HomeActivity");
    }

    /** The new add-member screen, closed, no longer takes the paired reader's cards. */
    @Test
    public void addMemberScreenLetsGoOfReader() throws Exception {
        f.run("tap 设置", "tap 设置", "tap 蓝牙扫码枪设置", "tap 刷卡设备", "tap DM-Reader");
        home();
        f.run("tap 首页", "tap 添加会员", "back");
        java.util.Map<String, java.util.List<?>> listeners = org.robolectric.util.ReflectionHelpers.getField(
                ((com.dm.dmbtspp.DmBTSPPApplication) f.activity().getApplication()).getBTClientManager(), "listeners");
        assertEquals("[]", String.valueOf(listeners.get("00:11:22:33:44:66")));
    }

    /** A batch of group cards from a start number, skipping numbers with a 4; an empty field stops it. */
    @Test
    public void addBatch() throws Exception {
        // one card type of the store's own besides its 非会员 one
        for (Object g : post("api/grade/querylist.do", "page", "-1").getJSONArray("items")) {
            if (((JSONObject) g).getIntValue("id") != grade.getIntValue("id") && ((JSONObject) g).getIntValue("readonly") != 1) {
                post("api/grade/delete.do", "id", ((JSONObject) g).getString("id"));
            }
        }
        f.run("tap 设置", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录");
        f.act("tap 批量办卡");
        assertShows(f.act("tap 确定办卡"), "单位名称不能为空");
        f.run("tap 单位名称", "type 某公司", "tap 确定", "tap 起始卡号", "type 8002", "tap 确定",
                "tap 数量", "type 3", "tap 确定", "tap 跳过带4的卡号");
        assertShows(f.act("tap 记次卡类型"), "row 1/1: 金卡");
        f.act("tap 金卡");
        assertShows(f.act("tap 确定办卡"), "单位集体办卡成功");
        com.alibaba.fastjson.JSONArray items = post("api/customer/querylist.do", "page", "-1").getJSONArray("items");
        assertEquals(3, items.size());
        assertEquals("8002", items.getJSONObject(0).getString("serial"));
        assertEquals("8003", items.getJSONObject(1).getString("serial"));
        assertEquals("8005", items.getJSONObject(2).getString("serial"));
        assertEquals("某公司", items.getJSONObject(2).getString("organization"));
    }

    /** Fuzzy search finds by part of a name, exact search only by a whole card number, name or phone. */
    @Test
    public void findMember() throws Exception {
        seed("张三", "1001", "13800000001", 100, 50);
        seed("张小四", "1002", "13800000002", 0, 0);
        f.run("tap 查询会员", "type 张");
        String screen = f.act("key ENTER");
        assertShows(screen, "1001，张三", "1002，张小四");
        f.run("back", "back");
        f.run("tap 精确查询会员", "tap 卡号", "type 1002", "tap 确定");
        screen = f.act("tap 查询");
        assertShows(screen, "1002，张小四");
        // the linked PC reads the card: the option shows the menu item from the next login on
        home();
        f.run("tap 设置", "tap 设置", "tap 关联操作显示");
        home();
        f.run("tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录");
        pc.clear();
        screen = f.act("tap 联动查询会员");
        if (!screen.contains("联动请求失败")) {
            screen = f.act("wait 1000");
        }
        assertShows(screen, "联动请求失败");
        home();
        f.act("pc swipe 1002");
        screen = f.act("tap 联动查询会员");
        if (!screen.contains("张小四")) {
            screen = f.act("wait 1000");
        }
        assertShows(screen, "1002，张小四");
        assertEquals("24:" + com.dm.mmc.cache.MemCache.getServerId() + ":" + storeId, pc.requests().get(1));
    }

    /** A member's profile shows the stored card. */
    @Test
    public void viewMember() throws Exception {
        seed("张三", "1001", "13800000001", 100, 50);
        operate("张", "张三");
        assertShows(f.act("tap 查看会员资料"), "卡号 | 1001", "会员姓名 | 张三", "手机号码 | 13800000001", "会员卡类型 | 金卡");
        f.run("back", "tap 修改会员资料", "tap 会员姓名", "type 张三丰", "tap 确定");
        assertShows(f.act("tap 确认修改"), "toast: 修改成功");
        int id = post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(0).getIntValue("id");
        assertEquals("张三丰", member(id).getString("name"));
        f.act("tap 拨打会员电话");
        android.content.Intent call = f.host.outside.get(f.host.outside.size() - 1);
        assertEquals(android.content.Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000001", call.getDataString());
        assertShows(f.act("tap 会员微信二维码"), "== ShowNetImageActivity");
        org.junit.Assert.assertTrue(f.activity().getIntent().getStringExtra("url").contains("customer=" + id));
    }

    /** Lock and unlock a card; set the card password (two entries must agree), then clear it. */
    @Test
    public void secureCard() throws Exception {
        int id = seed("张三", "1001", "13800000001", 100, 50).getIntValue("id");
        operate("张", "张三");
        f.run("tap 会员挂失", "type 丢了", "tap 确定");
        assertShows(f.act("tap 确定"), "挂失成功");
        assertEquals("LOSS", member(id).getString("vs"));
        operate("张", "张三");
        f.run("tap 会员解挂", "tap 确定");
        assertShows(f.act("tap 确定"), "解挂成功");
        assertEquals("VALID", member(id).getString("vs"));
        operate("张", "张三");
        f.run("tap 修改会员密码", "type 1234", "key ENTER", "type 5678");
        assertShows(f.act("key ENTER"), "新密码输入不一致");
        f.run("type 1234", "key ENTER", "type 1234");
        assertShows(f.act("key ENTER"), "修改成功");
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", member(id).getString("passwd"));
        f.run("tap 清除会员密码");
        assertShows(f.act("tap 确定"), "清除成功");
        assertNull(member(id).getString("passwd"));
    }

    /** A new card number replaces the old one; a number another member holds is refused. */
    @Test
    public void replaceCard() throws Exception {
        int id = seed("张三", "1001", "13800000001", 100, 50).getIntValue("id");
        seed("李四", "1002", "13800000002", 0, 0);
        operate("张三", "张三");
        f.run("tap 会员换卡", "tap 新卡卡号", "type 1002", "tap 确定", "tap 确定");
        assertShows(f.act("tap 确定"), "卡号1002已经存在");
        f.run("tap 新卡卡号", "type 1003", "tap 确定", "tap 换卡费用", "type 10", "tap 确定");
        assertShows(f.act("tap 确定"), "新卡余额:90元");
        assertShows(f.act("tap 确定"), "换卡成功");
        assertEquals("1003", member(id).getString("serial"));
        assertEquals(90f, member(id).getFloatValue("money"), 0.001f); // the fee is taken from the card
        // old card to new: a new card of another type with the old profile, the points moved over
        operate("张三", "张三");
        f.run("tap 旧卡转新卡", "tap 卡号", "type 3001", "tap 确定", "tap 积分转移", "tap 确定");
        assertShows(f.act("tap 确定"), "原资料办新卡成功");
        JSONObject n = post("api/customer/querylist.do", "page", "-1", "criteria", "serial = '3001'")
                .getJSONArray("items").getJSONObject(0);
        assertEquals("张三", n.getString("name"));
        org.junit.Assert.assertNotEquals(grade.getIntValue("id"), n.getJSONObject("grade").getIntValue("id"));
        assertEquals(50, n.getIntValue("points"));
        assertEquals(0, member(id).getIntValue("points"));
        assertNull(n.getString("vdate")); // the permanent old card gives a permanent new one
    }

    /**
     * Deleting a member suggests the principal left (a card payment spent some) less the recharge debt, and
     * refunds the typed amount.
     */
    @Test
    public void deleteMember() throws Exception {
        int id = seed("张三", "1001", "13800000001", 100, 50).getIntValue("id");
        post("api/customer/charge.do", "id", String.valueOf(id), "money", "30", "realpay", "10", "bonus", "20",
                "paymentid", "-1");
        post("api/consume/tempconsume.do", "customerid", String.valueOf(id), "majorpaymentid", "-2", "majorvalue", "65");
        operate("张", "张三");
        String screen = f.act("tap 删除会员");
        assertShows(screen, "本金65元，赠金20元", "充值欠款 | 20元", "建议应退金额 | 45元");
        assertFalse(screen.contains("累计优惠金额"));
        f.run("tap 实际退款", "type 50", "tap 确定");
        assertShows(f.run("tap 退款方式", "tap 现金支付"), "实际退款 | 50元");
        assertShows(f.act("tap 确认删除"), "实退金额50元");
        assertShows(f.act("tap 确定"), "删除成功");
        assertEquals(0, post("api/customer/querylist.do", "page", "-1").getJSONArray("items").size());
        JSONObject refund = post("api/customerlog/querylist.do", "page", "-1", "criteria", "action = 'DELETE'")
                .getJSONArray("items").getJSONObject(0);
        assertEquals(-50f, refund.getFloatValue("money"), 0.001f);
    }

    /** Add points to a member, clear them; clearing all points asks the boss password. */
    @Test
    public void points() throws Exception {
        int id = seed("张三", "1001", "13800000001", 100, 50).getIntValue("id");
        operate("张", "张三");
        f.run("tap 增加积分", "tap 确定", "type 30");
        assertShows(f.act("tap 确定"), "已成功赠送了该会员30积分");
        assertEquals(80, member(id).getIntValue("points"));
        f.act("tap 积分清零");
        assertShows(f.act("tap 确定"), "积分清除成功");
        assertEquals(0, member(id).getIntValue("points"));
        seed("李四", "1002", "13800000002", 0, 20);
        f.run("back", "back", "back", "tap 设置", "tap 老板");
        f.run("tap 全部会员积分清零", "type 654321");
        assertShows(f.act("tap 确定"), "老板密码错误");
        assertEquals(20, post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(1).getIntValue("points"));
        f.run("tap 全部会员积分清零", "type 123456");
        assertShows(f.act("tap 确定"), "积分清除成功");
        assertEquals(0, post("api/customer/querylist.do", "page", "-1").getJSONArray("items").getJSONObject(1).getIntValue("points"));
        // the points rules: switch points on, then points for recharges at a rate
        f.run("tap 积分设置", "tap 会员积分", "tap 确定", "tap 储值卡充值得积分", "tap 确定", "tap 储值卡充值得积分比例", "type 2.5");
        assertShows(f.act("tap 确定"), "储值卡充值得积分比例 | 2.5");
        String options = post("api/op/getoptions.do", "cloudid", String.valueOf(com.dm.mmc.cache.MemCache.getCloudId()))
                .getJSONArray("items").toJSONString();
        assertShows(options, "\"value\":\"true\",\"key\":\"vip_points_turn_on\"",
                "\"value\":\"true\",\"key\":\"vip_storedcard_chargepoints_turn_on\"",
                "\"value\":\"2.5\",\"key\":\"vip_storedcard_chargepoints_exchangevalue\"");
    }
}
