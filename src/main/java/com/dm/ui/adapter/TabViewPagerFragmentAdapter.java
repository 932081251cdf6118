/*
 * Adds page titles to ViewPagerFragmentAdapter by keeping a tab-name list parallel to the
 * fragments added through addFragment(Fragment, String).
 */
package com.dm.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * function: 带有 tab 的 load fragment
 */
public class TabViewPagerFragmentAdapter extends ViewPagerFragmentAdapter {
    private List<String> tabList;

    public TabViewPagerFragmentAdapter(FragmentManager fm) {
        super(fm);

        tabList = new ArrayList<>();
    }

    public void addFragment(Fragment fragment, String tab) {
        super.addFragment(fragment);
        tabList.add(tab);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabList.get(position);
    }
}
