/*
 * Tabbed fragment holding the data-query and data-statistics lists as ViewPager pages. It watches
 * the shared selected-menu value and returns to the first tab when the data-query menu is chosen.
 * The view, pages and observer are set up once and reused when the view is recreated.
 */
package com.dm.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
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
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.adapter.TabViewPagerFragmentAdapter;
import com.dm.ui.fragment.model.DataQueryFragmentModel;
import com.dm.ui.fragment.model.DataStatisticFragmentModel;

public class DataReportFragment extends Fragment {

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
        // The cached view is detached from its previous parent so it can be attached again.
        // initialize and its observer registration do not run a second time.
        if (contentView != null) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment_query_statistic, container, false);
            viewPager = contentView.findViewById(R.id.viewPager);
            tabLayout = contentView.findViewById(R.id.tabLayout);
            adapter = new TabViewPagerFragmentAdapter(getChildFragmentManager());
            initialize();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initialize() {
        tabLayout.setupWithViewPager(viewPager);
        FragmentActivity activity = getActivity();
        DataQueryFragmentModel model1 = DataQueryFragmentModel.newInstance(activity);
        // A tab is added only when its model has entries. The query page is tab 0 only if its list
        // is non-empty.
        if (model1.getResIdList().size() > 0) {
            SimpleRecyclerFragment fragment = SimpleRecyclerFragment.buildFragment(model1);
            adapter.addFragment(fragment, getString(R.string.dataquery));
        }
        DataStatisticFragmentModel model2 = DataStatisticFragmentModel.newInstance(activity);
        if (model2.getResIdList().size() > 0) {
            SimpleRecyclerFragment fragment = SimpleRecyclerFragment.buildFragment(model2);
            adapter.addFragment(fragment, getString(R.string.datastatistics));
        }
        HomeActivityViewModel viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
        // The observer is bound to this fragment's lifecycle, so it stops when the fragment is
        // destroyed.
        viewModel.getSelectedMenu().observe(this, menuId -> {
            // The null check comes before the unboxing comparison with the menu id.
            if (menuId != null && menuId == R.id.menu_data_query) {
                tabLayout.clearFocus();
                // Moves the indicator and the page together so the tab strip and the pager stay in
                // step.
                tabLayout.setScrollPosition(0, 0.0f, true);
                viewPager.setCurrentItem(0);
            }
        });
        viewPager.setAdapter(adapter);
    }

}
