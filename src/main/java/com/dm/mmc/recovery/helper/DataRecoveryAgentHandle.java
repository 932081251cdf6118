/*
 * Drives the data-recovery entry flow. The user picks a record kind from a selector, and the
 * matching enum constant builds the recovery fragment. The fragment's criteria name then decides
 * the next step: either a small menu offering a custom search value or a date range, or the date
 * picker directly. Both routes end the same way: they clear the fragment's old data, set a
 * criteria string on it and enter it. The fragment is built once per selection and reused by every
 * later confirmation in the menu.
 */
package com.dm.mmc.recovery.helper;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.R;
import com.dm.mmc.recovery.DataRecoveryFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * Agent类，根据用户输入决定进入那种数据恢复Fragment
 *
 */
public class DataRecoveryAgentHandle {

    private DataRecoveryAgentHandle() {

    }

    /**
     * 进入数据恢复模块
     *
     * @param activity 进入的Activity
     */
    public static void enterRecoveryManager(final CommonListActivity activity) {

        // The selector lists every enum constant, each labelled by its helperId string resource;
        // selections that are not one of these constants are ignored.
        DataSelector.enter(activity, DataRecoveryHelperEnum.values(), selectItem -> {
            if (selectItem instanceof DataRecoveryHelperEnum) {
                DataRecoveryHelperEnum recoveryHelperEnum = (DataRecoveryHelperEnum) selectItem;
                enterRecoveryFragment(activity, recoveryHelperEnum.getNextFragment(activity));
            }
        }, type -> activity.getString(type.helperId));

    }

    /**
     * A null or empty criteria name means the record kind has no custom search field, so the date
     * picker opens at once with no extra criteria; otherwise the user chooses between a typed
     * value and a date range.
     */
    private static void enterRecoveryFragment(CommonListActivity parent, DataRecoveryFragment<?> fragment) {
        if (TextUtils.isEmpty(fragment.getCriteriaName())) {
            enterTimeSelectFragment(parent, null, fragment);
        } else {
            parent.enter(new _ParamBuilderFragment(parent, fragment));
        }
    }

    /**
     * Once the date list reports a String criteria, every "cdate" token is rewritten to "ddate"
     * and customCriteria is ANDed in when non-empty; the fragment is entered after that.
     */
    private static void enterTimeSelectFragment(final CommonListActivity parent, String customCriteria, final DataRecoveryFragment<?> fragment) {
        parent.enter(new P3A4DateListFragment(parent, true, param -> {
            // Callbacks that do not carry a String are dropped and no fragment is entered.
            if (!(param instanceof String)) {
                return;
            }
            String criteria = ((String) param).replaceAll("cdate", "ddate");

            if (!TextUtils.isEmpty(customCriteria)) {
                criteria = CriteriaUtil.and(criteria, customCriteria);
            }

            // Old results are cleared before the new criteria is set, because the same fragment
            // instance can be entered again after an earlier query.
            fragment.clearInvalidData();
            fragment.setCriteria(criteria);

            parent.enter(fragment);
        }));
    }


    /**
     * Each constant maps a record kind to its label resource and its recovery fragment; all six
     * override getNextFragment, so the null-returning default is not reached for them.
     */
    private enum DataRecoveryHelperEnum {
        EMPLOYEE(R.string.data_recovery_employee) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryFragment<>(activity, new DataRecoveryEmployeeHelper(activity));
            }
        },
        GRADE(R.string.data_recovery_grade) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryGradeHelper(activity).getFragment(activity);
            }
        },
        SERVICE(R.string.data_recovery_service) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryServiceHelper(activity).getFragment(activity);
            }
        },
        PAYMENT(R.string.data_recovery_payment) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryPaymentHelper(activity).getFragment(activity);
            }
        },
        CUSTOMER(R.string.data_recoverY_customer) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryCustomerHelper(activity).getFragment(activity);
            }
        },
        TITLE(R.string.data_recovery_title) {
            @Override
            DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
                return new DataRecoveryTitleHelper(activity).getFragment(activity);
            }
        };

        final int helperId;

        DataRecoveryHelperEnum(int helperId) {
            this.helperId = helperId;
        }

        DataRecoveryFragment<?> getNextFragment(CommonListActivity activity) {
            return null;
        }

    }

    /**
     * Menu shown when the record kind has a criteria name: row 0 asks for a typed value, row 1,
     * labelled "time", opens the date picker.
     */
    private static class _ParamBuilderFragment extends CommonListFragment {

        private final DataRecoveryFragment<?> fragment;
        /**
         * Last value typed; passed back into the dialog so reopening it shows that value.
         */
        private String inputContent;

        public _ParamBuilderFragment(CommonListActivity a, DataRecoveryFragment<?> fragment) {
            super(a);
            this.fragment = fragment;
        }

        @Override
        public void fillListView(List<ListItem> listModel) {
            listModel.add(new MmcListItem(0, fragment.getCriteriaName()));
            listModel.add(new MmcListItem(1, "时间"));
        }

        @Override
        public void onCmdItemClicked(CmdListItem cmdListItem) {
            // Cases match the ids 0 and 1 given to the rows in fillListView; any other id does
            // nothing.
            switch (cmdListItem.cmdStrId) {
                case 0:
                    // The dialog gets a decimal-number input type; when it returns a value, the
                    // fragment is entered with criteria built only from that value, with no date
                    // range applied.
                    MmcInputDialog.openInput(this, fragment.getCriteriaName(),
                            inputContent, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, null,
                            param -> {
                                inputContent = param;
                                refreshListView();

                                fragment.clearInvalidData();
                                fragment.setCriteria(fragment.buildCustomCriteria(inputContent));
                                mActivity.enter(fragment);
                            });
                    break;
                case 1:
                    // No custom criteria, so only the date range filters the results.
                    enterTimeSelectFragment(mActivity, "", fragment);
                    break;
                default:
                    break;
            }
        }

        @Override
        public String getPromptText() {
            return "";
        }
    }

}
