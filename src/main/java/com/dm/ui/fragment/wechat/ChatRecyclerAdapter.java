/*
 * Adapts a list of WeChat chat items to rows of the card_simple_description layout, each showing a
 * sender-prefixed message line and its time. The owning code supplies the items, the chat partner
 * and a selection listener through the three reset methods. Binding writes the display texts back
 * into each item, and a click hands that item to the listener. Accessibility services read each
 * row as one unit, using the composed spoken text.
 */
package com.dm.ui.fragment.wechat;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dm.mmc.R;
import com.dm.mms.entity.WxChatItem;
import com.dm.mms.entity.WxMpUser;

import java.util.ArrayList;
import java.util.List;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatRecyclerAdapter.ChatViewHolder> implements View.OnClickListener {
    private WxMpUser user;
    private OnChatItemSelectedListener listener;
    private List<WxChatItem> chatItemList = new ArrayList<>();
    /**
     * A non-null list is kept by reference, not copied, so the adapter shows the caller's own
     * list. Null clears whatever list is currently held, which may be one a caller passed in
     * earlier.
     */
    public void resetChatItemList(List<WxChatItem> list) {
        if (list != null) {
            chatItemList = list;
        } else {
            chatItemList.clear();
        }
        notifyDataSetChanged();
    }
    public void resetUser(WxMpUser value) {
        user = value;
    }

    public void resetListener(OnChatItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ChatRecyclerAdapter.ChatViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.card_simple_description, viewGroup, false);
        return new ChatRecyclerAdapter.ChatViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ChatRecyclerAdapter.ChatViewHolder holder, int i) {
        // The user set by resetUser must be non-null before a received item is bound, because its
        // customer list and nickname are read here.
        WxChatItem item = chatItemList.get(i);
        StringBuilder sb = new StringBuilder();
        // The sender label is "我" (me) for sent items. Otherwise it is the first linked customer's
        // name if that is not empty, else the user's nickname. For a received text "hello" from a
        // user whose first customer is named N, the line becomes "N：hello".
        if (item.isSent()) {
            sb.append("我");
        }
        else if (user.getCustomerList() != null && user.getCustomerList().size() > 0 && !TextUtils.isEmpty(user.getCustomerList().get(0).getName())) {
            sb.append(user.getCustomerList().get(0).getName());
        }
        else {
            sb.append(user.getNickName());
        }
        sb.append("：");
        if (item.isVoice()) {
            sb.append("语音消息，请点击播放。");
        }
        else if(item.isImage()) {
            sb.append("图片消息，请点击查看。");
        }
        else {
            sb.append(item.getContent());
        }
        // The composed texts are stored on the item itself, so the item handed to the listener on
        // click carries them too. The spoken string joins the line and the time with a full-width
        // comma.
        item.setItem(sb.toString());
        item.setDescription(item.getFormatDateInfo());
        item.setSpeakString(item.getItem() + "，" + item.getDescription());
        holder.itemView.setTag(R.id.tag_wechat_item, item);
        holder.itemView.setOnClickListener(this);
        holder.textContent.setText(item.getItem());
        holder.textTime.setText(item.getDescription());
        holder.itemView.setContentDescription(item.getSpeakString());
    }

    @Override
    public int getItemCount() {
        return chatItemList.size();
    }

    @Override
    public void onClick(View v) {
        // Clicks are dropped while no listener is set.
        if (listener == null) return;
        Object tag = v.getTag(R.id.tag_wechat_item);
        if (tag instanceof WxChatItem) {
            listener.onChatItemSelect((WxChatItem) tag);
        }
    }

    public interface OnChatItemSelectedListener {
        void onChatItemSelect(WxChatItem item);
    }

    public static class ChatViewHolder extends RecyclerView.ViewHolder{
        public TextView textContent;
        public TextView textTime;

        public ChatViewHolder(View itemView) {
            super(itemView);
            textContent = itemView.findViewById(R.id.text_content);
            textTime = itemView.findViewById(R.id.text_time);
            // The row is the single accessibility unit and its text views are hidden from
            // accessibility, so the content description set at bind time is what gets read.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                textContent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                textTime.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        }
    }
}
