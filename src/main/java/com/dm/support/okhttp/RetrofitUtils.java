/*
 * Caches one Retrofit per base URL, each on the shared OkHttpClient with the fastjson converter
 * and the RxJava2 call adapter. The class overloads return service proxies for a given host or for
 * MMCUtil.getUrl("").
 */
package com.dm.support.okhttp;

import com.dm.mmc.MMCUtil;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitUtils {

    /**
     * Keyed by the exact host string, so "a/" and "a/ " are separate entries.
     */
    private static final Map<String, Retrofit> retrofitMap = new HashMap<>();

    public static Retrofit get(String host) {
        Retrofit retrofit = null;
        if (retrofitMap.containsKey(host)) {
            retrofit = retrofitMap.get(host);
        }
        // An absent key and a null value both lead to building and caching a new instance.
        if (retrofit == null) {
            // Retrofit rejects a base URL whose path does not end in a slash.
            retrofit = new Retrofit.Builder()
                    .baseUrl(host)
                    .client(OkHttpUtils.get())
                    .addConverterFactory(Retrofit2ConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            retrofitMap.put(host, retrofit);
        }
        return retrofit;
    }

    public static <T> T get(Class<T> clazz) {
        // The base URL is looked up on each call, so a changed URL gets its own cache entry.
        return get(MMCUtil.getUrl("")).create(clazz);
    }

    public static <T> T get(String host, Class<T> clazz) {
        return get(host).create(clazz);
    }
}
