package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the data statistics entries routed by DMFragmentActivity. The whole tab needs the
 * view-statistics permission; customer statistics also need the VIP business permission.
 */
public class DataStatisticFragmentModel extends BaseFragmentModel {

    private DataStatisticFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 3;
    }

    public static DataStatisticFragmentModel newInstance(FragmentActivity activity) { return new DataStatisticFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        List<Integer> list = new ArrayList<>();
        Role role = MemCache.getRole();
        if (role == null || role == Role.EMPLOYEE) {
            return list;
        }
        String prefix = role == Role.CASHIER ? "c_" : "m_";
        if (!RolePermission.hasPermission(role, prefix + "vstat")) {
            return list;
        }
        list.add(R.string.stat_business);
        list.add(R.string.stat_employee);
        boolean showVipBusiness = RolePermission.hasPermission(role, prefix + "show_vip_business");
        if (showVipBusiness) {
            list.add(R.string.stat_customer);
        }
        list.add(R.string.statisticsranking);
        list.add(R.string.stat_cashier);
        list.add(R.string.stat_cashier_business);
        list.add(R.string.stat_cashier_business_daily);
        list.add(R.string.stat_employee_income);
        list.add(R.string.stat_consume_commission);
        list.add(R.string.stat_money_flow);
        list.add(R.string.stat_oncecard_count);
        if (showVipBusiness) {
            list.add(R.string.stat_store_vip_business);
        }
        list.add(R.string.stat_customer_log_detail);
        list.add(R.string.stat_customer_log_static);
        list.add(R.string.stat_goods_detail);
        list.add(R.string.stat_service_count);
        list.add(R.string.stat_service_detail);
        return list;
    }
}
