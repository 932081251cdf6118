package com.dm.mmc.jobs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;

@RunWith(RobolectricTestRunner.class)
public class SetupJobsTest {
    private final AppFixture f = new AppFixture();

    @After
    public void tearDown() {
        f.close();
    }

    /** Registers, opens store shop and lands on HomeActivity as its boss; returns the phone. */
    static String home(AppFixture f, String shop) throws Exception {
        String phone = AppFixture.newPhone();
        f.open(null);
        f.run("tap 同意", "tap 注册", "tap checkbox", "type 手机号码 = " + phone, "tap 发送验证码", "wait",
                "type 密码 = 123456", "type 验证码 = {sms:" + phone + "}", "tap 注册", "wait",
                "tap 开店", "tap 店名", "type " + shop, "key ENTER", "tap 店面电话", "type " + phone, "key ENTER",
                "tap 店面地址", "tap 北京市", "tap 北京市", "tap 东城区", "type 长安街1号", "tap 确定", "tap 确认开店", "wait");
        return phone;
    }

    @Test
    public void employeeNeedsPosition() throws Exception {
        home(f, "员工店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 员工管理", "wait", "tap 添加员工");
        String s = f.run("tap 员工姓名", "type 张三", "key ENTER", "tap 电话", "type 13800000001", "key ENTER",
                "tap 确认添加");
        assertShows(s, "员工职位不能为空");
    }

    @Test
    public void manageServiceItems() throws Exception {
        home(f, "服务店");
        f.run("tap 设置", "tap 老板", "wait", "tap 服务项目管理", "wait", "tap 添加服务项目");
        String s = f.run("tap 项目名称", "type 洗剪吹", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "洗剪吹");
    }
}
