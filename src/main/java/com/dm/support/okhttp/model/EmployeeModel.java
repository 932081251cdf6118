/*
 * Updates single employee fields through the same EmployeeApi update call, one field per request.
 * The callback is told only whether the update succeeded or failed; the response itself is not
 * passed on. Work runs on the io scheduler and results arrive on the main thread.
 */
package com.dm.support.okhttp.model;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.EmployeeApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;

public class EmployeeModel extends ApiModel {
	private static final String field_subscribe = "subscribe";
	private static final String field_icon = "icon";

	protected EmployeeModel() {
	}

	public void enableWeChatReservation(int employeeId, boolean enable, ApiCallback<ApiResponse> callback) {
		Map<String, String> requestParam = getApiDefaultParam();
		requestParam.put("id", String.valueOf(employeeId));
		// The flag is sent as the string 1 or 0; for example, enable=true gives subscribe=1.
		requestParam.put(field_subscribe, enable ? "1" : "0");
		RetrofitUtils.get(EmployeeApi.class).update(parseRequestBody(requestParam)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
			@Override
			public void onNext(ApiResponse response) {
				// Any code other than RC_OK is reported as a failure, with no message or response
				// attached.
				if (response.getCode() == IResponseCode.RC_OK) {
					callback.syncSuccess();
				} else {
					callback.syncFailed();
				}
			}
		});
	}

	public void updateEmployeeHeadIcon(int employeeId, String iconUrl, ApiCallback<ApiResponse> callback) {
		Map<String, String> requestParam = getApiDefaultParam();
		requestParam.put("id", String.valueOf(employeeId));
		// iconUrl is sent unchanged in the icon field, alongside the employee id.
		requestParam.put(field_icon, iconUrl);
		RetrofitUtils.get(EmployeeApi.class).update(parseRequestBody(requestParam)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
			@Override
			public void onNext(ApiResponse response) {
				if (response.getCode() == IResponseCode.RC_OK) {
					callback.syncSuccess();
				} else {
					callback.syncFailed();
				}
			}
		});
	}

}
