package com.dm.support.okhttp.api;

import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.reservation.entity.SuggestTimeItem;
import com.dm.mms.entity.Reservation;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * queryList posts form fields from the map; the other calls send a caller-built RequestBody.
 * querySuggestionTime uses the mph path rather than the reservation path. refund approves a
 * prepayment refund and refuse rejects one; both return only an ApiResponse with no reservation
 * data.
 */
public interface ReservationApi {

    /**
     * 店铺预约列表查询
     *
     * @param data 查询参数
     * @return Observable
     */
    @FormUrlEncoded
    @POST("api/reservation/querylist.do")
    Observable<QueryResponse<Reservation>> queryList(@FieldMap Map<String, String> data);

    /**
     * 员工预约列表查询
     *
     * @param data 查询参数
     * @return Observable
     */
    @POST("api/reservation/querylistbyemployee.do")
    Observable<QueryResponse<Reservation>> queryOwnerReservation(@Body RequestBody data);

    /**
     * 查询预约建议时间
     *
     * @param data 查询参数
     * @return Observable
     */
    @POST("api/mph/querysuggesttime.do")
    Observable<DataResponse<List<SuggestTimeItem>>> querySuggestionTime(@Body RequestBody data);

    /**
     * 预约状态
     *
     * @param data 请求参数
     * @return Observable
     */
    @POST("api/reservation/status.do")
    Observable<DataResponse<Reservation>> status(@Body RequestBody data);

    /**
     * 查询预约信息详情
     *
     * @param data 查询条件
     * @return Observable
     */
    @POST("api/reservation/query.do")
    Observable<DataResponse<Reservation>> query(@Body RequestBody data);


    /**
     * 审核并退回预付金
     *
     * @param data 查询条件
     * @return Observable
     */
    @POST("api/reservation/examineRefund.do")
    Observable<ApiResponse> refund(@Body RequestBody data);


    /**
     * 拒绝退回预付金
     *
     * @param data 查询条件
     * @return Observable
     */
    @POST("api/reservation/refuseExamineRefund.do")
    Observable<ApiResponse> refuse(@Body RequestBody data);
}
