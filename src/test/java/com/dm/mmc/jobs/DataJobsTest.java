package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stub.server.SetupHandlers;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static com.dm.mmc.jobs.SetupJobsTest.home;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    static void p(String s) { System.out.println("#### " + s); }

    @Test
    public void recoverAndClearData() throws Exception {
        String phone = home(f, "数据店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 支付方式管理", "wait", "tap 添加支付方式",
                "tap 支付方式名称", "type 代金券", "key ENTER", "tap 确认添加", "wait",
                "back", "tap 支付方式管理", "wait", "tap 代金券", "tap 删除", "wait", "tap 确定", "wait", "back");
        String s = f.run("tap 数据恢复", "tap 支付方式恢复", "wait", "tap 今天", "wait");
        p(s);
        p(f.act("tap 代金券"));
        p(f.act("tap 确定"));
        p(f.run("tap 确定", "wait"));
        p(f.run("back", "back", "back", "tap 支付方式管理", "wait"));
        f.close();
        SetupHandlers.allowClearData(f.server, phone);
        f.open(null);
        p("paytype " + SetupHandlers.inNewestStore(f.server, "paytype"));
        f.run("tap 设置", "tap 老板", "wait", "tap 清除数据", "wait");
        p(f.run("tap 清除所有门店内配置和记录", "wait"));
        p(f.run("tap 获取验证码", "wait"));
        p(f.run("tap 验证码", "type 000000", "key ENTER"));
        p(f.run("tap 确定", "wait"));
        p(f.run("tap 确定", "wait"));
        p(f.run("tap 获取验证码", "wait", "tap 验证码", "type {sms:" + phone + "}", "key ENTER", "tap 确定"));
        p(f.run("tap 确定", "wait"));
        p("paytype " + SetupHandlers.inNewestStore(f.server, "paytype"));
    }

    @Test
    public void stockIn() throws Exception {
        home(f, "进货店");
        f.run("tap 设置", "tap 老板", "wait", "tap 商品管理", "wait", "tap 添加商品",
                "tap 商品名称", "type 洗发水", "key ENTER", "tap 确认添加", "wait");
        p(f.run("back", "back"));
        p(f.run("tap 店面管理", "wait", "tap 本店商品管理", "wait"));
        p(f.run("tap 洗发水", "tap 采购", "wait"));
        p(f.run("tap 确认添加"));
        p(f.run("tap 采购数量", "type 5", "key ENTER", "tap 采购总价", "type 100", "key ENTER", "tap 确认添加", "wait"));
        p(f.run("tap 洗发水", "tap 采购", "wait", "tap 采购数量", "type 3", "key ENTER", "tap 采购总价", "type 50", "key ENTER", "tap 确认添加", "wait"));
        p(stub.server.WorkHandlers.get(f.server, "good", stub.server.WorkHandlers.last(f.server, "good")));
    }
}
