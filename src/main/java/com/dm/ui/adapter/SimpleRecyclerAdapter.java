/*
 * Shows a list of string-resource ids as clickable cards, turns each id into a display title and
 * reports the clicked id to a CallBack. generatorTitles rebuilds titleList and contentDescList so
 * they stay parallel to resIds, index for index. notifyItemDataChange replaces one pair of entries
 * in place. On a click the adapter also writes the row's position into the owning fragment's
 * focusIndex, and every bind notifies the optional OnLoadItemCallBack.
 */
package com.dm.ui.adapter;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.R;
import com.dm.ui.fragment.SimpleRecyclerFragment;
import com.dm.ui.fragment.model.DataQueryFragmentModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * function: 单独的显示某一个
 */
public class SimpleRecyclerAdapter extends RecyclerView.Adapter<SimpleRecyclerAdapter.SimpleViewHolder> implements View
        .OnClickListener {
    /**
     * Held by reference, not copied. getItemCount and binding index into it, so the titles must be
     * regenerated whenever it changes.
     */
    private List<Integer> resIds;
    private final CallBack callBack;
    private List<String> titleList;
    private List<String> contentDescList;
    private OnLoadItemCallBack loadItemCallBack;

    /**
     * Built on the first parseTitle call and reused afterwards.
     */
    private List<Integer> queryResList;

    private final SimpleRecyclerFragment fragment;

    public SimpleRecyclerAdapter(List<Integer> resIds, CallBack callBack, SimpleRecyclerFragment f) {
        this.resIds = resIds;
        this.callBack = callBack;
        fragment = f;

        generatorTitles();
    }

    public void resetData(List<Integer> resIds) {
        this.resIds = resIds;
        generatorTitles();
    }

    public void setLoadCallBack(OnLoadItemCallBack callBack) {
        this.loadItemCallBack = callBack;
    }

    /**
     * Runs from the constructor and from resetData. A null resIds becomes an empty list, so
     * getItemCount returns 0 instead of failing. Both text lists are cleared and refilled, so
     * entry i matches resIds entry i, and each content description starts equal to its title.
     */
    private void generatorTitles() {
        if (resIds == null) {
            resIds = new ArrayList<>();
        }

        if (titleList == null) {
            titleList = new ArrayList<>();
        }
        titleList.clear();

        if (contentDescList == null){
            contentDescList = new ArrayList<>();
        }
        contentDescList.clear();

        Context context = DmBTSPPApplication.getContext();

        String title;
        for (Integer integer : resIds) {
            title = parseTitle(integer, context);
            titleList.add(title);

            contentDescList.add(title);
        }

        notifyDataSetChanged();
    }

    /**
     * Loads the string for the id and removes a fixed query word from the titles of ids listed in
     * DataQueryFragmentModel.resIds. It then fills the format argument for three special ids: a
     * fixed version text, the current calendar year or the app name.
     */
    private String parseTitle(int integer, Context context) {
        if (queryResList == null) {
            queryResList = new ArrayList<>(Arrays.asList(DataQueryFragmentModel.resIds));
        }

        String result = context.getString(integer);

        // 查询项
        if (queryResList.contains(integer)) {
            String qureyString = "查询";
            // replaceAll treats the word as a regular expression. The word has no special
            // characters, so every literal occurrence is removed.
            result = result.replaceAll(qureyString, "");
        }

        switch (integer) {
            case R.string.app_version:
                result = String.format(result, "1.4.44");
                break;
            case R.string.app_info:
                result = String.format(result, Calendar.getInstance().get(Calendar.YEAR));
                break;
            case R.string.app_name_ab:
                result = String.format(result, context.getString(R.string.app_name));
                break;
        }

        return result;
    }

    /**
     * Looks the id up with indexOf, so only its first occurrence is updated. An absent id, or an
     * index past the end of titleList, is ignored. The two texts can differ, for example a short
     * visible title and a longer spoken description.
     */
    public void notifyItemDataChange(int resId, String newTitle, String newTitleForContentDes) {
        if (resIds == null || resIds.size() == 0) {
            return;
        }

        int index = resIds.indexOf(resId);
        if (index < 0 || index >= titleList.size()) {
            // resId 出错
            return;
        }

        titleList.remove(index);
        titleList.add(index, newTitle);

        contentDescList.remove(index);
        contentDescList.add(index, newTitleForContentDes);

        notifyItemChanged(index);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_model_item, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder holder, int position) {
        int resItem = resIds.get(position);
        // The default tag holds the resource id for the callback, and focus_index holds the
        // position for the fragment.
        holder.itemView.setTag(resItem);
        holder.itemView.setTag(R.id.focus_index, position);

        String title = titleList.get(position);
        holder.title.setText(title);

        holder.itemView.setOnClickListener(this);

        // The separate description is applied only on Android O and later. Earlier versions get
        // none from this method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String contentDes = contentDescList.get(position);
            holder.itemView.setContentDescription(contentDes);
        }

        // Called on every bind, including rebinds of recycled rows, not once per load.
        if (loadItemCallBack != null) {
            loadItemCallBack.onLoadItem();
        }
    }

    @Override
    public int getItemCount() {
        return resIds.size();
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();

        // A click without a resource-id tag is ignored entirely, including the focus update.
        if (tag == null) {
            return;
        }

        if (callBack != null) {
            callBack.onClick((Integer) tag);
        }

        tag = v.getTag(R.id.focus_index);
        if (tag instanceof Integer && fragment != null){
            // Records which row was clicked so the fragment can return focus there.
            fragment.focusIndex = (Integer) tag;
        }
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public SimpleViewHolder(View itemView) {
            super(itemView);

            title = (TextView) itemView.findViewById(R.id.text_title);

            // The card itself is the accessible element, and its title is excluded so it is not
            // read twice.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                title.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    public interface CallBack {
        void onClick(int resId);
    }

    public interface OnLoadItemCallBack {
        void onLoadItem();
    }
}
