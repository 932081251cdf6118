package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static com.dm.mmc.jobs.SetupJobsTest.home;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void manageRechargeOffers() throws Exception {
        home(f, "充值店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 充值活动管理", "wait", "tap 添加充值活动", "wait");
        String s = f.run("tap 充值金额", "type 1000", "key ENTER", "tap 赠送金额", "type 200", "key ENTER",
                "tap 活动名称", "type 充千送二百", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "充千送二百 | 会员卡类型：全部，充值1000元，赠送200元");
        // a changed gift (posted as "addvalue") shows in the list; a second offer moved up keeps its place after a restart
        s = f.run("tap 充千送二百", "tap 修改", "tap 赠送金额", "type 250", "key ENTER", "tap 确认修改", "wait");
        assertShows(s, "充千送二百 | 会员卡类型：全部，充值1000元，赠送250元");
        f.run("tap 添加充值活动", "wait", "tap 充值金额", "type 500", "key ENTER", "tap 赠送金额", "type 50", "key ENTER",
                "tap 活动名称", "type 充五百", "key ENTER", "tap 确认添加", "wait", "tap 充五百", "tap 上移", "tap 保存充值活动排序");
        assertShows(f.act("tap 确定"), "toast: 排序已保存");
        f.host.close();
        f.open(null);
        assertShows(f.run("tap 设置", "tap 店面管理", "wait", "tap 充值活动管理", "wait"), "row 3/4: 充五百");
    }

    @Test
    public void rechargeCommissionClearedToZero() throws Exception {
        home(f, "提成店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 充值活动管理", "wait", "tap 添加充值活动", "wait",
                "tap 充值金额", "type 300", "key ENTER", "tap 充值提成", "type 10", "key ENTER",
                "tap 活动名称", "type 充三百", "key ENTER", "tap 确认添加", "wait");
        f.run("tap 充三百", "tap 修改", "tap 充值提成", "type 0", "key ENTER", "tap 确认修改", "wait");
        String s = f.run("tap 充三百", "tap 修改");
        assertFalse(s, s.contains("充值提成 | 10元"));
    }

    @Test
    public void managePaymentMethods() throws Exception {
        home(f, "支付店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 支付方式管理", "wait", "tap 添加支付方式");
        String s = f.run("tap 支付方式名称", "type 团购券", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "团购券");
        s = f.run("tap 团购券", "tap 修改", "tap 支付方式名称", "type 请输入支付方式名称 = 代金券", "tap 确定", "tap 确认修改", "wait");
        assertShows(s, "代金券");
        assertFalse(s, s.contains("团购券"));
        s = f.run("tap 代金券", "tap 删除", "wait", "tap 确定", "wait");
        assertFalse(s, s.contains("代金券"));
    }

    @Test
    public void manageTimeDiscounts() throws Exception {
        home(f, "优惠店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 时段优惠活动管理", "wait", "tap 创建优惠活动", "wait");
        String s = f.run("tap 活动名称", "type 午间特惠", "key ENTER", "tap 活动描述", "type 中午打折", "key ENTER",
                "tap 保存");
        // a weekly discount needs its days, and then at least one rule
        assertShows(s, "请选择正确的活动日期");
        assertShows(f.run("tap 循环日期", "tap 周一", "tap 确定", "tap 保存"), "每周一参与活动", "请添加优惠规则");
        s = f.run("tap 添加优惠规则", "tap 优惠值", "type 80", "key ENTER", "tap 添加");
        assertShows(s, "除指定服务项目外其他所有服务，所有会员，享8折优惠");
        assertShows(f.act("tap 保存"), "午间特惠 | 中午打折", "创建成功！是否立即启用该优惠活动？");
    }

    @Test
    public void recoverDeletedPayment() throws Exception {
        home(f, "恢复店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 支付方式管理", "wait", "tap 添加支付方式",
                "tap 支付方式名称", "type 代金券", "key ENTER", "tap 确认添加", "wait",
                "back", "tap 支付方式管理", "wait", "tap 代金券", "tap 删除", "wait", "tap 确定", "wait", "back");
        String s = f.run("tap 数据恢复", "tap 支付方式恢复", "wait", "tap 今天", "wait");
        assertShows(s, "代金券");
    }

    @Test
    public void bossPayMethodOption() throws Exception {
        home(f, "选项店");
        f.run("tap 设置", "tap 老板", "wait", "tap 会员消费支付方式", "tap 优先使用本金", "wait", "back");
        String s = f.run("tap 老板", "wait");
        assertShows(s, "会员消费支付方式 | 优先使用本金");
    }
}
