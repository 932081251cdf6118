/*
 * Lets the user choose which kind of payment record to browse. It lists an all-records entry, one
 * entry per payment method and, for consumption records when the mini program value is non-zero, a
 * mini-program entry. Payment methods are loaded once per fragment, synced from the server first
 * when none are cached. Clicking an entry opens a date picker, and the chosen dates are combined
 * with payment filters into a criteria string that opens either the commodity sale log or the
 * consumption log.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.query.commodity.CommoditySaleLogListFragment;
import com.dm.mmc.query.consume.ConsumeLogListFragment;
import com.dm.mms.entity.Payment;
import com.dm.mms.enumerate.PaymentType;
import com.dm.support.CriteriaUtil;

import java.util.ArrayList;
import java.util.List;

public class MajorPaymentListFragment extends CommonListFragment {
    
    private String criteria;
    private List<Payment> fullPayments;
    /**
     * Chooses commodity sales over consumption records for the labels, the filters and the page
     * that opens.
     */
    private boolean isSaleGood = false;

    public MajorPaymentListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }
    
    public MajorPaymentListFragment(CommonListActivity mActivity, boolean isSaleGood) {
        super(mActivity);
        this.isSaleGood = isSaleGood;
    }

    /**
     * Returns true only when a server sync was started, so the caller stops filling for now.
     * fullPayments is set to an empty list first, so every later call returns false at once. The
     * success and failure callbacks both load whatever the cache then holds and refresh the list.
     */
    private boolean syncPaymentList(){
        if(fullPayments != null) {
            return false;
        }
        fullPayments = new ArrayList<>();
        Runnable runnable = () -> fullPayments = PreferenceCache.getSafeAllPaymentsList(PaymentType.MULTI);
        if(PreferenceCache.getPaymentList() == null){
            MMCUtil.syncPayMentList(mActivity, (result) -> {
                runnable.run();
                refreshListView();
            } , (result) -> {
                runnable.run();
                refreshListView();
            });
            return true;
        } else {
            runnable.run();
            return false;
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if(syncPaymentList()) {
            return;
        }
        listModel.add(new MmcListItem(PaymentType.ALL.getId(), isSaleGood ? "所有购买记录" : "所有消费记录"));

        String suffix = isSaleGood ? "购买记录" : "消费记录";
        for (Payment payment : fullPayments) {
            listModel.add(new MmcListItem(payment.getId(), payment.getName() + suffix));
        }

        if(!isSaleGood){
            int mp = MemCache.getMiniProgram();
            if(mp != 0) {
                listModel.add(new MmcListItem(PaymentType.MP.getId(),"小程序支付记录"));
            }
        }
    }
    
    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // The item id is captured so the date callback knows which entry was picked.
        int id = cmdListItem.cmdStrId;
        mActivity.enter(new P3A4DateListFragment(mActivity, true, (dateCriteria) -> {
            criteria = (String) dateCriteria;
            // For consumption, POINTS requires a points value above 0, ALL requires temperory 0,
            // and any other id requires both a zero points value and temperory 0. No payment
            // filter is added here, because the id reaches the consumption log as a separate
            // argument.
            if(!isSaleGood) {
                if(id == PaymentType.POINTS.getId()){
                    criteria = CriteriaUtil.and(criteria, CriteriaUtil.gt("pointPaymentValue", 0));
                } else if(id == PaymentType.ALL.getId()){
                    criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("temperory", 0));
                } else {
                    criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("pointPaymentValue", 0), CriteriaUtil.eq("temperory", 0));
                }
            } else {
                if(id == PaymentType.POINTS.getId()){
                    criteria = CriteriaUtil.and(criteria, CriteriaUtil.gt("pointPaymentValue", 0));
                } else if(id == PaymentType.ALL.getId()){
                    criteria = CriteriaUtil.and(criteria);
                } else {
                    // For sales, a specific method matches either payment slot. Id 4 adds
                    // (majorPaymentId = 4 or secondaryPaymentId = 4) and pointPaymentValue = 0 to
                    // the date criteria.
                    String s;
                    s = CriteriaUtil.eq("majorPaymentId", id);
                    s = CriteriaUtil.or(s , CriteriaUtil.eq("secondaryPaymentId", id));
                    criteria = CriteriaUtil.and(criteria, s, CriteriaUtil.eq("pointPaymentValue", 0));
                }
            }

            if(this.isSaleGood){
                mActivity.enter(new CommoditySaleLogListFragment(mActivity, criteria));
            } else {
                // Cash and VIP have fixed names; other ids take the name of a matching cached
                // payment, and the name stays empty when none matches or the cache is missing.
                String className = "";
                if(id == PaymentType.CASH.getId()){
                    className = "现金";
                } else if(id == PaymentType.VIP.getId()){
                    className = "会员";
                } else {
                    List<Payment> payments = PreferenceCache.getPaymentList();
                    if(payments != null){
                        for(Payment payment : payments){
                            if(id == payment.getId()){
                                className = payment.getName();
                            }
                        }
                    }
                }

                final String typeName = className;
                // When the employee list is not cached, it is synced first and the log opens only
                // from the success callback.
                if(PreferenceCache.getEmployeeList() == null){
                    MMCUtil.syncEmployeeList(this, (result) -> {
                        mActivity.enter(new ConsumeLogListFragment(mActivity, criteria, true, false, id, typeName));
                    });
                } else {
                    mActivity.enter(new ConsumeLogListFragment(mActivity, criteria, true, false, id, typeName));
                }
            }
        },false, true));
    }

    @Override
    public String getPromptText() {
        return isSaleGood ? "商品销售记录类型选择界面" : "消费记录类型选择界面";
    }

}
