/*
 * Counts pending cache reloads and runs one listener on the main thread after all of them have
 * finished. Each chained builder method raises the counter and starts a reload that reports back
 * through onLoadNext. When the counter reaches zero, the final callback is posted 20 ms later, and
 * an addCount in that window cancels it. Calls should be chained together so the counts are added
 * before the loads can finish.
 */
package com.dm.mmc.cache;

import android.os.Handler;
import android.os.Looper;

import com.dm.mmc.cache.inf.OnMemcacheDataLoadOverListener;

public class MemcacheSyncUtil {
    private final OnMemcacheDataLoadOverListener onLoadOver;
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    private final Runnable syncRunnable = this::allDataLoadOver;
    /**
     * Passed to every reload; each reload must invoke it exactly once so the counter returns to
     * zero.
     */
    private final OnMemcacheDataLoadOverListener onLoadNext = this::onItemLoadOver;
    /**
     * Number of reloads started but not yet reported done.
     */
    private volatile int count = 0;

    private MemcacheSyncUtil(OnMemcacheDataLoadOverListener _onLoadOver) {
        onLoadOver = _onLoadOver;
    }

    public static MemcacheSyncUtil newInstance( OnMemcacheDataLoadOverListener _onLoadOver ) {
        return new MemcacheSyncUtil(_onLoadOver);
    }

    // 每个数据集合的加载结束，都必须调用此方法
    private synchronized void onItemLoadOver() {
        count--;
        if ( count == 0 ) {
            syncHandler.removeCallbacks(syncRunnable);
            syncHandler.postDelayed(syncRunnable, 20);// 延迟20毫秒，给其它项目预留时间进行抵消
        }
    }

    // 创建数据请求后，必须调用此方法
    private synchronized void addCount() {
        // Cancels a pending final callback so a newly added reload is also waited for.
        syncHandler.removeCallbacks(syncRunnable);
        count++;
    }

    // 最终执行同步操作
    private synchronized void allDataLoadOver() {
        if ( null != onLoadOver ) {
            onLoadOver.onLoadOver();
        }
    }

    /* 以下为具体的数据同步方法 */
    public MemcacheSyncUtil allService() {
        addCount();
        PreferenceCache.serviceMemcache.reloadAllServices(onLoadNext);
        return this;
    }

    public MemcacheSyncUtil storeService() {
        addCount();
        PreferenceCache.serviceMemcache.reloadStoreServices(onLoadNext);
        return this;
    }

    public MemcacheSyncUtil customerGrades() {
        addCount();
        PreferenceCache.gradeMemcache.reloadGrades(onLoadNext);
        return this;
    }
}
