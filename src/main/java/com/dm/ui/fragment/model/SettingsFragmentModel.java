/*
 * Builds the ordered list of string resource ids for the entries on the settings screen. The
 * choice depends on the cached role, the data-manager flag, a store-options permission and a
 * finance flag from the login response. The constructor only sets the inherited activity and
 * spanCount fields, and newInstance is the only way to create an instance.
 */
package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragmentModel extends BaseFragmentModel {
    private final Integer[] resIds =  { R.string.storemanage,
            R.string.settings,
            R.string.tab_shop_options_boss,
            R.string.bluetooth_printer,
            R.string.bluetooth_scanner,
            R.string.multip_sim_device,
            R.string.announcement,
            R.string.systemnotice,
            R.string.wxqr,
            R.string.savewxqr,
            R.string.userinfo,
            R.string.use_instructions,
            R.string.feedback,
            R.string.automation_adapter,
            R.string.abort };

    private SettingsFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 3;
    }

    public static SettingsFragmentModel newInstance(FragmentActivity activity) { return new SettingsFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        // Entries are added in display order. When MemCache.isDataManager() is true, the whole
        // role block is skipped and only the seven common entries from userinfo through abort
        // remain. A null role still passes the role != EMPLOYEE test, so it gets announcement and
        // systemnotice but not storemanage or settings.
        List<Integer> list = new ArrayList<>();
        Role role = MemCache.getRole();
        if (!MemCache.isDataManager()) {
            if (role == Role.BOSS || role == Role.MANAGER) {
                list.add(R.string.storemanage);
            }
            if (role != null && role != Role.EMPLOYEE) {
                // Managers are checked against m_store_options and other non-employee roles
                // against c_store_options; hasPermission lets a boss through without a check.
                if (hasPermission(role, role == Role.MANAGER ? "m_store_options" : "c_store_options")) {
                    list.add(R.string.settings);
                }
            }
            if (role == Role.BOSS) {
                list.add(R.string.tab_shop_options_boss);
            }
            if (role != Role.EMPLOYEE) {
                list.add(R.string.announcement);
                list.add(R.string.systemnotice);
            }
            list.add(R.string.wxqr);
            // The reservation entry needs the login response and its finance part to be present,
            // and getNewWxh() to equal 1; otherwise it is left out.
            if (MemCache.getLoginResponse() != null && MemCache.getLoginResponse().getFinance() != null) {
                if (MemCache.getLoginResponse().getFinance().getNewWxh() == 1) {
                    list.add(R.string.wechat_reservation_options);
                }
            }
            list.add(R.string.fragment_home_menu_setting);
        }
        list.add(R.string.userinfo);
        list.add(R.string.use_instructions);
        list.add(R.string.feedback);
        list.add(R.string.automation_adapter);
        list.add(R.string.app_update_log);
        list.add(R.string.contact_us);
        list.add(R.string.abort);
        return list;
    }

    /**
     * Returns true for a boss or a null permission without asking RolePermission; for any other
     * role the result is whatever isAuthorized returns.
     */
    private boolean hasPermission(Role role, String permission) {
        if(role != Role.BOSS && permission != null )
            return RolePermission.getInstance().isAuthorized(permission);
        else
            return true;
    }
}
