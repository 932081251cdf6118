/*
 * Keeps customer grades in memory as a list and an id index, filled from the grade API and ordered
 * by the saved grade order. Callers use safeFindGradeById or safeGetGrades, which run reloadGrades
 * first and then read from the cache. reloadGrades fetches only when the CUSTOMER_GRADE flag is
 * set, and clear() sets that flag. Readers get the result of MMCUtil.copyList or copyObject, not
 * the backing list or map.
 */
package com.dm.mmc.cache.model;

import com.elvator.support.Fusion;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.cache.inf.OnMemcacheDataLoadOverListener;
import com.dm.mms.entity.CustomerGrade;
import com.dm.support.ClientCacheHelper;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GradeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomerGradeMemcache extends AbstractMemcache {
    private static final SyncDataEnum gradeStateData = SyncDataEnum.CUSTOMER_GRADE;

    /**
     * Holds the grades in sorted order. The map below indexes the same objects by id, so a later
     * duplicate id replaces the earlier map entry while the list keeps both.
     */
    private final List<CustomerGrade> customerGrades = new ArrayList<>();
    private final Map<Integer, CustomerGrade> customerGradeMap = new HashMap<>();
    private final GradeModel apiInstance = ApiModel.Builder.getInstance(GradeModel.class).get();

    private static final class InstanceHolder {
        static final CustomerGradeMemcache instance = new CustomerGradeMemcache();
    }

    private CustomerGradeMemcache() {
        // The registered handler reloads with an empty listener, so a sync signal only refreshes
        // the cache.
        ClientCacheHelper.registerSyncCode(code -> reloadGrades(() -> {
        }), gradeStateData);
    }

    public static CustomerGradeMemcache getInstance() {
        return InstanceHolder.instance;
    }

    public CustomerGrade findCustomerById(int id) {
        // Gives null for an id not in the map, which includes every id while a fetch is pending
        // and the map has been emptied.
        CustomerGrade grade = customerGradeMap.containsKey(id) ? customerGradeMap.get(id) : null;
        return grade != null ? MMCUtil.copyObject(grade, CustomerGrade.class) : null;
    }

    public List<CustomerGrade> getCustomerGrades() {
        return MMCUtil.copyList(customerGrades, CustomerGrade.class);
    }

    public void safeFindGradeById(int id, OnGetCustomerGradeCallback callback) {
        reloadGrades(() -> callback.onGetCustomerGrade(findCustomerById(id)));
    }

    public void safeGetGrades(OnGetCustomerGradesCallback callback) {
        reloadGrades(() -> callback.onGetCustomerGrades(getCustomerGrades()));
    }

    public void reloadGrades(OnMemcacheDataLoadOverListener listener) {
        if (!isDataChanged(gradeStateData)) {
            if (listener != null) {
                listener.onLoadOver();
            }

            return;
        }

        // Emptied before the request, so reads made while it is pending see no grades.
        customerGrades.clear();
        customerGradeMap.clear();

        apiInstance.queryGradeList(new DefaultApiCallback<List<CustomerGrade>>() {
            @Override
            public void syncFailed() {
                // The flag is cleared even on failure, so the cache stays empty until clear() or a
                // sync signal sets the flag again.
                dataSyncOver(gradeStateData);

                if (listener != null) {
                    listener.onLoadOver();
                }
            }

            @Override
            public void syncSuccess(List<CustomerGrade> items) {
                dataSyncOver(gradeStateData);

                List<Integer> gradeOrder = PreferenceCache.getGradeOrder();
                if (!Fusion.isEmpty(gradeOrder)) {
                    // Each grade is keyed by its position in the saved order. Ids not in that
                    // order get Integer.MAX_VALUE and sort last, keeping their relative order
                    // because the sort is stable. Example: order [7, 3] and ids 3, 5, 7 give keys
                    // 1, MAX, 0, so the result is 7, 3, 5.
                    Collections.sort(items, (item1, item2) -> {
                        int index1 = gradeOrder.indexOf(item1.getId());
                        index1 = index1 == -1 ? Integer.MAX_VALUE : index1;

                        int index2 = gradeOrder.indexOf(item2.getId());
                        index2 = index2 == -1 ? Integer.MAX_VALUE : index2;

                        return index1 - index2;
                    });
                }

                // Cleared again so that only this response's items remain.
                customerGrades.clear();
                customerGradeMap.clear();
                customerGrades.addAll(items);
                for (CustomerGrade grade : customerGrades) {
                    customerGradeMap.put(grade.getId(), grade);
                }

                if (listener != null) {
                    listener.onLoadOver();
                }
            }
        });
    }

    @Override
    public void clear() {
        customerGrades.clear();
        customerGradeMap.clear();
        // Marks the data stale so the next reloadGrades fetches again.
        dataNeedSync(gradeStateData);
    }

    public interface OnGetCustomerGradesCallback {
        void onGetCustomerGrades(List<CustomerGrade> grades);
    }

    public interface OnGetCustomerGradeCallback {
        void onGetCustomerGrade(CustomerGrade grade);
    }
}
