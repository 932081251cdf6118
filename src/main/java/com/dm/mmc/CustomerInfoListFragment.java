package com.dm.mmc;

import android.os.Handler;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.customer.CustomerOldCardToNewFragment;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.MemberState;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.support.CriteriaUtil;
import com.dm.ui.activity.DMFragmentActivity;

import java.util.List;

/**
 * One member's details in the list UI. ADD opens a new card (customer/create.do), CHECK shows a
 * member, UPDATE edits one (customer/update.do), and QUERY takes a card number, name or phone
 * number and looks the member up exactly.
 */
public class CustomerInfoListFragment extends CommonInfoListFragment {

    private final Customer customer;

    /**
     * Validity chosen for a new card; FOREVER until the user picks another.
     */
    private ValidityDateSeletor.ValidityDate validityDate;

    /**
     * Plain password typed for a new card; only its digest is sent.
     */
    private String password;

    public CustomerInfoListFragment(CommonListActivity activity) {
        this(activity, new Customer(), InfoOperate.ADD);
    }

    public CustomerInfoListFragment(CommonListActivity activity, InfoOperate operate) {
        this(activity, new Customer(), operate);
    }

    public CustomerInfoListFragment(CommonListActivity activity, Customer customer, InfoOperate operate) {
        super(activity, operate);
        this.customer = customer;
        if (operate == InfoOperate.ADD) {
            validityDate = new ValidityDateSeletor.ValidityDate(activity);
            // With automatic card numbers on, the new card takes the number after the last one
            // created.
            String autoCalcCardNo = PreferenceCache.getStoreOption(Option.AUTO_CALC_CARDNO);
            if (customer.getSerial() == null && Boolean.parseBoolean(autoCalcCardNo)) {
                String lastCardNo = PreferenceCache.getStoreOption(Option.LAST_NEW_CARDNO);
                customer.setSerial(MMCUtil.StringAddOne(lastCardNo));
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (operate == InfoOperate.ADD && customer.getId() > 0 && mActivity instanceof DMFragmentActivity
                && ((DMFragmentActivity) mActivity).needBack) {
            // Shown again after the save: the recharge was left without recharging, so the form leaves too.
            new Handler().postDelayed(mActivity::back, 100);
            return;
        }
        if (operate == InfoOperate.QUERY) {
            listModel.add(new MmcListItem(R.string.cardid, mActivity, customer.getSerial()));
            listModel.add(new MmcListItem(R.string.customername, mActivity, customer.getName()));
            listModel.add(new MmcListItem(R.string.phone_number, mActivity, customer.getTel()));
            listModel.add(new MmcListItem(R.string.query, mActivity));
            return;
        }
        if (operate == InfoOperate.ADD && customer.getGrade() == null) {
            // The default grade may still be loading; the list is filled again once it arrives.
            customer.setGrade(initDefaultCustomerGrade(this, false));
        }
        listModel.add(new MmcListItem(R.string.cardid, mActivity, customer.getSerial()));
        listModel.add(new MmcListItem(R.string.customername, mActivity, customer.getName()));
        listModel.add(new MmcListItem(R.string.phone_number, mActivity, customer.getTel()));
        listModel.add(new MmcListItem(R.string.grade_type, mActivity,
                customer.getGrade() == null ? null : customer.getGrade().getName()));
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.validityperiod, mActivity, validityDate.getDescription()));
            listModel.add(new MmcListItem(R.string.password, mActivity, Fusion.isEmpty(password) ? null : "已设置"));
        } else {
            listModel.add(new MmcListItem(R.string.periodvalidity, mActivity,
                    customer.getVdate() == null ? mActivity.getString(R.string.indefinite)
                            : MMCUtil.getCommonDateFormat(customer.getVdate())));
        }
        listModel.add(new MmcListItem(R.string.organization, mActivity, customer.getOrganization()));
        listModel.add(new MmcListItem(R.string.homeaddress, mActivity, customer.getAddress()));
        listModel.add(new MmcListItem(R.string.remark, mActivity, customer.getRemark()));
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity));
        }
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // CHECK is read-only.
        if (operate == InfoOperate.CHECK) {
            return;
        }
        switch (item.cmdStrId) {
            case R.string.cardid:
                input(item, "请输入会员卡号", customer.getSerial(), InputType.TYPE_CLASS_NUMBER,
                        MmcInputDialog.DefaultValidator, customer::setSerial);
                break;
            case R.string.customername:
                input(item, "请输入会员姓名", customer.getName(), InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator, customer::setName);
                break;
            case R.string.phone_number:
                input(item, "请输入会员电话", customer.getTel(), InputType.TYPE_CLASS_PHONE,
                        operate == InfoOperate.QUERY ? MmcInputDialog.DefaultValidator : MMCUtil.getPhoneInputValidator(),
                        customer::setTel);
                break;
            case R.string.organization:
                input(item, "请输入单位名称", customer.getOrganization(), InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator, customer::setOrganization);
                break;
            case R.string.homeaddress:
                input(item, "请输入家庭住址", customer.getAddress(), InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator, customer::setAddress);
                break;
            case R.string.remark:
                input(item, "请输入备注", customer.getRemark(), InputType.TYPE_CLASS_TEXT,
                        MmcInputDialog.DefaultValidator, customer::setRemark);
                break;
            case R.string.password:
                MmcInputDialog.openInput(this, "请输入会员密码", null,
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD,
                        MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String inputString) {
                                setChanged(true);
                                password = inputString;
                                item.cmdDes = "已设置";
                                refreshModel();
                            }
                        });
                break;
            case R.string.grade_type:
                // Only a new card picks its grade here; a member's grade is changed from the
                // member menu.
                if (operate != InfoOperate.ADD) {
                    break;
                }
                mActivity.enter(new CustomerGradeManagerLisFragment(mActivity, 0,
                        grade -> {
                            mActivity.back();
                            if (grade instanceof CustomerGrade) {
                                setChanged(true);
                                customer.setGrade((CustomerGrade) grade);
                                refreshListView();
                            }
                        }));
                break;
            case R.string.validityperiod:
                mActivity.enter(new ValidityDateSeletor(mActivity, ValidityDateSeletor.Usefor.SET, object -> {
                    mActivity.back();
                    if (object instanceof ValidityDateSeletor.ValidityDate) {
                        setChanged(true);
                        validityDate = (ValidityDateSeletor.ValidityDate) object;
                        refreshListView();
                    }
                }));
                break;
            case R.string.query:
                queryCustomer();
                break;
            case R.string.confirmadd:
                if (checkCustomerInfo()) {
                    addCustomer();
                }
                break;
            case R.string.confirmupdate:
                if (!changed) {
                    MMCUtil.syncPrompt("修改成功");
                    mActivity.back();
                } else if (checkCustomerInfo()) {
                    updateCustomer();
                }
                break;
            default:
                break;
        }
    }

    private interface TextSetter {
        void set(String text);
    }

    private void input(final CmdListItem item, String prompt, String text, int inputType,
                       com.elvator.support.app.Validator validator, final TextSetter setter) {
        MmcInputDialog.openInput(this, prompt, text, inputType, validator, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String inputString) {
                setChanged(true);
                setter.set(inputString);
                item.cmdDes = inputString;
                refreshModel();
                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
            }
        });
    }

    /**
     * Looks the member up by every field entered, each matched exactly.
     */
    private void queryCustomer() {
        String criteria = null;
        String[][] fields = {{"serial", customer.getSerial()}, {"name", customer.getName()}, {"tel", customer.getTel()}};
        for (String[] field : fields) {
            if (!Fusion.isEmpty(field[1])) {
                String eq = CriteriaUtil.eq(field[0], field[1]);
                criteria = criteria == null ? eq : CriteriaUtil.and(criteria, eq);
            }
        }
        if (criteria == null) {
            MMCUtil.syncPrompt("请输入会员的卡号或姓名或电话号码");
            return;
        }
        mActivity.enter(new CustomerManagerListFragment(mActivity, criteria));
    }

    private boolean checkCustomerInfo() {
        if (Fusion.isEmpty(customer.getName())) {
            MMCUtil.syncPrompt("会员名称不允许为空！");
            return false;
        }
        String tel = customer.getTel();
        if (Fusion.isEmpty(tel)) {
            MMCUtil.syncPrompt("会员电话不允许为空！");
            return false;
        }
        if (tel.length() < 6) {
            MMCUtil.syncPrompt("至少输入6位电话号码！");
            return false;
        }
        if (customer.getGrade() == null) {
            MMCUtil.syncPrompt("您还没有选择会员卡类型");
            return false;
        }
        return true;
    }

    private void addCustomer() {
        if (!Fusion.isEmpty(password)) {
            customer.setPasswd(MMCUtil.getMD5passwd(password));
        }
        // Without a WeChat password, the last six digits of the phone number are used.
        if (Fusion.isEmpty(customer.getWxpasswd())) {
            customer.setWxpasswd(MMCUtil.getMD5passwd(customer.getTel().substring(customer.getTel().length() - 6)));
        }
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "新增会员");
        dialog.setHeader("customer", customer.toJSONString());
        dialog.setHeader("nvm", String.valueOf(1));
        if (validityDate.getCustomerTerm() != CustomerTerm.FOREVER) {
            dialog.setHeader("field", validityDate.getCustomerTerm().name());
            dialog.setHeader("term", String.valueOf(validityDate.getValue()));
        }
        dialog.request(MMCUtil.getUrl(MMCUtil.CUSTOMER_CREATEURL), new CustomerPostTask() {
            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("添加成功");
                Customer dataCustomer = response.getObject();
                customer.setId(dataCustomer.getId());
                customer.setVdate(dataCustomer.getVdate());
                customer.setVs(MemberState.VALID);
                customer.initItem();
                saveLastCardNo(customer.getSerial());
                changed = false;
                if (handler != null) {
                    handler.onRefreshRequest(customer);
                }
                rechargeConfirm();
                return true;
            }
        });
    }

    /**
     * Remembers the new card's number, so the next automatic card number follows it.
     */
    private void saveLastCardNo(String serial) {
        StoreOption option = new StoreOption();
        option.setKey(Option.LAST_NEW_CARDNO.getKey());
        option.setValue(serial);
        PreferenceCache.changeStoreOption(option);
        MmcAsyncPostDialog optionDialog = new MmcAsyncPostDialog(mActivity, null, null);
        optionDialog.setHeader("option", option.toJSONString());
        optionDialog.request(MMCUtil.getUrl("api/store/setoption.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                return true;
            }
        });
    }

    /**
     * Offers a recharge for grades that take one; counts cards with services go straight to it.
     * The recharge is entered over this form (the recharge flow backs out of both); without one
     * the form is left.
     */
    private void rechargeConfirm() {
        CustomerGrade grade = customer.getGrade();
        if (customer.isCountsCard() && grade.hasServiceCounts()) {
            mActivity.enter(new RechargeListFragment(mActivity, customer, null));
        } else if (grade.getRechargeable() == 1 || grade.getOnceCardRepeatBuy()) {
            ConfirmDialog.open(mActivity, "会员添加成功，是否要现在充值？", selected -> {
                if (selected) {
                    if (PreferenceCache.isAssociateEnabled(mActivity)) {
                        ReChargeAction.querycustomer_linkage = true;
                    }
                    customer.setReChargeType(ReChargeType.OTHER);
                    mActivity.enter(new RechargeListFragment(mActivity, customer, null));
                } else {
                    mActivity.back();
                }
            });
        } else {
            mActivity.back();
        }
    }

    private void updateCustomer() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改会员信息");
        dialog.setHeader("id", String.valueOf(customer.getId()));
        dialog.setHeader("customer", customer.toJSONString());
        dialog.request(MMCUtil.getUrl(MMCUtil.CUSTOMER_UPDATEURL), new CustomerPostTask() {
            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("修改成功");
                Customer dataCustomer = response.getObject();
                if (dataCustomer != null) {
                    customer.setVdate(dataCustomer.getVdate());
                    customer.setExpired(dataCustomer.isExpired());
                }
                customer.initItem();
                changed = false;
                if (handler != null) {
                    handler.onRefreshRequest(customer);
                }
                mActivity.back();
                return true;
            }
        });
    }

    /**
     * Parses the Customer answer of create.do and update.do and speaks the server's error.
     */
    private abstract static class CustomerPostTask implements AsyncPostDialog.IAsyncPostTask {
        DataResponse<Customer> response = null;

        @Override
        public int handleResponse(String json) {
            try {
                response = JSON.parseObject(json, new TypeReference<DataResponse<Customer>>() {
                });
                if (response != null) {
                    return response.getCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return AsyncPostDialog.HANDLE_EXCEPTION;
        }

        @Override
        public boolean onFail() {
            if (response != null && response.getResult() != null) {
                MMCUtil.syncForcePrompt(response.getResult());
                return true;
            }
            return false;
        }
    }

    @Override
    public String getPromptText() {
        switch (operate) {
            case ADD:
                return "新增会员界面";
            case UPDATE:
                return "会员信息修改界面";
            case QUERY:
                return "精确查询会员界面";
            default:
                return "会员信息界面";
        }
    }

    /**
     * The grade a new card starts with: the first cached grade a member can hold (read-only
     * grades are not), in the store's grade order. With ignoreCountsCard, counts-card grades are
     * skipped too. While the grades are not cached yet they are loaded, the fragment's list is
     * refreshed when they arrive, and null is returned.
     */
    public static CustomerGrade initDefaultCustomerGrade(CommonListFragment fragment, boolean ignoreCountsCard) {
        List<CustomerGrade> gradeList = PreferenceCache.getCustomerGradeList();
        if (gradeList == null) {
            MMCUtil.syncCustomerGrades(fragment);
            return null;
        }
        for (CustomerGrade grade : gradeList) {
            if (grade.getReadonly() == 1) {
                continue;
            }
            if (ignoreCountsCard && grade.getCardType() == CardType.ONCE_CARD) {
                continue;
            }
            return grade;
        }
        return null;
    }

    /**
     * Issues a new card from the member's existing details. The handler is kept for the member
     * menu; the new-card screen reports the result itself.
     */
    public static void old2new(CommonListActivity activity, Customer customer, RefreshRequestHandler handler) {
        CustomerOldCardToNewFragment.enter(activity, customer);
    }
}
