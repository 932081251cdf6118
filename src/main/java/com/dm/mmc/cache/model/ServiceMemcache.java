/*
 * Caches two service datasets, the current store's services and all services, each as a list plus
 * an id index with its own sync flag. reloadServices chains the loaders: it fetches store services
 * if their flag is set and calls itself, then fetches all services if that flag is set and calls
 * itself again, and finally runs the listener. Each loader clears its flag whether its request
 * succeeds or fails, which is what lets the chain end. Successful loads are also written to
 * PreferenceCache, and clear() empties everything and sets both flags.
 */
package com.dm.mmc.cache.model;

import com.elvator.support.Fusion;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.cache.inf.OnMemcacheDataLoadOverListener;
import com.dm.mms.entity.Service;
import com.dm.support.ClientCacheHelper;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ServiceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceMemcache extends AbstractMemcache {
    private static final SyncDataEnum allServiceDataState = SyncDataEnum.SERVICE;
    private static final SyncDataEnum storeServiceDataState = SyncDataEnum.STORE_SERVICE;

    private final List<Service> storeServices = new ArrayList<>();
    private final List<Service> allServices = new ArrayList<>();

    private final Map<Integer, Service> storeServiceMap = new HashMap<>();
    private final Map<Integer, Service> allServiceMap = new HashMap<>();

    private final ServiceModel modelInstance = ApiModel.Builder.getInstance(ServiceModel.class).get();

    private static final class InstanceHolder {
        static final ServiceMemcache instance = new ServiceMemcache();
    }

    private ServiceMemcache() {
        //注册已被加入数据更新监听
        ClientCacheHelper.registerSyncCode(code -> reloadServices(() -> {
            if (allServiceDataState.matched(code)) {        //标记数据已同步
                dataSyncOver(allServiceDataState);
            }

            if (storeServiceDataState.matched(code)) {
                dataSyncOver(storeServiceDataState);
            }
        }), allServiceDataState, storeServiceDataState);
    }

    public static ServiceMemcache getInstance() {
        return ServiceMemcache.InstanceHolder.instance;
    }

    public boolean needToUpdateData() {
        // Passes both flags to ClientCacheHelper in one check.
        return ServiceMemcache.this.isDataChanged(allServiceDataState, storeServiceDataState);
    }

    @Override
    public void clear() {
        storeServices.clear();
        allServices.clear();
        storeServiceMap.clear();
        allServiceMap.clear();
        ServiceMemcache.this.dataNeedSync(storeServiceDataState, allServiceDataState);
    }

    //外部接口,主要提供给外部使用
    public List<Service> getAllServices() {
        return MMCUtil.copyList(allServices, Service.class);
    }

    public List<Service> getStoreServices() {
        return MMCUtil.copyList(storeServices, Service.class);
    }

    public Service findServiceById(int serviceId) {
        // Store services win when an id is in both maps; the result is null when the id is in
        // neither.
        Service service = storeServiceMap.containsKey(serviceId) ? storeServiceMap.get(serviceId) :
                allServiceMap.containsKey(serviceId) ? allServiceMap.get(serviceId) : null;
        return service != null ? MMCUtil.copyObject(service, Service.class) : null;
    }

    public void safeGetStoreServices(ServiceMemcache.OnGetServicesCallback callback) {
        // Each safe getter reloads any flagged dataset first, then reads from the cache.
        reloadServices(() -> callback.onGetServices(getStoreServices()));
    }

    public void safeGetAllServices(ServiceMemcache.OnGetServicesCallback callback) {
        reloadServices(() -> callback.onGetServices(getAllServices()));
    }

    public void safeFindService(int id, OnGetServiceCallback callback) {
        reloadServices(() -> callback.onGetService(findServiceById(id)));
    }

    //外部接口,主要提供给外部使用
    public synchronized void reloadServices(OnMemcacheDataLoadOverListener listener) {
        // Example: with both flags set, the order is store fetch, recursion, all-services fetch,
        // recursion, listener. The listener is called without a null check on the last step, so it
        // must be non-null.
        if (isDataChanged(storeServiceDataState)) {
            reloadStoreServices(() -> reloadServices(listener));
        } else if (isDataChanged(allServiceDataState)) {
            reloadAllServices(() -> reloadServices(listener));
        } else {
            listener.onLoadOver();
        }
    }

    public synchronized void reloadStoreServices(OnMemcacheDataLoadOverListener listener) {
        // Unlike reloadServices, this method accepts a null listener.
        if (!isDataChanged(storeServiceDataState)) {
            if (listener != null) {
                listener.onLoadOver();
            }

            return;
        }

        // Cleared before the request, so reads while it is pending see no store services.
        storeServices.clear();
        storeServiceMap.clear();
        modelInstance.queryList(new DefaultApiCallback<QueryResponse<Service>>() {
            @Override
            public void syncFailed() {
                // The flag is cleared on failure too, leaving the cache empty until the flag is
                // set again. Without this, reloadServices would keep calling this loader.
                dataSyncOver(storeServiceDataState);

                if (listener != null) {
                    listener.onLoadOver();
                }
            }

            @Override
            public void syncSuccess(QueryResponse<Service> response) {
                // Cleared again so only this response's items remain. When Fusion.isEmpty reports
                // the items empty, both stay empty.
                storeServices.clear();
                storeServiceMap.clear();
                if (!Fusion.isEmpty(response.getItems())) {
                    storeServices.addAll(response.getItems());
                    for (Service item : storeServices) {
                        storeServiceMap.put(item.getId(), item);
                    }
                }

                try {
                    // Saves the list under the current store's id. Any exception, including one
                    // from getCurrentStore, is dropped so the flag and listener below still run.
                    PreferenceCache.setStoreService(AsyncMemCacheUtils.getCurrentStore().getId(), storeServices);
                } catch (Exception exp) {
                }

                // The flag is cleared only after the cache and preference copy are updated, so the
                // listener sees the final data.
                dataSyncOver(storeServiceDataState);

                if (listener != null) {
                    listener.onLoadOver();
                }
            }
        });
    }

    public synchronized void reloadAllServices(OnMemcacheDataLoadOverListener listener) {
        if (!isDataChanged(allServiceDataState)) {
            if (listener != null) {
                listener.onLoadOver();
            }

            return;
        }

        allServices.clear();
        allServiceMap.clear();
        // Same flow as reloadStoreServices, for the all-services dataset through queryListAll.
        modelInstance.queryListAll(new DefaultApiCallback<QueryResponse<Service>>() {
            @Override
            public void syncFailed() {
                dataSyncOver(allServiceDataState);

                if (listener != null) {
                    listener.onLoadOver();
                }
            }

            @Override
            public void syncSuccess(QueryResponse<Service> response) {
                allServices.clear();
                allServiceMap.clear();
                if (!Fusion.isEmpty(response.getItems())) {
                    allServices.addAll(response.getItems());
                    for (Service item : allServices) {
                        allServiceMap.put(item.getId(), item);
                    }
                }

                try {
                    // Saved with no store id; errors are dropped as in the store loader.
                    PreferenceCache.setAllServices(allServices);
                } catch (Exception exp) {
                }

                dataSyncOver(allServiceDataState);

                if (listener != null) {
                    listener.onLoadOver();
                }
            }
        });
    }

    public interface OnGetServiceCallback {
        void onGetService(Service service);
    }

    public interface OnGetServicesCallback {
        void onGetServices(List<Service> services);
    }
}
