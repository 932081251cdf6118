/*
 * Customer recovery helper: lists invalid customers by the current criteria, restores one by id,
 * and turns a typed value into criteria through Customer.wildcard.
 */
package com.dm.mmc.recovery.helper;

import android.app.Activity;

import com.elvator.support.Fusion;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.R;
import com.dm.mmc.recovery.DataRecoveryHelper;
import com.dm.mms.entity.Customer;

import java.util.List;

public class DataRecoveryCustomerHelper extends DataRecoveryHelper<Customer> {

    protected DataRecoveryCustomerHelper(Activity context) {
        super(context);
    }

    @Override
    public void requestInvalidData() {
        apiInstance.listInvalidCustomer(criteria, this);
    }

    @Override
    public void recoveryItem(int id) {
        apiInstance.recoveryCustomer(id, this);
    }

    @Override
    public String buildCustomCriteria(String inputContent) {
        return Customer.wildcard(inputContent);
    }

    @Override
    public void syncSuccess(ApiResponse response) {
        // Before the base class handles a query result, each item is cast to Customer and gets
        // resetDes(true); a null or empty item list skips the loop.
        if (response instanceof QueryResponse) {
            List invalidList = ((QueryResponse) response).getItems();
            if (!Fusion.isEmpty(invalidList)) {
                for (int i = 0; i < invalidList.size(); i++) {
                    ((Customer) invalidList.get(i)).resetDes(true);
                }
            }
        }
        super.syncSuccess(response);
    }


    @Override
    public String getCustomCriteriaName() {
        // Prompt meaning "membership card number or mobile phone number".
        return "会员卡号或者手机号码";
    }

    @Override
    public int getHelperId() {
        return R.string.data_recoverY_customer;
    }

    /**
     * No cache is dropped after a customer is restored.
     */
    @Override
    public void onRecoverySuccess() {

    }

}
