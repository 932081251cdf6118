/*
 * Builds the member statistics screen. fillListView first needs the cached service list: if it is
 * missing, it starts a sync and adds no rows. Next it needs the customer audit, which
 * syncAuditCustomers fetches and stores before calling refreshListView, so fillListView runs again
 * and renders rows. The rows are a member count, the money and debt totals, the expiry counts, and
 * then one row per card grade. The service id to name map built on each pass is used only to label
 * once-card grades.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.AuditGrade;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.statistics.AuditCustomer;
import com.dm.mms.enumerate.CardType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会员统计信息列表页面
 * api/query/querycustomeraudit.do
 */
public class StatCustomerListFragment extends CommonListFragment {

    /**
     * Null until the audit query succeeds, and null is what makes fillListView send the request.
     * Nothing here resets it, so later refreshes reuse the stored result.
     */
    private AuditCustomer auditCustomer = null;

    public StatCustomerListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Without the service list, once-card service ids cannot be named, so this pass waits on
        // syncServiceList and leaves the list empty.
        if (PreferenceCache.getServiceList() == null) {
            MMCUtil.syncServiceList(this, false, -1);
            return;
        }

        // 将服务缓存到Map集合中
        Map<Integer, String> servives = new HashMap<>();
        // A duplicate service id overwrites the earlier entry, so the last name in the cached list
        // wins.
        for (Service service : PreferenceCache.getServiceList()) {
            servives.put(service.getId(), service.getName());
        }

        // On the first pass that has services, only the request is started and no rows are added.
        // The success callback stores the result and refreshes, which leads to the else branch.
        if (auditCustomer == null) {
            syncAuditCustomers();
        } else {
            long totalCount = auditCustomer.getCount();

            listModel.add(new MmcListItem(0, "目前会员数：" + (totalCount) + "人"));

            String money = MMCUtil.getFloatToStr(auditCustomer.getMoney());
            String bonus = MMCUtil.getFloatToStr(auditCustomer.getBonus());

            float chargeOwe = auditCustomer.getChargeOwe();
            float consumeOwe = auditCustomer.getConsumeOwe();
            String chargeOweStr = MMCUtil.getFloatToStr(chargeOwe);
            String consumeStr = MMCUtil.getFloatToStr(consumeOwe);
            // Total debt is the sum of the two debts before formatting, for example 12.5 recharge
            // debt plus 7.5 consumption debt shows as 20.
            String totalOwStr = MMCUtil.getFloatToStr(chargeOwe + consumeOwe);

            listModel.add(new MmcListItem(1, "会员卡内总本金：" + money + "元，总赠金：" + bonus + "元，充值欠款金额：" + chargeOweStr
                    + "元，消费欠款金额：" + consumeStr + "元，总欠款金额：" + totalOwStr + "元"));

            // 过期会员数,永久会员数，即将过期人员
            String outofdateustomer = MMCUtil.getFloatToStr(auditCustomer.getExpiredCount());
            // The expired count goes through getFloatToStr, while the permanent and
            // about-to-expire counts are concatenated as longs.
            long forever = auditCustomer.getPersistCount();
            long willoutofdate = auditCustomer.getAboutToExpiredCount();

            listModel.add(new MmcListItem(2, "过期会员数：" + outofdateustomer + "人，永久会员数："
                    + forever + "人，即将过期人员：" + willoutofdate + "人"));

            // Each grade adds one row. A null or empty grade list leaves only the three summary
            // rows.
            List<AuditGrade> auditGrades = auditCustomer.getAuditGrade();
            if (!Fusion.isEmpty(auditGrades)) {
                for (AuditGrade auditGrade : auditGrades) {
                    StringBuilder sb = new StringBuilder("");
                    sb.append(auditGrade.getName()).append("会员数").append(auditGrade.getCount())
                            .append("人，");

                    // Once-card grades show remaining uses per service. Any other card type shows
                    // principal, bonus and consumption debt instead.
                    if (auditGrade.getCardType() == CardType.ONCE_CARD) {
                        // 次卡
                        Map<Integer, Integer> map = auditGrade.getOnceCardInfoMap();
                        if (map != null) {
                            StringBuilder builder = new StringBuilder();
                            // Service ids missing from the cached service list are skipped. A
                            // comma is added only between entries that are kept, so skipped ids
                            // leave no empty slots.
                            for (int serviceId : map.keySet()) {
                                if (!servives.containsKey(serviceId)) {
                                    continue;
                                }

                                if (builder.length() > 0) {
                                    builder.append("，");
                                }

                                // The stored count is divided by 10 before display, for example a
                                // stored 25 shows as 2.5 uses.
                                builder.append(servives.get(serviceId)).append(
                                        MMCUtil.getFloatToStr(map.get(serviceId) / 10.0f)).append(
                                        "次");
                            }

                            // If no service entry survives the filter, the whole remaining-uses
                            // part is left out of the row.
                            if (builder.length() > 0) {
                                sb.append("剩余服务项目次数：").append(builder).append("，");
                            }
                        }

                    } else {
                        // 储值卡
                        sb.append("本金").append(auditGrade.getMoney()).append("元，");
                        sb.append("赠金").append(auditGrade.getBonus()).append("元，");
                        sb.append("消费欠款").append(auditGrade.getOwConsume()).append("元，");
                    }

                    // 储值卡，次卡都有的显示
                    sb.append("充值欠款").append(auditGrade.getOwCharge()).append("元，");
                    sb.append("过期会员").append(auditGrade.getExpiredCount()).append("人，");
                    sb.append("永久会员").append(auditGrade.getPersistCount()).append("人，");
                    sb.append("即将过期会员").append(auditGrade.getAboutToExpiredCount()).append("人");

                    // The row id is the current row count, so grade rows follow the summary ids 0,
                    // 1 and 2 as 3, 4 and so on.
                    listModel.add(new MmcListItem(listModel.size(), sb.toString()));
                }
            }
        }
    }

    /**
     * Posts to the customer audit endpoint behind a progress dialog. handleResponse parses the
     * body and returns its code, or HANDLE_EXCEPTION when parsing throws or yields null. onSuccess
     * and onFail then read the parsed response kept in the anonymous task's field.
     */
    private void syncAuditCustomers() {
        MmcAsyncPostDialog aPDialog = new MmcAsyncPostDialog(mActivity, null, "获取统计数据");
        aPDialog.request(MMCUtil.getUrl("api/query/querycustomeraudit.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    DataResponse<AuditCustomer> response = null;

                    @Override
                    public boolean onSuccess() {
                        // The result is stored before refreshListView so that the next
                        // fillListView renders rows instead of requesting again.
                        auditCustomer = response.getObject();
                        refreshListView();
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        // The finally block always leaves the screen. Before that, a server result
                        // message is shown and reported as handled (true), and without one onFail
                        // returns false.
                        try {
                            if (response != null && response.getResult() != null) {
                                MMCUtil.syncForcePrompt(response.getResult());
                                return true;
                            }

                            return false;
                        } finally {
                            mActivity.back();
                        }
                    }

                    @Override
                    public int handleResponse(String content) {
                        try {
                            response = JSON.parseObject(content,
                                    new TypeReference<DataResponse<AuditCustomer>>() {
                                    });
                            if (response != null) {
                                return response.getCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return AsyncPostDialog.HANDLE_EXCEPTION;
                    }
                });
    }

    @Override
    public String getPromptText() {
        return "会员统计界面";
    }
}
