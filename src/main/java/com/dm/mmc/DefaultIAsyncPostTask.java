/*
 * Base callback for create and update posts made through AsyncPostDialog. handleResponse parses
 * the reply into the public response field and returns its code. onSuccess and onFail both read
 * that field, so they depend on handleResponse having run first. On success it shows a prompt,
 * copies the returned item's fields onto the item being edited, and calls the subclass's onUpdate.
 * On failure it shows the server's message.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.dm.bean.response.DataResponse;
import com.dm.mms.entity.BeanListItem;

public abstract class DefaultIAsyncPostTask implements AsyncPostDialog.IAsyncPostTask {
    /**
     * Stays null until handleResponse parses a reply; public so callers can read the returned
     * data.
     */
    public DataResponse<BeanListItem> response = null;
    private BeanListItem originItem = null;
    private boolean isCreate = true;
    private String successPrompt = null;

    public DefaultIAsyncPostTask(BeanListItem originItem, boolean isCreate) {
        this.originItem = originItem;
        this.isCreate = isCreate;
    }

    /**
     * Marks the post as an update, though a non-null successPrompt replaces the default wording
     * anyway.
     */
    public DefaultIAsyncPostTask(BeanListItem originItem, String successPrompt) {
        this(originItem, false);
        this.successPrompt = successPrompt;
    }

    public abstract void onUpdate();

    @Override
    public boolean onSuccess() {
        if(successPrompt != null) MMCUtil.syncForcePrompt(successPrompt);
        else MMCUtil.syncForcePrompt(isCreate ? "添加成功" : "修改成功");

        // Assumes handleResponse set response, and updates originItem before onUpdate so the
        // subclass sees the merged values.
        setItemInfo(response.getObject());
        onUpdate();
        return true;
    }

    @Override
    public boolean onFail() {
        // Returns false when there is no server message to show.
        if(response != null && response.getResult() != null) {
            MMCUtil.syncForcePrompt(response.getResult());
            return true;
        }

        return false;
    }

    @Override
    public int handleResponse(String str) throws Exception {
        try {
            Log.d("-------update/create  response:" + str);
            android.util.Log.d("DM_DEBUG", str);
            response = JSON.parseObject(str, new TypeReference<DataResponse<BeanListItem>>(){});
            // The parsed code is returned so the dialog can choose onSuccess or onFail; a parse
            // failure or null result gives HANDLE_EXCEPTION.
            if(response != null) return response.getCode();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return AsyncPostDialog.HANDLE_EXCEPTION;
    }

    /**
     * Merges selectively: the id is copied only when positive, and the item name and speak string
     * only when non-empty, but the description is always copied, even as null.
     */
    public void setItemInfo(BeanListItem response) {
        //被修改的基础数据是这个更新后的
        if(originItem != null && response != null) {
            int itemID = response.getId();
            if (itemID > 0) {
                originItem.setId(itemID);
            }

            String listName = response.getItem();
            if (!Fusion.isEmpty(listName)) {
                originItem.setItem(listName);
            }

            String desc = response.getDescription();
            originItem.setDescription(desc);

            String speakString = response.getSpeakString();
            if (!Fusion.isEmpty(speakString)) {
                originItem.setSpeakString(speakString);
            }
        }
    }
}
