/*
 * Lazily builds one shared OkHttpClient with 10-second timeouts and two interceptors. The first
 * adds a token and store id to any request whose URL path contains "mms". The logger runs after
 * it, so it logs the rewritten request, with token values masked. For form bodies the two values
 * join the body unless already present; any other request gets them as query parameters.
 */
package com.dm.support.okhttp;

import android.text.TextUtils;
import android.util.Log;

import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.cache.MemCache;

import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

public class OkHttpUtils {
    private static final String KEY_TOKEN = "token";
    private static final String KEY_STORE_ID = "storeid";
    // 日志中隐藏token的值
    private static final HttpLoggingInterceptor HTTP_LOGGING_INTERCEPTOR = new HttpLoggingInterceptor(message -> Log.d("DM_Http:", message.replaceAll("token=[^&\\s]*", "token=***")))
            .setLevel(HttpLoggingInterceptor.Level.BASIC);
    // 对mms接口的请求自动附加token和storeid
    private static final Interceptor COMMON_TOKEN_STORE_REQUEST = chain -> {
        // Requests whose path lacks "mms" pass through unchanged; the check is a substring, so
        // "/mmsx/" also matches.
        Request originRequest = chain.request();
        Request.Builder builder = originRequest.newBuilder();
        if (originRequest.url().url().getPath().contains("mms")) {
            // Read for every matching request; a null current store would throw
            // NullPointerException here.
            String storeId = String.valueOf(AsyncMemCacheUtils.getCurrentStore().getId());
            if (originRequest.body() instanceof FormBody) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                FormBody formBody = (FormBody) originRequest.body();
                boolean needAddToken = true, needAddStoreId = true;
                // Copies the fields in encoded form so they are not encoded twice, noting whether
                // the caller already sent token or storeid; a caller's own value is kept.
                for (int i = 0; i < formBody.size(); i++) {
                    String key = formBody.encodedName(i);
                    String val = formBody.encodedValue(i);
                    if (KEY_TOKEN.equals(key)) {
                        needAddToken = false;
                    }
                    if (KEY_STORE_ID.equals(key)) {
                        needAddStoreId = false;
                    }
                    formBuilder.addEncoded(key, val);
                }
                if (needAddToken) {
                    String token = MemCache.getToken();
                    // The token is added only when non-empty, while storeid is always added when
                    // absent.
                    if (!TextUtils.isEmpty(token)) {
                        formBuilder.add(KEY_TOKEN, token);
                    }
                }
                if (needAddStoreId) {
                    formBuilder.add(KEY_STORE_ID, storeId);
                }
                builder.method(originRequest.method(), formBuilder.build());
                originRequest = builder.build();
            } else {
                // Non-form bodies, such as JSON, multipart or none, get both values in the query
                // string without checking for existing ones.
                HttpUrl.Builder urlBuilder = originRequest.url().newBuilder()
                        .scheme(originRequest.url().scheme())
                        .host(originRequest.url().host())
                        .addQueryParameter(KEY_TOKEN, MemCache.getToken())
                        .addQueryParameter(KEY_STORE_ID, storeId);
                originRequest = originRequest.newBuilder()
                        .method(originRequest.method(), originRequest.body())
                        .url(urlBuilder.build())
                        .build();
            }
        }
        return chain.proceed(originRequest);
    };

    /**
     * Created on the first call to get and returned by every later call.
     */
    private static OkHttpClient okHttpClient;

    public static OkHttpClient get() {
        if (okHttpClient == null) {
            // Interceptors run in the order added, so the logger sees the token and storeid
            // already attached.
            okHttpClient = new OkHttpClient.Builder()
                    .addInterceptor(COMMON_TOKEN_STORE_REQUEST)
                    .addInterceptor(HTTP_LOGGING_INTERCEPTOR)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return okHttpClient;
    }

}
