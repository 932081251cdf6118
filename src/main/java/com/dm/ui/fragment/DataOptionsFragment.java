/*
 * Tabbed fragment that builds a ViewPager of SimpleRecyclerFragment pages for shop data, shop
 * settings and, for the boss role, boss settings. The inflated view and its adapter are built once
 * and reused whenever the view is recreated.
 */
package com.dm.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Role;
import com.dm.ui.adapter.TabViewPagerFragmentAdapter;
import com.dm.ui.fragment.model.BossSettingsFragmentModel;
import com.dm.ui.fragment.model.DataOptionsFragmentModel;
import com.dm.ui.fragment.model.ShopSettingsFragmentModel;

public class DataOptionsFragment extends Fragment {

    private View contentView;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabViewPagerFragmentAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        // A view can have only one parent, so the cached view is detached from its old container
        // before being returned again. The pages are not rebuilt.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            // Uses the same layout as the report fragment, with a ViewPager and a TabLayout.
            contentView = inflater.inflate(R.layout.fragment_query_statistic, container, false);
            viewPager = contentView.findViewById(R.id.viewPager);
            tabLayout = contentView.findViewById(R.id.tabLayout);
            // The child fragment manager makes the tab pages belong to this fragment rather than
            // to the activity.
            adapter = new TabViewPagerFragmentAdapter(getChildFragmentManager());
            initialize();
        }
        return contentView;
    }

    private void initialize() {
        // Tabs are filled from the pager's adapter, which is set at the end of this method after
        // all pages are added.
        tabLayout.setupWithViewPager(viewPager);
        FragmentActivity activity = getActivity();
        DataOptionsFragmentModel model = DataOptionsFragmentModel.newInstance(activity);
        // The data and settings tabs appear only when their models have entries. Tab positions
        // therefore shift when one is skipped.
        if (model.getResIdList().size() > 0) {
            SimpleRecyclerFragment fragment = SimpleRecyclerFragment.buildFragment(model);
            adapter.addFragment(fragment, getString(R.string.tab_shop_options_data));
        }
        ShopSettingsFragmentModel model1 = ShopSettingsFragmentModel.newInstance(activity);
        if (model1.getResIdList().size() > 0) {
            SimpleRecyclerFragment fragment = SimpleRecyclerFragment.buildFragment(model1);
            adapter.addFragment(fragment, getString(R.string.tab_shop_options_setting));
        }
        // The boss tab is added for the BOSS role even if its model list is empty.
        if (MemCache.getRole() == Role.BOSS) {
            BossSettingsFragmentModel bossModel = BossSettingsFragmentModel.newInstance(activity);
            SimpleRecyclerFragment fragment = SimpleRecyclerFragment.buildFragment(bossModel);
            adapter.addFragment(fragment, getString(R.string.tab_shop_options_boss));
        }
        viewPager.setAdapter(adapter);
    }

}
