/*
 * Creates and updates consume records through ConsumeApi by filling the inherited paramsBuilder
 * and sending it as a request body. create subscribes to the call itself, with work on the io
 * scheduler and delivery on the main thread, while update resets apiInstance and goes through
 * execute. Both always send sendWx as false, along with the consume serialized by its own
 * toJSONString.
 */
package com.dm.support.okhttp.model;

import com.elvator.support.Fusion;
import com.dm.bean.response.SMSDataResponse;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.Supply;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.ConsumeApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class ConsumeModel extends AbstractNetModel<ConsumeApi> {
    private static final String field_sms = "sms";
    private static final String field_cash = "cash";
    private static final String field_details = "details";

    private static final String field_consume = "consume";
    private static final String field_supply = "expense";

    private static final String field_salerid = "salerid";
    private static final String field_order_ids = "ordercriteria";

    private static final String field_password = "password";

    private static final String field_uuid = "uuid";
	private static final String field_force = "force";

    protected ConsumeModel() {
    }

    public void create(Consume consume, Supply supply, String orderIds, String password, ApiCallback<SMSDataResponse<Consume>> callback) {
        // Optional values are added only when present: supply when it is non-null, put as an
        // object rather than a JSON string, and orderIds when not empty.
        paramsBuilder.resetDefault().put(field_consume, consume.toJSONString());
        paramsBuilder.put("sendWx", false);
        if (supply != null) {
            paramsBuilder.put(field_supply, supply);
        }
        if (!Fusion.isEmpty(orderIds)) {
            paramsBuilder.put(field_order_ids, orderIds);
        }
        // The password is sent only for a known customer who has a password; a consume whose
        // customerId is 0 or negative never carries one.
        if (consume.getCustomerId() > 0 && !Fusion.isEmpty(password)) {
            paramsBuilder.put(field_password, password);
        }
        RetrofitUtils.get(ConsumeApi.class)
                .create(paramsBuilder.toRequestBody())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<SMSDataResponse<Consume>>(context, callback, progress) {
                    @Override
                    public void onNext(SMSDataResponse<Consume> response) {
                        callback.syncSuccess(response);
                    }
                });
    }

	public void update(Consume consume, ApiCallback<SMSDataResponse<Consume>> callback) {
		// apiInstance is refreshed before each update. The id comes from the consume itself, so
		// the consume must already carry its server id.
		resetApiInstance();
		execute(apiInstance.update(paramsBuilder
				.resetDefault()
				.put("id", consume.getId())
				.put("sendWx", false)
				.put(field_consume, consume.toJSONString())
				.toRequestBody()), callback);
	}

}
