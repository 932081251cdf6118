package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.dm.mmc.jobs.AppFixture.assertShows;

/** J39–J41: the cash on duty, store income and expenses, staff pay, as the boss runs them from the home screen. */
/* A tall screen lays out every row, so "tap 补充" finds the button row rather than "补充金额". */
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class FinanceJobsTest {

    private AppFixture f;

    @Before
    public void setUp() throws Exception {
        f = new AppFixture();
        WeChatJobsTest.bossAtHome(f);
    }

    @After
    public void tearDown() {
        f.close();
    }

    private String supply(String money, String password) throws Exception {
        return f.run("tap 补充现金", "tap 补充金额", "type " + money, "key ENTER",
                "tap 当班人员密码", "type " + password, "key ENTER", "tap 补充");
    }

    /** J39: the boss tops up the cash on duty; opened again from home, the server's record holds it. */
    @Test
    public void shiftCashSupplied() throws Exception {
        f.run("tap 交班", "wait 500");
        assertShows(supply("500", "123456"), "补充营业额成功");
        f.run("back", "wait 200");
        String screen = f.run("tap 交班", "wait 500", "tap 补充现金");
        assertShows(screen, "剩余金额 | 500元");
    }

    /** J39 rules: no amount, then a wrong password of the one on duty, leave the cash as it was. */
    @Test
    public void shiftSupplyRefusedWithoutAmountOrWithWrongPassword() throws Exception {
        f.run("tap 交班", "wait 500");
        String screen = f.run("tap 补充现金", "tap 当班人员密码", "type 654321", "key ENTER", "tap 补充");
        assertShows(screen, "补充金额不能为0");
        screen = f.run("tap 补充金额", "type 50", "key ENTER", "tap 补充");
        assertShows(screen, "你输入的密码有误");
        assertShows(f.run("back", "tap 取消", "tap 剩余金额"), "剩余金额 | 0元");
    }
    /** J40: an income-and-expense type added (a name is required), then a record of that type (type and amount required). */
    @Test
    public void balanceItemAndRecord() throws Exception {
        f.run("tap 收支管理", "tap 收支类型管理", "wait 300", "tap 添加收支类型");
        assertShows(f.act("tap 确认添加"), "名称不能为空");
        String screen = f.run("tap 名称", "type 房租", "key ENTER", "tap 确认添加", "wait 500");
        assertShows(screen, "房租");
        f.run("back", "tap 添加收支", "wait 300");
        assertShows(f.act("tap 确认添加"), "类型不能为空");
        f.run("tap 类型", "wait 300", "tap 房租", "wait 300");
        assertShows(f.act("tap 确认添加"), "金额不能为空");
        f.run("tap 金额", "type 300", "key ENTER");
        assertShows(f.act("tap 确认添加"), "添加成功", "添加收支");
    }
}
