/*
 * Network client for the update log list, built on AbstractNetModel with UpdateApi. Unlike the
 * notice client, it sends a fixed filter and sort, each built once per instance and reused for
 * every page. listAppUpdateLog wraps the paged callback in QueryResponseApiCallback.
 */
package com.dm.mmc.system.client;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.dm.bean.OrderPair;
import com.dm.mmc.system.entity.AppUpdateLogEntity;
import com.dm.support.CriteriaUtil;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.inter.QueryResponseApiCallback;
import com.dm.support.okhttp.model.AbstractNetModel;

public class UpdateApiClient extends AbstractNetModel<UpdateApi> {
    /**
     * An equality filter on field ut with value 13, serialized by CriteriaUtil.
     */
    private final String criteria = CriteriaUtil.eq("ut", 13);
    /**
     * Sorts by field vc in descending order, sent as a JSON string of an OrderPair.
     */
    private final String order = JSON.toJSONString(new OrderPair("vc", OrderPair.DESCENDING));

    private UpdateApiClient(Context context) {
        this.context = context;
        // Progress is enabled only when a context is given.
        progress = context != null;
        initialProgress();
        resetApiInstance();
    }

    public static UpdateApiClient newInstance() {
        return new UpdateApiClient(null);
    }

    public static UpdateApiClient newInstance(Context context) {
        return new UpdateApiClient(context);
    }

    public void listAppUpdateLog(int page, PageApiCallback<? super AppUpdateLogEntity> callback) {
        resetMmlApiInstance();
        execute(apiInstance.listAppUpdateLog(page, criteria, order),
                new QueryResponseApiCallback(callback));
    }
}
