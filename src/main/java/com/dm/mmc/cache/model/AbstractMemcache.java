/*
 * Base class for the in-memory caches. It reads, clears and sets each dataset's sync flag through
 * ClientCacheHelper, and it provides a wait/notify gate that one caller at a time can hold.
 * Subclasses check the flag before fetching, clear it when a fetch ends, and set it again to force
 * the next fetch.
 */
package com.dm.mmc.cache.model;

import com.dm.mmc.cache.SyncDataEnum;
import com.dm.support.ClientCacheHelper;

public abstract class AbstractMemcache {
    private boolean isLocked = false;
    private final Object lock = new Object();

    //检测号所有数据是否需要同步
    protected boolean isDataChanged(SyncDataEnum... data) {
        return ClientCacheHelper.isStateChanged(data);
    }

    //设置对应的数据同步状态
    protected void dataSyncOver(SyncDataEnum... data) {
        ClientCacheHelper.setState(false, data);
    }

    //设置对应的数据更新状态
    protected void dataNeedSync(SyncDataEnum... data) {
        ClientCacheHelper.setState(true, data);
    }

    //首个调用者阻塞等待，直到 release() 被调用；已锁定时直接返回
    protected void lock() {
        if (isLocked) {
            return;
        }

        try {
            synchronized (lock) {
                if (isLocked) {
                    return;
                }

                isLocked = true;
                // wait() gives up the monitor, so release() can enter and notify. An interrupt is
                // only printed, and lock() then returns.
                lock.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void release() {
        if (!isLocked) {
            return;
        }

        synchronized (lock) {
            if (!isLocked) {
                return;
            }

            lock.notify();
            isLocked = false;
        }
    }

    public abstract void clear();
}
