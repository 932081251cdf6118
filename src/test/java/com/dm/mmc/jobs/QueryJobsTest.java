package com.dm.mmc.jobs;

import com.dm.mmc.cache.PreferenceCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stub.server.WorkHandlers;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;

/** The query screens list the records the server stored, for the period picked on P3A4DateListFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class QueryJobsTest {

    private AppFixture f;
    /** The logged-in app's helpers: posting to the server as the app does, employees, checkouts. */
    private StatisticsJobsTest app;

    @Before
    public void setUp() throws Exception {
        app = new StatisticsJobsTest();
        app.setUp();
        f = app.f;
        StatisticsJobsTest.home(f);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** This month's consumption records list each checkout; the card-paid records leave out the cash ones. */
    @Test
    public void consumptionRecordsListTheMonthsCheckouts() throws Exception {
        int wang = app.employee("小王");
        app.consume(wang, "小王", "APPOINT", 100, 1, 0, "");
        app.consume(wang, "小王", "QUEUE", 60, 1.5f, 0, "");
        String s = f.run("tap 数据查询", "tap 消费记录", "tap 所有消费记录", "tap 本月");
        assertShows(s, "非会员，1号小王足疗1次1.5钟，应收金额60元，实收金额60元，现金支付",
                "非会员，1号小王足疗1次1钟，应收金额100元，实收金额100元，现金支付");
        s = f.run("back", "back", "tap 现金支付消费记录", "tap 本月");
        assertShows(s, "1号小王足疗1次1.5钟", "1号小王足疗1次1钟");
        s = f.run("back", "back", "tap 会员卡支付消费记录", "tap 本月");
        assertFalse(s, s.contains("小王足疗"));
        // a member's card checkout: the server adds the member, the service's hours
        memberCheckout();
        assertShows(f.run("back", "tap 会员卡支付消费记录", "tap 本月"), "3301号周九，银卡，阿明推拿1次1.5钟，应收金额88元，实收金额88元");
        // walk-ins posted without the employee's name: the server adds it
        ladderCheckouts();
        assertShows(f.run("back", "back", "tap 所有消费记录", "tap 本月"), "非会员，小红足浴2次2钟，应收金额160元");
    }

    /**
     * Walk-in cash checkouts as CheckOutAction posts them (no employee name, hours or commission), by employees whose
     * positions pay ladders over the month, saved as the app saves them: 8号小红 (足浴 by times: 8 each, every time 12
     * once the month reaches 3) serves 足浴 2次 twice; 9号小李 (all services by 钟: 5 each, those from 40 钟 on 7) 刮痧
     * 39次 and then 2次. Each service is 1 钟.
     */
    private void ladderCheckouts() throws Exception {
        int foot = WorkHandlers.put(f.server, "service", "{\"name\":\"足浴\",\"hours\":1}");
        int scrape = WorkHandlers.put(f.server, "service", "{\"name\":\"刮痧\",\"hours\":1}");
        int hong = ladderEmployee("8", "小红", "LADDER_DEDUCT_PER_SERVICE", "{\\\"perServiceLadderDeduct\\\":{" + foot
                + ":{\\\"aggressive\\\":true,\\\"ladders\\\":{0:8.0,3:12.0}}}}");
        int li = ladderEmployee("9", "小李", "LADDER_DEDUCT_FOR_HOURS",
                "{\\\"allHourLadderDeduct\\\":{\\\"aggressive\\\":false,\\\"ladders\\\":{0:5.0,40:7.0}}}");
        String[][] lines = {{"" + hong, "" + foot, "足浴", "2"}, {"" + hong, "" + foot, "足浴", "2"}, {"" + li, "" + scrape, "刮痧", "39"},
                {"" + li, "" + scrape, "刮痧", "2"}};
        for (String[] l : lines) {
            app.post("api/consume/create.do", "consume", "{\"customerId\":0,\"majorPaymentType\":\"CASH\",\"majorPaymentId\":-1"
                    + ",\"majorPaymentValue\":160,\"shouldPay\":160,\"realPay\":160,\"temperory\":0,\"pointPaymentValue\":0,\"consumeDetail\":[{"
                    + "\"employeeId\":" + l[0] + ",\"serviceId\":" + l[1] + ",\"sname\":\"" + l[2] + "\",\"serviceCount\":" + l[3]
                    + ",\"assignType\":\"QUEUE\",\"shouldPay\":160,\"realPay\":0,\"hours\":0,\"fixDeduct\":0}]}");
        }
    }

    /** An employee (sn, name) whose position pays the scheme given (deduct, the Deduct's JSON as a JSON string's text). */
    private int ladderEmployee(String sn, String name, String deduct, String data) throws Exception {
        int title = WorkHandlers.put(f.server, "title", "{\"name\":\"" + name + "职位\",\"deduct\":\"" + deduct + "\",\"data\":\"" + data + "\"}");
        return com.alibaba.fastjson.JSON.parseObject(app.post("api/employee/create.do", "employee", "{\"sn\":\"" + sn + "\",\"name\":\""
                + name + "\",\"role\":\"EMPLOYEE\"}", "titleid", "" + title)).getJSONObject("object").getIntValue("id");
    }

    /**
     * 周九 (3301, 银卡, 300 on the card) checks out 推拿 (1.5 hours) on the card, served by 阿明, whose position pays
     * 20 yuan an hour; posted as CheckOutAction posts it, without names, hours, line pay or commission.
     */
    private void memberCheckout() throws Exception {
        String store = PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication());
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"周九\",\"serial\":\"3301\",\"money\":300"
                + ",\"bonus\":0,\"grade\":{\"id\":2,\"name\":\"银卡\",\"cardType\":\"NORMAL\"}}");
        int title = WorkHandlers.put(f.server, "title", "{\"name\":\"技师\",\"deduct\":\"FIXED_DEDUCT_PER_HOUR\",\"data\":\"{\\\"allHourFixedDeduct\\\":20}\"}");
        int e = com.alibaba.fastjson.JSON.parseObject(app.post("api/employee/create.do", "employee", "{\"sn\":\"7\",\"name\":\"阿明\""
                + ",\"role\":\"EMPLOYEE\"}", "titleid", "" + title)).getJSONObject("object").getIntValue("id");
        int service = WorkHandlers.put(f.server, "service", "{\"name\":\"推拿\",\"hours\":1.5}");
        app.post("api/consume/create.do", "consume", "{\"customerId\":" + c + ",\"majorPaymentType\":\"VIP\",\"majorPaymentId\":-2"
                + ",\"majorPaymentValue\":88,\"shouldPay\":88,\"realPay\":88,\"pointPaymentValue\":0,\"consumeDetail\":[{\"employeeId\":" + e
                + ",\"ename\":\"阿明\",\"serviceId\":" + service + ",\"sname\":\"推拿\",\"serviceCount\":1,\"assignType\":\"QUEUE\""
                + ",\"shouldPay\":88,\"realPay\":0,\"hours\":0,\"fixDeduct\":0}]}");
    }

    /** The member log lists a recharge made on the member's card, and a new member with the card's number. */
    @Test
    public void memberLogListsARecharge() throws Exception {
        String store = PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication());
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"张三\",\"serial\":\"8001\",\"money\":0,\"bonus\":0"
                + ",\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}");
        app.post("api/customer/charge.do", "id", "" + c, "money", "300", "bonus", "50", "paymentid", "-1");
        memberCheckout();
        app.post("api/customer/create.do", "customer", "{\"name\":\"李四\",\"serial\":\"8002\",\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}");
        countsCard(store);
        String s = f.run("tap 数据查询", "tap 会员日志", "tap 全部", "tap 本月");
        assertShows(s, "张三，8001，会员卡充值，充值金额300元，赠送金额50元，卡内余额350元",
                "周九，3301，会员卡消费服务，应收金额88元，实收金额88元，卡内余额212元", "李四，8002，创建新会员，会员卡卡号：8002",
                "王五，8003，会员卡充值，充值金额500元，获得服务：拔罐10次", "王五，8003，记次卡消费：拔罐2次");
        // the recharge records: the same log in the recharge layout
        s = f.run("back", "back", "back", "tap 充值记录", "tap 本月");
        assertShows(s, "8001号，张三，金卡，充值金额：300元，赠送金额：50，充值后余额：350元");
        // none last month
        s = f.run("back", "tap 上个月");
        assertFalse(s, s.contains("张三"));
    }

    /** 王五 (8003) buys a counts card of 拔罐 10次 for 500 and a checkout takes 2 of them, posted as the app posts them. */
    private void countsCard(String store) throws Exception {
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"王五\",\"serial\":\"8003\",\"money\":0"
                + ",\"bonus\":0,\"grade\":{\"id\":3,\"name\":\"拔罐卡\",\"cardType\":\"ONCE_CARD\"}}");
        int cup = WorkHandlers.put(f.server, "service", "{\"name\":\"拔罐\",\"hours\":1}");
        String counts = "{\"newPrice\":5000,\"serviceId\":" + cup + ",\"vDuration\":0,\"vTime\":0,\"num\":";
        app.post("api/customer/chargeoncecard.do", "id", "" + c, "money", "500", "paymentid", "-1", "addOnceCardInfos", "[" + counts + "100}]");
        app.post("api/consume/create.do", "consume", "{\"customerId\":" + c + ",\"majorPaymentType\":\"VIP\",\"majorPaymentId\":-2"
                + ",\"majorPaymentValue\":100,\"shouldPay\":100,\"realPay\":100,\"pointPaymentValue\":0,\"consumeDetail\":[{\"serviceId\":" + cup
                + ",\"sname\":\"拔罐\",\"serviceCount\":2,\"assignType\":\"QUEUE\",\"shouldPay\":100,\"onceCardCount\":20,\"onceCardInfos\":"
                + com.alibaba.fastjson.JSON.toJSONString("[" + counts + "20}]") + "}]}");
    }

    /**
     * The service records total each service of the period's checkouts (for a custom time too); the technician
     * records each employee's, with his lines of a service and his checkouts.
     */
    @Test
    public void serviceRecordsTotalEachServiceAndTechnician() throws Exception {
        int wang = app.employee("小王");
        app.consume(wang, "小王", "APPOINT", 100, 1, 0, "");
        app.consume(wang, "小王", "QUEUE", 60, 1.5f, 0, "");
        String s = f.run("tap 数据查询", "tap 服务记录", "tap 本月");
        assertShows(s, "足疗2次2.5钟", "总应收160元，总实收160元");
        s = f.run("back", "tap 上个月");
        assertFalse(s, s.contains("足疗"));
        String today = new java.text.SimpleDateFormat("MMdd", java.util.Locale.CHINA).format(new java.util.Date());
        assertShows(f.run("back", "tap 自定义时间", "type " + today.substring(0, 2) + "01" + today, "tap 确定"), "足疗2次2.5钟");
        s = f.run("back", "back", "tap 员工服务记录", "tap 本月");
        assertShows(s, "1号小王 | 轮钟1次1.5钟，点钟1次1钟，总钟数2次2.5钟，提成32元");
        assertShows(f.act("tap 小王"), "2次2.5钟，提成32元", "按员工查看消费明细");
        app.consume(app.employee("小李"), "小李", "QUEUE", 70, 1, 0, "");
        s = f.run("tap 2次2.5钟");
        assertShows(s, "1次1.5钟，提成12元", "1次1钟，提成20元");
        s = f.run("back", "tap 按员工查看消费明细");
        assertShows(s, "1号小王足疗1次1.5钟", "1号小王足疗1次1钟");
        assertFalse(s, s.contains("小李"));
        // a service's lines, with the commission 阿明's position gives (20 yuan an hour)
        memberCheckout();
        s = f.run("back", "back", "back", "back", "tap 服务记录", "tap 本月", "tap 推拿");
        assertShows(s, "阿明，推拿，轮钟，1次1.5钟，提成金额30元");
        assertFalse(s, s.contains("| null"));
        // the lines of employees paid by ladders over the month: each line, the commission its units add to the month's
        ladderCheckouts();
        assertShows(f.run("back", "back", "tap 本月", "tap 足浴"), "小红，足浴，轮钟，2次2钟，提成金额16元", "小红，足浴，轮钟，2次2钟，提成金额32元");
        assertShows(f.run("back", "tap 刮痧"), "小李，刮痧，轮钟，39次39钟，提成金额195元", "小李，刮痧，轮钟，2次2钟，提成金额12元");
    }

    /** The wage-prepay records of a month list the prepayments made for that month. */
    @Test
    public void wagePrepayRecordsListTheMonthsPrepayments() throws Exception {
        int wang = app.employee("小王");
        String month = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.CHINA).format(new java.util.Date());
        app.post("api/loan/create.do", "loan", "{\"employee\":{\"id\":" + wang + ",\"name\":\"小王\"},\"month\":" + month
                + ",\"money\":300,\"paymentId\":-1,\"remark\":\"借支\"}", "employeeid", "" + wang);
        String s = f.run("tap 数据查询", "tap 预支工资记录", "tap 本月");
        assertShows(s, "小王，" + month.substring(0, 4) + "年" + Integer.parseInt(month.substring(4)) + "月，工资预提金额：300元");
        s = f.run("back", "tap 上个月");
        assertFalse(s, s.contains("工资预提金额"));
    }

    /**
     * The goods sales records list a cash sale (with the device it was made on), not the stock-in; the card-paid
     * records have none; 商品进货 the stock-in, under 本月 and under 全部 (at any hour: the zone puts now at noon), whose
     * quantity changed moves the stock.
     */
    @Test
    public void goodsSalesRecordsListTheSale() throws Exception {
        int good = WorkHandlers.put(f.server, "good", "{\"name\":\"艾草贴\",\"count\":0}");
        app.post("api/expense/create.do", "goodid", "" + good, "expense", "{\"goodCount\":10,\"price\":100}");
        app.post("api/expense/sell.do", "expense", "{\"shouldPay\":50,\"realPay\":50,\"majorPaymentId\":-1,\"majorPaymentValue\":50"
                + ",\"pointPaymentValue\":0,\"supplyExpenses\":[{\"gname\":\"玫瑰精油小样\",\"goodCount\":2,\"price\":25}]}");
        String s = f.run("tap 数据查询", "tap 商品销售", "tap 所有购买记录", "tap 本月");
        assertShows(s, "玫瑰精油小样数量2，应收金额50元，实收金额50元，现金支付", "设备:robolectric");
        s = f.run("back", "back", "tap 会员卡支付购买记录", "tap 本月");
        assertFalse(s, s.contains("玫瑰精油小样"));
        s = f.run("back", "back", "back", "tap 商品进货", "tap 本月");
        assertShows(s, "艾草贴，采购数量10，采购金额100元");
        // 全部 reaches the end of the business day: with the zone set so that it is now noon, today's stock-in is listed
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - System.currentTimeMillis() % 86400000L), "noon"));
        try {
            assertShows(f.run("back", "tap 全部"), "艾草贴，采购数量10，采购金额100元");
        } finally {
            TimeZone.setDefault(zone);
        }
        s = f.run("tap 艾草贴", "tap 修改", "tap 进货数量", "type 12", "tap 确定", "tap 确认修改");
        assertShows(s, "艾草贴，采购数量12，采购金额100元");
        assertShows(app.post("api/expense/querystatus.do"), "\"goodCount\":12");
    }

    /**
     * A recharge naming a recommender gives the employee a commission: the month's total, then the record.
     * The recharge's commission edited from the recharge records changes that total.
     */
    @Test
    public void rechargeCommissionIsListedForTheRecommender() throws Exception {
        int wang = app.employee("小王");
        String store = PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication());
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"张三\",\"serial\":\"8001\",\"money\":0,\"bonus\":0"
                + ",\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}");
        app.post("api/customer/charge.do", "id", "" + c, "money", "300", "bonus", "50", "paymentid", "-1",
                "referid", "[" + wang + "]", "commission", "30");
        // the service-sale commissions: each service line with its commission
        memberCheckout();
        assertShows(f.run("tap 数据查询", "tap 销售提成", "tap 本月"), "阿明，推拿1次，提成30元");
        String s = f.run("back", "back", "tap 数据查询", "tap 推荐提成记录", "tap 本月");
        assertShows(s, "小王，提成：30元");
        assertShows(f.act("tap 小王"), "张三，8001，充值金额300元，赠送金额50元，现金支付，推荐员工：小王，推荐提成30元，操作员：老板");
        // the commission edited from the recharge records
        s = f.run("back", "back", "back", "tap 充值记录", "tap 本月", "tap 张三", "tap 修改充值提成");
        assertShows(s, "小王 | 30元");
        s = f.run("tap 小王", "tap 修改", "type 45", "tap 确定", "tap 确定", "tap 确定");
        assertShows(s, "toast: 修改成功");
        assertShows(app.post("api/audit2/queryemployeerecommendcardaudit.do"), "\"chargeDeductSalary\":45");
    }

    /**
     * The fast-checkout records list each one (the app leaves out page one's totals row), a member's paid by the
     * card under the member's number and name (posted as FastCheckOutListFragment posts it, without a payment type);
     * an empty period is told.
     */
    @Test
    public void fastCheckoutRecordsListTheTemporaryCheckouts() throws Exception {
        String store = PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication());
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"曹文静\",\"serial\":\"5001\",\"money\":100"
                + ",\"bonus\":0,\"grade\":{\"id\":1,\"name\":\"钻石卡\",\"cardType\":\"NORMAL\"}}");
        app.post("api/consume/tempconsume.do", "majorpaymentid", "-1", "majorvalue", "50");
        app.post("api/consume/tempconsume.do", "majorpaymentid", "-1", "majorvalue", "80");
        app.post("api/consume/tempconsume.do", "majorpaymentid", "-2", "majorvalue", "48", "customerid", "" + c, "points", "0", "sendWx", "false");
        String s = f.run("tap 数据查询", "tap 快速结账记录", "tap 本月");
        assertShows(s, "5001号曹文静，快速结账金额48元，会员卡支付48元", "非会员，快速结账金额80元，现金支付80元", "非会员，快速结账金额50元，现金支付50元");
        s = f.run("back", "tap 上个月");
        assertShows(s, "toast: 没有相关的消费记录", "row 6/10: 上个月");
    }

    /** A mini-program order's checkout record, given its employee and a remark, is saved with that remark. */
    @Test
    public void miniProgramCheckoutEditKeepsRemark() throws Exception {
        app.employee("小王");
        long now = System.currentTimeMillis();
        int c = WorkHandlers.put(f.server, "consume", "{\"temperory\":1,\"majorPaymentId\":-3,\"majorPaymentName\":\"小程序\",\"majorPaymentValue\":99,"
                + "\"shouldPay\":99,\"realPay\":99,\"cdate\":" + now + ",\"orderObject\":{\"vdate\":" + now + ",\"count\":1,\"pack\":"
                + "{\"serviceSet\":[{\"id\":1,\"name\":\"洗剪吹\",\"count\":1,\"price\":99}]}}}");
        f.run("tap 数据查询", "tap 快速结账记录", "tap 本月", "tap 快速结账金额99元", "tap 洗剪吹", "tap 小王", "tap 轮钟",
                "tap 备注", "type 加急", "tap 确定", "tap 确定", "tap 确定", "wait");
        String saved = WorkHandlers.get(f.server, "consume", c);
        org.junit.Assert.assertTrue(saved, saved.contains("\"remark\":\"加急\""));
    }

    /** The store operation log lists what the staff created and deleted (an income/expense by its item's name); the type picked narrows it. */
    @Test
    public void storeOperationLogListsTheChanges() throws Exception {
        int wang = app.employee("小王");
        app.post("api/employee/delete.do", "id", "" + wang);
        int item = WorkHandlers.put(f.server, "balanceitem", "{\"name\":\"水电费\",\"type\":\"EXPENSE\"}");
        app.post("api/balance/create.do", "itemid", "" + item, "money", "200", "paymentid", "-1");
        String s = f.run("tap 数据查询", "tap 店面操作", "tap 时间", "tap 本月");
        assertShows(s, "row 1/3: 创建收支项：水电费 | 操作员：老板", "row 2/3: 删除员工：小王 | 操作员：老板", "row 3/3: 创建员工：小王 | 操作员：老板");
        s = f.run("back", "back", "tap 操作类型", "tap 删除", "tap 时间", "tap 本月");
        assertShows(s, "row 1/1: 删除员工：小王");
        // another log kind has types of its own: the type picked for store actions is dropped
        s = f.run("back", "back", "tap 操作名称", "tap 工单操作日志");
        assertShows(s, "操作类型 | 全部");
    }

    /** The cashier records list what the logged-in user took in, walk-ins' and fast checkouts too; the income/expense records sum each item. */
    @Test
    public void cashierAndBalanceRecordsListTheMonths() throws Exception {
        String store = PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication());
        int c = WorkHandlers.put(f.server, "customer", "{\"storeId\":" + store + ",\"name\":\"张三\",\"serial\":\"8001\",\"money\":0,\"bonus\":0"
                + ",\"grade\":{\"id\":1,\"name\":\"金卡\",\"cardType\":\"NORMAL\"}}");
        app.post("api/customer/charge.do", "id", "" + c, "money", "300", "bonus", "50", "paymentid", "-1");
        int item = WorkHandlers.put(f.server, "balanceitem", "{\"storeId\":" + store + ",\"name\":\"水电费\",\"type\":\"EXPENSE\"}");
        app.post("api/balance/create.do", "itemid", "" + item, "money", "200", "remark", "电费", "paymentid", "-1");
        app.consume(app.employee("小王"), "小王", "QUEUE", 100, 1, 0, "");
        app.post("api/consume/tempconsume.do", "majorpaymentid", "-1", "majorvalue", "50");
        String s = f.run("tap 数据查询", "tap 收银记录", "tap 本月");
        assertShows(s, "row 1/3: 非会员消费服务，应收金额50元，实收金额50元， | 操作员：老板",
                "row 2/3: 非会员消费服务，应收金额100元，实收金额100元，", "row 3/3: 张三，8001，会员卡充值，充值金额300元，赠送金额50元，卡内余额350元，");
        s = f.run("back", "back", "tap 收支记录", "tap 本月");
        assertShows(s, "row 1/2: 总收入减总支出，-200元", "row 2/2: 水电费，200元");
        assertShows(f.act("tap 水电费，200元"), "水电费，支出200元，电费，现金支付");
    }
}
