package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.SetupHandlers;
import stub.server.WorkHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static com.dm.mmc.jobs.SetupJobsTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void recoverAndClearData() throws Exception {
        String phone = home(f, "数据店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 支付方式管理", "wait", "tap 添加支付方式",
                "tap 支付方式名称", "type 代金券", "key ENTER", "tap 确认添加", "wait",
                "back", "tap 支付方式管理", "wait", "tap 代金券", "tap 删除", "wait", "tap 确定", "wait", "back");
        f.run("tap 数据恢复", "tap 支付方式恢复", "wait", "tap 今天", "wait");
        assertShows(f.act("tap 代金券"), "确定要恢复该数据吗？");
        assertShows(f.act("tap 确定"), "支付方式恢复成功！");
        // the list reloads without the recovered record, which is back among the live payment methods
        assertShows(f.run("tap 确定", "wait"), "没有可恢复数据");
        assertShows(f.run("back", "back", "back", "tap 支付方式管理", "wait"), "代金券");
        assertEquals(1, SetupHandlers.inNewestStore(f.server, "paytype"));

        // clearing needs the right, granted at login, and the SMS code sent to the boss's phone
        f.close();
        SetupHandlers.allowClearData(f.server, phone);
        f.open(null);
        f.run("tap 设置", "tap 老板", "wait", "tap 清除数据", "wait", "tap 清除所有门店内配置和记录", "wait");
        assertShows(f.act("tap 获取验证码"), "验证码已发送");
        f.run("tap 验证码", "type 000000", "key ENTER");
        assertShows(f.act("tap 确定"), "确定要清除所有门店内的配置和记录吗？");
        assertShows(f.run("tap 确定", "wait"), "验证码错误");
        assertEquals(1, SetupHandlers.inNewestStore(f.server, "paytype"));
        f.run("tap 确定", "tap 验证码", "type {sms:" + phone + "}", "key ENTER", "tap 确定");
        assertShows(f.run("tap 确定", "wait"), "清除成功");
        assertEquals(0, SetupHandlers.inNewestStore(f.server, "paytype"));
    }

    @Test
    public void stockIn() throws Exception {
        home(f, "进货店");
        f.run("tap 设置", "tap 老板", "wait", "tap 商品管理", "wait", "tap 添加商品",
                "tap 商品名称", "type 洗发水", "key ENTER", "tap 确认添加", "wait", "back", "back");
        f.run("tap 店面管理", "wait", "tap 本店商品管理", "wait", "tap 洗发水", "tap 进货", "wait");
        // nothing is sent for a count of 0
        assertShows(f.act("tap 确认添加"), "采购数量需大于0");
        assertShows(f.run("tap 进货数量", "type 5", "key ENTER", "tap 进货价格", "type 100", "key ENTER",
                "tap 确认添加", "wait"), "洗发水 | 当前数量5，平均采购成本20");
        String s = f.run("tap 洗发水", "tap 进货", "wait", "tap 进货数量", "type 3", "key ENTER",
                "tap 进货价格", "type 50", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "洗发水 | 当前数量8，平均采购成本18.75");
        assertTrue(WorkHandlers.get(f.server, "good", WorkHandlers.last(f.server, "good")).contains("\"count\":8"));
    }
}
