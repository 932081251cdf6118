package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the data entries of the shop options: the store's bookkeeping screens routed by
 * DMFragmentActivity, filtered by the cached role.
 */
public class DataOptionsFragmentModel extends BaseFragmentModel {

    private DataOptionsFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 1;
    }

    public static DataOptionsFragmentModel newInstance(FragmentActivity activity) { return new DataOptionsFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        List<Integer> list = new ArrayList<>();
        Role role = MemCache.getRole();
        if (role == null || role == Role.EMPLOYEE) {
            return list;
        }
        // Managers are checked against "m_" keys and cashiers against "c_" keys; BOSS always
        // passes.
        String prefix = role == Role.CASHIER ? "c_" : "m_";
        if (role == Role.BOSS || role == Role.MANAGER) {
            list.add(R.string.storemanage);
        }
        if (RolePermission.hasPermission(role, prefix + "bm")) {
            list.add(R.string.balancemanager);
        }
        if (RolePermission.hasPermission(role, prefix + "wppm")) {
            list.add(R.string.subtract_manager);
        }
        if (RolePermission.hasPermission(role, prefix + "epr")) {
            list.add(R.string.payroll_manage);
        }
        list.add(R.string.changeshifts);
        if (role == Role.BOSS || (role == Role.MANAGER && RolePermission.hasPermission(role, "m_ea"))) {
            list.add(R.string.applicant);
        }
        return list;
    }
}
