package com.dm.common.sqb;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.api.SQBApi;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scan-to-pay through the payment gateway. The store's terminal (terminal_sn, terminal_key) comes
 * from the backend (update); payment is on when both are set. Each gateway call carries the header
 * "terminal_sn md5(body + terminal_key)", body being the form fields joined as k=v&k=v. The
 * gateway address is the system property "sqb.url" (default SQBApi.sqbDomainUrl).
 */
public class SQBProxy {

    public interface Callback<T> {
        void onResult(T result);
    }

    private static final String RESULT_OK = "200";
    private static final String PAY_IN_PROGRESS = "PAY_IN_PROGRESS";
    private static final String ORDER_PAID = "PAID";
    private static final String ORDER_CREATED = "CREATED";
    private static final int POLLING_TIMES = 20;
    private static final long POLLING_INTERVAL = 3000L;

    private static final SQBProxy instance = new SQBProxy();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String terminalSn;
    private String terminalKey;

    private SQBProxy() {
    }

    public static SQBProxy getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return !TextUtils.isEmpty(terminalSn) && !TextUtils.isEmpty(terminalKey);
    }

    /**
     * Reloads the current store's terminal from the backend; a failed reply turns payment off.
     */
    public void update(Activity activity) {
        Map<String, String> map = new HashMap<>();
        map.put("token", MemCache.getToken());
        map.put("storeid", String.valueOf(AsyncMemCacheUtils.getCurrentStore().getId()));
        map.put("bossId", String.valueOf(AsyncMemCacheUtils.getCurrentStore().getCloudId()));
        RetrofitUtils.get(SQBApi.class).update(map).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    JSONObject reply = JSON.parseObject(response);
                    JSONObject option = reply != null && reply.getIntValue("code") == IResponseCode.RC_OK
                            ? reply.getJSONObject("object") : null;
                    terminalSn = option == null ? null : option.getString("terminal_sn");
                    terminalKey = option == null ? null : option.getString("terminal_key");
                }, e -> {
                    e.printStackTrace();
                    terminalSn = null;
                    terminalKey = null;
                });
    }

    /**
     * Charges amount (cents, as text) from the payer's code dynamicId.
     */
    public void pay(Activity activity, String amount, String subject, String dynamicId, Callback<SQBResponse> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("terminal_sn", terminalSn);
        fields.put("client_sn", terminalSn + System.currentTimeMillis());
        fields.put("total_amount", amount);
        fields.put("dynamic_id", dynamicId);
        fields.put("subject", subject);
        call(gateway().pay(sign(fields), fields), callback);
    }

    /**
     * Queries order sn until it is no longer waiting for the payer (or after 20 tries, 3 s apart,
     * or when activity finishes) and hands the last reply to callback.
     */
    public void polling_query_paid(Activity activity, String sn, Callback<SQBResponse> callback) {
        query(activity, sn, POLLING_TIMES, callback);
    }

    private void query(Activity activity, String sn, int times, Callback<SQBResponse> callback) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("terminal_sn", terminalSn);
        fields.put("sn", sn);
        call(gateway().query(sign(fields), fields), response -> {
            boolean waiting = check_result(response)
                    && ORDER_CREATED.equals(response.getBiz_response().getData().getOrder_status());
            if (waiting && times > 1 && !activity.isFinishing()) {
                handler.postDelayed(() -> query(activity, sn, times - 1, callback), POLLING_INTERVAL);
            } else {
                callback.onResult(response);
            }
        });
    }

    public static boolean check_result(SQBResponse response) {
        return response != null && RESULT_OK.equals(response.getResult_code())
                && response.getBiz_response() != null && response.getBiz_response().getData() != null;
    }

    public static boolean check_paid(String orderStatus) {
        return ORDER_PAID.equals(orderStatus);
    }

    public static boolean check_query_in_progress(String resultCode) {
        return PAY_IN_PROGRESS.equals(resultCode);
    }

    private static SQBApi gateway() {
        return RetrofitUtils.get(System.getProperty("sqb.url", SQBApi.sqbDomainUrl), SQBApi.class);
    }

    private String sign(Map<String, String> fields) {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(field.getKey()).append('=').append(field.getValue());
        }
        try {
            return terminalSn + " " + MD5Util.encryptMd5(body + terminalKey);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A failed call reaches callback as a reply holding only error_message.
     */
    private static void call(Observable<String> request, Callback<SQBResponse> callback) {
        request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> callback.onResult(JSON.parseObject(response, SQBResponse.class)), e -> {
                    SQBResponse response = new SQBResponse();
                    response.setError_message(e.getMessage());
                    callback.onResult(response);
                });
    }
}
