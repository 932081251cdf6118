/*
 * Caches time-period discount activities and decides which one applies to a set of work-order
 * services. reloadActivities fills the list from the offer API only when the TIME_PERIOD_DISCOUNT
 * flag is set and no load is pending, then sorts enabled activities first. The write methods call
 * the server, set the flag on an OK response so the next reload fetches fresh data, and report the
 * code and result text to their listener. getValidActivity and matched read the cached list
 * directly, so they see only what the last reload or create left there.
 */
package com.dm.mmc.cache.model;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.cache.inf.OnMemcacheDataLoadOverListener;
import com.dm.mmc.cache.inf.OnMemcacheDataUpdateOverListener;
import com.dm.mmc.discount.entity.DiscountActivityEntity;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.support.ClientCacheHelper;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.OfferModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscountActivityMemcache extends AbstractMemcache {
    /**
     * matched returns VALID or ASK when an activity matches. ASK is returned only when no service
     * has a positive id and the activity is outside its offer time. DISABLE is returned for an
     * empty service list or no match.
     */
    public enum PreValidationResultEnum {
        VALID,
        DISABLE,    //条件不满足
        ASK
    }

    private static final SyncDataEnum discountStateData = SyncDataEnum.TIME_PERIOD_DISCOUNT;

    private final List<DiscountActivityEntity> activities = new ArrayList<>();
    /**
     * True from the start of a list request until its callback runs. isNeedUpdateData uses it to
     * stop overlapping reloads.
     */
    private boolean isUpdatingData = false;

    private final OfferModel modelInstance = ApiModel.Builder.getInstance(OfferModel.class).get();

    private static final class InstanceHolder {
        static final DiscountActivityMemcache instance = new DiscountActivityMemcache();
    }

    private DiscountActivityMemcache() {
        // Sync signals reload with no Activity and no listener, so no progress is shown.
        ClientCacheHelper.registerSyncCode(code -> reloadActivities(), discountStateData);
    }

    public static DiscountActivityMemcache getInstance() {
        return DiscountActivityMemcache.InstanceHolder.instance;
    }

    @Override
    public void clear() {
        activities.clear();
        // Sets the flag so the next reloadActivities fetches the list again.
        stateChanged();
    }

    public List<DiscountActivityEntity> getActivities() {
        return MMCUtil.copyList(activities, DiscountActivityEntity.class);
    }

    public DiscountActivityEntity getValidActivity(List<WorkOrderDetail> services, int gradeId, boolean isRegisteredMember) {
        // Returns the first enabled activity with rule data whose matched accepts the services, in
        // cached order, or null if there is none. After a reload, enabled activities sit at the
        // front in response order.
        for (DiscountActivityEntity item : activities) {
            if (!item.isEnable() || Fusion.isEmpty(item.getRulesData())) {
                continue;
            }

            if (item.matched(services, gradeId, isRegisteredMember)) {
                return item;
            }
        }

        return null;
    }

    /**
     * 单一优惠时间段匹配度验证
     */
    public PreValidationResultEnum matched(List<WorkOrderDetail> services, int gradeId, boolean isRegisteredMember) {
        // The lookup runs before the empty check. Either an empty service list or no matching
        // activity gives DISABLE.
        DiscountActivityEntity activity = getValidActivity(services, gradeId, isRegisteredMember);
        if (Fusion.isEmpty(services) || activity == null) {
            return PreValidationResultEnum.DISABLE;
        }

        // Any service with a positive id makes the request multi-type.
        boolean isMultiType = false;
        for (WorkOrderDetail item : services) {
            if (item.getId() > 0) {
                isMultiType = true;
                break;
            }
        }

        if (!isMultiType && activity.nowInOfferTime()) {
            return PreValidationResultEnum.VALID;
        }

        // Re-runs matched with the same arguments: true gives VALID for multi-type services and
        // ASK otherwise, false gives DISABLE. Example: services all with id 0 give VALID inside
        // the offer time and ASK outside it, while any positive id skips the time check.
        return activity.matched(services, gradeId, isRegisteredMember) ? isMultiType ? PreValidationResultEnum.VALID : PreValidationResultEnum.ASK : PreValidationResultEnum.DISABLE;
    }

    public interface OnGetValidDiscountActivityCallback {
        void callback(DiscountActivityEntity activity);
    }

    public void safeLoadActivity(int id, OnGetValidDiscountActivityCallback callback) {
        // Fetches one activity straight from the server without reading or updating the cache. The
        // callback gets the response object with no code check, or null on failure.
        modelInstance.query(id, new DefaultApiCallback<DataResponse<DiscountActivityEntity>>() {
            @Override
            public void syncSuccess(DataResponse<DiscountActivityEntity> response) {
                callback.callback(response.getObject());
            }

            @Override
            public void syncFailed() {
                callback.callback(null);
            }
        });
    }

    public void reloadActivities() {
        // Entry used by sync signals: no Activity and no listener.
        reloadActivities(null, null);
    }

    public void reloadActivities(OnMemcacheDataLoadOverListener listener) {
        reloadActivities(null, listener);
    }

    /**
     * The listener is called without a null check, so it must be non-null here and in the other
     * write methods. Progress is shown against the given Activity.
     */
    public synchronized void create(Activity activity, DiscountActivityEntity entity, OnMemcacheDataUpdateOverListener listener) {
        modelInstance.context(activity);
        modelInstance.progress(true);
        modelInstance.create(entity, new DefaultApiCallback<DataResponse<DiscountActivityEntity>>() {
            @Override
            public void syncSuccess(DataResponse<DiscountActivityEntity> response) {
                if (response.getCode() == IResponseCode.RC_OK && response.getObject() != null) {
                    // On an OK response that carries an object, the entity is added locally at
                    // once with the server's id and the flag is set, so a later reload replaces it
                    // with server data.
                    entity.clearCalculateData();
                    entity.setId(response.getObject().getId());

                    activities.add(entity);
                    stateChanged();
                }

                listener.onUpdateOver(response.getCode(), response.getResult());
            }

            @Override
            public void syncFailed() {
                // A network failure reports code 404 with a network-error text and leaves the
                // cache and flag untouched.
                listener.onUpdateOver(404, "网络链接异常！");
            }
        });
    }

    public synchronized void update(Activity activity, DiscountActivityEntity entity, OnMemcacheDataUpdateOverListener listener) {
        modelInstance.context(activity);
        modelInstance.progress(true);
        modelInstance.update(entity, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse response) {
                if (response.getCode() == IResponseCode.RC_OK) {
                    // Unlike create, the cached entity is not edited; setting the flag leaves the
                    // change to the next reload.
                    stateChanged();
                }

                listener.onUpdateOver(response.getCode(), response.getResult());
            }

            @Override
            public void syncFailed() {
                listener.onUpdateOver(404, "网络链接异常！");
            }
        });
    }

    public synchronized void delete(Activity activity, int id, OnMemcacheDataUpdateOverListener listener) {
        modelInstance.context(activity);
        modelInstance.progress(true);
        modelInstance.delete(id, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse response) {
                if (response.getCode() == IResponseCode.RC_OK) {
                    // The cached entry stays until the next reload replaces the whole list.
                    stateChanged();
                }

                listener.onUpdateOver(response.getCode(), response.getResult());
            }

            @Override
            public void syncFailed() {
                listener.onUpdateOver(404, "网络链接异常！");
            }
        });
    }

    public synchronized void enable(Activity activity, int id, boolean enable, OnMemcacheDataUpdateOverListener listener) {
        modelInstance.context(activity);
        modelInstance.progress(true);
        modelInstance.enable(id, enable, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse response) {
                if (response.getCode() == IResponseCode.RC_OK) {
                    stateChanged();
                }

                listener.onUpdateOver(response.getCode(), response.getResult());
            }

            @Override
            public void syncFailed() {
                listener.onUpdateOver(404, "网络链接异常！");
            }
        });
    }

    public synchronized void reloadActivities(Activity activity, OnMemcacheDataLoadOverListener listener) {
        // When the flag is clear or a load is pending, the listener runs at once with whatever the
        // list holds, which is empty during a pending load.
        if (!isNeedUpdateData()) {  //正在刷新或数据还未改变
            if (listener != null) {
                listener.onLoadOver();
            }
            return;
        }

        isUpdatingData = true;
        modelInstance.context(activity);
        // Progress is shown only when an Activity is given.
        modelInstance.progress(activity != null);

        // Cleared before the request, so reads during the load see no activities.
        activities.clear();
        modelInstance.queryList(new DefaultApiCallback<QueryResponse<DiscountActivityEntity>>() {
            @Override
            public void syncSuccess(QueryResponse<DiscountActivityEntity> response) {
                isUpdatingData = false;
                // Any server answer clears the flag, including a non-OK code or empty items, both
                // of which leave the list empty.
                dataSyncOver();

                if (response.getCode() == IResponseCode.RC_OK && !Fusion.isEmpty(response.getItems())) {
                    activities.addAll(response.getItems());
                    // Enabled activities get the key Integer.MAX_VALUE and disabled ones get their
                    // id, and the keys sort descending. Enabled activities come first in response
                    // order, then disabled ones from the highest id down. Example: enabled id 2
                    // and disabled ids 5 and 9 give the order 2, 9, 5.
                    Collections.sort(activities, (activity1, activity2) -> {
                        int id1 = activity1.isEnable() ? Integer.MAX_VALUE : activity1.getId();
                        int id2 = activity2.isEnable() ? Integer.MAX_VALUE : activity2.getId();

                        return id2 - id1;
                    });

                    if (listener != null) {
                        listener.onLoadOver();
                    }
                } else {
                    if (listener != null) {
                        listener.onLoadOver();
                    }
                }
            }

            @Override
            public void syncFailed() {
                // A failure resets the pending marker but leaves the flag set, so the next call
                // fetches again.
                isUpdatingData = false;
                if (listener != null) {
                    listener.onLoadOver();
                }
            }
        });
    }

    /**
     * ids is sent exactly as given; appendEnable builds it as a JSON array.
     */
    public synchronized void batchEnable(Activity activity, String ids, OnMemcacheDataUpdateOverListener listener) {
        modelInstance.context(activity);
        modelInstance.progress(true);
        modelInstance.batchEnable(ids, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse response) {
                if (response.getCode() == IResponseCode.RC_OK) {
                    stateChanged();
                }

                listener.onUpdateOver(response.getCode(), response.getResult());
            }

            @Override
            public void syncFailed() {
                listener.onUpdateOver(404, "网络链接异常！");
            }
        });
    }

    public synchronized void appendEnable(Activity activity, int targetId, OnMemcacheDataUpdateOverListener listener) {
        // Collects the ids of activities enabled in the cached list, so the result depends on the
        // last reload.
        Set<Integer> ids = new HashSet<>();
        for (DiscountActivityEntity item : activities) {
            if (item.isEnable()) {
                ids.add(item.getId());
            }
        }

        // With none enabled, only the target is enabled. Otherwise the target joins the set (a
        // duplicate adds nothing) and all ids go in one batch. Example: enabled 3 and 8 with
        // target 5 sends a JSON array holding 3, 5 and 8 in HashSet order.
        if (ids.isEmpty()) {
            enable(activity, targetId, true, listener);
        } else {
            ids.add(targetId);
            batchEnable(activity, JSON.toJSONString(ids), listener);
        }
    }

    public boolean isNeedUpdateData() {
        // True only when the flag is set and no load is pending.
        return isDataChanged(discountStateData) && !isUpdatingData;
    }

    private void stateChanged() {
        // Has the same effect as dataNeedSync for this dataset.
        ClientCacheHelper.setState(true, discountStateData);
    }

    private void dataSyncOver() {
        // Clears only this cache's flag.
        super.dataSyncOver(discountStateData);
    }
}
