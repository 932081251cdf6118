/*
 * Network client for the notice list, built on AbstractNetModel with NoticeApi as its Retrofit
 * interface. listSystemNotice sends the page with a null criteria and the inherited dateDescending
 * order serialized to JSON. It wraps the paged callback in QueryResponseApiCallback.
 */
package com.dm.mmc.system.client;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.dm.mmc.system.entity.SystemNoticeEntity;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.inter.QueryResponseApiCallback;
import com.dm.support.okhttp.model.AbstractNetModel;

public class NoticeApiClient extends AbstractNetModel<NoticeApi> {
    private NoticeApiClient(Context context) {
        this.context = context;
        // Progress display is enabled only when a context is given; the no-argument factory passes
        // null, so it runs without it.
        progress = context != null;
        initialProgress();
        resetApiInstance();
    }

    public static NoticeApiClient newInstance() {
        return new NoticeApiClient(null);
    }

    public static NoticeApiClient newInstance(Context context) {
        return new NoticeApiClient(context);
    }

    public void listSystemNotice(int page, PageApiCallback<? super SystemNoticeEntity> callback) {
        resetMmlApiInstance();
        // Order is the inherited dateDescending value written as a JSON string by fastjson.
        execute(apiInstance.listSystemNotice(page, null, JSON.toJSONString(dateDescending)),
                new QueryResponseApiCallback(callback));
    }
}
