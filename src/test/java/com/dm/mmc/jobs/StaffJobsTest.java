package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StaffJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    private void addEmployee(String name, String tel) throws Exception {
        f.run("tap 添加员工", "tap 员工姓名", "type " + name, "key ENTER", "tap 电话", "type " + tel, "key ENTER",
                "tap 员工职位", "wait", "tap 技师", "tap 确认添加", "wait");
    }

    /** Employees are viewed, edited, reordered and deleted from store management. */
    @Test
    public void manageEmployees() throws Exception {
        SetupJobsTest.home(f, "员工管理店");
        SetupJobsTest.addPosition(f, "技师");
        f.run("back", "tap 员工管理", "wait");
        addEmployee("张三", "13800000001");
        addEmployee("李四", "13800000002");
        // edit the phone, then view shows what the server stored
        String s = f.run("tap 张三", "tap 修改", "wait", "tap 电话", "type 13800000009", "key ENTER", "tap 确认修改");
        assertShows(s, "修改成功");
        assertShows(f.run("tap 张三", "tap 查看", "wait"), "电话 | 13800000009", "员工职位 | 技师");
        // reorder: 李四 moves to the top
        s = f.run("back", "tap 员工排序", "wait", "tap 李四", "tap 移至首位");
        assertShows(s, "李四 | 当前序号：1", "张三 | 当前序号：2");
        s = f.run("tap 保存排序");
        assertShows(s, "修改员工顺序成功");
        assertTrue(s.indexOf("李四") < s.indexOf("张三"));
        // delete asks first; the list loses the row
        s = f.run("tap 李四", "tap 删除", "tap 确定");
        assertShows(s, "删除成功");
        assertFalse(s.contains("李四"));
    }

    /** A counts card type with a service at its own count and unit price. */
    @Test
    public void countsCardTypeWithServicePrices() throws Exception {
        SetupJobsTest.home(f, "计次店");
        // a service item for the store's first counts card
        f.run("tap 设置", "tap 老板", "wait", "tap 服务项目管理", "wait", "tap 添加服务项目",
                "tap 项目名称", "type 洗剪吹", "key ENTER", "tap 确认添加", "tap 确定", "wait", "back", "back",
                "tap 店面管理", "wait", "tap 会员卡类型管理", "wait", "tap 添加记次卡类型", "wait");
        assertShows(f.run("tap 确认添加"), "记次卡名称未填写");
        f.run("tap 确定", "tap 记次卡名称", "type 十次卡", "key ENTER", "tap 价格", "type 300", "key ENTER",
                "tap 添加服务项目", "wait", "tap 服务项目", "wait", "tap 洗剪吹", "wait", "tap 服务次数", "tap 10",
                "tap 项目单价", "type 30", "key ENTER");
        assertShows(f.run("tap 确认添加", "wait"), "洗剪吹，10次");
        assertShows(f.run("tap 确认添加", "wait"), "十次卡");
        assertShows(f.run("tap 十次卡", "tap 查看", "wait"), "价格 | 300元", "有效期 | 永久", "洗剪吹，10次");
    }
}
