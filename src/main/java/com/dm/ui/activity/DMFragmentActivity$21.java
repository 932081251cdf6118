package com.dm.ui.activity;

import android.os.Handler;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Criteria;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.AddSubtractLogConditionListFragment;
import com.dm.mmc.CommodityInLogListFragment;
import com.dm.mmc.EmployeServerListFragment;
import com.dm.mmc.EmployeeIncomeLogListFragment;
import com.dm.mmc.MoneyFlowListFragment;
import com.dm.mmc.OnceCardCountListFragment;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.R;
import com.dm.mmc.ServiceLogListFragment;
import com.dm.mmc.StatBusinessListFragment;
import com.dm.mmc.StatEmployeeCashierFragment;
import com.dm.mmc.StatEmployeeListFragment;
import com.dm.mmc.WageprepaytLogConditionListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.query.WechatCustomerLogListFragment;
import com.dm.mmc.query.commission.CommissionStatisticFragment;
import com.dm.mmc.reservation.client.ReservationChangeLogListFragment;
import com.dm.mmc.statistic.StoreVipBusinessStatisticFragment;
import com.dm.mms.enumerate.WechatCustomerLogEnum;

import java.util.List;

/**
 * Launcher fragment with no list of its own. On first fill it opens a date picker or sync for
 * resId, and on later fills it backs out.
 */
class DMFragmentActivity$21 extends CommonListFragment {
    final DMFragmentActivity outerActivity;
    final int resId;
    /**
     * Set after the result fragment is entered; the next fill then backs out of this launcher.
     */
    private boolean isEnterFragment = false;
    /**
     * Only the first fillListView call opens anything; every later call returns early.
     */
    private boolean isFirstEnter = true;
    /**
     * Set as soon as a date callback fires, before the result fragment is entered.
     */
    private boolean beforeEnter = false;

    DMFragmentActivity$21(final DMFragmentActivity outerActivity, CommonListActivity activity, final int resId) {
        super(activity);
        this.outerActivity = outerActivity;
        this.resId = resId;
    }

