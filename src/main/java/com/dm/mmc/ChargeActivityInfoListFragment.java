/*
 * Builds the list screen for adding, editing or viewing a charge activity, which is either a
 * stored-value top-up or a counts card made of service entries. The constructors set the operation
 * mode, and the edit constructor seeds the editable fields from a copy of the given activity.
 * fillListView first waits for the customer grade list, then renders one row per field. Clicks on
 * those rows open input dialogs or sub-screens that update the fields and mark the screen as
 * changed. The confirm rows check the input and post a create or update request; on success the
 * local PreferenceCache is updated and the screen goes back or notifies the handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.enumerate.CustomerTerm;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class ChargeActivityInfoListFragment extends CommonInfoListFragment {

    /**
     * In edit mode this is the copy made by MMCUtil.copyObject, so the caller's object is
     * untouched; updateChargeActivity passes it to MMCUtil.checkAndAdd with each field and writes
     * the edits into it after the server accepts. In add mode it is a fresh ChargeActivity.
     */
    private final ChargeActivity activity;
    /**
     * Filled once by initializeGradeList and read by getSafeGradeName to show the current name for
     * gradeId.
     */
    private final List<CustomerGrade> gradeList = new ArrayList<>();
    /**
     * Chooses the counts-card layout: the charge value is then the sum of the service entries'
     * totals, and the give value is forced to 0.
     */
    private final boolean isCountsActivity;
    /**
     * Set by initializeGradeList; until then fillListView only starts loading and renders nothing.
     */
    private boolean isInitialized = false;
    /**
     * This fragment's own list, filled with the entries of the activity passed in, so adding or
     * removing entries does not change that activity's list; the entries themselves are the same
     * objects.
     */
    private final List<OnceCardInfo> onceCardInfoList = new ArrayList<>();

    private String name;  //充值活动名称
    /**
     * 0 means the activity applies to all grades, shown as "全部".
     */
    private int gradeId; //顾客等级
    private String gradeName;
    private float chargeValue;   //充值金额
    private float giveValue;    // 增加金额
    private float chargeCommission;  //充值提成金额
    private float createCommission; // 办卡提成金额
    private String remark;  // 备注
    /**
     * null or CustomerTerm.NONE means no extension; otherwise term counts months or days, as
     * getExtendPeriodDes shows.
     */
    private CustomerTerm termType;
    private long term;


    /**
     * Add mode for a stored-value activity; all fields start at their Java defaults.
     */
    public ChargeActivityInfoListFragment(CommonListActivity mActivity) {
        super(mActivity);
        operate = InfoOperate.ADD;

        activity = new ChargeActivity();
        isCountsActivity = false;
    }

    /**
     * Add mode where the caller picks the stored-value or the counts-card layout.
     */
    public ChargeActivityInfoListFragment(CommonListActivity mActivity, boolean isCountsActivity) {
        super(mActivity);
        operate = InfoOperate.ADD;
        activity = new ChargeActivity();
        this.isCountsActivity = isCountsActivity;
    }

    /**
     * Edit or view mode. The fields are loaded from the copy so that the update can later be
     * compared against the values the screen started with.
     */
    public ChargeActivityInfoListFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler handler,
                                          ChargeActivity activity,
                                          InfoOperate operate) {
        super(mActivity, handler);
        this.operate = operate;
        this.activity = MMCUtil.copyObject(activity, ChargeActivity.class);
        // Reads from the argument rather than the copy, so the entries are the caller's objects.
        this.onceCardInfoList.addAll(activity.getGiveCounts());
        isCountsActivity = activity.isCountsRecharge();
        name = this.activity.getName();
        gradeId = this.activity.getGradeId();
        gradeName = this.activity.getGradeName();
        chargeValue = this.activity.getChargeValue();
        giveValue = this.activity.getAddValue();
        chargeCommission = this.activity.getCommission_money();
        createCommission = this.activity.getCard_commission_money();
        remark = this.activity.getRemark();
        termType = this.activity.getTermType();
        term = this.activity.getTerm();
    }


    @Override
    public void fillListView(List<ListItem> list) {
        // The first call starts loading and leaves the list empty; initializeGradeList ends by
        // calling refreshListView, which calls back here once isInitialized is true.
        if (!isInitialized) {
            initializeGradeList(true);
            return;
        }

        // The two layouts order the rows differently; the counts layout has no give-value row and
        // puts the service entries before the purchase amount.
        if (isCountsActivity) {
            list.add(new MmcListItem(R.string.counts_card_type, mActivity, getSafeGradeName()));
            list.add(new MmcListItem(R.string.chargeactivityname, mActivity, name));
            list.add(new MmcListItem(R.string.extendperiod, mActivity, getExtendPeriodDes()));
            // The service-add row and its editing only make sense when the screen is editable, so
            // CHECK and SET modes do not get it.
            if (operate == InfoOperate.UPDATE || operate == InfoOperate.ADD) {
                list.add(new MmcListItem(R.string.counts_card_service_add, mActivity));
            }
            for (OnceCardInfo item : onceCardInfoList) {
                list.add(new RechargeCountsItem(item, true));
            }
            // getSafeChargeValue also recomputes chargeValue from the service entries here, so
            // this row always shows the current total.
            list.add(new MmcListItem(R.string.chargevalue, "购买金额", getSafeChargeValue()));

            list.add(new MmcListItem(R.string.chargecommission, mActivity,getRechargeCommissionDisplay()));
            list.add(new MmcListItem(R.string.create_card_commission, mActivity, getOpenCardCommissionDisplay()));
            list.add(new MmcListItem(R.string.remark, mActivity, remark));
        } else {
            list.add(new MmcListItem(R.string.counts_card_type, mActivity, getSafeGradeName()));
            list.add(new MmcListItem(R.string.chargevalue, mActivity, getSafeChargeValue()));
            list.add(new MmcListItem(R.string.addvalue, mActivity, getSafeGiveValue()));
            list.add(new MmcListItem(R.string.chargecommission, mActivity, getRechargeCommissionDisplay()));
            list.add(new MmcListItem(R.string.create_card_commission, mActivity, getOpenCardCommissionDisplay()));
            list.add(new MmcListItem(R.string.chargeactivityname, mActivity, name));
            list.add(new MmcListItem(R.string.extendperiod, mActivity, getExtendPeriodDes()));
            list.add(new MmcListItem(R.string.remark, mActivity, remark));

            if (operate == InfoOperate.UPDATE || operate == InfoOperate.ADD) {
                list.add(new MmcListItem(R.string.counts_card_service_add, mActivity, mActivity.getString(R.string.description_charge_activity_add_service)));
            }
            for (OnceCardInfo item : onceCardInfoList) {
                list.add(new RechargeCountsItem(item, false));
            }
        }
        // 添加确定修改
        if (operate == InfoOperate.ADD) {
            list.add(new CmdListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            list.add(new CmdListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    /**
     * isRetry is true on the first call. If the cache holds no grade list, the grades are synced
     * once and this method runs again with false, so a second null continues with an empty list
     * instead of looping. Stale services are reloaded before the list is refreshed, because the
     * service entries and the entry editor read ServiceMemcache.
     */
    private void initializeGradeList(boolean isRetry) {
        List<CustomerGrade> gradeList = PreferenceCache.getCustomerGradeList();
        if (gradeList == null && isRetry) {
            MMCUtil.syncCustomerGrades(this, __ -> initializeGradeList(false));
            return;
        }

        if (!Fusion.isEmpty(gradeList)) {
            this.gradeList.addAll(gradeList);
        }

        isInitialized = true;

        if (ServiceMemcache.getInstance().needToUpdateData()) {
            ServiceMemcache.getInstance().reloadServices(this::refreshListView);
        } else {
            refreshListView();
        }
    }


    /**
     * Rebuilds the default "充X送Y" part of the name, and only when both amounts are positive. When
     * the helper gives "100" and "20", a null name becomes "充100送20", and "VIP 充50送5" becomes "VIP
     * 充100送20" because replaceFirst swaps the first digits-only match. A name without such a match
     * stays the same.
     */
    private void nameFormat() {

        if (chargeValue > 0 && giveValue > 0) {
            String name = String.format("充%s送%s", MMCUtil.getFloatToStr(chargeValue), MMCUtil.getFloatToStr(giveValue));
            if (this.name == null) {
                this.name = name;
            } else {
                this.name = this.name.replaceFirst("充\\d+送\\d+", name);
            }

            // Updates the text of the matching row in place, so the new name shows without
            // rebuilding the list.
            for (ListItem item : mActivity.getListItems()) {
                if (item instanceof CmdListItem) {
                    if (((CmdListItem) item).cmdStrId == R.string.chargeactivityname) {
                        ((CmdListItem) item).cmdDes = this.name;
                    }
                }
            }
        }
    }

    /**
     * Numeric keyboard that also allows a decimal point, used for the commission inputs.
     */
    private int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {

        // View mode is read-only, so every row click is ignored.
        if (operate == InfoOperate.CHECK) {
            return;
        }

        switch (cmdItem.cmdStrId) {
            case R.string.chargeactivityname:
                MmcInputDialog.openInput(this, "请输入充值活动名称", name, InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator,
                        inputContent -> {
                            // changed is set only when the text really differs; this flag lets the
                            // update confirm skip the request when nothing changed.
                            setChanged(!inputContent.equals(name));
                            name = inputContent;
                            cmdItem.cmdDes = inputContent;
                            refreshModel();
                            MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.chargevalue:
                // For counts cards the amount is not typed in; it comes from reCalTotalCostValue
                // summing the service entries.
                if (isCountsActivity) {
                    MMCUtil.syncForcePrompt("次卡充值活动的购买金额无法直接配置，添加服务项目后将自动计算购买金额。");
                    return;
                } else {
                    MmcInputDialog.openInput(this, "请输入充值金额",
                            MMCUtil.getFloatToStr(chargeValue),
                            InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER,
                            MMCUtil.getNumberInputValidator(),
                            inputContent -> {
                                float price = Float.parseFloat(inputContent);
                                setChanged(chargeValue == price ? false : true);
                                chargeValue = price;
                                // Runs after the new amount is stored, so the default name
                                // reflects it.
                                nameFormat();
                                cmdItem.cmdDes = getSafeChargeValue();
                                refreshModel();
                                MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                            });
                }
                break;
            case R.string.addvalue:
                MmcInputDialog.openInput(this, "请输入赠送金额",
                        MMCUtil.getFloatToStr(giveValue),
                        InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER,
                        MMCUtil.getNumberInputValidator(),
                        inputContent -> {
                            float price = Float.parseFloat(inputContent);
                            setChanged(giveValue == price ? false : true);
                            giveValue = price;
                            nameFormat();
                            cmdItem.cmdDes = getSafeGiveValue();
                            refreshModel();
                            MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.chargecommission:

                // String.valueOf gives text such as "5.0" for 5f as the starting value, unlike the
                // getFloatToStr call used for the amounts.
                MmcInputDialog.openInput(this, "请输入提成金额",
                        String.valueOf(chargeCommission),
                        getInputType(), MMCUtil.getNumberInputValidator(),
                        input -> {
                            float inputValue = Float.parseFloat(input);
                            setChanged(!(inputValue == chargeCommission));
                            chargeCommission = inputValue;
                            cmdItem.cmdDes = getRechargeCommissionDisplay();
                            refreshModel();
                            MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.create_card_commission:
                MmcInputDialog.openInput(this, "请输入提成金额", String.valueOf(createCommission),
                        getInputType(),
                        MMCUtil.getNumberInputValidator(),
                        input -> {
                            float inputValue = Float.parseFloat(input);
                            setChanged(!(inputValue == createCommission));
                            createCommission = inputValue;
                            cmdItem.cmdDes = getOpenCardCommissionDisplay();
                            refreshModel();
                            MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                        });
                break;
            case R.string.extendperiod:
                // The selector callback records the term type and length and returns; the row text
                // is rebuilt from these fields by getExtendPeriodDes.
                mActivity.enter(new ValidityDateSeletor(mActivity, ValidityDateSeletor.Usefor.CHARGEACTIVITY,
                        object -> {
                            setChanged(true);
                            ValidityDateSeletor.ValidityDate date = (ValidityDateSeletor.ValidityDate) object;
                            termType = date.getCustomerTerm();
                            term = date.getValue();
                            mActivity.back();
                        }));
                break;
            case R.string.remark:
                MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null,
                        inputContent -> {
                            setChanged(!inputContent.equals(remark));
                            remark = inputContent;
                            cmdItem.cmdDes = inputContent;
                            refreshModel();
                            MMCUtil.syncPrompt(cmdItem.getCommonSpeakString(mActivity));
                        });
                break;
            // Checks run in order: a non-empty name, a charge value that is not negative, then
            // some actual content. The first failure prompts the user and stops.
            case R.string.confirmadd:

                if (Fusion.isEmpty(name)) {
                    MMCUtil.syncForcePrompt("充值活动名称不能为空,请输入充值活动名称");
                    return;
                }

                // Only negative values are rejected here; 0 passes and is caught by
                // isRechargeContentEmpty only when there is no give value and no service entry.
                if (chargeValue < 0) {
                    MMCUtil.syncForcePrompt("充值金额不能为空,请输入充值金额");
                    return;
                }

                if (isRechargeContentEmpty()) {
                    MMCUtil.syncPrompt("该充值活动没有实际的充值内容，请重新输入！");
                    return;
                }

                addChargeActivity();
                return;
            // Builds an activity with only a name, a charge value and, when positive, a give
            // value, and hands it to the handler instead of posting it. The name "充{0}送{1}" is
            // filled by MessageFormat with chargeValue and the text from MMCUtil.getFloatStr.
            case R.string.confirm:

                if (chargeValue < 0) {
                    MMCUtil.syncForcePrompt("充值金额不能为空,请输入充值金额");
                    return;
                }

                if (checkCountsDataError()) {
                    return;
                }

                if (isRechargeContentEmpty()) {
                    MMCUtil.syncPrompt("该充值活动没有实际的充值内容，请重新输入！");
                    return;
                }

                ChargeActivity activity = new ChargeActivity();
                String defaultName = MessageFormat.format("充{0}送{1}", chargeValue, MMCUtil.getFloatStr(giveValue));

                activity.setName(defaultName);
                activity.setItem(defaultName);
                activity.setChargeValue(chargeValue);

                // addValue is set only when positive, so 0 or a negative value leaves the entity's
                // default.
                if (giveValue > 0) {
                    activity.setAddValue(giveValue);
                }

                handler.onRefreshRequest(activity);

                return;
            // With no edits the screen shows the success prompt and goes back without sending a
            // request; the counts-card check runs first either way.
            case R.string.confirmupdate:
                if (checkCountsDataError()) {
                    return;
                }
                if (!changed) {
                    MMCUtil.syncForcePrompt("修改成功");
                    mActivity.back();
                    return;
                }
                updateChargeActivity();
                return;
            case R.string.counts_card_type:
                // The picker skips grades with recharge disabled and grades of the other card
                // kind: stored-value grades for counts activities, counts-card grades otherwise.
                int usefor = CustomerGradeManagerLisFragment.SELECT_TYPE_USE_NONE | CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_DISABLE_RECHARGE;
                if (isCountsActivity) {
                    usefor |= CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_STORED_CARD;
                } else {
                    usefor |= CustomerGradeManagerLisFragment.SELECT_TYPE_IGNORE_COUNTS_CARD;
                }

                mActivity.enter(new CustomerGradeManagerLisFragment(mActivity, usefor,
                        data -> {
                            mActivity.back();
                            // Any result that is not a CustomerGrade is taken as "all grades",
                            // which is stored as id 0.
                            if (data instanceof CustomerGrade) {
                                CustomerGrade grade = (CustomerGrade) data;
                                gradeId = grade.getId();
                                gradeName = grade.getName();
                            } else {
                                gradeId = 0;
                                gradeName = "全部";
                            }
                            changed = true;
                            refreshListView();
                        }));

                break;
            case R.string.counts_card_service_add:
                enterCountsEditor(null);
                break;
        }
    }

    /**
     * info is null when adding a service entry and is the existing entry when editing one. Stale
     * services are reloaded first and the method runs again, so the editor always gets current
     * data. Counts cards use the total-value mode and ignore the validity setting; stored-value
     * activities ignore the money amount.
     */
    private void enterCountsEditor(final OnceCardInfo info) {
        if (ServiceMemcache.getInstance().needToUpdateData()) {
            ServiceMemcache.getInstance().reloadServices(()->{
                enterCountsEditor(info);
            });
            return;
        }
        int modifyMode;

        if (isCountsActivity) {
            modifyMode = CustomerGradeServiceAddModifyListFragment.IGNORE_EFFECT | CustomerGradeServiceAddModifyListFragment.USE_TOTAL_VALUE;
        } else {
            modifyMode = CustomerGradeServiceAddModifyListFragment.IGNORE_MONEY;
        }

        // The ids already used by entries are passed to the editor along with the entry being
        // edited.
        mActivity.enter(new CustomerGradeServiceAddModifyListFragment(mActivity, getUsedServiceId(), info,
                0, modifyMode, result -> {
            changed = true;
            // The old entry is removed before the result is added, so an edit replaces it. A
            // result that is not a OnceCardInfo leaves the edited entry removed and does not go
            // back.
            if (info != null) {
                onceCardInfoList.remove(info);
            }
            if (result instanceof OnceCardInfo) {
                onceCardInfoList.add((OnceCardInfo) result);
                mActivity.back();
            }
            refreshListView();
        }));
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        // Service entries can be opened only while adding or updating.
        if (operate != InfoOperate.UPDATE && operate != InfoOperate.ADD) {
            return;
        }

        if (listItem instanceof RechargeCountsItem) {
            enterCountsEditor(((RechargeCountsItem) listItem).data);
        }

    }

    /**
     * A set, so two entries with the same service id count once.
     */
    private Set<Integer> getUsedServiceId() {
        Set<Integer> result = new HashSet<>();
        for (OnceCardInfo item : onceCardInfoList) {
            result.add(item.getServiceId());
        }

        return result;
    }

    /**
     * SET mode has its own prompt; any other mode not listed gives null.
     */
    @Override
    public String getPromptText() {
        if (operate == InfoOperate.ADD) {
            return "充值活动添加界面";
        }else if(operate == InfoOperate.UPDATE){
            return "充值活动修改界面";
        } else if (operate == InfoOperate.CHECK) {
            return "充值活动查看界面";
        } else if (operate == InfoOperate.SET) {
            return "直充金额输入界面";
        } else {
            return null;
        }
    }

    /**
     * Returns true after prompting when a counts card has no service entries, so the caller can
     * stop.
     */
    private boolean checkCountsDataError() {
        if (isCountsActivity && onceCardInfoList.size() == 0) {
            MMCUtil.syncForcePrompt("次卡充值活动的次数内容不允许为空！");
            return true;
        }
        return false;
    }

    /**
     * Builds a new entity from the fields. The give value and both commissions are set only when
     * positive, and the entity keeps a reference to this fragment's entry list rather than a copy.
     */
    private void addChargeActivity() {
        ChargeActivity activity = new ChargeActivity();
        if (giveValue > 0) {
            activity.setAddValue(giveValue);
        }
        activity.setChargeValue(chargeValue);
        activity.setName(name);
        activity.setRemark(remark);
        activity.setTermType(termType);
        activity.setTerm(term);
        activity.setGradeId(gradeId);
        activity.setGradeName(gradeName);
        activity.setGiveCounts(onceCardInfoList);
        activity.setCountsRecharge(isCountsActivity);

        if (chargeCommission > 0) {
            activity.setCommission_money(chargeCommission);
        }

        if (createCommission > 0) {
            activity.setCard_commission_money(createCommission);
        }

        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "添加充值活动");
        // The whole entity travels as a JSON header, with a separate flag for the counts-card
        // kind.
        dialog.setHeader("chargeactivity", activity.toJSONString());
        dialog.setHeader("onceCard", isCountsActivity ? "true" : "false");
        dialog.request(MMCUtil.getUrl("api/chargeactivity/create.do"),
                new DefaultIAsyncPostTask(activity, true) {
                    @Override
                    public void onUpdate() {
                        // Runs after the create request succeeds; the new entity is added to the
                        // local cache before going back.
                        PreferenceCache.addChargeActivity(activity);
                        mActivity.back();
                    }
                });
    }

    /**
     * Each field goes to MMCUtil.checkAndAdd together with the copy loaded at construction and its
     * header key. The entry list and the counts-card flag are always sent.
     */
    private void updateChargeActivity() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改充值活动");
        dialog.setHeader("id", String.valueOf(this.activity.getId()));
        MMCUtil.checkAndAdd(dialog, this.activity, name, "name");
        MMCUtil.checkAndAdd(dialog, this.activity, chargeValue, "chargevalue");
        MMCUtil.checkAndAdd(dialog, this.activity, giveValue, "addvalue");
        MMCUtil.checkAndAdd(dialog, this.activity, remark, "remark");
        MMCUtil.checkAndAdd(dialog, this.activity, gradeId, "gradeid");
        MMCUtil.checkAndAdd(dialog, this.activity, chargeCommission, "commission_money");
        MMCUtil.checkAndAdd(dialog, this.activity, createCommission, "card_commission_money");
        dialog.setHeader("addOnceCardInfos", OnceCardInfo.toListJsonString(onceCardInfoList));
        dialog.setHeader("onceCard", isCountsActivity ? "true" : "false");
        // Term headers are sent only when a term type is set and either the type or the length
        // differs from the loaded copy.
        if (termType != null &&
                (this.activity.getTermType() != termType || this.activity.getTerm() != term)) {
            dialog.setHeader("field", this.termType.name());
            dialog.setHeader("term", String.valueOf(term));
        }
        // activity here is the field, the copy from the constructor, and its id was sent in the
        // "id" header above.
        dialog.request(MMCUtil.getUrl("api/chargeactivity/update.do"), new DefaultIAsyncPostTask(activity, false) {
            @Override
            public void onUpdate() {
                // Runs only after the server accepts. Changes are written into the local copy, and
                // the cache is updated from it.
                activity.setName(name);
                activity.setChargeValue(chargeValue);  //充值金额
                activity.setAddValue(giveValue);   //赠送金额
                activity.setRemark(remark); // 备注
                activity.setTermType(termType);  //延长周期
                activity.setTerm(term); //延长多久
                activity.setGradeId(gradeId);
                activity.setGradeName(gradeName);
                activity.setGiveCounts(onceCardInfoList);
                activity.setCountsRecharge(isCountsActivity);
                activity.setCommission_money(chargeCommission);
                activity.setCard_commission_money(createCommission);
                PreferenceCache.updateChargeActivity(activity);
                // With a handler the caller decides what to do next; without one the screen just
                // goes back.
                if (handler != null) {
                    handler.onRefreshRequest(activity);
                } else {
                    mActivity.back();
                }
            }
        });
    }

    /**
     * Example: MONTH with term 3 gives "延期3个月". Any CustomerTerm other than NONE, MONTH or DAY
     * returns null, so the row shows no value.
     */
    private String getExtendPeriodDes() {
        if (termType == null || termType == CustomerTerm.NONE) {
            return "不延期";
        } else if (termType == CustomerTerm.MONTH) {
            return "延期" + term + "个月";
        } else if (termType == CustomerTerm.DAY) {
            return "延期" + term + "天";
        } else {
            return null;
        }
    }

    /**
     * Only counts cards derive the amount. Entries with totals 200 and 150 give chargeValue 350;
     * with no entries it is 0.
     */
    private void reCalTotalCostValue() {
        if (isCountsActivity) {
            chargeValue = 0f;
            for (OnceCardInfo info : onceCardInfoList) {
                chargeValue += info.getTotalCost();
            }
        }
    }

    /**
     * One row per service entry. For counts cards the description shows the total price, otherwise
     * the number of valid days. The %d format requires both getters to return integer types, or
     * String.format throws.
     */
    private static class RechargeCountsItem extends BeanListItem {

        final OnceCardInfo data;
        final boolean isCountsActivity;

        RechargeCountsItem(OnceCardInfo data, boolean isCountsActivity) {
            this.data = data;
            this.isCountsActivity = isCountsActivity;
        }

        @Override
        public String getItem() {
            return data.getItem();
        }

        @Override
        public String getDescription() {
            return String.format(Locale.CHINA, isCountsActivity ? "总价：%d元" : "有效天数：%d天", isCountsActivity ? data.getTotalCost() : data.getEffectiveDay());
        }
    }


    /**
     * Looks the name up in the cached grades so a renamed grade shows its current name. If the
     * grade is not in the list, for example because the sync gave nothing, it falls back to the
     * stored gradeName.
     */
    private String getSafeGradeName() {
        if(gradeId == 0){
            return "全部";
        }
        for (CustomerGrade info : gradeList) {
            if (info.getId() == gradeId) {
                return info.getName();
            }
        }
        return gradeName;
    }

    /**
     * For counts cards this also overwrites chargeValue, so any later read of the field sees the
     * computed total.
     */
    private String getSafeChargeValue() {
        if (isCountsActivity) {
            reCalTotalCostValue();
        }
        return MMCUtil.getFloatToStr(chargeValue) + "元";
    }

    /**
     * For counts cards this resets giveValue to 0, so the value is stored as well as displayed;
     * the later content check and save then use 0.
     */
    private String getSafeGiveValue() {
        if (isCountsActivity) {
            giveValue = 0f;
        }
        return MMCUtil.getFloatToStr(giveValue) + "元";
    }

    /**
     * Example: charge 0 and give 0 with no entries gives true; any entry, or a positive sum, gives
     * false.
     */
    private boolean isRechargeContentEmpty() {
        return chargeValue + giveValue <= 0f && onceCardInfoList.isEmpty();
    }
    /**
     * A zero commission shows as null, so the row shows no amount rather than "0元".
     */
    private String getRechargeCommissionDisplay() {
        return this.chargeCommission == 0 ? null : MMCUtil.getFloatToStr(this.chargeCommission) + "元";
    }
    private String getOpenCardCommissionDisplay() {
        return this.createCommission == 0 ? null : MMCUtil.getFloatToStr(this.createCommission) + "元";
    }
}
