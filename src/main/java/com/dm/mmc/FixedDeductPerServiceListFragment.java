/*
 * Lists the current store's services with the commission values held in one shared Deduct, and
 * lets the user edit the six per-service values of a single service in a nested list screen. The
 * Deduct's type selects which family of maps is read and written: plain amounts keyed by service
 * id, ratios keyed by service id, or RatioPair objects that carry their own ratio flag.
 * fillListView builds the rows from the cached service list, and onDataItemClicked opens the
 * editor that enterSetDeductVals builds. That editor writes straight into the shared Deduct before
 * going back. The ensure command checks coverage with checkPerService and then hands the same
 * Deduct to the refresh handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Deduct;
import com.dm.bean.RatioPair;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Service;
import com.dm.mms.enumerate.DeductType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

public class FixedDeductPerServiceListFragment extends CommonInfoListFragment {

    /**
     * Placeholders {0} to {5} are filled in order from the base, Ex, Cond, Temp, AddWork and Add
     * values of one service, each followed by the amount unit written into the pattern.
     */
    private static final String desFormatForFixed = "轮钟{0}元，点钟{1}元，选钟{2}元，不排钟{3}元，加班钟{4}元，加钟{5}元";

    /**
     * Uses the same placeholder order as desFormatForFixed, with a percent sign after each value.
     * It is used for the ratio maps, and for RatioPair rows whose base pair is a ratio or is
     * missing.
     */
    private static final String desFormatForRadio = "轮钟{0}%，点钟{1}%，选钟{2}%，不排钟{3}%，加班钟{4}%，加钟{5}%";

    /**
     * Shared, mutable state. This list and the nested editor read and write its maps in place, and
     * the ensure command passes this same instance to the refresh handler. Nothing here copies it.
     */
    private final Deduct deduct;

    /**
     * With no handler the list is read-only: taps on services return early and no ensure row is
     * added, so the Deduct is shown but never edited.
     */
    public FixedDeductPerServiceListFragment(CommonListActivity mActivity, Deduct deduct) {
        super(mActivity);
        this.deduct = deduct;
    }

    /**
     * With a handler, service rows open the editor and an ensure row appears. Clicking it passes
     * the edited Deduct to handler.onRefreshRequest.
     */
    public FixedDeductPerServiceListFragment(CommonListActivity mActivity, Deduct deduct,
                                             CommonListFragment.RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.deduct = deduct;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The service list comes from the preference cache for the store currently selected in the
        // activity, not from the Deduct, so the rows follow the store's present services.
        int mStoreId = PreferenceCache.getCurrentStoreId(mActivity);
        List<Service> services = PreferenceCache.getStoreServices(mStoreId);
        // If the cache has no list yet, a service sync is requested and no service rows are added
        // on this pass. Only the optional ensure row is appended.
        if (services == null) {
            MMCUtil.syncServiceList(this, false, mStoreId);
        } else if (deduct.getType() == DeductType.FIXED_DEDUCT_PER_SERVICE) {
            // All six maps are keyed by service id, and any of them may be null when that kind of
            // value has never been stored.
            HashMap<Integer, Float> fixedDeducts = deduct.getPerServiceFixedDeduct();
            HashMap<Integer, Float> fixedDeductsEx = deduct.getPerServiceFixedDeductEx();
            HashMap<Integer, Float> fixedDeductsCond = deduct.getPerServiceFixedDeductCond();
            HashMap<Integer, Float> fixedDeductsTemp = deduct.getPerServiceFixedDeductTemp();
            HashMap<Integer, Float> fixedDeductsAddWork = deduct.getPerServiceFixedDeductAddWork();
            HashMap<Integer, Float> fixedDeductsAdd = deduct.getPerServiceFixedDeductAdd();
            for (Service service : services) {
                // A fresh Service is built for each row, holding only the id and the name as its
                // item. This way setDescription and setSpeakString never touch the cached service
                // objects.
                Service listItem = new Service();
                listItem.setId(service.getId());
                listItem.setItem(service.getName());
                int serviceId = service.getId();

                // A service gets a description only when the base map holds its id. Missing Cond,
                // Temp, AddWork or Add values fall back to the base value: with a base map of {7:
                // 10.0} and a null Cond map, the third placeholder also shows 10. MessageFormat
                // prints Floats through a locale number format, so 10.0 appears as 10 and 12.5 as
                // 12.5.
                if (fixedDeducts != null && fixedDeducts.containsKey(serviceId)) {
                    listItem.setDescription(MessageFormat.format(desFormatForFixed,
                            fixedDeducts.get(service.getId()),
                            fixedDeductsEx.get(service.getId()),
                            fixedDeductsCond != null && fixedDeductsCond.containsKey(serviceId) ? fixedDeductsCond.get(service.getId()) : fixedDeducts.get(service.getId()),
                            fixedDeductsTemp != null && fixedDeductsTemp.containsKey(serviceId) ? fixedDeductsTemp.get(service.getId()) : fixedDeducts.get(service.getId()),
                            fixedDeductsAddWork != null && fixedDeductsAddWork.containsKey(serviceId) ? fixedDeductsAddWork.get(serviceId) : fixedDeducts.get(serviceId),
                            fixedDeductsAdd != null && fixedDeductsAdd.containsKey(serviceId) ? fixedDeductsAdd.get(serviceId) : fixedDeducts.get(serviceId)
                    ));
                    // The spoken text is the name and the description joined by a comma. When
                    // there is no base entry, only the name is spoken and the row has no
                    // description.
                    listItem.setSpeakString(listItem.getItem() + "," + listItem.getDescription());
                } else {
                    listItem.setSpeakString(listItem.getItem());
                }
                listModel.add(listItem);
            }
        } else if (deduct.getType() == DeductType.RATIO_DEDUCT_PER_SERVICE) {
            // The rows have the same shape as in the fixed branch, but are read from the ratio
            // maps and formatted with percent signs.
            HashMap<Integer, Float> ratioDeducts = deduct.getPerServiceRatioDeduct();
            HashMap<Integer, Float> ratioDeductsEx = deduct.getPerServiceRatioDeductEx();
            HashMap<Integer, Float> ratioDeductsCond = deduct.getPerServiceRatioDeductCond();
            HashMap<Integer, Float> ratioDeductsTemp = deduct.getPerServiceRatioDeductTemp();
            HashMap<Integer, Float> ratioDeductsAddWork = deduct.getPerServiceRatioDeductAddWork();
            HashMap<Integer, Float> ratioDeductsAdd = deduct.getPerServiceRatioDeductAdd();

            for (Service service : services) {
                Service serviceItem = new Service();
                serviceItem.setId(service.getId());
                serviceItem.setItem(service.getName());
                int serviceId = service.getId();
                // As in the fixed branch, the base key decides whether a description exists. An
                // absent or null Cond, Temp, AddWork or Add map shows the base ratio in its place.
                if (ratioDeducts != null && ratioDeducts.containsKey(serviceId)) {
                    serviceItem.setDescription(MessageFormat.format(desFormatForRadio,
                            ratioDeducts.get(service.getId()),
                            ratioDeductsEx.get(service.getId()),
                            ratioDeductsCond != null && ratioDeductsCond.containsKey(serviceId) ? ratioDeductsCond.get(serviceId) : ratioDeducts.get(serviceId),
                            ratioDeductsTemp != null && ratioDeductsTemp.containsKey(serviceId) ? ratioDeductsTemp.get(serviceId) : ratioDeducts.get(serviceId),
                            ratioDeductsAddWork != null && ratioDeductsAddWork.containsKey(serviceId) ? ratioDeductsAddWork.get(service.getId()) : ratioDeducts.get(service.getId()),
                            ratioDeductsAdd != null && ratioDeductsAdd.containsKey(serviceId) ? ratioDeductsAdd.get(service.getId()) : ratioDeducts.get(service.getId())
                    ));
                    serviceItem.setSpeakString(serviceItem.getItem() + "," + serviceItem.getDescription());
                } else {
                    serviceItem.setSpeakString(serviceItem.getItem());
                }
                listModel.add(serviceItem);
            }
        } else if (deduct.getType() == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
            // RatioPair maps keyed by service id. Each pair carries its own value and a flag
            // saying whether that value is a ratio.
            HashMap<Integer, RatioPair> ratioDeducts = deduct.getPerServiceRatioPairDeduct();
            HashMap<Integer, RatioPair> ratioDeductsEx = deduct.getPerServiceRatioPairDeductEx();
            HashMap<Integer, RatioPair> ratioDeductsCond = deduct.getPerServiceRatioPairDeductCond();
            HashMap<Integer, RatioPair> ratioDeductsTemp = deduct.getPerServiceRatioPairDeductTemp();
            HashMap<Integer, RatioPair> ratioDeductsAddWork = deduct.getPerServiceRatioPairDeductAddWork();
            HashMap<Integer, RatioPair> ratioDeductsAdd = deduct.getPerServiceRatioPairDeductAdd();
            for (Service service : services) {
                Service serviceItem = new Service();
                serviceItem.setId(service.getId());
                serviceItem.setItem(service.getName());
                int serviceId = service.getId();
                if (ratioDeducts != null && ratioDeducts.containsKey(serviceId)) {
                    // Unlike the float branches, a non-null Cond, Temp, AddWork or Add map that
                    // lacks this id yields a null pair, which getRatioPairValue prints as 0. Only
                    // a null map falls back to the base pair.
                    RatioPair rp = ratioDeducts.get(serviceId);
                    RatioPair rpEx = ratioDeductsEx.get(serviceId);
                    RatioPair rpCond = ratioDeductsCond == null ? rp : ratioDeductsCond.get(serviceId);
                    RatioPair rpTemp = ratioDeductsTemp == null ? rp : ratioDeductsTemp.get(serviceId);
                    RatioPair rpAddWork = ratioDeductsAddWork == null ? rp : ratioDeductsAddWork.get(serviceId);
                    RatioPair rpAdd = ratioDeductsAdd == null ? rp : ratioDeductsAdd.get(serviceId);
                    // The unit for the whole row follows the base pair alone: percent when it is a
                    // ratio or null, otherwise the amount unit. This holds even when another pair
                    // of the service carries a different flag.
                    serviceItem.setDescription(MessageFormat.format(((rp == null || rp.isRatio()) ? desFormatForRadio : desFormatForFixed),
                            getRatioPairValue(rp), getRatioPairValue(rpEx),
                            getRatioPairValue(rpCond), getRatioPairValue(rpTemp),
                            getRatioPairValue(rpAddWork), getRatioPairValue(rpAdd)));
                    serviceItem.setSpeakString(serviceItem.getItem() + "," + serviceItem.getDescription());
                } else {
                    serviceItem.setSpeakString(serviceItem.getItem());
                }
                listModel.add(serviceItem);
            }
        }
        // The ensure row is appended after all service rows, and only when a handler exists to
        // receive the edited Deduct.
        if (handler != null) {
            listModel.add(new CmdListItem(R.string.ensure, mActivity.getString(R.string.ensure)));
        }
    }

    /**
     * Maps a missing pair to 0, so a description built from RatioPair maps never prints null.
     */
    private float getRatioPairValue(RatioPair pair) {
        return pair == null ? 0 : pair.getValue();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Only the ensure command is handled here. Any other command id falls out of the switch
        // with no effect.
        switch (item.cmdStrId) {
            case R.string.ensure:
                // checkPerService returns false both on hard failures and after opening a confirm
                // dialog. In the dialog case, a confirmation runs the refresh and back steps
                // itself, so returning here keeps them from running twice.
                if (!checkPerService()) {
                    return;
                }
                if (handler != null) {
                    // The handler receives the same Deduct instance that the nested editors
                    // changed in place.
                    handler.onRefreshRequest(deduct);
                }
                // After the Deduct is handed over, the activity is asked to leave this screen,
                // with 2 as the level argument.
                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                break;
        }
    }

    /**
     * Returns true only when every service of the current store has a base entry. Otherwise it
     * shows a prompt, opens a confirm dialog or requests a service sync, and returns false.
     */
    private boolean checkPerService() {
        // Coverage is judged by the base map of the active type alone. Ex, Cond, Temp, AddWork and
        // Add entries are not checked.
        HashMap<Integer, ?> perServiceDeduct = null;
        if (deduct.getType() == DeductType.FIXED_DEDUCT_PER_SERVICE) {
            perServiceDeduct = deduct.getPerServiceFixedDeduct();
        } else if (deduct.getType() == DeductType.RATIO_DEDUCT_PER_SERVICE) {
            perServiceDeduct = deduct.getPerServiceRatioDeduct();
        } else if (deduct.getType() == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
            perServiceDeduct = deduct.getPerServiceRatioPairDeduct();
        }
        // A null here covers both a base map that was never created and a deduct type outside the
        // three, since then no map is picked. Either case ends with a forced prompt.
        if (perServiceDeduct == null) {
            MMCUtil.syncForcePrompt("还没有设置任何服务的提成，请设置后再试！");
            return false;
        }
        // noError also marks that the message prefix has not been written yet, so the prefix is
        // appended once, before the first missing service name.
        boolean noError = true;
        StringBuilder sb = new StringBuilder();
        int mStoreId = PreferenceCache.getCurrentStoreId(mActivity);
        List<Service> services = PreferenceCache.getStoreServices(mStoreId);
        // Without a cached service list nothing can be checked. A sync is requested and false is
        // returned without any prompt.
        if (services == null) {
            MMCUtil.syncServiceList(this, false, mStoreId);
            return false;
        }
        for (Service service : services) {
            // get returning null covers both an absent id and an id mapped to null. For example,
            // with services 3 and 5 and a map holding only 3, the message gets the prefix, then
            // the name of 5 and a comma, then the closing question.
            if (perServiceDeduct.get(service.getId()) == null) {
                if (noError) {
                    sb.append("您还没有对服务项目");
                }
                sb.append(service.getName()).append("，");
                noError = false;
            }
        }

        // The user may still accept the gaps. The dialog callback then reports and leaves, just
        // like the ensure path. It calls handler without a check, and it is only reached from the
        // ensure row, which exists only when handler is non-null.
        if (!noError) {
            sb.append("设置提成，如果不设置系统将默认服务提成为0，确定提交服务项目提成设置吗？");
            ConfirmDialog.open(mActivity, sb.toString(), confirmValue -> {
                if (confirmValue) {
                    handler.onRefreshRequest(deduct);
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                }
            });
        }
        // Returns false whenever a gap was found, whatever the user later answers in the dialog.
        return noError;
    }

    @Override
    public String getPromptText() {
        // Text for this service list screen. The nested editor returns its own text.
        return "服务项目提成设置界面";
    }

    @Override
    public void onDataItemClicked(ListItem data) {
        // With no handler the screen is view-only, so taps on service rows do nothing.
        if (handler == null) {
            return;
        }
        // Only Service rows open the editor. The ensure row is a CmdListItem and is handled in
        // onCmdItemClicked.
        if (data instanceof Service) {
            enterSetDeductVals((Service) data);
        }
    }

    /**
     * Copies the current six values of one service from the deduct into new RatioPair objects and
     * opens a nested editor over them. Edits change only these copies until the editor saves. Each
     * value starts at -1, so the editor's confirm can tell a field that was never set from one
     * that holds 0.
     */
    private void enterSetDeductVals(final Service service) {
        // -1 marks a value that has not been set yet
        RatioPair ratioPair = new RatioPair();
        ratioPair.setValue(-1);
        RatioPair ratioPairEx = new RatioPair();
        ratioPairEx.setValue(-1);
        RatioPair ratioPairTemp = new RatioPair();
        ratioPairTemp.setValue(-1);
        RatioPair ratioPairCond = new RatioPair();
        ratioPairCond.setValue(-1);
        RatioPair ratioPairAddWork = new RatioPair();
        ratioPairAddWork.setValue(-1);
        RatioPair ratioPairAdd = new RatioPair();
        ratioPairAdd.setValue(-1);
        if (deduct.getType() == DeductType.FIXED_DEDUCT_PER_SERVICE) {
            HashMap<Integer, Float> fixedDeducts = deduct.getPerServiceFixedDeduct();
            HashMap<Integer, Float> fixedDeductsEx = deduct.getPerServiceFixedDeductEx();
            HashMap<Integer, Float> fixedDeductsTemp = deduct.getPerServiceFixedDeductTemp();
            HashMap<Integer, Float> fixedDeductsCond = deduct.getPerServiceFixedDeductCond();
            HashMap<Integer, Float> fixedDeductsAddWork = deduct.getPerServiceFixedDeductAddWork();
            HashMap<Integer, Float> fixedDeductsAdd = deduct.getPerServiceFixedDeductAdd();
            // Values from the fixed maps are all marked non-ratio, whether or not a value is found
            // for this service.
            ratioPair.setRatio(false);
            ratioPairEx.setRatio(false);
            ratioPairTemp.setRatio(false);
            ratioPairCond.setRatio(false);
            ratioPairAddWork.setRatio(false);
            ratioPairAdd.setRatio(false);

            // Base and Ex are read together under a guard on the base map alone. The other four
            // each have their own map and key check.
            if (fixedDeducts != null && fixedDeducts.containsKey(service.getId())) {
                ratioPair.setValue(fixedDeducts.get(service.getId()));
                ratioPairEx.setValue(fixedDeductsEx.get(service.getId()));
            }
            // A stored value replaces -1 only when its own map holds this id. Otherwise the field
            // stays unset and the editor shows it empty.
            if (fixedDeductsTemp != null && fixedDeductsTemp.containsKey(service.getId())) {
                ratioPairTemp.setValue(fixedDeductsTemp.get(service.getId()));
            }
            if (fixedDeductsCond != null && fixedDeductsCond.containsKey(service.getId())) {
                ratioPairCond.setValue(fixedDeductsCond.get(service.getId()));
            }
            if (fixedDeductsAddWork != null && fixedDeductsAddWork.containsKey(service.getId())) {
                ratioPairAddWork.setValue(fixedDeductsAddWork.get(service.getId()));
            }
            if (fixedDeductsAdd != null && fixedDeductsAdd.containsKey(service.getId())) {
                ratioPairAdd.setValue(fixedDeductsAdd.get(service.getId()));
            }
        } else if (deduct.getType() == DeductType.RATIO_DEDUCT_PER_SERVICE) {
            HashMap<Integer, Float> ratioDeducts = deduct.getPerServiceRatioDeduct();
            HashMap<Integer, Float> ratioDeductsEx = deduct.getPerServiceRatioDeductEx();
            HashMap<Integer, Float> ratioDeductsTemp = deduct.getPerServiceRatioDeductTemp();
            HashMap<Integer, Float> ratioDeductsCond = deduct.getPerServiceRatioDeductCond();
            HashMap<Integer, Float> ratioDeductsAdd = deduct.getPerServiceRatioDeductAdd();
            HashMap<Integer, Float> ratioDeductsAddWork = deduct.getPerServiceRatioDeductAddWork();
            // Values from the ratio maps are all marked as ratios, so the editor shows percent
            // units and applies the 100 cap.
            ratioPair.setRatio(true);
            ratioPairEx.setRatio(true);
            ratioPairTemp.setRatio(true);
            ratioPairCond.setRatio(true);
            ratioPairAddWork.setRatio(true);
            ratioPairAdd.setRatio(true);

            if (ratioDeducts != null && ratioDeducts.containsKey(service.getId())) {
                ratioPair.setValue(ratioDeducts.get(service.getId()));
                ratioPairEx.setValue(ratioDeductsEx.get(service.getId()));
            }
            if (ratioDeductsTemp != null && ratioDeductsTemp.containsKey(service.getId())) {
                ratioPairTemp.setValue(ratioDeductsTemp.get(service.getId()));
            }
            if (ratioDeductsCond != null && ratioDeductsCond.containsKey(service.getId())) {
                ratioPairCond.setValue(ratioDeductsCond.get(service.getId()));
            }
            if (ratioDeductsAddWork != null && ratioDeductsAddWork.containsKey(service.getId())) {
                ratioPairAddWork.setValue(ratioDeductsAddWork.get(service.getId()));
            }
            if (ratioDeductsAdd != null && ratioDeductsAdd.containsKey(service.getId())) {
                ratioPairAdd.setValue(ratioDeductsAdd.get(service.getId()));
            }
        } else if (deduct.getType() == DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
            // For RatioPair maps both the flag and the value are copied from each stored pair, so
            // the flags can differ between fields. Absent or null pairs keep -1 and whatever flag
            // a new RatioPair has.
            HashMap<Integer, RatioPair> ratioDeducts = deduct.getPerServiceRatioPairDeduct();
            HashMap<Integer, RatioPair> ratioDeductsEx = deduct.getPerServiceRatioPairDeductEx();
            HashMap<Integer, RatioPair> ratioDeductsTemp = deduct.getPerServiceRatioPairDeductTemp();
            HashMap<Integer, RatioPair> ratioDeductsCond = deduct.getPerServiceRatioPairDeductCond();
            HashMap<Integer, RatioPair> ratioDeductsAddWork = deduct.getPerServiceRatioPairDeductAddWork();
            HashMap<Integer, RatioPair> ratioDeductsAdd = deduct.getPerServiceRatioPairDeductAdd();

            if (ratioDeducts != null && ratioDeducts.containsKey(service.getId())) {
                RatioPair ratioPairSrc = ratioDeducts.get(service.getId());
                // The fields are copied rather than the stored pair being reused. That keeps the
                // Deduct unchanged if the user leaves the editor without confirming.
                if (ratioPairSrc != null) {
                    ratioPair.setRatio(ratioPairSrc.isRatio());
                    ratioPair.setValue(ratioPairSrc.getValue());
                }
                RatioPair ratioPairExSrc = ratioDeductsEx.get(service.getId());
                if (ratioPairExSrc != null) {
                    ratioPairEx.setRatio(ratioPairExSrc.isRatio());
                    ratioPairEx.setValue(ratioPairExSrc.getValue());
                }
            }
            if (ratioDeductsTemp != null && ratioDeductsTemp.containsKey(service.getId())) {
                RatioPair ratioPairSrc = ratioDeductsTemp.get(service.getId());
                if (ratioPairSrc != null) {
                    ratioPairTemp.setRatio(ratioPairSrc.isRatio());
                    ratioPairTemp.setValue(ratioPairSrc.getValue());
                }
            }
            if (ratioDeductsCond != null && ratioDeductsCond.containsKey(service.getId())) {
                RatioPair ratioPairSrc = ratioDeductsCond.get(service.getId());
                if (ratioPairSrc != null) {
                    ratioPairCond.setRatio(ratioPairSrc.isRatio());
                    ratioPairCond.setValue(ratioPairSrc.getValue());
                }
            }
            if (ratioDeductsAddWork != null && ratioDeductsAddWork.containsKey(service.getId())) {
                RatioPair ratioPairSrc = ratioDeductsAddWork.get(service.getId());
                if (ratioPairSrc != null) {
                    ratioPairAddWork.setRatio(ratioPairSrc.isRatio());
                    ratioPairAddWork.setValue(ratioPairSrc.getValue());
                }
            }
            if (ratioDeductsAdd != null && ratioDeductsAdd.containsKey(service.getId())) {
                RatioPair ratioPairSrc = ratioDeductsAdd.get(service.getId());
                if (ratioPairSrc != null) {
                    ratioPairAdd.setRatio(ratioPairSrc.isRatio());
                    ratioPairAdd.setValue(ratioPairSrc.getValue());
                }
            }
        }
        // The anonymous editor captures the service and the six working pairs. mDeductType starts
        // as the deduct's type and changes only when a type switch is confirmed.
        mActivity.enter(new CommonInfoListFragment(mActivity) {
            // Not final: confirming a type switch sets it to RATIO_PAIR_DEDUCT_FOR_PRICE.
            // saveServerDeductAndBack compares it with the deduct's type to decide whether the
            // stored maps must be converted.
            private DeductType mDeductType = deduct.getType();
            private final RatioPair mRatioPair = ratioPair;
            private final RatioPair mRatioPairEx = ratioPairEx;
            private final RatioPair mRatioPairTemp = ratioPairTemp;
            private final RatioPair mRatioPairCond = ratioPairCond;
            private final RatioPair mRatioPairAddWork = ratioPairAddWork;
            private final RatioPair mRatioPairAdd = ratioPairAdd;

            @Override
            public void fillListView(List<ListItem> listModel) {
                // Rows in order: the service name, the deduct type, the six value fields and a
                // confirm row. The value rows use the same field order as the description formats.
                listModel.add(new MmcListItem(R.string.service, mActivity.getString(R.string.service), service.getItem()));
                // The base pair's flag alone chooses the type label and the unit shown on all six
                // value rows.
                if (mRatioPair.isRatio()) {
                    listModel.add(new MmcListItem(R.string.deducttype, mActivity.getString(R.string.deducttype), mActivity.getString(R.string.radio)));
                    // Only positive values are shown. Both -1 (unset) and 0 give a null value, so
                    // the row looks empty; a ratio of 12.5 shows as 12.5 followed by a percent
                    // sign.
                    listModel.add(new MmcListItem(R.string.notappoint, mActivity.getString(R.string.notappoint), mRatioPair.getValue() > 0 ? (mRatioPair.getValue() + "%") : null));
                    listModel.add(new MmcListItem(R.string.appoint, mActivity.getString(R.string.appoint), mRatioPairEx.getValue() > 0 ? (mRatioPairEx.getValue() + "%") : null));
                    listModel.add(new MmcListItem(R.string.conditionappoint, mActivity.getString(R.string.conditionappoint), mRatioPairCond.getValue() > 0 ? (mRatioPairCond.getValue() + "%") : null));
                    listModel.add(new MmcListItem(R.string.noappoint, mActivity.getString(R.string.noappoint), mRatioPairTemp.getValue() > 0 ? (mRatioPairTemp.getValue() + "%") : null));
                    // The AddWork and Add rows use the MmcListItem constructor that takes the
                    // activity instead of a label string.
                    listModel.add(new MmcListItem(R.string.deduct_addwork, mActivity, mRatioPairAddWork.getValue() > 0 ? (mRatioPairAddWork.getValue() + "%") : null));
                    listModel.add(new MmcListItem(R.string.deduct_add, mActivity, mRatioPairAdd.getValue() > 0 ? (mRatioPairAdd.getValue() + "%") : null));
                } else {
                    listModel.add(new MmcListItem(R.string.deducttype, mActivity.getString(R.string.deducttype), mActivity.getString(R.string.fixed)));
                    // In amount mode each shown value is followed by the amount unit instead of a
                    // percent sign. The same rule applies: only values above 0 are shown.
                    listModel.add(new MmcListItem(R.string.notappoint, mActivity.getString(R.string.notappoint), mRatioPair.getValue() > 0 ? (mRatioPair.getValue() + "元") : null));
                    listModel.add(new MmcListItem(R.string.appoint, mActivity.getString(R.string.appoint), mRatioPairEx.getValue() > 0 ? (mRatioPairEx.getValue() + "元") : null));
                    listModel.add(new MmcListItem(R.string.conditionappoint, mActivity.getString(R.string.conditionappoint), mRatioPairCond.getValue() > 0 ? (mRatioPairCond.getValue() + "元") : null));
                    listModel.add(new MmcListItem(R.string.noappoint, mActivity.getString(R.string.noappoint), mRatioPairTemp.getValue() > 0 ? (mRatioPairTemp.getValue() + "元") : null));
                    listModel.add(new MmcListItem(R.string.deduct_addwork, mActivity, mRatioPairAddWork.getValue() > 0 ? (mRatioPairAddWork.getValue() + "元") : null));
                    listModel.add(new MmcListItem(R.string.deduct_add, mActivity, mRatioPairAdd.getValue() > 0 ? (mRatioPairAdd.getValue() + "元") : null));
                }
                // The confirm row is built as an MmcListItem with the confirm id, and
                // onCmdItemClicked handles it under that id.
                listModel.add(new MmcListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
            }

            @Override
            public void onCmdItemClicked(final CmdListItem item) {
                switch (item.cmdStrId) {
                    // The new flag is the negation of the base pair's flag and is applied to all
                    // six pairs. Mixed flags loaded from RatioPair data therefore become uniform
                    // after a switch.
                    case R.string.deducttype: {
                        final boolean ratio = !mRatioPair.isRatio();
                        // When the current type is not RATIO_PAIR_DEDUCT_FOR_PRICE, an extra
                        // clause is added, because confirming moves the deduct onto that type when
                        // it is saved.
                        String message = "确定要将提成方式切换为" + mActivity.getString(ratio ? R.string.radio : R.string.fixed) + (mDeductType != DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE ? "且提成方案改为每个服务按金额或比例提成" : "") + "吗？";
                        ConfirmDialog.open(mActivity, message, confirmValue -> {
                            if (confirmValue) {
                                setChanged(true);
                                mRatioPair.setRatio(ratio);
                                mRatioPairEx.setRatio(ratio);
                                mRatioPairTemp.setRatio(ratio);
                                mRatioPairCond.setRatio(ratio);
                                mRatioPairAdd.setRatio(ratio);
                                mRatioPairAddWork.setRatio(ratio);
                                // After a switch, a save goes through the conversion branch unless
                                // the deduct already has this type.
                                mDeductType = DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE;
                                // The list is rebuilt in place from the working pairs and
                                // refreshModel redraws it. The stored values are kept and only
                                // their unit label changes.
                                List<ListItem> listModel = getListModel();
                                listModel.clear();
                                fillListView(listModel);
                                refreshModel();
                            }
                        });
                    }
                    break;
                    // Each value case opens a decimal number input prefilled with the current
                    // value when it is positive. Unset (-1) and 0 start blank.
                    case R.string.notappoint: {
                        // The hint is built from this field's label and from the amount or
                        // percentage wording, chosen by this pair's own flag.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "轮钟", (!mRatioPair.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPair.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        // The base validator runs first and any non-empty message
                                        // from it is returned as is. Float.parseFloat below throws
                                        // NumberFormatException on text it cannot parse.
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        if (dotIndex != -1) {
                                            // value.length() - dotIndex counts the dot plus the
                                            // decimals, so more than 4 means more than three
                                            // decimals. "1.234" gives 5-1=4 and passes, while
                                            // "1.2345" gives 6-1=5 and is rejected.
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }
                                        // The 100 cap is applied only when the base pair is a
                                        // ratio. In amount mode, any value the earlier checks
                                        // accept is allowed.
                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }

                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    // The accepted text is parsed again and stored only in the
                                    // working pair. The Deduct is untouched until confirm and
                                    // save.
                                    float newValue = Float.parseFloat(confirmValue);
                                    mRatioPair.setValue(newValue);
                                    // The whole list is cleared and refilled so the changed value
                                    // and its unit appear on the row at once.
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.appoint: {
                        // This case edits the Ex pair. Its hint wording follows the Ex pair's own
                        // ratio flag.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "点钟", (!mRatioPairEx.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPairEx.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        // The same three-decimal limit applies: with "12.50" the
                                        // dot is at 2 and the length is 5, giving 3, which passes.
                                        if (dotIndex != -1) {
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }

                                        // As in every value field, the cap follows the base pair's
                                        // ratio flag rather than the flag of the pair being
                                        // edited.
                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }

                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    float newValue = Float.parseFloat(confirmValue);
                                    // Only the Ex working pair changes. Rebuilding the list shows
                                    // the new value on its row.
                                    mRatioPairEx.setValue(newValue);
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.noappoint: {
                        // This case edits the Temp pair, which is shown and stored as the fourth
                        // value.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "不排钟", (!mRatioPairTemp.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPairTemp.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        if (dotIndex != -1) {
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }
                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }
                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    float newValue = Float.parseFloat(confirmValue);
                                    // The Temp working pair takes the parsed value. A 0 typed here
                                    // is stored but shown as empty, since only positive values are
                                    // displayed.
                                    mRatioPairTemp.setValue(newValue);
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.conditionappoint: {
                        // This case edits the Cond pair, the third value in every format and in
                        // the confirm message.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "选钟", (!mRatioPairCond.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPairCond.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        if (dotIndex != -1) {
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }

                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }

                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    float newValue = Float.parseFloat(confirmValue);
                                    // The Cond working pair takes the parsed value and is written
                                    // to the Cond map only on save.
                                    mRatioPairCond.setValue(newValue);
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.deduct_addwork: {
                        // This case edits the AddWork pair. Its unit and wording follow the
                        // AddWork pair's own flag.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "加班钟", (!mRatioPairAddWork.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPairAddWork.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        if (dotIndex != -1) {
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }

                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }

                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    float newValue = Float.parseFloat(confirmValue);
                                    // The AddWork working pair takes the parsed value. Like the
                                    // others, it leaves -1 behind once any accepted number is
                                    // entered.
                                    mRatioPairAddWork.setValue(newValue);
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.deduct_add: {
                        // This case edits the Add pair, the last of the six values.
                        String hint = MessageFormat.format("请输入员工{0}做一次该服务项目的{1}", "加钟", (!mRatioPairAdd.isRatio() ? "提成金额" : "提成百分比"));
                        float val = mRatioPairAdd.getValue();
                        MmcInputDialog.openInput(
                                this,
                                hint,
                                val > 0 ? MMCUtil.getFloatStr(val) : null,
                                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                                new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String value) {
                                        String superValid = super.isValid(value);
                                        if (!Fusion.isEmpty(superValid)) {
                                            return superValid;
                                        }
                                        int dotIndex = value.indexOf('.');
                                        float number = Float.parseFloat(value);
                                        if (dotIndex != -1) {
                                            int decimalDigitNum = value.length() - dotIndex;
                                            if (decimalDigitNum > 4) {
                                                return "数字只能精确到小数点后三位";
                                            }
                                        }

                                        if (number > 100 && mRatioPair.isRatio()) {
                                            return "提成百分比不能超过100";
                                        }

                                        return null;
                                    }
                                },
                                confirmValue -> {
                                    float newValue = Float.parseFloat(confirmValue);
                                    // The Add working pair takes the parsed value. The list is
                                    // then rebuilt so the Add row shows it.
                                    mRatioPairAdd.setValue(newValue);
                                    List<ListItem> listModel = getListModel();
                                    listModel.clear();
                                    fillListView(listModel);
                                    refreshModel();
                                }
                        );
                    }
                    break;
                    case R.string.confirm:
                        // Fields are checked in a fixed order: base, Ex, Cond, Temp, AddWork, Add.
                        // Only the first unset one is prompted and nothing is saved. Comparing
                        // with -1 exactly works because -1 is stored as an exact float and inputs
                        // are parsed numbers.
                        if (mRatioPair.getValue() == -1) {
                            MMCUtil.syncPrompt("轮钟提成未设置，请设置轮钟提成");
                        } else if (mRatioPairEx.getValue() == -1) {
                            MMCUtil.syncPrompt("点钟提成未设置，请设置点钟提成");
                        } else if (mRatioPairCond.getValue() == -1) {
                            MMCUtil.syncPrompt("选钟提成未设置，请设置选钟提成");
                        } else if (mRatioPairTemp.getValue() == -1) {
                            MMCUtil.syncPrompt("不排钟提成未设置，请设置不排钟提成");
                        } else if (mRatioPairAddWork.getValue() == -1) {
                            MMCUtil.syncPrompt("加班钟提成未设置，请设置加班钟提成");
                        } else if (mRatioPairAdd.getValue() == -1) {
                            MMCUtil.syncPrompt("加钟提成未设置，请设置加钟提成");
                        } else if (mRatioPair.isRatio() && mRatioPair.getValue() > 100) {
                            MMCUtil.syncPrompt("轮钟提成百分比不能超过100");
                        } else if (mRatioPair.isRatio() && mRatioPairEx.getValue() > 100) {
                            MMCUtil.syncPrompt("点钟提成百分比不能超过100");
                        } else if (mRatioPair.isRatio() && mRatioPairCond.getValue() > 100) {
                            MMCUtil.syncPrompt("选钟提成百分比不能超过100");
                        } else if (mRatioPair.isRatio() && mRatioPairTemp.getValue() > 100) {
                            MMCUtil.syncPrompt("不拍钟提成百分比不能超过100");
                        } else if (mRatioPair.isRatio() && mRatioPairAddWork.getValue() > 100) {
                            MMCUtil.syncPrompt("加班钟提成百分比不能超过100");
                        } else if (mRatioPair.isRatio() && mRatioPairAdd.getValue() > 100) {
                            MMCUtil.syncPrompt("加钟钟提成百分比不能超过100");
                        } else {
                            // {5} is the unit, repeated after each value, and AddWork and Add take
                            // {6} and {7}. For a ratio service with values 10, 20, 15, 12, 8 and
                            // 5, each appears followed by a percent sign, in the order base, Ex,
                            // Cond, Temp, AddWork, Add.
                            String message = MessageFormat.format("服务项目{0}，轮钟{1}{5}，点钟{2}{5}，选钟{3}{5}，不排钟{4}{5}，加班钟{6}{5}，加钟{7}{5}",
                                    service.getItem(),
                                    mRatioPair.getValue(), mRatioPairEx.getValue(), mRatioPairCond.getValue(), mRatioPairTemp.getValue(), mRatioPair.isRatio() ? "%" : "元", mRatioPairAddWork.getValue(), mRatioPairAdd.getValue()
                            );

                            // The save runs only after the user confirms the summary. Declining
                            // leaves the working pairs and the Deduct as they are.
                            ConfirmDialog.open(mActivity, message, confirmValue -> {
                                if (confirmValue) {
                                    saveServerDeductAndBack();
                                }
                            });
                        }
                        break;
                }
            }

            // Writes the six working values of this service into the shared deduct, choosing the
            // maps by type, and then goes back. No handler is called here; the list screen's
            // ensure command hands the deduct over later.
            private void saveServerDeductAndBack() {
                // The types differ only after a confirmed flag switch. The old fixed or ratio
                // float maps are then rebuilt as RatioPair maps before the type is changed.
                if (deduct.getType() != mDeductType) {
                    // Stays false when converting fixed amounts and is set true for ratios, so
                    // each converted entry keeps its meaning under the pair type.
                    boolean isRatioPair = false;
                    HashMap<Integer, Float> preRatios = null;
                    HashMap<Integer, Float> preRatiosCond = null;
                    HashMap<Integer, Float> preRatiosTemp = null;
                    HashMap<Integer, Float> preRatiosAddWork = null;
                    HashMap<Integer, Float> preRatiosAdd = null;
                    HashMap<Integer, Float> preRatiosEx = null;
                    // For any other source type every pre map stays null, so the new maps hold
                    // only this service.
                    if (deduct.getType() == DeductType.FIXED_DEDUCT_PER_SERVICE) {
                        preRatios = deduct.getPerServiceFixedDeduct();
                        preRatiosEx = deduct.getPerServiceFixedDeductEx();
                        preRatiosCond = deduct.getPerServiceFixedDeductCond();
                        preRatiosTemp = deduct.getPerServiceFixedDeductTemp();
                        preRatiosAddWork = deduct.getPerServiceFixedDeductAddWork();
                        preRatiosAdd = deduct.getPerServiceFixedDeductAdd();
                    } else if (deduct.getType() == DeductType.RATIO_DEDUCT_PER_SERVICE) {
                        isRatioPair = true;
                        preRatios = deduct.getPerServiceRatioDeduct();
                        preRatiosEx = deduct.getPerServiceRatioDeductEx();
                        preRatiosCond = deduct.getPerServiceRatioDeductCond();
                        preRatiosTemp = deduct.getPerServiceRatioDeductTemp();
                        preRatiosAddWork = deduct.getPerServiceRatioDeductAddWork();
                        preRatiosAdd = deduct.getPerServiceRatioDeductAdd();
                    }
                    HashMap<Integer, RatioPair> newRatios = new HashMap<>();
                    HashMap<Integer, RatioPair> newRatiosEx = new HashMap<>();
                    HashMap<Integer, RatioPair> newRatiosCond = new HashMap<>();
                    HashMap<Integer, RatioPair> newRatiosTemp = new HashMap<>();
                    HashMap<Integer, RatioPair> newRatiosAddWork = new HashMap<>();
                    HashMap<Integer, RatioPair> newRatiosAdd = new HashMap<>();
                    if (preRatios != null) {
                        // The base map's keys drive both base and Ex conversion, and null values
                        // become 0. A fixed map of {3: 8.0} becomes a pair with the flag false and
                        // the value 8.0 under key 3.
                        for (Integer key : preRatios.keySet()) {
                            Float value = preRatios.get(key);
                            Float val2 = preRatiosEx.get(key);
                            RatioPair rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(value == null ? 0 : value);
                            newRatios.put(key, rp);
                            rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(val2 == null ? 0 : val2);
                            newRatiosEx.put(key, rp);
                        }
                    }
                    // Cond, Temp, AddWork and Add are each converted from their own key sets, so
                    // they can cover different services than the base map.
                    if (preRatiosCond != null) {
                        for (Integer key : preRatiosCond.keySet()) {
                            Float value = preRatiosCond.get(key);
                            RatioPair rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(value == null ? 0 : value);
                            newRatiosCond.put(key, rp);
                        }
                    }
                    if (preRatiosTemp != null) {
                        for (Integer key : preRatiosTemp.keySet()) {
                            Float value = preRatiosTemp.get(key);
                            RatioPair rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(value == null ? 0 : value);
                            newRatiosTemp.put(key, rp);
                        }
                    }
                    if (preRatiosAddWork != null) {
                        for (Integer key : preRatiosAddWork.keySet()) {
                            Float value = preRatiosAddWork.get(key);
                            RatioPair rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(value == null ? 0 : value);
                            newRatiosAddWork.put(key, rp);
                        }
                    }
                    if (preRatiosAdd != null) {
                        for (Integer key : preRatiosAdd.keySet()) {
                            Float value = preRatiosAdd.get(key);
                            RatioPair rp = new RatioPair();
                            rp.setRatio(isRatioPair);
                            rp.setValue(value == null ? 0 : value);
                            newRatiosAdd.put(key, rp);
                        }
                    }
                    // This service's working pairs go in last, replacing any converted entry for
                    // its id. The maps hold these same pair objects, not copies.
                    newRatios.put(service.getId(), mRatioPair);
                    newRatiosEx.put(service.getId(), mRatioPairEx);
                    newRatiosCond.put(service.getId(), mRatioPairCond);
                    newRatiosTemp.put(service.getId(), mRatioPairTemp);
                    newRatiosAddWork.put(service.getId(), mRatioPairAddWork);
                    newRatiosAdd.put(service.getId(), mRatioPairAdd);
                    // The type and all six pair maps are replaced together. The float maps of the
                    // old type are not cleared here.
                    deduct.setType(mDeductType);
                    deduct.setPerServiceRatioPairDeduct(newRatios);
                    deduct.setPerServiceRatioPairDeductEx(newRatiosEx);
                    deduct.setPerServiceRatioPairDeductCond(newRatiosCond);
                    deduct.setPerServiceRatioPairDeductTemp(newRatiosTemp);
                    deduct.setPerServiceRatioPairDeductAddWork(newRatiosAddWork);
                    deduct.setPerServiceRatioPairDeductAdd(newRatiosAdd);
                } else if (deduct.getType() == DeductType.FIXED_DEDUCT_PER_SERVICE) {
                    HashMap<Integer, Float> ratios = deduct.getPerServiceFixedDeduct();
                    HashMap<Integer, Float> ratiosEx = deduct.getPerServiceFixedDeductEx();
                    HashMap<Integer, Float> ratiosCond = deduct.getPerServiceFixedDeductCond();
                    HashMap<Integer, Float> ratiosTemp = deduct.getPerServiceFixedDeductTemp();
                    HashMap<Integer, Float> ratiosAddWork = deduct.getPerServiceFixedDeductAddWork();
                    HashMap<Integer, Float> ratiosAdd = deduct.getPerServiceFixedDeductAdd();
                    // Base and Ex are created together when the base map is missing. If the base
                    // map exists, the Ex map is used as returned.
                    if (ratios == null) {
                        ratios = new HashMap<>();
                        deduct.setPerServiceFixedDeduct(ratios);
                        ratiosEx = new HashMap<>();
                        deduct.setPerServiceFixedDeductEx(ratiosEx);
                    }
                    if (ratiosCond == null) {
                        ratiosCond = new HashMap<>();
                        deduct.setPerServiceFixedDeductCond(ratiosCond);
                    }
                    if (ratiosTemp == null) {
                        ratiosTemp = new HashMap<>();
                        deduct.setPerServiceFixedDeductTemp(ratiosTemp);
                    }
                    if (ratiosAddWork == null) {
                        ratiosAddWork = new HashMap<>();
                        deduct.setPerServiceFixedDeductAddWork(ratiosAddWork);
                    }
                    if (ratiosAdd == null) {
                        ratiosAdd = new HashMap<>();
                        deduct.setPerServiceFixedDeductAdd(ratiosAdd);
                    }
                    // put replaces any previous value for this service id. Only the float value is
                    // stored, while the ratio flag is implied by the type.
                    ratios.put(service.getId(), mRatioPair.getValue());
                    ratiosEx.put(service.getId(), mRatioPairEx.getValue());
                    ratiosCond.put(service.getId(), mRatioPairCond.getValue());
                    ratiosTemp.put(service.getId(), mRatioPairTemp.getValue());
                    ratiosAddWork.put(service.getId(), mRatioPairAddWork.getValue());
                    ratiosAdd.put(service.getId(), mRatioPairAdd.getValue());
                } else if (deduct.getType() == DeductType.RATIO_DEDUCT_PER_SERVICE) {
                    // Same type and ratios: missing maps are created and attached just as in the
                    // fixed branch, then the six values are written.
                    HashMap<Integer, Float> ratios = deduct.getPerServiceRatioDeduct();
                    HashMap<Integer, Float> ratiosEx = deduct.getPerServiceRatioDeductEx();
                    HashMap<Integer, Float> ratiosCond = deduct.getPerServiceRatioDeductCond();
                    HashMap<Integer, Float> ratiosTemp = deduct.getPerServiceRatioDeductTemp();
                    HashMap<Integer, Float> ratiosAddWork = deduct.getPerServiceRatioDeductAddWork();
                    HashMap<Integer, Float> ratiosAdd = deduct.getPerServiceRatioDeductAdd();
                    if (ratios == null) {
                        ratios = new HashMap<>();
                        deduct.setPerServiceRatioDeduct(ratios);
                        ratiosEx = new HashMap<>();
                        deduct.setPerServiceRatioDeductEx(ratiosEx);
                    }
                    if (ratiosCond == null) {
                        ratiosCond = new HashMap<>();
                        deduct.setPerServiceRatioDeductCond(ratiosCond);
                    }
                    if (ratiosTemp == null) {
                        ratiosTemp = new HashMap<>();
                        deduct.setPerServiceRatioDeductTemp(ratiosTemp);
                    }
                    if (ratiosAddWork == null) {
                        ratiosAddWork = new HashMap<>();
                        deduct.setPerServiceRatioDeductAddWork(ratiosAddWork);
                    }
                    if (ratiosAdd == null) {
                        ratiosAdd = new HashMap<>();
                        deduct.setPerServiceRatioDeductAdd(ratiosAdd);
                    }

                    // The plain ratio values are stored. The cap on confirm has already kept them
                    // at or below 100.
                    ratios.put(service.getId(), mRatioPair.getValue());
                    ratiosEx.put(service.getId(), mRatioPairEx.getValue());
                    ratiosCond.put(service.getId(), mRatioPairCond.getValue());
                    ratiosTemp.put(service.getId(), mRatioPairTemp.getValue());
                    ratiosAddWork.put(service.getId(), mRatioPairAddWork.getValue());
                    ratiosAdd.put(service.getId(), mRatioPairAdd.getValue());
                } else {
                    // The RatioPair type is also the fallback for any other type, since this
                    // branch is not guarded by a type check. Each field keeps its own flag.
                    HashMap<Integer, RatioPair> ratios = deduct.getPerServiceRatioPairDeduct();
                    HashMap<Integer, RatioPair> ratiosEx = deduct.getPerServiceRatioPairDeductEx();
                    HashMap<Integer, RatioPair> ratiosCond = deduct.getPerServiceRatioPairDeductCond();
                    HashMap<Integer, RatioPair> ratiosTemp = deduct.getPerServiceRatioPairDeductTemp();
                    HashMap<Integer, RatioPair> ratiosAddWork = deduct.getPerServiceRatioPairDeductAddWork();
                    HashMap<Integer, RatioPair> ratiosAdd = deduct.getPerServiceRatioPairDeductAdd();

                    if (ratios == null) {
                        ratios = new HashMap<>();
                        deduct.setPerServiceRatioPairDeduct(ratios);
                        ratiosEx = new HashMap<>();
                        deduct.setPerServiceRatioPairDeductEx(ratiosEx);
                    }
                    if (ratiosCond == null) {
                        ratiosCond = new HashMap<>();
                        deduct.setPerServiceRatioPairDeductCond(ratiosCond);
                    }
                    if (ratiosTemp == null) {
                        ratiosTemp = new HashMap<>();
                        deduct.setPerServiceRatioPairDeductTemp(ratiosTemp);
                    }
                    if (ratiosAddWork == null) {
                        ratiosAddWork = new HashMap<>();
                        deduct.setPerServiceRatioPairDeductAddWork(ratiosAddWork);
                    }
                    if (ratiosAdd == null) {
                        ratiosAdd = new HashMap<>();
                        deduct.setPerServiceRatioPairDeductAdd(ratiosAdd);
                    }
                    // The working pairs are stored by reference, so each map entry is the same
                    // object the editor was changing.
                    ratios.put(service.getId(), mRatioPair);
                    ratiosEx.put(service.getId(), mRatioPairEx);
                    ratiosCond.put(service.getId(), mRatioPairCond);
                    ratiosTemp.put(service.getId(), mRatioPairTemp);
                    ratiosAddWork.put(service.getId(), mRatioPairAddWork);
                    ratiosAdd.put(service.getId(), mRatioPairAdd);
                }
                // The editor closes after saving. The service list above works on the same Deduct,
                // so it reads the updated maps when it next fills its rows.
                mActivity.back();
            }

            @Override
            public String getPromptText() {
                // Text for the nested editor screen. It differs from the list screen's text.
                return "提成设置界面";
            }
        });
    }
}
