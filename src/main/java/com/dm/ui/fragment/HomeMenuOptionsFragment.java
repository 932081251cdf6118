/*
 * Shows the home menu items the current role may use and lets the user hide, reorder and switch
 * them to a bottom menu style. The choices go straight to the shared HomeMenuOptionsHelper as each
 * change happens. The adapter calls orderChange and enableChange, and the check box listener
 * writes the style, each setting optionChanged. The list is rebuilt from the helper on every
 * resume. Leaving the screen navigates up and tells HomeActivityViewModel to refresh the menu, but
 * only if a setting changed.
 */
package com.dm.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.navigation.Navigation;

import com.dm.common.HomeMenuOptionsHelper;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.adapter.MenuItemOptionsRecyclerAdapter;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuOptionsFragment extends Fragment implements MenuItemOptionsRecyclerAdapter.MenuOptionCallback{

    private RecyclerView recyclerView;
    private MenuItemOptionsRecyclerAdapter adapter;
    private String activeTag;
    private HomeMenuOptionsHelper helper;
    private boolean optionChanged;
    private HomeActivityViewModel viewModel;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on each view creation, so the notify in onPause only reflects changes made since
        // the screen was last shown.
        optionChanged = false;
        // The inflated view is kept across view recreations; it must be detached from its old
        // parent first, because adding a view that still has a parent throws
        // IllegalStateException.
        if (null != contentView) {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (null != parent) {
                parent.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment_home_menu_settings, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_model);
            CheckBox checkBox = contentView.findViewById(R.id.cb_main_menu_style);
            adapter = new MenuItemOptionsRecyclerAdapter(this);
            helper = HomeMenuOptionsHelper.getInstance();
            FragmentActivity activity = getActivity();
            viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
            recyclerView.setLayoutManager(new LinearLayoutManager(activity));
            checkBox.setChecked(helper.isMenuStyleBottom());
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                helper.setMenuStyleBottom(isChecked);
                optionChanged = true;
            });
        }
        return contentView;
    }

    @Override
    public void orderChange(MenuItemOptionsRecyclerAdapter.MenuOptionItem activeItem, MenuItemOptionsRecyclerAdapter.MenuOptionItem passiveItem) {
        // A move affects two entries, so the order value of each is stored.
        helper.setMenuOrder(activeItem.tag, activeItem.order);
        helper.setMenuOrder(passiveItem.tag, passiveItem.order);
        optionChanged = true;
    }

    @Override
    public void enableChange(MenuItemOptionsRecyclerAdapter.MenuOptionItem item) {
        helper.setMenuShow(item.tag, item.enable);
        optionChanged = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // App info is shown only while this screen is resumed; onPause clears it again.
        if(null != viewModel)viewModel.setShowAppInfo(true);
        initialize();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing pops this screen, so the user returns to the previous destination rather than
        // back here.
        Navigation.findNavController(contentView).navigateUp();
        if(null != viewModel){
            viewModel.setShowAppInfo(false);
            // No menu refresh is triggered when the user only opened and closed the screen.
            if (optionChanged) viewModel.notifyMenuItemStatusChange();
        }
    }

    private void initialize() {
        Role role = MemCache.getRole();
        // With no cached role, the list is filtered by EMPLOYEE permissions.
        role = role == null ? Role.EMPLOYEE : role;
        String[] MENU_TAGS = HomeMenuOptionsHelper.MENU_TAGS;
        List<MenuItemOptionsRecyclerAdapter.MenuOptionItem> menuList = new ArrayList<>();
        for (int i = 0, length = MENU_TAGS.length; i < length; i++) {
            String tag = MENU_TAGS[i];
            // Tags the role may not use are left out entirely rather than shown as read-only.
            if (HomeMenuOptionsHelper.getInstance().enablePermission(role, tag)) {
                // The tag's position i in MENU_TAGS is passed to getMenuOrder together with the
                // tag.
                menuList.add(MenuItemOptionsRecyclerAdapter.MenuOptionItem.MenuOptionItemBuilder.getInstance()
                        .tag(tag).resID(helper.getResIdByMenuTag(tag))
                        .enable(helper.getMenuShow(tag))
                        .order(helper.getMenuOrder(tag, i))
                        .readonly(helper.readonly(tag))
                        .build());
            }
        }
        // Rebuilt on every resume, so the rows always match what the helper currently stores.
        adapter.resetContentList(menuList);
        recyclerView.setAdapter(adapter);
    }
}
