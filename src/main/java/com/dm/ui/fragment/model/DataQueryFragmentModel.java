package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the data query entries. Each one routed by DMFragmentActivity is listed in resIds;
 * the ones with a permission key are shown only when the role holds it.
 */
public class DataQueryFragmentModel extends BaseFragmentModel {

    /**
     * Every query entry; their titles drop the word "查询" in SimpleRecyclerAdapter.
     */
    public static final Integer[] resIds = {
            R.string.query_consume_log,
            R.string.query_fastcheckout_log,
            R.string.query_customercreate_log,
            R.string.query_recharge_log,
            R.string.query_employeeserver_log,
            R.string.query_server_log,
            R.string.query_cashier_log,
            R.string.query_balancelog,
            R.string.query_transfer_log,
            R.string.query_customer_log,
            R.string.query_recommenddeduct_log,
            R.string.query_change_log,
            R.string.query_changeshifts_log,
            R.string.query_addsubtract_log,
            R.string.query_wageprepay_log,
            R.string.query_goods_in,
            R.string.query_goods_sell,
            R.string.query_gooddeduct_sell,
            R.string.query_sale_comm,
            R.string.query_wechat_recharge_log,
            R.string.query_wechat_consume_log,
            R.string.reservation_change_log,
            R.string.payroll_log,
            R.string.store_action_query };

    /**
     * Permission key suffix of each entry, index for index with resIds; null means no key. The
     * key gets "c_" for cashiers and "m_" for every other role, as in DataQueryListFragment.
     */
    private static final String[] permissions = {
            "el_c", "el_ec", "el_vrc", "el_vr", "el_es", "el_s", "el_cl", "el_bl", "el_vtac", "el_vl",
            "el_carc", "el_tc", "el_sw", "el_as", "wppm", "el_gpi", "el_gc", "el_gd",
            null, null, null, null, "epr", null };

    private DataQueryFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 3;
    }

    public static DataQueryFragmentModel newInstance(FragmentActivity activity) { return new DataQueryFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        List<Integer> list = new ArrayList<>();
        Role role = MemCache.getRole();
        // Employees have no data queries.
        if (role == null || role == Role.EMPLOYEE) {
            return list;
        }
        String prefix = role == Role.CASHIER ? "c_" : "m_";
        for (int i = 0; i < resIds.length; i++) {
            if (RolePermission.hasPermission(role, permissions[i] == null ? null : prefix + permissions[i])) {
                list.add(resIds[i]);
            }
        }
        return list;
    }
}
