/*
 * Recycler fragment for the app-info list. It sets the shared home view model's app-info flag
 * while resumed. When paused, it navigates up so the screen leaves the navigation stack.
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

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.fragment.model.AppAboutFragmentModel;

public class AppAboutFragment extends SimpleRecyclerFragment {

	private HomeActivityViewModel viewModel;

	@Override
	public View onCreateView(
			@NonNull LayoutInflater inflater,
			@Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState)
	{
		View contentView = super.onCreateView(inflater, container, savedInstanceState);
		initialize();
		return contentView;
	}

	private void initialize() {
		FragmentActivity activity = getActivity();
		// The view model is scoped to the activity, so this flag is shared with the activity's
		// other fragments.
		viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
		// The model is assigned only after super.onCreateView has returned.
		model = AppAboutFragmentModel.newInstance(activity);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (viewModel != null)
			viewModel.setShowAppInfo(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Navigating up on every pause means any interruption, not only a back press, pops this
		// destination. The app-info flag is cleared afterwards.
		NavController controller = Navigation.findNavController(contentView);
		controller.navigateUp();
		if (viewModel != null)
			viewModel.setShowAppInfo(false);
	}

	@Override
	public void onLoadOver() {
		// focusIndex is used as an index among the RecyclerView's current child views, not as an
		// adapter position.
		if (adapter.getItemCount() > 0) {
			View view = recyclerView.getChildAt(focusIndex);
			RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
			viewHolder.itemView.clearFocus();
			viewHolder.itemView.requestFocusFromTouch();
		}
	}

}
