/*
 * Handles reservation requests: listing paid reservations over the coming week, fetching one by
 * id, finishing, refusing, refunding, suggesting free times, and listing an employee's handled
 * reservations. Each method fills the shared paramsBuilder after resetDefault, gets a
 * ReservationApi from RetrofitUtils, subscribes on the io scheduler and observes on the Android
 * main thread. ApiModelObserver receives the context, the callback and the progress flag, and each
 * onNext maps the response onto the callback.
 */
package com.dm.support.okhttp.model;

import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.reservation.entity.SuggestTimeItem;
import com.dm.mms.entity.Reservation;
import com.dm.mms.enumerate.ReservState;
import com.dm.support.CriteriaUtil;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.ReservationApi;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.ApiModelObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.RequestBody;

public class ReservationModel extends ApiModel {

    /**
     * Parameter names used by the status and refuse request bodies.
     */
    private static final String field_status = "status";
    private static final String field_force = "force";
    private static final String field_reason = "reason";

    protected ReservationModel() {
    }

    /**
     * Lists paid, not-refunded reservations whose vdate lies in an eight-day window that starts at
     * 03:00:00 yesterday. For example, a call at any hour on day D gives a start of D-1 03:00:00
     * and an end of D+7 03:00:00. Milliseconds keep their current value.
     */
    public void findPayedReservation(
            final ApiCallback<QueryResponse<Reservation>> callback) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.add(Calendar.DATE, -1);
        Date start = calendar.getTime();
        calendar.add(Calendar.DATE, 8);
        String criteria = CriteriaUtil.and(CriteriaUtil.between("vdate", start, calendar.getTime()),
                CriteriaUtil.eq("pay", true),
                CriteriaUtil.neq("state", ReservState.REFUNDED.ordinal()));
        paramsBuilder.resetDefault().put("page", -1).put("criteria", criteria);
        // queryList receives paramsBuilder.build() rather than the toRequestBody() used by the
        // other methods here.
        RetrofitUtils.get(ReservationApi.class)
                .queryList(paramsBuilder.build())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<Reservation>>(
                        context, callback, progress) {
                    @Override
                    public void onNext(QueryResponse<Reservation> response) {
                        // The whole response is passed on without checking its code.
                        callback.syncSuccess(response);
                    }
                });
    }

    public void queryReservationById(int id, final ApiCallback<DataResponse<Reservation>> callback) {
        paramsBuilder.resetDefault().put("id", id);
        RetrofitUtils.get(ReservationApi.class)
                .query(paramsBuilder.toRequestBody())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<Reservation>>(
                        context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<Reservation> response) {
                        // A non-OK code becomes syncFailed, carrying the server's result text.
                        if (response.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess(response);
                        } else {
                            callback.syncFailed(response.getResult());
                        }
                    }
                });
    }

    /**
     * Forces the reservation to FINISHED through the status endpoint, sending the enum name rather
     * than its ordinal. On RC_OK only the argument-free syncSuccess is called, so the reservation
     * in the response is not handed back.
     */
    public void finishReservation(Reservation reservation, final ApiCallback<DataResponse<Reservation>> callback) {
        RequestBody body = paramsBuilder.resetDefault()
                .put("storeid", reservation.getStoreId())
                .put("id", reservation.getId())
                .put(field_force, 1)
                .put(field_status, ReservState.FINISHED.name())
                .toRequestBody();
        RetrofitUtils.get(ReservationApi.class)
                .status(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<Reservation>>(
                        context, callback, progress) {
                    @Override
                    public void onNext(DataResponse<Reservation> response) {
                        if (response.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess();
                        } else {
                            callback.syncFailed();
                        }
                    }
                });
    }

    /**
     * Refuses a reservation with a reason. A failure carries the server's result text, while
     * success passes nothing.
     */
    public void refuse(Reservation reservation, String reason, final ApiCallback<ApiResponse> callback) {
        RequestBody body = paramsBuilder.resetDefault()
                .put("storeid", reservation.getStoreId())
                .put("id", reservation.getId())
                .put(field_reason, reason)
                .toRequestBody();
        RetrofitUtils.get(ReservationApi.class)
                .refuse(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse response) {
                        if (response.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess();
                        } else {
                            callback.syncFailed(response.getResult());
                        }
                    }
                });
    }

    /**
     * The refund body sends only the store id and the reservation id. Result handling is the same
     * as in refuse.
     */
    public void refund(Reservation reservation, final ApiCallback<ApiResponse> callback) {
        RequestBody body = paramsBuilder.resetDefault()
                .put("storeid", reservation.getStoreId())
                .put("id", reservation.getId())
                .toRequestBody();
        RetrofitUtils.get(ReservationApi.class)
                .refund(body).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<ApiResponse>(context, callback, progress) {
                    @Override
                    public void onNext(ApiResponse response) {
                        if (response.getCode() == IResponseCode.RC_OK) {
                            callback.syncSuccess();
                        } else {
                            callback.syncFailed(response.getResult());
                        }
                    }
                });
    }

    /**
     * day must be a decimal integer string, because Integer.parseInt runs before any request is
     * made and throws NumberFormatException otherwise. The key here is storeId, whereas the other
     * bodies use storeid.
     */
    public void querySuggestTime(String day, Reservation reservation, final ApiCallback<String> callback) {
        RequestBody body = paramsBuilder.resetDefault()
                .put("storeId", reservation.getStoreId())
                .put("day", Integer.parseInt(day))
                .put("data", reservation.getDetailListJson())
                .toRequestBody();
        RetrofitUtils.get(ReservationApi.class).querySuggestionTime(body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<DataResponse<List<SuggestTimeItem>>>(context, callback,
                        progress) {
                    @Override
                    public void onNext(DataResponse<List<SuggestTimeItem>> response) {
                        // An empty list and a non-OK code are both reported through syncSuccess
                        // with a fixed message, so the callback receives display text either way.
                        // A filled list is formatted by SuggestTimeItem.toItemsDisplay.
                        if (response.getCode() == IResponseCode.RC_OK && !Fusion.isEmpty(response.getObject())) {
                            callback.syncSuccess(SuggestTimeItem.toItemsDisplay(response.getObject()));
                        } else {
                            callback.syncSuccess("无可预约时间");
                        }
                    }
                });
    }

    /**
     * start is read before the calendar changes, so it is the current moment. end is 03:00:00
     * thirty days later: at 14:25 on day D the range runs from D 14:25 to D+30 03:00. Both are
     * sent as epoch milliseconds, with state as the HANDLED name.
     */
    public void queryOwnerReservation(int employeeId, final ApiCallback<List<Reservation>> callback) {
        Calendar midNight = Calendar.getInstance();
        Date start = midNight.getTime();
        midNight.set(Calendar.HOUR_OF_DAY, 3);
        midNight.set(Calendar.MINUTE, 0);
        midNight.set(Calendar.SECOND, 0);
        midNight.add(Calendar.DAY_OF_YEAR, 30);
        Date end = midNight.getTime();
        RequestBody body = paramsBuilder.resetDefault()
                .put("page", -1)
                .put("employeeId", employeeId)
                .put("state", ReservState.HANDLED.name())
                .put("start", start.getTime())
                .put("end", end.getTime())
                .toRequestBody();
        RetrofitUtils.get(ReservationApi.class).queryOwnerReservation(body)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ApiModelObserver<QueryResponse<Reservation>>(context, callback,
                        progress) {
                    @Override
                    public void onNext(QueryResponse<Reservation> response) {
                        // Only the item list reaches the callback, and the response code is not
                        // checked.
                        callback.syncSuccess(response.getItems());
                    }
                });
    }
}
