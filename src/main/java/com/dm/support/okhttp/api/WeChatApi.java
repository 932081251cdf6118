/*
 * Declares Retrofit endpoints under api/wx for auto-reply records, a QR code and an option set.
 * Each method form-encodes its map, or a single token field, as POST fields and emits the response
 * as an Observable. Create and update return the saved reply in a DataResponse, and the list query
 * returns a paged QueryResponse.
 */
package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.WeChatOption;
import com.dm.mms.entity.WeChatReply;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeChatApi {

	@FormUrlEncoded
	@POST("api/wx/createreply.do")
	Observable<DataResponse<WeChatReply>> createReply(@FieldMap Map<String, String> filters);

	@FormUrlEncoded
	@POST("api/wx/updatereply.do")
	Observable<DataResponse<WeChatReply>> updateReply(@FieldMap Map<String, String> filters);

	@FormUrlEncoded
	@POST("api/wx/deletereply.do")
	Observable<ApiResponse> deleteReply(@FieldMap Map<String, String> filters);

	@FormUrlEncoded
	@POST("api/wx/queryreplylist.do")
	Observable<QueryResponse<WeChatReply>> queryReplyList(@FieldMap Map<String, String> filters);

	/**
	 * Emits a bare String instead of a response wrapper, so the Retrofit instance needs a
	 * converter able to produce String from the body.
	 */
	@FormUrlEncoded
	@POST("api/wx/querywxqr.do")
	Observable<String> getQrCode(@FieldMap Map<String, String> filters);

	/**
	 * Sends only the token as one form field, not a filter map.
	 */
	@FormUrlEncoded
	@POST("api/wx/queryoption.do")
	Observable<DataResponse<WeChatOption>> getOption(@Field("token") String token);

	@FormUrlEncoded
	@POST("api/wx/setoption.do")
	Observable<DataResponse<WeChatOption>> setOption(@FieldMap Map<String, String> filters);
}
