/*
 * Sends account verification requests to the account service. Before each call, the shared
 * paramsBuilder is reset to the token and store id and then extended with the request's fields.
 * Every method first calls resetMmlApiInstance so apiInstance targets the account service URL. The
 * body is then posted through execute, which delivers the ApiResponse to the callback on the main
 * thread.
 */
package com.dm.support.okhttp.model;

import com.dm.bean.response.ApiResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.CodeType;
import com.dm.support.okhttp.api.AuthApi;
import com.dm.support.okhttp.inter.ApiCallback;

public class AuthModel extends AbstractNetModel<AuthApi> {

	/**
	 * Protected, yet ApiModel.Builder can create this class reflectively because both classes are
	 * in the same package.
	 */
	protected AuthModel() {
	}

	public void requestVerifyCode(String phoneNumber, CodeType verifyType,
			ApiCallback<ApiResponse> callback) {
		resetMmlApiInstance();
		paramsBuilder.resetDefault();
		// ct is sent as the enum's ordinal, so reordering CodeType constants changes the value
		// sent.
		paramsBuilder.put("mobile", phoneNumber).put("ct", verifyType.ordinal());
		if (verifyType == CodeType.CHANGE_LOGIN_PHONE1) {
			paramsBuilder.put("login", MemCache.getDmAccount().getLogin());
		}
		execute(apiInstance.requestVerifyCode(paramsBuilder.toRequestBody()), callback);
	}

	public void setEmergency(String loginVerifyCode, String secretPhone,
			String emergencyVerifyCode, ApiCallback<ApiResponse> callback) {
		resetMmlApiInstance();
		// Blank codes or phone are left out by put rather than sent empty.
		execute(apiInstance.setEmergency(paramsBuilder.resetDefault().put("login", MemCache.getDmAccount().getLogin())
				.put("code1", loginVerifyCode).put("phone", secretPhone).put("code2", emergencyVerifyCode)
				.toRequestBody()), callback);
	}

	public void changePhoneNumber(String emergencyVerifyCode, String newLoginPhone,
			String newLoginVerifyCode, ApiCallback<ApiResponse> callback) {
		resetMmlApiInstance();
		execute(apiInstance.changeLoginPhone(paramsBuilder.resetDefault().put("login", MemCache.getDmAccount().getLogin())
						.put("code1", emergencyVerifyCode).put("phone", newLoginPhone).put("code2", newLoginVerifyCode)
						.toRequestBody()),
				callback);
	}

	public void resetPassword(String tel, String passwordMd5, String code, String mac, String imei,
			String model, String api, ApiCallback<ApiResponse> callback) {
		resetMmlApiInstance();
		// Passes the raw arguments straight to the API without the token and store id from
		// paramsBuilder.
		execute(apiInstance.resetPassword(tel, passwordMd5, code, mac, imei, model, api), callback);
	}

}
