/*
 * Shows an ordered list of menu options, each with a checkbox and up/down arrows, and reports
 * moves and checkbox toggles to a MenuOptionCallback. resetContentList copies the given items and
 * sorts them by order. Each bound row stores its item and position as view tags, and onClick and
 * onCheckedChanged read those tags back to find the touched item. A move swaps an item with its
 * neighbour, rewrites both order fields to their new indexes and rebinds every row. The adapter
 * changes the order and enable fields of the shared MenuOptionItem objects in place.
 */
package com.dm.ui.adapter;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * function: 菜单的 adapter
 */

public class MenuItemOptionsRecyclerAdapter extends RecyclerView.Adapter<MenuItemOptionsRecyclerAdapter.MenuItemViewHolder>
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Gets orderChange after each move and enableChange after each toggle. It is called without a
     * null check, so it must be non-null.
     */
    private MenuOptionCallback callback;

    /**
     * The adapter's own copy, sorted by order. Positions in this list are the row positions stored
     * in the tags.
     */
    private List<MenuOptionItem> contentList;

    public MenuItemOptionsRecyclerAdapter(MenuOptionCallback callback){
        contentList = new ArrayList<>();
        this.callback = callback;
    }

    /**
     * Copies the items instead of keeping the caller's list, so later changes to that list do not
     * reach the adapter. A null argument fails on size(), and an empty list clears every row.
     */
    public void resetContentList(List<MenuOptionItem> contentList){
        this.contentList.clear();
        if (contentList.size() > 0){
            this.contentList.addAll(contentList);

            // Sorts by order, lowest first. Collections.sort is stable, so items with equal order
            // keep the caller's sequence; for example, orders 2,0,2 become 0,2,2 with the two 2s
            // in their original relative order.
            Collections.sort(this.contentList, (o1, o2) -> {
               if (o1.order == o2.order){
                   return 0;
               }

               return o1.order < o2.order ? -1 : 1;
            });
        }

        notifyDataSetChanged();
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_option, parent, false);
        MenuItemViewHolder holder = new MenuItemViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        MenuOptionItem item = contentList.get(position);

        // The position and item tags let the shared click listener find the row. The checkbox
        // needs only the item, because a toggle never moves rows.
        holder.textUp.setTag(R.id.tag_index, position);
        holder.textUp.setTag(R.id.tag_menu_item, item);
        holder.textDown.setTag(R.id.tag_index, position);
        holder.textDown.setTag(R.id.tag_menu_item, item);
        holder.checkContent.setTag(R.id.tag_menu_item, item);

        holder.textUp.setOnClickListener(this);
        holder.textDown.setOnClickListener(this);
        // Removing the listener before setChecked stops a recycled checkbox from firing
        // enableChange while it is being filled with this item's state.
        holder.checkContent.setOnCheckedChangeListener(null);

        holder.checkContent.setText(item.resID);
        holder.checkContent.setChecked(item.enable);
        holder.checkContent.setOnCheckedChangeListener(this);

        // Readonly items show their state but cannot be toggled.
        holder.checkContent.setEnabled(!item.readonly);

        // The first row has nothing above it and the last row has nothing below it, so those
        // arrows are hidden. With three rows, row 0 hides the up arrow and row 2 hides the down
        // arrow.
        holder.textUp.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        holder.textDown.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

        holder.itemView.setContentDescription(item.content + "设置");
        holder.textUp.setContentDescription(item.content + "上移按钮");
        holder.textDown.setContentDescription(item.content + "下移按钮");
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @Override
    public void onClick(View v) {
        // Any view other than the up arrow counts as a move down.
        boolean isDirectionUp = v.getId() == R.id.text_up;

        MenuOptionItem currentItem = null;
        Object obj = v.getTag(R.id.tag_menu_item);
        if (obj instanceof MenuOptionItem){
            currentItem = (MenuOptionItem) obj;
        }

        int index = -1;
        obj = v.getTag(R.id.tag_index);
        if (obj instanceof Integer){
            index = (Integer) obj;
        }

        // Both tags must be present. The stored index matches the current list because each move
        // calls notifyDataSetChanged, which rebinds every row with fresh positions.
        if (index != -1 && currentItem != null){
            int otherIndex = index + (isDirectionUp ? -1 : 1);
            if (otherIndex >= 0 && otherIndex < getItemCount()){
                MenuOptionItem otherItem = contentList.get(otherIndex);

                // Each order is set to the item's new list index. Moving index 2 up swaps it with
                // index 1, so the current item gets order 1 and its neighbour gets order 2.
                otherItem.order = index;
                currentItem.order = otherIndex;

                // Removing the item and inserting it at the neighbour's index makes an adjacent
                // swap, because the neighbour shifts into the freed slot.
                contentList.remove(index);
                contentList.add(otherIndex, currentItem);

                // A full refresh, rather than a move notification, also rebinds the arrow
                // visibility and position tags of every row.
                notifyDataSetChanged();

                callback.orderChange(currentItem, otherItem);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Object obj = buttonView.getTag(R.id.tag_menu_item);
        if (obj instanceof MenuOptionItem){
            MenuOptionItem item = (MenuOptionItem) obj;
            // Updates the shared item in place before reporting it.
            item.enable = isChecked;

            callback.enableChange(item);
        }
    }

    /**
     * Holds one row's checkbox and arrows. The row container is marked not important for
     * accessibility, so services read its children, whose descriptions are set in
     * onBindViewHolder.
     */
    public static class MenuItemViewHolder extends RecyclerView.ViewHolder{
        public CheckBox checkContent;
        public TextView textUp;
        public TextView textDown;

        public MenuItemViewHolder(View itemView) {
            super(itemView);

            checkContent = (CheckBox) itemView.findViewById(R.id.check_content);
            textUp = (TextView) itemView.findViewById(R.id.text_up);
            textDown = (TextView) itemView.findViewById(R.id.text_down);

            textUp.setFocusable(true);
            textDown.setFocusable(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    /**
     * Mutable option state. resID and content give the label and spoken text, order is the sort
     * key, enable is the checkbox state and readonly blocks toggling. The adapter never reads tag.
     */
    public static class MenuOptionItem{
        public int resID;
        public String content;
        public String tag;
        public int order;
        public boolean enable;
        public boolean readonly;

        public static class MenuOptionItemBuilder{
            private MenuOptionItem item;

            private MenuOptionItemBuilder(){
                item = new MenuOptionItem();
            }

            public static MenuOptionItemBuilder getInstance(){
                return new MenuOptionItemBuilder();
            }

            /**
             * Also fills content from the application's string for resID, so a content call must
             * come after this one to override it.
             */
            public MenuOptionItemBuilder resID(int resID){
                item.resID = resID;
                item.content = DmBTSPPApplication.getContext().getString(resID);
                return this;
            }

            public MenuOptionItemBuilder content(String content){
                item.content = content;
                return this;
            }

            public MenuOptionItemBuilder tag(String tag){
                item.tag = tag;
                return this;
            }

            public MenuOptionItemBuilder order(int order){
                item.order = order;
                return this;
            }

            public MenuOptionItemBuilder enable(boolean enable){
                item.enable = enable;
                return this;
            }

            public MenuOptionItemBuilder readonly(boolean readonly){
                item.readonly = readonly;
                return this;
            }

            /**
             * Returns the same instance every time, so builder calls made after build still change
             * the item.
             */
            public MenuOptionItem build(){
                return item;
            }
        }
    }

    /**
     * orderChange gets the moved item first and its swapped neighbour second, both already holding
     * their new order values.
     */
    public interface MenuOptionCallback{
        void orderChange(MenuOptionItem firstItem, MenuOptionItem secondItem);
        void enableChange(MenuOptionItem item);
    }
}
