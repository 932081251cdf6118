package com.dm.mmc.jobs;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import com.dm.mmc.R;
import com.dm.ui.fragment.EmployeeQueueFragment;
import com.dm.ui.fragment.HomeFragment;
import com.dm.ui.fragment.SettingsFragment;
import com.dm.ui.fragment.login.LoginFragment;
import com.dm.ui.fragment.login.RegisterFragment;
import com.elvator.common.ListItem;
import com.elvator.support.tts.InVoiceSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.dm.mmc.jobs.AppFixture.assertShows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The build's parts joined: the base library's list screens, the app's resources and the navigation graphs. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    /** A CommonListActivity shows its CommonListFragment's rows. */
    @Test
    public void commonListActivityListsTheFragmentsRows() {
        InVoiceSettingActivity a = Robolectric.buildActivity(InVoiceSettingActivity.class).setup().get();
        ListAdapter adapter = a.mNormalListView.getAdapter();
        assertTrue(adapter.getCount() > 0);
        assertEquals(a.getListItems().size(), adapter.getCount());
        assertEquals(((ListItem) adapter.getItem(0)).getCommonTitle(), a.getListItems().get(0).getCommonTitle());
        assertTrue(a.getListItems().get(0).getCommonTitle() != null);
    }

    /** The launcher opens LoginFragment from the login graph; its register action opens RegisterFragment, up returns. */
    @Test
    public void loginGraphNavigatesToRegisterAndUp() throws Exception {
        AppFixture f = new AppFixture();
        try {
            String screen = f.open(null);
            assertShows(screen, "Login3rdActivity", "手机号码", "密码", "登录", "注册", "忘记密码");
            assertTrue(current(f) instanceof LoginFragment);
            screen = f.run("tap 同意", "tap 注册");
            assertShows(screen, "title: 注册", "发送验证码", "验证码");
            assertTrue(current(f) instanceof RegisterFragment);
            f.act("up");
            assertTrue(current(f) instanceof LoginFragment);
        } finally {
            f.close();
        }
    }

    /** HomeActivity's bottom navigation switches between the tabs of the home graph. */
    @Test
    public void homeBottomNavigationSwitchesTabs() throws Exception {
        AppFixture f = new AppFixture();
        try {
            f.bossAtHome("导航店");
            assertTrue(current(f) instanceof HomeFragment);
            assertShows(f.act("tap 排队"), "tab: 排队 [selected]", "暂无员工");
            assertTrue(current(f) instanceof EmployeeQueueFragment);
            assertShows(f.act("tap 设置"), "tab: 设置 [selected]");
            assertTrue(current(f) instanceof SettingsFragment);
            assertShows(f.act("tap 首页"), "tab: 首页 [selected]", "添加会员");
            assertTrue(current(f) instanceof HomeFragment);
        } finally {
            f.close();
        }
    }

    private static Fragment current(AppFixture f) {
        Fragment host = ((android.support.v4.app.FragmentActivity) f.activity()).getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        return host.getChildFragmentManager().findFragmentById(host.getId());
    }
}
