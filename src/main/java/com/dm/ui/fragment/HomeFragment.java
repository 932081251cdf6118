package com.dm.ui.fragment;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.HomeMenuOptionsHelper;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.CustomerInfoBuildActivity;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.WeChatCustomerServerActivity;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.fragment.model.HomeFragmentModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 首页内容视图
 */
public class HomeFragment extends SimpleRecyclerFragment implements View.OnClickListener {

    private CardView cardTop1, cardTop2, cardTop3;
    private CardView cardBottom1, cardBottom2, cardBottom3;
    private TextView textTop1, textTop2, textTop3;
    private TextView textBottom1, textBottom2, textBottom3;

    /**
     * Unread WeChat customer service message count, shown only for BOSS.
     */
    private int kfCount = 0; // 消息数量
    private HomeActivityViewModel viewModel;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept when the view is recreated. It must be removed from its old
        // parent before being returned, because a view with a parent cannot be added again.
        if (contentView != null) {
            ViewGroup group = (ViewGroup) contentView.getParent();
            if (group != null) {
                group.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment_home_main, container, false);
            recyclerView = contentView.findViewById(R.id.recycler_model);
            initialize();
        }
        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Tags hold the string resource id set by notifyItemChange. Views without an Integer tag
        // do nothing.
        Object obj = v.getTag();
        if (obj instanceof Integer) {
            int resId = (int) obj;
            if (resId == R.string.wxkf) {
                // Started through the activity, so the result with REQUEST_CODE goes to the
                // activity.
                getActivity().startActivityForResult(new Intent(getActivity(), WeChatCustomerServerActivity.class), WeChatCustomerServerActivity.REQUEST_CODE);
            } else if (resId == R.string.createcustomer && PreferenceCache.isCreateNewMethod(getActivity())) {
                getActivity().startActivity(new Intent(getActivity(), CustomerInfoBuildActivity.class));
            } else if (resId == R.string.startturn) {
                AsyncMemCacheUtils.beginTurnCount(getActivity());
            } else {
                // Other entries open DMFragmentActivity keyed by the resource id. needResetFocus
                // is cleared so that, on return, the next onLoadOver leaves focus where it was.
                Intent intent = new Intent(getActivity(), DMFragmentActivity.class);
                intent.putExtra("KEY_FRAGMENT_ID", (int) obj);
                startActivity(intent);
                if (viewModel != null) {
                    viewModel.needResetFocus = false;
                }
            }
        }
    }

    private void initChildView() {
        cardTop1 = contentView.findViewById(R.id.card_top_1);
        cardTop2 = contentView.findViewById(R.id.card_top_2);
        cardTop3 = contentView.findViewById(R.id.card_top_3);
        cardBottom1 = contentView.findViewById(R.id.card_bottom_1);
        cardBottom2 = contentView.findViewById(R.id.card_bottom_2);
        cardBottom3 = contentView.findViewById(R.id.card_bottom_3);
        textTop1 = contentView.findViewById(R.id.item_top_1);
        textTop2 = contentView.findViewById(R.id.item_top_2);
        textTop3 = contentView.findViewById(R.id.item_top_3);
        textBottom1 = contentView.findViewById(R.id.item_bottom_1);
        textBottom2 = contentView.findViewById(R.id.item_bottom_2);
        textBottom3 = contentView.findViewById(R.id.item_bottom_3);
        textTop1.setOnClickListener(this);
        textTop2.setOnClickListener(this);
        textTop3.setOnClickListener(this);
        textBottom1.setOnClickListener(this);
        textBottom2.setOnClickListener(this);
        textBottom3.setOnClickListener(this);
    }

    private void notifyItemChange() {
        boolean isStyleBottom = HomeMenuOptionsHelper.getInstance().isMenuStyleBottom();
        cardTop1.setVisibility(isStyleBottom ? View.GONE : View.VISIBLE);
        cardTop2.setVisibility(isStyleBottom ? View.GONE : View.VISIBLE);
        cardTop3.setVisibility(isStyleBottom ? View.GONE : View.VISIBLE);
        cardBottom1.setVisibility(isStyleBottom ? View.VISIBLE : View.GONE);
        cardBottom2.setVisibility(isStyleBottom ? View.VISIBLE : View.GONE);
        cardBottom3.setVisibility(isStyleBottom ? View.VISIBLE : View.GONE);

        List<Integer> resIds = model.getResIdList();
        List<Integer> items = new ArrayList<>();
        List<Integer> bottoms = new ArrayList<>();

        // Bottom style sends the last three ids to the cards (i > count - 4 is i >= count - 3) and
        // the rest to the list. Top style sends the first three to the cards. With 8 ids in bottom
        // style, indices 5 to 7 fill the cards and 0 to 4 the list.
        int count = resIds.size();
        for (int i = 0; i < count; i++) {
            int resId = resIds.get(i);
            if (isStyleBottom) {
                if (i > count - 4) {
                    bottoms.add(resId);
                } else {
                    items.add(resId);
                }
            } else {
                if (i < 3) {
                    bottoms.add(resId);
                } else {
                    items.add(resId);
                }
            }
        }

        adapter.resetData(items);

        TextView[] tops = new TextView[]{textTop1, textTop2, textTop3};
        TextView[] bots = new TextView[]{textBottom1, textBottom2, textBottom3};
        count = bottoms.size();
        // bottoms holds at most three ids. With fewer, the remaining cards keep their previous
        // text and tag.
        for (int i = 0; i < count; i++) {
            if (i >= 3) {
                break;
            }

            int resId = bottoms.get(i);
            if (isStyleBottom) {
                bots[i].setText(resId);
                bots[i].setContentDescription(getString(resId));
                bots[i].setTag(resId);
            } else {
                tops[i].setText(resId);
                tops[i].setContentDescription(getString(resId));
                tops[i].setTag(resId);
            }
        }
    }

    private void initialize() {
        initChildView();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            model = HomeFragmentModel.newInstance(activity);
            viewModel = ViewModelProviders.of(activity).get(HomeActivityViewModel.class);
            viewModel.getWxMessageCount().observe(this, value -> {
                // A null count is shown as 0.
                kfCount = value == null ? 0 : value;
                resetKfCount();
            });

            // Store number and menu status changes both rebuild the list and the cards.
            viewModel.getUpdateStoreNum().observe(this, data -> notifyItemChange());
            viewModel.getMenuItemStatus().observe(this, status -> notifyItemChange());
        }
        // Applies the count once at startup, before any message count arrives.
        resetKfCount();
    }

    private void resetKfCount() {
        if (MemCache.getRole() != Role.BOSS) {
            return;
        }

        if (adapter != null) {
            String text = getString(R.string.wxkf);
            // With a count of 3, the label gets "(3)" appended and the description gets
            // "(3条未读消息)". Locale.CHINA fixes how the number is formatted.
            String contentDescription = String.format(Locale.CHINA, "%s(%d条未读消息)", text, kfCount);
            text = String.format(Locale.CHINA, "%s(%d)", text, kfCount);
            adapter.notifyItemDataChange(R.string.wxkf, text, contentDescription);

            // The card tagged with wxkf, if any, gets the same text. The loop stops at the first
            // match.
            TextView[] views = {textTop1, textTop2, textTop3, textBottom1, textBottom2, textBottom3};
            for (TextView view : views) {
                Object tag = view.getTag();
                if (tag instanceof Integer && (int) tag == R.string.wxkf) {
                    view.setText(text);
                    view.setContentDescription(contentDescription);
                    break;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        model.filter = this;
        resetKfCount();
        if (viewModel != null) {
            viewModel.resetSelectedMenu(R.id.menu_main);
        }
    }

    @Override
    public void onLoadOver() {
        // Skips one focus reset after onClick opened another screen, then re-arms it.
        if (!viewModel.needResetFocus) {
            viewModel.needResetFocus = true;
            return;
        }

        // Bottom style focuses the list row at focusIndex. Top style focuses the first top card.
        if (HomeMenuOptionsHelper.getInstance().isMenuStyleBottom()) {
            if (adapter.getItemCount() > 0) {
                View view = recyclerView.getChildAt(focusIndex);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                holder.itemView.clearFocus();
                holder.itemView.requestFocusFromTouch();
            }
        } else {
            textTop1.clearFocus();
            textTop1.requestFocus();
        }
    }

    @Override
    public boolean onItemClickFilter(int resId) {
        // Turn counting is started here and false is returned instead of the superclass result.
        // All other ids go to the superclass.
        if (resId == R.string.startturn) {
            AsyncMemCacheUtils.beginTurnCount(getActivity());
            return false;
        }
        return super.onItemClickFilter(resId);
    }
}
