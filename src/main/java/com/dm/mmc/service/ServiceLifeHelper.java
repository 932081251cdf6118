/*
 * Starts or binds a service by its class, copying a key/value map into intent extras for the start
 * case. It also checks by full class name whether a service appears in the running-services list.
 * Starting and binding go through a lazily created singleton, while the running check is static.
 * ParamsBuilder assembles the map that startService consumes.
 */
package com.dm.mmc.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class ServiceLifeHelper {
    private static ServiceLifeHelper helper;

    private ServiceLifeHelper() {

    }

    public static ServiceLifeHelper getInstance() {
        // Creation happens under the class lock, so only one instance is ever made.
        synchronized (ServiceLifeHelper.class) {
            if (helper == null) {
                synchronized (ServiceLifeHelper.class) {
                    if (helper == null)
                        helper = new ServiceLifeHelper();
                }
            }
            return helper;
        }

    }

    /**
     * 启动Service
     *
     * @param clazz  service类
     * @param params 参数
     */
	@SuppressWarnings("rawtypes")
	public void startService(Context context, Class<? extends Service> clazz, Map<String, Object> params) {
        Intent startIntent = new Intent(context, clazz);
        if (params != null) {
            // Only String, CharSequence, Bundle, Integer, Boolean and Double values are copied;
            // nulls and other types are skipped without error. String is tested before
            // CharSequence, so strings use the String overload.
            for (String key : params.keySet()) {
                Object object = params.get(key);

                if (object instanceof String) {
                    startIntent.putExtra(key, (String) params.get(key));
                } else if (object instanceof CharSequence) {
                    startIntent.putExtra(key, (CharSequence) object);
                } else if (object instanceof Bundle) {
                    startIntent.putExtra(key, (Bundle) object);
                } else if (object instanceof Integer) {
                    // Unboxed to int so the receiver can read it with getIntExtra, as
                    // KeepNotificationService does.
                    startIntent.putExtra(key, (int) object);
                } else if (object instanceof Boolean) {
                    startIntent.putExtra(key, (boolean) object);
                } else if (object instanceof Double) {
                    startIntent.putExtra(key, (double) object);
                }
            }
        }
        context.startService(startIntent);
    }

    /**
     * 绑定Service
     *
     * @param clazz       service类
     * @param conn        绑定连接
     */
	@SuppressWarnings("rawtypes")
	public void binderService(Context context, Class<? extends Service> clazz, ServiceConnection conn) {
        Intent bindIntent = new Intent(context, clazz);
        // BIND_AUTO_CREATE creates the service if it isn't already running.
        context.bindService(bindIntent, conn, Context.BIND_AUTO_CREATE);
    }

    /**
     * 判断某个服务是否正在运行的方法
     *
     * @param mContext    context
     * @param serviceName 服务的完整类名
     * @param maxNum      最大检索数
     * @return true代表正在运行
     */
    public static boolean isServiceWork(Context mContext, String serviceName, int maxNum) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // maxNum limits how many running services are scanned, so a service beyond that limit is
        // reported as not running.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(maxNum);
        if (myList.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo aMyList : myList) {
            String mName = aMyList.service.getClassName().toString();
            // Needs an exact match on the full class name, such as
            // KeepNotificationService.SERVICE_NAME.
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }

    /**
     * toMap returns the live map, so a later put also changes a map that was already returned.
     */
    public static class ParamsBuilder {
        private final Map<String, Object> params;

        public ParamsBuilder() {
            params = new HashMap<>();
        }

        public ParamsBuilder put(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public Map<String, Object> toMap() {
            return params;
        }
    }
}
