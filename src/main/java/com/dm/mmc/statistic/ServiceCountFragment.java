/*
 * Shows, for each service, how many times and how many hours it was performed between start and
 * end, split by assignment type. syncSuccess merges the server rows by service id into
 * ServiceCountItem entries, summing count and hours for each AssignType. It then stores them and
 * refreshes, so a later fill copies them into the list. A failure shows a forced prompt and leaves
 * the screen.
 */
package com.dm.mmc.statistic;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.statistics.ServiceCountStatisticItem;
import com.dm.mms.entity.statistics.ServiceCountStatisticItem.CountItem;
import com.dm.mms.enumerate.AssignType;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.model.StatisticModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceCountFragment extends CommonListFragment implements ApiCallback<List<ServiceCountStatisticItem>> {
    private final long start, end;
    private List<ServiceCountItem> data;

    public ServiceCountFragment(CommonListActivity activity, long start, long end) {
        super(activity);
        this.start = start;
        this.end = end;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (data == null) {
            StatisticModel.getInstance(mActivity).serviceCountStatistic(start, end, this);
        } else {
            listModel.addAll(data);
        }
    }

    /**
     * One list row per service id. countMap and hoursMap hold the summed count and hours for each
     * assignment type that appeared in any row for that service.
     */
    private static class ServiceCountItem extends BeanListItem {
        int serviceId;
        String serviceName;
        final Map<AssignType, Float> countMap = new HashMap<>();
        final Map<AssignType, Float> hoursMap = new HashMap<>();

        /**
         * Adds up the counts of every type, so a service with no types gives 0; getTotalHours does
         * the same for hours.
         */
        float getTotalCount() {
            float total = 0;
            Collection<Float> collection = countMap.values();
            for (Float num : collection) {
                total += num;
            }
            return total;
        }

        float getTotalHours() {
            float total = 0;
            Collection<Float> collection = hoursMap.values();
            for (Float num : collection) {
                total += num;
            }
            return total;
        }

        @Override
        public String getItem() {
            // The title line shows the service name with its total count and total hours, both
            // formatted by MMCUtil.getFloatToStr.
            return serviceName + "，累计服务" + MMCUtil.getFloatToStr(getTotalCount()) + "次" + MMCUtil.getFloatToStr(getTotalHours()) + "钟";
        }

        @Override
        public String getDescription() {
            StringBuilder builder = new StringBuilder();
            // Walks every AssignType in enum order, not only the types that are present, so a type
            // with no data shows as 0次0钟. The parts are joined with a full-width comma.
            for (AssignType type : AssignType.values()) {
                if (builder.length() > 0) {
                    builder.append("，");
                }
                builder.append(type.getDescription());
                Float count = countMap.get(type);
                Float hour = hoursMap.get(type);
                builder.append(count == null ? "0" : MMCUtil.getFloatToStr(count));
                builder.append("次");
                builder.append(hour == null ? "0" : MMCUtil.getFloatToStr(hour));
                builder.append("钟");
            }
            return builder.toString();
        }
    }

    /**
     * Adds two values and treats a missing one as 0, so sum(null, null) is 0 and sum(2f, null) is
     * 2.
     */
    private float sum(Float v1, Float v2) {
        if (v1 == null) {
            return v2 == null ? 0 : v2;
        } else {
            return v2 == null ? v1 : v1 + v2;
        }
    }

    @Override
    public void syncSuccess(List<ServiceCountStatisticItem> result) {
        Map<Integer, ServiceCountItem> map = new HashMap<>();
        for (ServiceCountStatisticItem item : result) {
            ServiceCountItem serviceItem;
            // The name comes from the first row seen for each service id; later rows only add to
            // its maps.
            if (map.containsKey(item.getServiceId())) {
                serviceItem = map.get(item.getServiceId());
            } else {
                serviceItem = new ServiceCountItem();
                serviceItem.serviceId = item.getServiceId();
                serviceItem.serviceName = item.getSname();
                map.put(item.getServiceId(), serviceItem);
            }
            Map<AssignType, CountItem> subMap = item.getCountAndHoursMap();
            for (AssignType type : subMap.keySet()) {
                CountItem countItem = subMap.get(type);
                // A null CountItem adds 0, but its type is still written into the maps. For
                // example, two rows for service 5 with the same type, one with count 2 and hours
                // 1.5 and one with count 1 and hours 0.5, leave count 3 and hours 2.
                float typeCount = sum(countItem == null ? 0 : countItem.count, serviceItem.countMap.get(type));
                float typeHours = sum(countItem == null ? 0 : countItem.hours, serviceItem.hoursMap.get(type));
                serviceItem.countMap.put(type, typeCount);
                serviceItem.hoursMap.put(type, typeHours);
            }
        }
        // The rows come out in HashMap iteration order, not in the server's order.
        data = new ArrayList<>(map.values());
        refreshListView();
    }

    @Override
    public void syncFailed(String errInfo) {
        MMCUtil.syncForcePrompt(errInfo);
        mActivity.back();
    }

    @Override
    public String getPromptText() {
        return "商品次数统计";
    }

    @Override
    public void syncError(Throwable e) {}

    @Override
    public void syncFailed() {}

    @Override
    public void syncSuccess() {}
}