    @Override
    public void fillListView(List<ListItem> list) {
        // Returning here from a result fragment leaves this launcher too.
        if (isEnterFragment) {
            new Handler().postDelayed(mActivity::back, 100);
            return;
        } else if (!isFirstEnter) {
            // A later fill with no date chosen means the picker was left without a choice, so
            // leave as well. A fill that arrives between beforeEnter and isEnterFragment being
            // set, while the result fragment is being entered, returns without leaving.
            if (!beforeEnter) {
                new Handler().postDelayed(mActivity::back, 100);
            }
            return;
        }
        // Cleared before the delayed post, so any later call takes one of the early returns above.
        isFirstEnter = false;
        new Handler().postDelayed(() -> {
            switch (resId) {
                case R.string.query_addsubtract_log: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, criteria -> {
                        beforeEnter = true;
                        String month = "";
                        boolean isShowAll = true;
                        // A null criteria means no month was picked: show all records, with an
                        // empty month string.
                        if ((Criteria) criteria != null) {
                            isShowAll = false;
                            month = P3A4DateListFragment.getMonth();
                        }
                        mActivity.enter(new AddSubtractLogConditionListFragment(mActivity, isShowAll, month));
                        isEnterFragment = true;
                    }, true));
                    break;
                }
                case R.string.query_gooddeduct_sell: {
                    // The employee list must be cached before this query. When it is empty it is
                    // synced first, and the query opens from the sync callback.
                    if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
                        AsyncMemCacheUtils.syncEmployeeList(mActivity, new DMFragmentActivity$21$1(this));
                    } else {
                        outerActivity.enterQuerySellDeduct();
                    }
                    break;
                }
                case R.string.stat_business: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        long startTime = P3A4DateListFragment.getStartTimeMillis();
                        long endTime = P3A4DateListFragment.getEndTimeMillis();
                        String month = null;
                        // Month is passed only when a whole month was picked. Otherwise it stays
                        // null and the range comes from the start and end millis alone.
                        if (P3A4DateListFragment.isMonthSelected())
                            month = P3A4DateListFragment.getMonth();
                        mActivity.enter(new StatBusinessListFragment(mActivity, month, startTime, endTime));
                        isEnterFragment = true;
                    }));
                    break;
                }
                case R.string.stat_employee: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        long startTime = P3A4DateListFragment.getStartTimeMillis();
                        long endTime = P3A4DateListFragment.getEndTimeMillis();
                        String month = null;
                        if (P3A4DateListFragment.isMonthSelected())
                            month = P3A4DateListFragment.getMonth();
                        mActivity.enter(new StatEmployeeListFragment(mActivity, month, startTime, endTime));
                        isEnterFragment = true;
                    }));
                    break;
                }
                case R.string.stat_cashier: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        long startTime = P3A4DateListFragment.getStartTimeMillis();
                        long endTime = P3A4DateListFragment.getEndTimeMillis();
                        mActivity.enter(new StatEmployeeCashierFragment(mActivity, startTime, endTime));
                        isEnterFragment = true;
                    }));
                    break;
                }
                case R.string.stat_store_vip_business: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        mActivity.enter(new StoreVipBusinessStatisticFragment(mActivity));
                        isEnterFragment = true;
                    }, R.string.stat_store_vip_business));
                    break;
                }
                case R.string.stat_money_flow: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        mActivity.enter(new MoneyFlowListFragment(mActivity));
                        isEnterFragment = true;
                    }, R.string.stat_money_flow));
                    break;
                }
                case R.string.stat_oncecard_count: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        mActivity.enter(new OnceCardCountListFragment(mActivity));
                        isEnterFragment = true;
                    }, R.string.stat_oncecard_count));
                    break;
                }
                case R.string.stat_employee_income: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        mActivity.enter(new EmployeeIncomeLogListFragment(mActivity));
                        isEnterFragment = true;
                    }, R.string.stat_employee_income));
                    break;
                }
                case R.string.query_goods_in: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        // A missing or empty result gives an empty day string.
                        String day = Fusion.isEmpty(object) ? "" : (String) object;
                        mActivity.enter(new CommodityInLogListFragment(mActivity, day));
                        isEnterFragment = true;
                    }, R.string.query_goods_in));
                    break;
                }
                case R.string.query_wageprepay_log: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, criteria -> {
                        beforeEnter = true;
                        String month = "";
                        boolean isShowAll = true;
                        if ((Criteria) criteria != null) {
                            isShowAll = false;
                            month = P3A4DateListFragment.getMonth();
                        }
                        mActivity.enter(new WageprepaytLogConditionListFragment(mActivity, isShowAll, month));
                        isEnterFragment = true;
                    }, true));
                    break;
                }
                case R.string.query_recommenddeduct_log: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        long startTime = P3A4DateListFragment.getStartTimeMillis();
                        long endTime = P3A4DateListFragment.getEndTimeMillis();
                        beforeEnter = true;
                        mActivity.enter(new CommissionStatisticFragment(mActivity, startTime, endTime));
                        isEnterFragment = true;
                    }));
                    break;
                }
                case R.string.query_wechat_recharge_log: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        String day = "";
                        // Any non-String result, including null, gives an empty day.
                        if (object instanceof String) {
                            day = (String) object;
                        }
                        mActivity.enter(new WechatCustomerLogListFragment(mActivity, day, WechatCustomerLogEnum.Activity));
                        isEnterFragment = true;
                    }, R.string.query_wechat_recharge_log));
                    break;
                }
                case R.string.query_wechat_consume_log: {
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        String day = "";
                        if (object instanceof String) {
                            day = (String) object;
                        }
                        mActivity.enter(new WechatCustomerLogListFragment(mActivity, day, WechatCustomerLogEnum.Order));
                        isEnterFragment = true;
                    }, R.string.query_wechat_consume_log));
                    break;
                }
                case R.string.query_employeeserver_log:
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        // Here the object is cast without a check. It must be a String or null,
                        // and null reaches the fragment as a null day.
                        String day = (String) object;
                        mActivity.enter(new EmployeServerListFragment(mActivity, day));
                        isEnterFragment = true;
                    }));
                    break;

                case R.string.query_server_log:
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        String day = (String) object;
                        mActivity.enter(new ServiceLogListFragment(mActivity, day));
                        isEnterFragment = true;
                    }));
                    break;

                case R.string.reservation_change_log:
                    mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
                        beforeEnter = true;
                        String day = "";
                        if (object instanceof String) {
                            day = (String) object;
                        }
                        mActivity.enter(new ReservationChangeLogListFragment(mActivity, day));
                        isEnterFragment = true;
                    }, R.string.reservation_change_log));
                    // There is no default case. An unlisted resId enters nothing, and the next
                    // fill backs out because beforeEnter is still false.
                    break;
            }
        }, 100);
    }

    @Override
    public String getPromptText() {
        return "数据查询与统计";
    }
}
