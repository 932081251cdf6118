package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the boss-only entries of the shop options, the ones of the boss settings screen that
 * DMFragmentActivity routes.
 */
public class BossSettingsFragmentModel extends BaseFragmentModel {

    private BossSettingsFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 1;
    }

    public static BossSettingsFragmentModel newInstance(FragmentActivity activity) { return new BossSettingsFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        List<Integer> list = new ArrayList<>();
        if (MemCache.getRole() != Role.BOSS) {
            return list;
        }
        list.add(R.string.servermanager);
        list.add(R.string.commoditymanagement);
        list.add(R.string.customergrademanager);
        list.add(R.string.authoritymanager);
        list.add(R.string.pointssetting);
        list.add(R.string.serchbusiness);
        list.add(R.string.wxkf_settings);
        list.add(R.string.all_reset_points);
        list.add(R.string.boss_checkout);
        list.add(R.string.tab_shop_options_boss);
        return list;
    }
}
