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
        String s = f.run("tap 项目名称", "type 洗剪吹", "key ENTER", "tap 非会员价格", "type 128", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "洗剪吹");
        assertShows(f.run("tap 洗剪吹", "tap 查看", "wait"), "非会员 | 价格:128元");
    }

    /** From the home screen: store management, a new position with a fixed commission per hour for every kind of hour. */
    static String addPosition(AppFixture f, String name) throws Exception {
        f.run("tap 设置", "tap 店面管理", "wait", "tap 员工职位管理", "wait", "tap 添加员工职位",
                "tap 职位名称", "type " + name, "key ENTER", "tap 提成方案", "tap 所有服务按钟数固定提成");
        for (int i = 0; i < 6; i++) {
            f.run("type 20", "key ENTER");
        }
        return f.run("tap 确认添加", "wait");
    }

    /** A new store has no services of its own; its service screen still opens with the command to add some. */
    @Test
    public void emptyStoreServices() throws Exception {
        home(f, "空服务店");
        assertShows(f.run("tap 设置", "tap 店面管理", "wait", "tap 本店服务管理", "wait"), "选择服务项目");
    }

    @Test
    public void manageGoods() throws Exception {
        home(f, "商品店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 会员卡类型管理", "wait", "tap 添加会员卡类型", "wait",
                "tap 会员卡名称", "type 金卡", "key ENTER", "tap 确认添加", "wait", "back", "back");
        f.run("tap 老板", "wait", "tap 商品管理", "wait", "tap 添加商品");
        String s = f.run("tap 商品名称", "type 洗发水", "key ENTER", "tap 金卡", "type 30", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "洗发水");
        // its price for each card type comes back to the change screen
        assertShows(f.run("tap 洗发水", "tap 修改", "wait"), "金卡 | 价格:30元");
    }

    @Test
    public void definePositionWithCommissionScheme() throws Exception {
        String phone = home(f, "职位店");
        String s = addPosition(f, "技师");
        assertShows(s, "技师");
        // a second store of the boss copies the positions of the first
        f.run("back", "back", "tap 开店", "tap 店名", "type 二店", "key ENTER", "tap 店面电话", "type 01088880001", "key ENTER",
                "tap 确认开店", "wait", "tap 退出登录", "type 手机号码 = " + phone, "type 密码 = 123456", "tap 登录", "wait",
                "tap 二店", "wait", "tap 设置", "tap 店面管理", "tap 员工职位管理", "wait", "tap 从其他店面合并", "tap 职位店");
        assertShows(f.act("tap 确定"), "拷贝成功", "技师");
    }

    @Test
    public void addEmployeeAndRole() throws Exception {
        home(f, "员工店二");
        addPosition(f, "技师");
        f.run("back", "tap 员工管理", "wait", "tap 添加员工");
        String s = f.run("tap 员工姓名", "type 张三", "key ENTER", "tap 电话", "type 13800000001", "key ENTER",
                "tap 员工职位", "wait", "tap 技师", "tap 确认添加", "wait");
        assertShows(s, "张三");
        s = f.run("back", "tap 角色设置", "wait", "tap 张三", "wait");
        assertShows(s, "店长", "收银员");
        // the role is sent once confirmed; the list then shows it
        assertShows(f.run("tap 收银员", "wait"), "确定要设置张三为收银员吗？");
        assertShows(f.act("tap 确定"), "设置成功");
        assertShows(f.run("wait", "tap 角色设置", "wait"), "张三 | 收银员");
        // a role's permissions are kept
        f.run("back", "back", "tap 老板", "tap 权限管理", "wait", "tap 员工店二", "tap 员工", "wait", "tap 发布公告");
        assertShows(f.act("tap 确认提交"), "提交成功");
        assertShows(f.run("tap 员工", "wait"), "发布公告 | 禁止", "查看排钟状态 | 允许");
    }

    @Test
    public void defineAddMinusItem() throws Exception {
        home(f, "加减店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 加减项类型设置", "wait", "tap 所有员工每月加项", "wait",
                "tap 添加所有员工每月加项");
        String s = f.run("tap 名称", "type 全勤奖", "key ENTER", "tap 金额", "type 100", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "全勤奖");
    }

    /** Once the card types' order is saved, a new card type heads it, and still does when the list is opened again. */
    @Test
    public void newCardTypeHeadsSavedOrder() throws Exception {
        home(f, "排序店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 会员卡类型管理", "wait");
        for (String card : new String[]{"金卡", "银卡", "钻卡"}) {
            f.run("tap 添加会员卡类型", "wait", "tap 会员卡名称", "type " + card, "key ENTER", "tap 确认添加", "wait");
            if (card.equals("银卡")) {
                f.run("tap 会员卡类型排序", "wait", "tap 金卡", "tap 上移", "tap 保存排序", "wait");
            }
        }
        assertShows(f.run("back", "tap 会员卡类型管理", "wait"), "row 4/7: 钻卡", "row 5/7: 金卡");
    }

    @Test
    public void manageCardTypes() throws Exception {
        home(f, "卡类店");
        f.run("tap 设置", "tap 店面管理", "wait", "tap 会员卡类型管理", "wait", "tap 添加会员卡类型", "wait");
        String s = f.run("tap 会员卡名称", "type 金卡", "key ENTER", "tap 确认添加", "wait");
        assertShows(s, "金卡");
    }
}
