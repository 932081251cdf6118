package com.dm.mmc.jobs;

import com.dm.mmc.MMCUtil;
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

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;

/** The shift log lists the hand-overs and supplies the cashier service logged, by kind and period. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class ReportMoreJobsTest {

    private final StatisticsJobsTest stat = new StatisticsJobsTest();

    @Before
    public void setUp() {
        stat.f = new AppFixture();
    }

    @After
    public void tearDown() {
        stat.f.close();
    }

    /** The boss tops up 500, hands 380 over to a cashier (keeping 120); the shift log of the month shows each move. */
    @Test
    public void shiftLogListsTheMonthsHandOversAndSupplies() throws Exception {
        AppFixture f = stat.f;
        StatisticsJobsTest.home(f);
        int boss = PreferenceCache.getCurrentStore(RuntimeEnvironment.getApplication()).getOwnerId();
        int storeId = Integer.parseInt(PreferenceCache.getCurrentStoreIdStr(RuntimeEnvironment.getApplication()));
        int account = WorkHandlers.put(f.server, "account", "{\"login\":\"" + AppFixture.newPhone()
                + "\",\"password\":\"" + MMCUtil.getMD5passwd("654321") + "\",\"name\":\"小刘\"}");
        int cashier = WorkHandlers.put(f.server, "employee", "{\"name\":\"小刘\",\"role\":\"CASHIER\",\"storeId\":" + storeId
                + ",\"accountId\":" + account + "}");
        stat.post("api/cashier/supply.do", "employeeid", "" + boss, "money", "500", "password", MMCUtil.getMD5passwd("123456"), "remark", "");
        stat.post("api/cashier/duty.do", "employeeid", "" + cashier, "money", "380", "password", MMCUtil.getMD5passwd("654321"), "remark", "晚班");
        String s = f.run("tap 数据查询", "tap 交班记录", "tap 本月", "wait");
        assertShows(s, "接班员工：小刘，当班员工：老板，当班人员取走金额：120，留给接班人员金额：380，接班人员剩余金额：380，备注：晚班");
        assertFalse(s.contains("放款员工"));
        s = f.run("back", "tap 记录类型", "tap 放款记录", "tap 本月", "wait");
        assertShows(s, "放款员工：老板，当班员工：老板，放款金额：500，放款后剩余金额：500");
        s = f.run("back", "tap 上个月", "wait");
        assertFalse(s.contains("放款员工"));
    }

    /** Add/subtract records of a month are the single-month items dated in it and the monthly items made by then. */
    @Test
    public void addSubtractRecordsListThoseOfTheMonthAsked() throws Exception {
        AppFixture f = stat.f;
        StatisticsJobsTest.home(f);
        int wang = stat.employee("小王");
        java.util.Calendar c = java.util.Calendar.getInstance();
        String now = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.ENGLISH).format(c.getTime());
        c.add(java.util.Calendar.MONTH, -1);
        String last = new java.text.SimpleDateFormat("yyyyMM", java.util.Locale.ENGLISH).format(c.getTime());
        // as AddMinusItemInfoListFragment posts them: the signed value, the single-month ones with the day
        stat.post("api/addminus/create.do", "addminus", "{\"name\":\"全勤奖\",\"type\":\"SINGLE_STUFF_CURRENT_MONTH\",\"value\":200,\"employeeId\":"
                + wang + "}", "month", now + "05");
        stat.post("api/addminus/create.do", "addminus", "{\"name\":\"迟到\",\"type\":\"ALL_STUFF_CURRENT_MONTH\",\"value\":-50}", "month", last + "10");
        stat.post("api/addminus/create.do", "addminus", "{\"name\":\"餐补\",\"type\":\"ALL_STUFF_PER_MONTH\",\"value\":100}");
        String s = f.run("tap 数据查询", "tap 加减项记录", "tap 本月", "wait");
        assertShows(s, "小王，全勤奖，个别员工单月加项，200元，" + now.substring(0, 4) + "年" + now.substring(4) + "月05日，", "餐补，所有员工每月加项，100元，");
        assertFalse(s.contains("迟到"));
        s = f.run("back", "tap 上个月", "wait");
        assertShows(s, "迟到，所有员工单月减项，50元，" + last.substring(0, 4) + "年" + last.substring(4) + "月10日，");
        assertFalse(s.contains("全勤奖"));
        assertFalse(s.contains("餐补"));
    }
}
