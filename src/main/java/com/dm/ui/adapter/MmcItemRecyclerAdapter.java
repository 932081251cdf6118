/*
 * Lists MmcListItem entries as rows showing cmdStr and cmdDes, and passes the clicked item to an
 * MmcItemClickCallback. resetList replaces the whole list, and notifyItemDataChange replaces one
 * entry. Each bound row keeps its item as the view tag, and onClick hands that tag back to the
 * callback.
 */
package com.dm.ui.adapter;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * function: MMC item
 */

public class MmcItemRecyclerAdapter<T extends MmcListItem> extends RecyclerView.Adapter<MmcItemRecyclerAdapter.MmcItemViewHolder>
        implements View.OnClickListener {
    private List<T> mmcList;
    private MmcItemClickCallback<T> callback;

    public MmcItemRecyclerAdapter(MmcItemClickCallback<T> callback){
        mmcList = new ArrayList<>();

        this.callback = callback;
    }

    /**
     * Copies the entries into the adapter's own list. A null list fails on size().
     */
    public void resetList(List<T> list){
        this.mmcList.clear();

        if (list.size() > 0){
            this.mmcList.addAll(list);
        }

        notifyDataSetChanged();
    }

    /**
     * Finds the first entry whose cmdStrId equals the item's by ==, puts the new item in that slot
     * and redraws only that row. If no entry matches, nothing changes; the item is never appended.
     */
    public void notifyItemDataChange(T item){
        int size = mmcList.size();
        boolean canNotify = false;
        int index = -1;

        for (int i = 0; i < size; i++){
            if (mmcList.get(i).cmdStrId == item.cmdStrId){
                index = i;

                canNotify = true;

                break;
            }
        }

        if (canNotify){
            mmcList.remove(index);

            mmcList.add(index, item);

            notifyItemChanged(index);
        }
    }

    @Override
    public MmcItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_description, parent, false);
        MmcItemViewHolder holder = new MmcItemViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(MmcItemViewHolder holder, int position) {
        // The item is stored as the row tag so the single shared listener can tell rows apart.
        MmcListItem listItem = mmcList.get(position);
        holder.itemView.setTag(listItem);
        holder.itemView.setOnClickListener(this);

        holder.textTag.setText(listItem.cmdStr);
        holder.textContent.setText(listItem.cmdDes);

        // Accessibility services read this combined text, because the holder hides the two text
        // views from them.
        holder.itemView.setContentDescription(listItem.cmdStr + "，" + listItem.cmdDes);
    }

    @Override
    public int getItemCount() {
        return mmcList.size();
    }

    @Override
    public void onClick(View v) {
        // Unchecked cast. The tag was set from mmcList, whose entries are T.
        callback.onClick((T) v.getTag());
    }

    public static class MmcItemViewHolder extends RecyclerView.ViewHolder{
        public TextView textTag;
        public TextView textContent;

        public MmcItemViewHolder(View itemView) {
            super(itemView);

            textTag = (TextView) itemView.findViewById(R.id.tag);
            textContent = (TextView) itemView.findViewById(R.id.content);

            // On API 16 and later the row is read as one unit instead of as two separate text
            // views.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                textTag.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                textContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                this.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }

    public interface MmcItemClickCallback<T extends MmcListItem>{
        void onClick(T item);
    }
}
