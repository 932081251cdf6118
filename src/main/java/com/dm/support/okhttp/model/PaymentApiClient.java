/*
 * Client for the payment type API that lists payments into a paged callback and is created only
 * through its two factory methods.
 */
package com.dm.support.okhttp.model;

import android.content.Context;

import com.dm.mms.entity.Payment;
import com.dm.support.okhttp.api.PayTypeApi;
import com.dm.support.okhttp.inter.PageApiCallback;
import com.dm.support.okhttp.inter.QueryResponseApiCallback;

public class PaymentApiClient extends AbstractNetModel<PayTypeApi> {
    private PaymentApiClient(Context context) {
        this.context = context;
        // Progress is enabled only when a context is given, so newInstance() with no arguments
        // runs with it off. Both fields are set before initialProgress and resetApiInstance run.
        progress = context != null;
        initialProgress();
        resetApiInstance();
    }

    public static PaymentApiClient newInstance() {
        return new PaymentApiClient(null);
    }

    public static PaymentApiClient newInstance(Context context) {
        return new PaymentApiClient(context);
    }

    public void listPayment(PageApiCallback<? super Payment> callback) {
        execute(apiInstance.listPayments(-1), new QueryResponseApiCallback<>(callback));
    }
}
