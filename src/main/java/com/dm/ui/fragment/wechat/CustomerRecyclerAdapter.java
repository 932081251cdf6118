/*
 * Adapts a growing list of WeChat users to rows of the card_wechat_customer layout, each with a
 * name, a description and a delete icon. Pages of users are appended with loadMoreUsers and
 * dropped with clearUsers. A tap on the row reports onUserSelected and a tap on the delete icon
 * reports onDeleteChat to the single listener. The listener gets the user from a view tag set at
 * bind time.
 */
package com.dm.ui.fragment.wechat;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dm.mmc.R;
import com.dm.mms.entity.WxMpUser;

import java.util.ArrayList;
import java.util.List;

class CustomerRecyclerAdapter extends RecyclerView.Adapter<CustomerRecyclerAdapter.WeChatCustomerViewHolder> {

    private OnWeChatUserSelectedListener listener;
    private List<WxMpUser> userList = new ArrayList<>();

    public void clearUsers() {
        userList.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends to the existing rows rather than replacing them; a null or empty page is ignored and
     * triggers no refresh. The incoming elements are added to the adapter's own list, so later
     * changes to the caller's list are not seen.
     */
    public void loadMoreUsers(List<WxMpUser> userList) {
        if (userList == null || userList.size() == 0) return;
        this.userList.addAll(userList);
        notifyDataSetChanged();
    }

    public void setListener(OnWeChatUserSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public WeChatCustomerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_wechat_customer, viewGroup, false);
        return new WeChatCustomerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(WeChatCustomerViewHolder holder, int i) {
        WxMpUser user = userList.get(i);
        // The row and the delete icon carry the same user under tag_wechat_user, because the two
        // shared click listeners read the user back from whichever view was clicked.
        holder.itemView.setTag(R.id.tag_wechat_user, user);
        holder.itemView.setOnClickListener(selClick);
        holder.imgDel.setTag(R.id.tag_wechat_user, user);
        holder.imgDel.setOnClickListener(delClick);
        holder.textUser.setText(user.getShowName());
        holder.textContent.setText(user.getDescription());
        holder.itemView.setContentDescription(user.getSpeakString());
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * One listener instance is shared by all rows. It does nothing while no listener is set or
     * when the tag is not a WxMpUser.
     */
    private View.OnClickListener selClick = (v) -> {
        if (listener == null) return;
        Object tag = v.getTag(R.id.tag_wechat_user);
        if (tag instanceof WxMpUser) {
            listener.onUserSelected((WxMpUser) tag);
        }
    };

    private View.OnClickListener delClick = (v) -> {
        if (listener == null) return;
        Object tag = v.getTag(R.id.tag_wechat_user);
        if (tag instanceof WxMpUser) {
            listener.onDeleteChat((WxMpUser) tag);
        }
    };

    public static class WeChatCustomerViewHolder extends RecyclerView.ViewHolder{
        public TextView textUser;
        public TextView textTime;
        public TextView textContent;
        public ImageView imgDel;

        public WeChatCustomerViewHolder(View itemView) {
            super(itemView);
            textUser = itemView.findViewById(R.id.text_user);
            textTime = itemView.findViewById(R.id.text_time);
            textContent = itemView.findViewById(R.id.text_content);
            imgDel = itemView.findViewById(R.id.image_btn_del);
            // The row is read as one unit through its content description, while the delete icon
            // stays separately focusable so it can still be reached. The text views are hidden
            // from accessibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                imgDel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                textUser.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                textTime.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                textContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }

    public CustomerRecyclerAdapter() {}

    public interface OnWeChatUserSelectedListener {
        void onUserSelected(WxMpUser user);
        void onDeleteChat(WxMpUser user);
    }
}
