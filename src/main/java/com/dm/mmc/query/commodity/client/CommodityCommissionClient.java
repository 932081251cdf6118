/*
 * Wraps the commission API in a network model. A factory builds the client, with an optional
 * context for progress display. Each query hands the Retrofit Single and the caller's callback to
 * the inherited execute.
 */
package com.dm.mmc.query.commodity.client;

import android.content.Context;

import com.dm.bean.response.QueryResponse;
import com.dm.mmc.query.commodity.entity.CommoditySellCommissionStatisticItemEntity;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.AbstractNetModel;

/**
 * 商品提成统计客户端接口。
 */
public class CommodityCommissionClient extends AbstractNetModel<CommodityCommissionApi> {
    /**
     * 获取商品提成相关数据客户端实例。
     */
    public static CommodityCommissionClient newInstance() {
        return new CommodityCommissionClient(null);
    }

    /**
     * 获取带进度条提示的商品提成相关数据客户端实例。
     *
     * @param context                      用于显示进度提示的上下文。
     */
    public static CommodityCommissionClient newInstance(Context context) {
        return new CommodityCommissionClient(context);
    }

    /**
     * 销售商品提成统计查询。
     *
     * @param fetchStart                   统计开始时间。
     * @param fetchEnd                     统计结束时间。
     * @param apiCallback                  请求回调。
     */
    public void statisticSellCommission(long fetchStart , long fetchEnd , ApiCallback<QueryResponse<CommoditySellCommissionStatisticItemEntity>> apiCallback) {
        execute(apiInstance.statisticSellCommission(fetchStart , fetchEnd), apiCallback);
    }

    private CommodityCommissionClient(Context context) {
        this.context = context;
        // Progress display is on only when a context was given, so newInstance() with no argument
        // runs without it.
        this.progress = this.context != null;

        // The inherited initializers run after context and progress are assigned, so they see the
        // final values. The constructor is private, so only the two factories create instances.
        initialProgress();
        resetApiInstance();
    }
}
