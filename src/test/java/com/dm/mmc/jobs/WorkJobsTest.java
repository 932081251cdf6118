package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;

/** Work orders, technician queue, rooms and reservations, run as a boss from the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class WorkJobsTest {

    private AppFixture f;
    private int zhang;
    private int li;
    private int service;
    private String phone;

    @Before
    public void setUp() {
        f = new AppFixture();
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** A boss account with one store, stored on the server, logged in through the login screen. */
    private String home() throws Exception {
        phone = AppFixture.newPhone();
        WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"老板\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        // the store is opened as the app opens one (its term and its 非会员 card type come with it)
        new java.net.URL(f.server.baseUrl() + "api/store/create.do?token=t" + phone + "&store="
                + java.net.URLEncoder.encode("{\"shopName\":\"测试店\"}", "UTF-8")).openStream().close();
        staff();
        return login(phone);
    }

    /** Service 足疗 and employees 1号张三 and 2号李四 of the newest store. */
    private void staff() {
        service = WorkHandlers.put(f.server, "service", "{\"name\":\"足疗\",\"item\":\"足疗\",\"price\":100,\"duration\":60}");
        zhang = WorkHandlers.put(f.server, "employee", "{\"name\":\"张三\",\"item\":\"张三\",\"role\":\"EMPLOYEE\",\"sn\":\"1\"}");
        li = WorkHandlers.put(f.server, "employee", "{\"name\":\"李四\",\"item\":\"李四\",\"role\":\"EMPLOYEE\",\"sn\":\"2\"}");
    }

    /** Starts the app afresh and logs in with that phone and password 123456. */
    private String login(String phone) throws Exception {
        f.open(null);
        return f.run("tap 同意", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait");
    }

    /** An account of its own for employee 张三 (password 123456); returns its phone. */
    private String zhangAccount() {
        String phone = AppFixture.newPhone();
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + phone
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"name\":\"张三\",\"token\":\"t" + phone + "\",\"leftSms\":0}");
        WorkHandlers.set(f.server, "employee", zhang, "accountId", account);
        return phone;
    }

    /** Opens an order: service, count, employee, turn type, confirm, then all staff start. */
    private String openOrder() throws Exception {
        return f.run("tap 开单", "tap 足疗", "tap 1.0次", "tap 1号张三，空闲", "tap 轮钟", "tap 确认开单");
    }

    @Test
    public void openWorkOrderAndStartAllStaff() throws Exception {
        home();
        AppFixture.assertShows(openOrder(), "开单成功，是否要所有员工马上上钟？");
        AppFixture.assertShows(f.act("tap 确定"), "所有员工上钟成功", "HomeActivity");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "order", WorkHandlers.last(f.server, "order")).contains("\"cdate\""));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"busy\":true"));
        // an employee added without a number is offered by name only, once the list comes from the server
        WorkHandlers.put(f.server, "title", "{\"name\":\"技师\"}");
        f.run("tap 设置", "tap 店面管理", "tap 员工管理", "tap 添加员工", "tap 员工姓名", "type 赵丽", "key ENTER",
                "tap 电话", "type 13800000002", "key ENTER", "tap 员工职位", "tap 技师", "tap 确认添加", "wait");
        WorkHandlers.option(f.server, "workorder_checkout_with_goods", "true");
        WorkHandlers.put(f.server, "good", "{\"name\":\"艾草贴\",\"count\":5}");
        f.host.close();
        login(phone);
        String picker = f.run("tap 开单", "tap 足疗", "tap 1.0次");
        assertShows(picker, "赵丽，空闲");
        org.junit.Assert.assertFalse(picker, picker.contains("null赵丽"));
        // a goods count with decimals, which the count's check accepts, is taken
        assertShows(f.run("tap 赵丽，空闲", "tap 轮钟", "tap 添加商品", "tap 商品数量", "type 1.5", "tap 确定"), "row 2/4: 商品数量 | 1");
    }

    @Test
    public void addClockThenDeleteOrderKeepingQueuePlace() throws Exception {
        home();
        openOrder();
        f.act("tap 确定");
        assertShows(f.run("tap 工单管理", "tap 张三，足疗", "tap 批量加钟", "tap 1次"), "修改成功");
        assertShows(f.act("tap 确定"), "张三，足疗轮钟1次，加钟1次", "剩余120分钟");
        int order = WorkHandlers.last(f.server, "order");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "order", order).contains("\"assignType\":\"ADD\""));
        assertShows(f.run("tap 张三，足疗", "tap 删除"), "确定要删除该工单吗？");
        assertShows(f.act("tap 确定"), "是否将员工 张三 放到排钟顺序原来位置");
        assertShows(f.act("tap 确定"), "删除成功", "HomeActivity");
        org.junit.Assert.assertNull(WorkHandlers.get(f.server, "order", order));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"busy\":false"));
    }

    @Test
    public void queueReorderStopAndTurnCount() throws Exception {
        home();
        // each card shows the employee's number and name, as the app's own display reads them
        assertShows(f.run("tap 排队", "wait"), "1号张三 | 空闲，轮钟0圈，序号1", "2号李四 | 空闲，轮钟0圈，序号2");
        assertShows(f.run("tap 李四", "tap 移至首位"), "提交成功", "李四 | 空闲，轮钟0圈，序号1", "张三 | 空闲，轮钟0圈，序号2");
        assertShows(f.run("tap 张三", "tap 停排"), "设置为停排成功！", "张三 | 轮钟0圈，序号2，停排");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"leaved\":true"));
        assertShows(f.run("tap 李四", "tap 修改圈数", "type 3", "tap 确定"), "修改圈数成功!", "李四 | 空闲，轮钟3圈，序号1");
    }

    @Test
    public void employeeStateMenuMoves() throws Exception {
        home();
        f.host.close();
        f.open("MainActivity");
        f.run("tap 登录(老板)", "wait", "tap 当前店面", "wait", "tap 营业管理", "tap 员工状态", "wait");
        assertShows(f.run("tap 李四", "tap 移到最前", "wait"), "row 1/2: 2号李四 | 空闲，序号1");
        assertShows(f.run("tap 李四", "tap 移到最后", "wait"), "row 2/2: 2号李四 | 空闲，序号2");
        assertShows(f.run("tap 张三", "tap 移到当前位置", "tap 李四", "wait"), "row 2/2: 1号张三 | 空闲，序号2");
    }

    @Test
    public void employeeClocksOnAndOff() throws Exception {
        home();
        String phone = zhangAccount();
        WorkHandlers.option(f.server, "workorder_employee_grant", "true");
        openOrder();
        f.act("tap 取消");
        f.run("tap 设置", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait");
        assertShows(f.run("tap 下钟管理", "wait"), "足疗，轮钟，1小时", "开单。", "等待安排上钟");
        assertShows(f.run("tap 足疗", "tap 上钟"), "是否现在就上钟？");
        assertShows(f.act("tap 确定"), "您已成功打卡上钟", "开始上钟");
        assertShows(f.run("tap 足疗", "tap 下钟"), "是否现在就下钟？");
        // nothing left to do for this employee: the screen says so and closes
        assertShows(f.act("tap 确定"), "没有找到需要完成的工单", "下钟管理");
        int order = WorkHandlers.last(f.server, "order");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "order", order).contains("\"fdate\""));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"turnCount\":1"));
    }

    /** On the older entry MainActivity, the employee's order screen, once left, no longer fills the screen shown after it. */
    @Test
    public void leftOrderScreenStopsPolling() throws Exception {
        home();
        String phone = zhangAccount();
        WorkHandlers.option(f.server, "workorder_employee_grant", "true");
        openOrder();
        f.act("tap 取消");
        f.host.close();
        f.open("MainActivity");
        f.run("tap 使用其他账号登录", "tap 电话", "type " + phone, "tap 确定", "tap 密码", "type 123456", "tap 确定", "tap 登录", "wait");
        assertShows(f.run("tap 下钟管理", "wait"), "等待安排上钟");
        String s = f.run("back", "tap 公告", "wait", "wait 61000");
        assertShows(s, "list: (empty)");
    }

    /** Creates a non-member reservation for tomorrow 19:30 through the reservation screens. */
    private String reserve(String... servicer) throws Exception {
        f.run("tap 预约管理", "tap 新建预约", "type 13800001111", "tap 确定", "wait", "tap 非会员预约",
                "tap 添加服务项目", "tap 服务项目", "tap 足疗");
        f.run(servicer);
        f.run("tap 确认添加", "tap 日期", "tap 明天", "type 1930", "tap 确定");
        return f.act("tap 确定");
    }

    @Test
    public void createReservation() throws Exception {
        home();
        // the technician is picked by number and name
        assertShows(reserve("tap 服务员工", "wait", "tap 1号张三"), "添加成功", "查询今后预约");
        String r = WorkHandlers.get(f.server, "reservation", WorkHandlers.last(f.server, "reservation"));
        org.junit.Assert.assertTrue(r, r.contains("\"tel\":\"13800001111\"") && r.contains("\"sname\":\"足疗\"")
                && r.contains("\"ename\":\"张三\""));
        // on the WeChat reservation service the times 张三 is free tomorrow within the store's reservation hours are suggested
        WorkHandlers.set(f.server, "account", WorkHandlers.last(f.server, "account"), "finance",
                com.alibaba.fastjson.JSON.parseObject("{\"newWxh\":1}"));
        WorkHandlers.set(f.server, "store", WorkHandlers.last(f.server, "store"), "yuyueStart", "09:00");
        WorkHandlers.set(f.server, "store", WorkHandlers.last(f.server, "store"), "yuyueEnd", "22:00");
        f.host.close();
        login(phone);
        f.run("tap 预约管理", "tap 新建预约", "type 13800002222", "tap 确定", "wait", "tap 非会员预约",
                "tap 添加服务项目", "tap 服务项目", "tap 足疗", "tap 服务员工", "wait", "tap 1号张三", "tap 确认添加");
        assertShows(f.run("tap 日期", "tap 明天", "wait"), "推荐预约时间 | 09:00至19:30，20:30至22:00可约");
    }

    @Test
    public void deleteReservationIsLogged() throws Exception {
        home();
        reserve();
        int id = WorkHandlers.last(f.server, "reservation");
        assertShows(f.run("tap 查询今后预约", "wait"), "客户，13800001111 | 到店时间：", "足疗/技师未指定");
        assertShows(f.run("tap 客户", "tap 删除"), "确定要删除该预约吗?");
        assertShows(f.act("tap 确定"), "删除成功", "查询今后预约");
        org.junit.Assert.assertNull(WorkHandlers.get(f.server, "reservation", id));
        String log = WorkHandlers.get(f.server, "reservationlog", WorkHandlers.last(f.server, "reservationlog"));
        org.junit.Assert.assertTrue(log, log.contains("\"rid\":" + id) && log.contains("\"type\":1"));
    }

    @Test
    public void configureQueueAndWorkOrderRules() throws Exception {
        home();
        // the switch of employees' own clock-on/off is named as its dialog says
        assertShows(f.run("tap 设置", "tap 设置", "tap 排钟管理"), "员工自主上下钟 | 关闭");
        f.act("tap 排钟轮转方式");
        assertShows(f.act("tap 按开单轮牌"), "排钟轮转方式 | 开单动排");
        org.junit.Assert.assertEquals("true", WorkHandlers.option(f.server, "workqueue.turn.before.create.order"));
        org.junit.Assert.assertEquals("false", WorkHandlers.option(f.server, "workqueue_turn_by_off"));
        assertShows(f.act("tap 按圈数优先排序"), "确定要不按圈数优先排序吗？");
        assertShows(f.act("tap 确定"), "按圈数优先排序 | 否");
        assertShows(f.run("back", "tap 工单设置", "tap 工单自动下钟"), "工单自动下钟 | 开");
        org.junit.Assert.assertEquals("1", WorkHandlers.option(f.server, "workerorder_setting_auto_downclock"));
        f.run("back", "tap 排钟管理", "tap 排钟员工设置", "wait", "tap 添加员工", "tap 李四", "tap 确定");
        assertShows(f.act("tap 确认提交"), "提交成功");
        assertShows(f.run("tap 排钟员工设置", "wait"), "2号李四");
    }

    @Test
    public void setUpRoomWithBedAndWatchItsState() throws Exception {
        home();
        f.run("tap 设置", "tap 店面管理", "tap 房间设置");
        // rooms stay off until a room exists
        assertShows(f.act("tap 使用房间"), "您还没有添加任何房间，请添加房间后再启用房间");
        f.run("tap 添加房间", "tap 房间名称", "type 101", "tap 确定", "tap 添加床位", "tap 床位名称", "type 1号床", "tap 确定");
        assertShows(f.act("tap 确认添加"), "床位：1号床");
        assertShows(f.act("tap 确认添加"), "添加成功", "101");
        assertShows(f.run("tap 使用房间", "tap 确定"), "启用房间成功", "使用房间 | 启用");
        assertShows(f.run("tap 使用床位", "tap 确定"), "启用床位成功", "使用床位 | 启用");
        assertShows(f.run("back", "back", "tap 首页", "tap 房态"), "101 | 空闲床位1个，共1个");
        // an order on the bed makes it busy
        f.run("back", "tap 开单", "tap 足疗", "tap 1.0次", "tap 1号张三，空闲", "tap 轮钟", "tap 101", "tap 1号床", "tap 确认开单", "tap 确定");
        assertShows(f.run("tap 房态", "tap 101"), "1号床 | 忙");
    }

    @Test
    public void batchBuildTokensAndWatchTheirState() throws Exception {
        home();
        f.run("tap 设置", "tap 店面管理", "tap 手牌设置", "tap 批量生成手牌", "tap 开始号码", "type 1", "tap 确定",
                "tap 前缀", "type A", "tap 确定", "tap 数量", "type 2", "tap 确定");
        assertShows(f.act("tap 确定生成"), "生成成功", "A1", "A2");
        assertShows(f.run("tap 使用手牌", "tap 确定"), "启用手牌成功", "使用手牌 | 启用");
        assertShows(f.run("back", "back", "tap 首页", "tap 手牌状态"), "A1 | 空闲", "A2 | 空闲");
    }

    /** A reservation for tomorrow of service 足疗 with 张三, stored as the WeChat side would. */
    private int reservation(String name, String tel, String more) {
        return WorkHandlers.put(f.server, "reservation", "{\"name\":\"" + name + "\",\"tel\":\"" + tel + "\",\"state\":\"HANDLED\","
                + "\"vdate\":" + (System.currentTimeMillis() + 86400000L) + ",\"data\":[{\"serviceId\":" + service + ",\"sname\":\"足疗\","
                + "\"employeeId\":" + zhang + ",\"ename\":\"张三\",\"count\":1}]" + more + "}");
    }

    @Test
    public void refuseRefundThenRefundAndSeeChangeLog() throws Exception {
        home();
        int id = reservation("王五", "13800002222", ",\"rs\":\"WEIXIN\",\"pay\":true,\"payId\":1,\"payMoney\":100,\"waitRefund\":true,\"refundReason\":\"临时有事\"");
        assertShows(f.run("tap 预约管理", "tap 查询今后预约", "wait"), "王五，13800002222", "申请退款，退款原因：临时有事");
        // the refusal needs a reason
        assertShows(f.run("tap 王五", "tap 拒绝退款"), "请输入拒绝退款原因");
        assertShows(f.run("type 已经准备好了", "tap 确定"), "已拒绝退款!", "拒绝退款原因：已经准备好了");
        assertShows(f.run("tap 王五", "tap 预约退款"), "确认要退款给用户吗？");
        assertShows(f.act("tap 确定"), "退款成功!");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "reservation", id).contains("\"state\":\"REFUNDED\""));
        assertShows(f.run("back", "back", "tap 数据查询", "tap 预约变更记录", "tap 今天", "wait"),
                "操作员：老板，原预约：王五，13800002222，修改状态为已退款");
    }

    @Test
    public void reservationToWorkOrderOrCheckout() throws Exception {
        home();
        int id = reservation("赵六", "13800003333", "");
        f.run("tap 预约管理", "tap 查询今后预约", "wait", "tap 赵六");
        assertShows(f.act("tap 生成工单"), "足疗，点钟，1次，张三");
        assertShows(f.run("tap 生成工单", "tap 确定"), "创建工单成功！", "开单成功，是否要所有员工马上上钟？");
        assertShows(f.act("tap 确定"), "所有技师上钟成功！");
        String order = WorkHandlers.get(f.server, "order", WorkHandlers.last(f.server, "order"));
        org.junit.Assert.assertTrue(order, order.contains("\"rid\":" + id) && order.contains("非会员预约：13800003333"));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "reservation", id).contains("\"state\":\"FINISHED\""));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "employee", zhang).contains("\"busy\":true"));

        // checkout prices at the store's non-member grade (readonly), which the app loads as it logs in
        int walkIn = WorkHandlers.last(f.server, "grade");
        WorkHandlers.set(f.server, "service", service, "price", com.alibaba.fastjson.JSON.parseObject("{\"" + walkIn + "\":100}"));
        int other = reservation("钱七", "13800004444", ",\"rs\":\"WEIXIN\"");
        f.host.close();
        login(phone);
        f.run("tap 预约管理", "tap 查询今后预约", "wait", "tap 钱七");
        assertShows(f.act("tap 预约结账"), "足疗，点钟，1次，张三 | 服务项目", "应收100元", "现金支付100元 | 支付方式", "确认结账");
        assertShows(f.act("tap 确认结账"), "账单应收100元，客户还需支付100元，现金支付100元，是否立即结账？");
        assertShows(f.act("tap 确定"), "支付成功！");
        com.alibaba.fastjson.JSONObject consume = com.alibaba.fastjson.JSON.parseObject(
                WorkHandlers.get(f.server, "consume", WorkHandlers.last(f.server, "consume")));
        org.junit.Assert.assertEquals(other, consume.getIntValue("rid"));
        org.junit.Assert.assertEquals(100f, consume.getFloatValue("realPay"), 0.001f);
        org.junit.Assert.assertEquals("现金支付", consume.getString("majorPaymentName"));
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "reservation", other).contains("\"state\":\"FINISHED\""));
    }

    @Test
    public void alertAboutUpcomingReservation() throws Exception {
        home();
        int id = reservation("孙八", "13800005555", "");
        WorkHandlers.set(f.server, "reservation", id, "vdate", System.currentTimeMillis() + 5 * 60000L);
        f.run("tap 设置", "tap 设置", "tap 会员通知设置", "tap 预约其他设置", "tap 预约设置");
        // turning an effect on fetches the coming reservations; one within its 30 minutes is announced at once
        assertShows(f.act("tap 语音提醒"), "语音提醒 | 开启", "您有1条预约提醒");
        // and the next check is armed with the alarm manager
        android.app.AlarmManager alarms = (android.app.AlarmManager) f.activity().getSystemService(android.content.Context.ALARM_SERVICE);
        org.junit.Assert.assertNotNull(org.robolectric.Shadows.shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void configureWeChatReservationEmployees() throws Exception {
        // a registered account's finance opens the WeChat reservation settings
        String phone = f.bossAtHome("预约店");
        staff();
        f.host.close();
        login(phone);
        // a service added on the phone, then the service filter: 足疗 is not to be reserved, which the server keeps
        f.run("tap 设置", "tap 老板", "wait", "tap 服务项目管理", "wait", "tap 添加服务项目", "tap 项目名称", "type 洗剪吹",
                "key ENTER", "tap 非会员价格", "type 128", "key ENTER", "tap 确认添加", "wait", "back", "back");
        f.run("tap 微信预约设置", "tap 微信预约服务项目筛选", "tap 足疗");
        assertShows(f.act("tap 确定"), "toast: 保存成功！");
        org.junit.Assert.assertTrue(WorkHandlers.get(f.server, "service", service).contains("\"hideInWechat\":true"));
        assertShows(f.run("tap 微信预约员工管理", "wait"), "张三 | 可预约");
        assertShows(f.run("tap 张三", "wait"), "张三 | 不可预约", "李四 | 可预约");
        f.run("back", "tap 微信预约员工信息设置", "tap 张三", "tap 员工标签", "tap 添加");
        assertShows(f.run("type 手法好", "tap 确定", "tap 保存"), "员工标签 | 手法好");
        assertShows(f.run("tap 员工服务项目", "wait"), "足疗 | 可提供该服务");
        f.run("tap 足疗", "tap 确定");
        // 洗剪吹, added after 足疗, is left
        String e = WorkHandlers.get(f.server, "employee", zhang);
        org.junit.Assert.assertTrue(e, e.contains("\"subscribable\":\"false\"") && e.contains("\"tag\":\"手法好\"") && e.contains("\"bindServices\":\"[" + (service + 1) + "]\""));
        // the first tap asks for the storage permission (the answer goes to the screen's own checker); the second
        // opens the gallery, which answers with the photo the phone holds: the server keeps it and shows it again
        f.run("tap 员工头像", "tap 修改头像");
        assertShows(f.act("tap 修改头像"), "toast: 修改成功！");
        e = WorkHandlers.get(f.server, "employee", zhang);
        org.junit.Assert.assertTrue(e, e.contains("/api/attachment/file/server_1_store_"));
        assertShows(f.run("tap 查看头像", "wait"), "ShowWXImageActivity", "image:");
    }
}
