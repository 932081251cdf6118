package com.dm.mmc.jobs;

import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Statistics computed by the server stand-in from consumes and recharges posted the way the app posts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class StatisticsJobsTest {

    AppFixture f;
    private int employees;

    @Before
    public void setUp() {
        f = new AppFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** A boss account with one store, stored on the server, logged in through the login screen. */
    static String home(AppFixture f) throws Exception {
        return home(f, System.currentTimeMillis());
    }

    /** As home(f), the store opened at the time given (rankings list the months since then). */
    static String home(AppFixture f, long opened) throws Exception {
        String phone = AppFixture.newPhone();
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"老板\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        WorkHandlers.put(f.server, "store", "{\"shopName\":\"测试店\",\"cloudId\":" + account + ",\"ownerId\":" + account
                + ",\"cdate\":" + opened + ",\"sdate\":1,\"vdate\":" + (System.currentTimeMillis() + 86400000L * 365) + "}");
        f.open(null);
        return f.run("tap 同意", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait", "wait", "wait");
    }

    /** Posts form fields to an api path of the server with the logged-in app's token and store, as MmcAsyncPostDialog does. */
    String post(String path, String... kv) throws Exception {
        StringBuilder body = new StringBuilder("token=" + URLEncoder.encode(MemCache.getToken(), "UTF-8")
                + "&storeid=" + PreferenceCache.getCurrentStoreIdStr(org.robolectric.RuntimeEnvironment.getApplication()));
        for (int i = 0; i < kv.length; i += 2) {
            body.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(f.server.baseUrl() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        String answer = out.toString("UTF-8");
        assertTrue(answer, answer.contains("\"code\":200"));
        return answer;
    }

    /** An employee created as the employee screen posts it; returns its id. */
    int employee(String name) throws Exception {
        String answer = post("api/employee/create.do", "employee", "{\"sn\":\"" + (++employees) + "\",\"name\":\"" + name + "\",\"role\":\"EMPLOYEE\"}");
        return com.alibaba.fastjson.JSON.parseObject(answer).getJSONObject("object").getIntValue("id");
    }

    /** A cash checkout of one service by an employee, as CheckOutAction sends it. */
    void consume(int employeeId, String employee, String assign, float money, float hours, int customerId, String customer) throws Exception {
        post("api/consume/create.do", "consume", "{\"shouldPay\":" + money + ",\"realPay\":" + money
                + ",\"majorPaymentId\":-1,\"majorPaymentName\":\"现金\",\"majorPaymentValue\":" + money
                + ",\"customerId\":" + customerId + ",\"cname\":\"" + customer + "\",\"temperory\":0,\"pointPaymentValue\":0,\"oname\":\"老板\""
                + ",\"consumeDetail\":[{\"ename\":\"" + employee + "\",\"employeeId\":" + employeeId
                + ",\"sname\":\"足疗\",\"serviceCount\":1,\"hours\":" + hours + ",\"assignType\":\"" + assign
                + "\",\"shouldPay\":" + money + ",\"realPay\":" + money + ",\"fixDeduct\":" + (money / 5) + "}]}");
    }

    /** A cash sale of 3 × 艾草贴 (30 each, 12 commission) by an employee, as GoodSaleAction posts it. */
    void sell(int employeeId, String employee) throws Exception {
        post("api/expense/sell.do", "expense", "{\"majorPaymentId\":-1,\"majorPaymentValue\":90,\"pointPaymentValue\":0,\"supplyExpenses\":[{\"goodId\":1"
                + ",\"gname\":\"艾草贴\",\"goodCount\":3,\"singlPrice\":30,\"price\":90,\"commission\":12,\"employeeId\":" + employeeId
                + ",\"ename\":\"" + employee + "\"}]}");
    }

    /**
     * The business statistics of this month sum the checkouts stored: takings by payment, services by kind, goods
     * bought, wages prepaid and paid; the cashiers' takings.
     */
    @Test
    public void businessStatisticsSumTheMonthsCheckouts() throws Exception {
        home(f);
        int wang = employee("小王");
        int li = employee("小李");
        consume(wang, "小王", "APPOINT", 100, 1, 0, "");
        consume(li, "小李", "QUEUE", 60, 1.5f, 0, "");
        sell(li, "小李");
        int good = WorkHandlers.put(f.server, "good", "{\"name\":\"艾草贴\",\"count\":0}"); // named as sell() names its good: the JVM's tests share the server's goods
        post("api/expense/create.do", "goodid", "" + good, "expense", "{\"goodCount\":10,\"price\":500}");
        String month = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.CHINA).format(new java.util.Date());
        post("api/loan/create.do", "loan", "{\"employee\":{\"id\":" + wang + ",\"name\":\"小王\"},\"month\":" + month
                + ",\"money\":220,\"paymentId\":-1}", "employeeid", "" + wang);
        post("api/employeePayRoll/send.do", "employeeId", "" + li, "money", "150000", "month", month, "paymentid", "-1",
                "payTime", "" + System.currentTimeMillis());
        String s = f.run("tap 数据统计", "tap 营业统计", "tap 本月", "wait");
        // 100 + 60 of services and 90 of goods, all cash
        assertShows(s, "现金支付金额250元", "消费总应收250元，总实收250元", "总服务2次2.5钟", "点钟1次1钟，轮钟1次1.5钟",
                "员工服务总提成32元", "商品销售总提成12元", "商品采购金额：500元", "工资发放金额：1500元", "工资预提金额：220元");
        // last month holds none of them
        s = f.run("back", "back", "wait", "tap 营业统计", "tap 上个月", "wait");
        assertShows(s, "消费总应收0元，总实收0元", "总服务0次0钟");
        assertFalse(s.contains("现金支付"));
        // the cashiers' takings of the month by payment
        s = f.run("back", "back", "tap 收银员营业汇总", "tap 本月");
        assertShows(s, "老板，现金250元");
        // a card opened and recharged with 小王 as recommender at 15 and 25: the card and recharge commissions of the month
        String answer = post("api/customer/create.do", "customer", "{\"name\":\"周宁\",\"money\":0,\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}",
                "referid", "[" + wang + "]", "commission", "15");
        int zhou = com.alibaba.fastjson.JSON.parseObject(answer).getJSONObject("object").getIntValue("id");
        post("api/customer/charge.do", "id", "" + zhou, "money", "500", "bonus", "50", "paymentid", "-1", "referid", "[" + wang + "]", "commission", "25");
        // a points card opened for a fee of 300 cash, as the card screen sends it: a membership fee, not the card's balance
        answer = post("api/customer/create.do", "customer", "{\"name\":\"郑红\",\"grade\":{\"id\":2,\"name\":\"积分卡\",\"cardType\":\"POINTS\"}}",
                "money", "300.0", "paymentid", "-1");
        assertEquals(0, com.alibaba.fastjson.JSON.parseObject(answer).getJSONObject("object").getFloatValue("money"), 0);
        s = f.run("back", "back", "tap 营业统计", "tap 本月", "wait");
        assertShows(s, "员工服务总提成32元", "商品销售总提成12元，推荐办卡总提成15元，推荐充值总提成25元", "现金支付金额1050元",
                "充值500元，会员缴纳会费300元", "会员会费缴纳1次", "累计缴纳会费300元");
        // a recharge of 300 paid by the store's own payment method 美团券: its row is named by it
        answer = post("api/paytype/create.do", "name", "美团券");
        int coupon = com.alibaba.fastjson.JSON.parseObject(answer).getJSONObject("object").getIntValue("id");
        post("api/customer/charge.do", "id", "" + zhou, "money", "300", "paymentid", "" + coupon);
        // and 周宁's checkout of 100, 50 by card and 50 made up by 美团券, as CheckOutAction posts it (its bill names the rest 现金)
        post("api/consume/create.do", "consume", "{\"shouldPay\":100,\"realPay\":100,\"customerId\":" + zhou + ",\"majorPaymentId\":-2,\"majorPaymentValue\":50"
                + ",\"secondaryPaymentId\":" + coupon + ",\"secondaryPaymentName\":\"现金\",\"secondaryPaymentValue\":50}");
        s = f.run("back", "back", "tap 营业统计", "tap 本月", "wait");
        assertShows(s, "美团券支付金额350元 | 充值300元，服务补差价50元", "会员充值次数2次 | 累计充值金额800元");
    }

    /** The employee statistics give each employee's services and commission and the store's total first. */
    @Test
    public void employeeStatisticsSumEachEmployeesServices() throws Exception {
        home(f);
        int wang = employee("小王");
        int li = employee("小李");
        consume(wang, "小王", "APPOINT", 100, 1, 0, "");
        consume(wang, "小王", "QUEUE", 50, 1, 0, "");
        consume(li, "小李", "QUEUE", 60, 1.5f, 0, "");
        sell(wang, "小王");
        // a deduction of this month only, dated the 1st as the add/minus form sends it
        String month = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.CHINA).format(new java.util.Date());
        post("api/addminus/create.do", "addminus", "{\"name\":\"迟到扣款\",\"type\":\"SINGLE_STUFF_CURRENT_MONTH\",\"value\":-20,\"employeeId\":"
                + wang + "}", "month", month + "01");
        String s = f.run("tap 数据统计", "tap 员工统计", "tap 本月", "wait");
        String[] rows = s.split("\n");
        String all = null, wangRow = null, liRow = null;
        for (String r : rows) {
            all = r.contains("全部员工") ? r : all;
            wangRow = r.contains("小王") ? r : wangRow;
            liRow = r.contains("小李") ? r : liRow;
        }
        assertShows(all, "服务提成42元", "轮钟数2.5，点钟数1", "服务总钟数3.5，服务总次数3");
        assertShows(wangRow, "服务提成30元", "商品销售提成12元", "轮钟数1，点钟数1", "服务总次数2", "减项总额20元");
        assertShows(liRow, "服务提成12元", "轮钟数1.5，点钟数0", "服务总次数1");
        // the income statistics: each one's takings and the commission rate, the total last
        s = f.run("back", "back", "tap 员工收入统计", "tap 本月");
        assertShows(s, "1号小王，服务次数2次，服务钟数2钟，创收150元，创收本金150元，创收赠金0元，创收率20.0%",
                "2号小李，服务次数1次，服务钟数1.5钟，创收60元", "row 3/3: 总计，服务次数3次，服务钟数3.5钟，创收210元");
    }

    /**
     * The member statistics count the store's members, their money and validity; the member log statistics sum
     * each one's month; the counts-card statistics list a counts card's recharge and a checkout on it, which takes the
     * count off the card.
     */
    @Test
    public void memberStatisticsSumTheMembersCards() throws Exception {
        home(f);
        String store = PreferenceCache.getCurrentStoreIdStr(org.robolectric.RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"甲\",\"money\":500,\"bonus\":50,\"grade\":{\"id\":2,\"name\":\"银卡\",\"cardType\":\"NORMAL\"}}");
        WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"乙\",\"money\":200,\"owCharge\":30,\"vdate\":" + (now - 86400000L) + "}");
        WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"丙\",\"money\":0,\"owConsume\":20,\"vdate\":" + (now + 86400000L * 5) + "}");
        String s = f.run("tap 数据统计", "tap 会员统计", "wait");
        assertShows(s, "目前会员数：3人", "会员卡内总本金：700元，总赠金：50元，充值欠款金额：30元，消费欠款金额：20元，总欠款金额：50元",
                "过期会员数：1人，永久会员数：1人，即将过期人员：1人", "银卡会员数1人，本金500.0元，赠金50.0元");
        // the member log statistics: each member's recharges and checkouts of the month
        rechargeAndCheckout(WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"张三\",\"serial\":\"8001\",\"money\":0,\"bonus\":0"
                + ",\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}"));
        s = f.run("back", "tap 会员记录统计", "tap 本月");
        assertShows(s, "张三，8001，金卡，本金余额300元，赠金余额50元，累计充值本金300元，累计充值赠金50元，累计充值次数1，"
                + "消费次数1，服务消费金额100元，商品购买次数0，商品消费金额0元");
        assertFalse(s, s.contains("甲，"));
        int service = WorkHandlers.put(f.server, "service", "{\"storeId\":" + store + ",\"name\":\"推拿\",\"hours\":1}");
        int zhou = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"周九\",\"serial\":\"3301\",\"money\":0"
                + ",\"bonus\":0,\"grade\":{\"id\":3,\"name\":\"推拿六次卡\",\"cardType\":\"ONCE_CARD\"}}");
        post("api/customer/chargeoncecard.do", "id", "" + zhou, "money", "600", "paymentid", "-1",
                "addOnceCardInfos", "[{\"serviceId\":" + service + ",\"num\":60}]");
        // a checkout of 推拿 once on the card, as CheckOutAction sends it (the line's counts in tenths)
        post("api/consume/create.do", "consume", "{\"customerId\":" + zhou + ",\"majorPaymentId\":-2,\"majorPaymentValue\":0"
                + ",\"shouldPay\":0,\"realPay\":0,\"pointPaymentValue\":0,\"consumeDetail\":[{\"employeeId\":" + employee("阿明")
                + ",\"ename\":\"阿明\",\"serviceId\":" + service + ",\"sname\":\"推拿\",\"serviceCount\":1,\"assignType\":\"QUEUE\""
                + ",\"shouldPay\":0,\"onceCardCount\":10}]}");
        assertShows(post("api/customer/query.do", "id", "" + zhou), "\\\"num\\\":50");
        s = f.run("back", "back", "tap 记次卡统计", "tap 本月");
        assertShows(s, "次卡消费，3301，推拿六次卡，消费服务：推拿1次", "次卡充值，3301，推拿六次卡，充值：600元，获得服务：推拿6次");
    }

    /** A recharge of 300 (50 given) and a cash checkout of 100 by the member, as the app posts them. */
    private void rechargeAndCheckout(int member) throws Exception {
        post("api/customer/charge.do", "id", "" + member, "money", "300", "bonus", "50", "paymentid", "-1");
        consume(employee("小王"), "小王", "QUEUE", 100, 1, member, "张三");
    }

    /** The service statistics total the period's services: by assign type, and by takings and commission. */
    @Test
    public void serviceStatisticsTotalTheServices() throws Exception {
        home(f);
        int wang = employee("小王");
        consume(wang, "小王", "APPOINT", 100, 1, 0, "");
        consume(wang, "小王", "QUEUE", 60, 1.5f, 0, "");
        String s = f.run("tap 数据统计", "tap 服务次数统计", "tap 本月");
        assertShows(s, "足疗，累计服务2次2.5钟 | 轮钟1次1.5钟，点钟1次1钟，选钟0次0钟");
        s = f.run("back", "back", "tap 服务明细统计", "tap 本月");
        assertShows(s, "总计：累计人次2，累计应收160元，累计实收160元，累计优惠0元，累计提成32元",
                "足疗，2次，2.5钟，2人次，应收160元，实收160元，累计优惠0元，提成32元。");
        // the goods sold: count, due and paid by good
        sell(wang, "小王");
        s = f.run("back", "back", "tap 商品明细统计", "tap 本月");
        assertShows(s, "艾草贴，销售3件，总应收90元，总实收90元，累计优惠0元");
        // none last month: the screen says so and goes back
        s = f.run("back", "back", "tap 服务次数统计", "tap 上个月");
        assertShows(s, "没有查询到数据");
    }

    /** Last month's rankings order the employees by their services: by count, and by hours. */
    @Test
    public void monthlyRankingsOrderLastMonthsEmployees() throws Exception {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.YEAR, -1);
        home(f, c.getTimeInMillis());
        String store = PreferenceCache.getCurrentStoreIdStr(org.robolectric.RuntimeEnvironment.getApplication());
        c = java.util.Calendar.getInstance();
        c.set(java.util.Calendar.DAY_OF_MONTH, 10);
        c.add(java.util.Calendar.MONTH, -1);
        String[][] served = {{"小王", "3"}, {"小李", "1"}, {"小李", "1"}};
        for (String[] e : served) {
            WorkHandlers.put(f.server, "consume", "{\"storeId\":" + store + ",\"cdate\":" + c.getTimeInMillis()
                    + ",\"realPay\":80,\"consumeDetail\":[{\"ename\":\"" + e[0] + "\",\"serviceCount\":1,\"hours\":" + e[1] + "}]}");
        }
        // this month's service counts in no ranking of last month
        consume(employee("小王"), "小王", "QUEUE", 60, 5, 0, "");
        String s = f.run("tap 数据统计", "tap 统计排名", "tap 上月", "tap 员工服务次数排名");
        assertShows(s, "row 1/2: 小李 | 2次，2钟", "row 2/2: 小王 | 1次，3钟");
        s = f.run("back", "tap 员工服务钟数排名");
        assertShows(s, "row 1/2: 小王 | 1次，3钟", "row 2/2: 小李 | 2次，2钟");
    }
}
