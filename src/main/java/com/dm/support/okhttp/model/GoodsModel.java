/*
 * Lists goods, and lists, reads, updates and deletes sell logs through GoodsApi using the
 * inherited execute helper.
 */
package com.dm.support.okhttp.model;

import com.alibaba.fastjson.JSON;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.Supply;
import com.dm.mms.entity.SupplyGood;
import com.dm.support.okhttp.api.GoodsApi;
import com.dm.support.okhttp.inter.ApiCallback;

public class GoodsModel extends AbstractNetModel<GoodsApi> {
	protected GoodsModel() {
		// apiInstance is set once here, and every method below calls it without resetting, so all
		// of them depend on this constructor having run.
		resetApiInstance();
	}

	public void listGoods(ApiCallback<QueryResponse<SupplyGood>> callback) {
		execute(apiInstance.queryList(getApiQueryParam()), callback);
	}

	public void listSellLog(int pageNum, String criteria, ApiCallback<QueryResponse<Supply>> callback) {
		// The page number, the serialized dateDescending order and the criteria are passed as
		// separate arguments rather than as a params body.
		execute(apiInstance.listSellLog(pageNum, JSON.toJSONString(dateDescending), criteria), callback);
	}

	public void querySellLog(int id, ApiCallback<DataResponse<Supply>> callback) {
		execute(apiInstance.querySellLog(id), callback);
	}

	public void updateSellLog(Supply supply, ApiCallback<DataResponse<Supply>> callback) {
		execute(apiInstance.updateSellLog(supply.getId(), supply.toJSONString()), callback);
	}

	public void deleteSellLog(int id, ApiCallback<ApiResponse> callback) {
		execute(apiInstance.deleteSellLog(id), callback);
	}

}
