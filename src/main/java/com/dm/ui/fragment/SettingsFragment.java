/*
 * Settings screen built on SimpleRecyclerFragment, with its own layout, a logout action and a
 * SettingsFragmentModel whose click filter is this fragment. Items for About and home menu
 * settings navigate to their screens and clear the shared needResetFocus flag. The next onLoadOver
 * then skips the focus reset once and re-arms the flag. Logout clears the preference and login
 * caches, opens the login activity with auto-login off and finishes the host activity.
 */
package com.dm.ui.fragment;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.HomeActivity;
import com.dm.ui.activity.Login3rdActivity;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.fragment.model.SettingsFragmentModel;

public class SettingsFragment extends SimpleRecyclerFragment{

    private HomeActivityViewModel viewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overrides the base onCreateView without calling it, so icNone and textNone stay null
        // here; onNotifyDataChanged null-checks both.
        if (null != contentView){
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (null != parent){
                parent.removeView(contentView);
            }
        }else {
            contentView = inflater.inflate(R.layout.fragment_settings, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_model);
            TextView textView = contentView.findViewById(R.id.text_logout);
            textView.setOnClickListener(v -> {
                Activity context = getActivity();
                if(context != null){
                    // Preferences and the in-memory login response are cleared before the login
                    // activity starts, so nothing from this session carries over.
                    PreferenceCache.clearPreference();
                    MemCache.setLoginResponse(null);
                    Intent intent = new Intent(getContext(), Login3rdActivity.class);
                    intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                    context.startActivity(intent);
                    context.finish();
                }
            });
            viewModel = ViewModelProviders.of(getActivity()).get(HomeActivityViewModel.class);
            // The model is created once with the view; the base class builds the adapter from it
            // in onStart.
            model = SettingsFragmentModel.newInstance(getActivity());
            model.filter = this;
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the settings entry as the selected menu again when coming back from a sub-screen.
        if(viewModel != null) viewModel.resetSelectedMenu(R.id.menu_setting);
        if (adapter != null)   adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadOver() {
        // Example: tapping About sets needResetFocus to false; when this screen reloads, the first
        // onLoadOver only sets it back to true and leaves focus where it is.
        if (!viewModel.needResetFocus){
            viewModel.needResetFocus = true;
            return;
        }
        if (adapter.getItemCount() > 0) {
            // getChildAt counts currently attached child views, so focusIndex is a position among
            // laid-out rows, 0 by default.
            View view = recyclerView.getChildAt(focusIndex);
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            holder.itemView.clearFocus();
            holder.itemView.requestFocusFromTouch();
        }
    }

    @Override
    public boolean onItemClickFilter(int resId) {
        if (resId == R.string.abort){
            Navigation.findNavController(contentView).navigate(R.id.action_about_fragment);
            if(viewModel != null) viewModel.needResetFocus = false;
            // Returning false means the click was handled here; true lets the model handle it
            // normally.
            return false;
        }
        if (resId == R.string.fragment_home_menu_setting) {
            Navigation.findNavController(contentView).navigate(R.id.action_home_settings);
            if(viewModel != null) viewModel.needResetFocus = false;
            return false;
        }

        // Handled without leaving this screen, so needResetFocus is left unchanged.
        if (resId == R.string.automation_adapter) {
            HomeActivity.notifyAutomationAdapter();
            return false;
        }
        return true;
    }
}
