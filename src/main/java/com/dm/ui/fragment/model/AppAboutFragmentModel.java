package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.ui.adapter.SimpleRecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Supplies the about page rows: app name, version and copyright. SimpleRecyclerAdapter fills
 * their placeholders. They are read-only, so clicks open nothing.
 */
public class AppAboutFragmentModel extends BaseFragmentModel {

    private final Integer[] resIds = { R.string.app_name_ab,
            R.string.app_version,
            R.string.app_info };

    private AppAboutFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 1;
    }

    public static AppAboutFragmentModel newInstance(FragmentActivity activity) { return new AppAboutFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        return new ArrayList<>(Arrays.asList(resIds));
    }

    @Override
    public SimpleRecyclerAdapter.CallBack getCallBack() {
        return null;
    }
}
