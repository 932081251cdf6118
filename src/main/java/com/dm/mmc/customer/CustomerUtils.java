/*
 * Opens a grade picker for a customer, works out the new term from the chosen grade, sends the
 * grade change to the server and reports back through the refresh handler. On success the handler
 * receives an updated Customer. On failure it receives the error text. If the picker returns
 * something other than a CustomerGrade, it receives null.
 */
package com.dm.mmc.customer;

import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.CustomerGradeManagerLisFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;

import java.util.Calendar;

public class CustomerUtils {
    public static void changeCustomerGrade(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler aHandler, final Customer aCustomer) {
        activity.enter(new CustomerGradeManagerLisFragment(activity, CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_DISABLE_RECHARGE | CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_COUNTS_CARD, entity -> {
            if (entity instanceof CustomerGrade) {
                CustomerTerm termType = CustomerTerm.TIMESTAMP;
                final long expiredTime;

                final CustomerGrade grade = (CustomerGrade) entity;
                final Calendar calendar = Calendar.getInstance();
                // MONTH and DAY add the grade's term to the current time; for example, a MONTH
                // grade with term 3 taken on the 10th expires on the 10th three months later, at
                // the same clock time. FOREVER sends 0 with its own term type, and TIMESTAMP uses
                // the stored term as the expiry itself. Any other type sends TIMESTAMP with 0.
                switch (grade.getTermType()) {
                    case MONTH:
                        calendar.add(Calendar.MONTH, (int) grade.getTerm());
                        expiredTime = calendar.getTimeInMillis();
                        break;

                    case DAY:
                        calendar.add(Calendar.DAY_OF_YEAR, (int) grade.getTerm());
                        expiredTime = calendar.getTimeInMillis();
                        break;

                    case FOREVER:
                        termType = CustomerTerm.FOREVER;
                        expiredTime = 0;
                        break;

                    case TIMESTAMP:
                        expiredTime = grade.getTerm();
                        break;

                    default:
                        expiredTime = 0;
                        break;
                }

                CustomerModel model = ApiModel.Builder.getInstance(CustomerModel.class)
                        .progress(false).get();
                model.updateGradeWithTerm(aCustomer.getId(),
                        grade.getId(),
                        termType,
                        expiredTime,
                        new DefaultApiCallback<DataResponse<Customer>>() {
                            @Override
                            public void syncSuccess(DataResponse<Customer> result) {
                                Customer resultCustomer = result.getObject();
                                // The update works on a copy, so the caller's object stays
                                // unchanged unless copying returns null; in that case the original
                                // is changed in place.
                                Customer customer = MMCUtil.copyObject(aCustomer, Customer.class);
                                if (customer == null) {
                                    customer = aCustomer;
                                }
                                customer.setGrade(grade);
                                // The expiry comes from the server's answer, not from the value
                                // computed above. A null vdate means no expiry; otherwise the
                                // customer is marked expired when that time has already passed.
                                if (resultCustomer.getVdate() == null) {
                                    customer.setVdate(null);
                                    customer.setExpired(false);
                                } else {
                                    customer.setVdate(resultCustomer.getVdate());
                                    customer.setExpired(resultCustomer.getVdate().getTime()
                                            < Calendar.getInstance().getTimeInMillis());
                                }
                                aHandler.onRefreshRequest(customer);
                            }

                            @Override
                            public void syncFailed(String errInfo) {
                                aHandler.onRefreshRequest(errInfo);
                            }
                        });
            } else {
                // Null tells the handler that no grade was chosen.
                aHandler.onRefreshRequest(null);
            }
        }));
    }

}
