/*
 * Recycler fragment for the data-statistics list. It reports its menu to the shared home view
 * model on resume and manages item focus after loads, in the same way as the data-query fragment.
 */
package com.dm.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dm.mmc.R;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.fragment.model.DataStatisticFragmentModel;

public class DataStatisticFragment extends SimpleRecyclerFragment {

    private HomeActivityViewModel viewModel;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        initialize();
        return view;
    }

    private void initialize() {
        FragmentActivity activity = getActivity();
        viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
        // The model is set after the base view is created and before the fragment resumes.
        model = DataStatisticFragmentModel.newInstance(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the statistics menu as selected in the shared view model each time this page
        // becomes visible.
        if (viewModel != null)
            viewModel.resetSelectedMenu(R.id.menu_data_statistic);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadOver() {
        // The shared needResetFocus flag makes this load skip focusing once, then re-arms it.
        // Later loads focus the child at focusIndex among the current child views.
        if (!viewModel.needResetFocus) {
            viewModel.needResetFocus = true;
        } else if (adapter.getItemCount() > 0) {
            View view = recyclerView.getChildAt(focusIndex);
            RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
            viewHolder.itemView.clearFocus();
            viewHolder.itemView.requestFocusFromTouch();
        }
    }

}
