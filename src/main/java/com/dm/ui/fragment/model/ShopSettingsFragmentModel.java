/*
 * Builds the ordered list of string resource ids for the shop settings screen from the cached
 * role, with spanCount set to one. A missing or employee role gets an empty list. Cashiers are
 * checked against c_-prefixed permission keys and other roles against m_-prefixed ones, and a boss
 * gets notification, SMS device and customer search entries.
 */
package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

public class ShopSettingsFragmentModel extends BaseFragmentModel {

    private ShopSettingsFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 1;
    }

    public static ShopSettingsFragmentModel newInstance(FragmentActivity activity) { return new ShopSettingsFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        List<Integer> list = new ArrayList<>();
        Role role = MemCache.getRole();
        if (role == null || role == Role.EMPLOYEE) {
            return list;
        }
        if (RolePermission.hasPermission(role, role == Role.CASHIER ? "c_wqm" : "m_wqm")) {
            list.add(R.string.workqueuemanager);
        }
        // The entries from employee_order_setting through speaker_setting, and from
        // left_days_remind to the end, are added for every role that reaches this point.
        list.add(R.string.employee_order_setting);
        list.add(R.string.smssettings);
        list.add(R.string.customerexpiredsettings);
        list.add(R.string.owecharge);
        list.add(R.string.speaker_setting);
        // A boss gets vip_notification_settings here, while any other role that reaches this point
        // gets reservationsetting.
        if (role == Role.BOSS) {
            list.add(R.string.vip_notification_settings);
        } else {
            list.add(R.string.reservationsetting);
        }
        if (RolePermission.hasPermission(role, role == Role.CASHIER ? "c_slinkage" : "m_slinkage")) {
            list.add(R.string.associateoperate);
        }
        if (role == Role.BOSS) {
            list.add(R.string.smsdevice);
            list.add(R.string.search_customer_mode);
        }

        list.add(R.string.left_days_remind);
        list.add(R.string.left_sms_remind);
        list.add(R.string.enable_service_flag);
        list.add(R.string.enable_workafterordercreate);
        list.add(R.string.enable_multipservicesfororder);
        list.add(R.string.enable_autocalccardno);
        list.add(R.string.lockassign);
        list.add(R.string.create_vip_show_qrcode);
        return list;
    }
}
