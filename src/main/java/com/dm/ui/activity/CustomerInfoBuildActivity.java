/*
 * Runs the screen that creates a new member record, from field entry to the server call and the
 * follow-up recharge step. onCreate builds an empty Customer and may fill in an automatic card
 * number. initialize then binds the views, loads member grades, employees and payment methods from
 * the cache or the server, and hooks a Bluetooth scanner whose text goes into the focused input
 * field. Dialog pickers for grade, validity, payment, employees and gender write into shared
 * fields. submit() validates the form into the Customer, posts it, stores the new card number, and
 * then may show a QR code before offering a recharge.
 */
package com.dm.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.dm.bean.response.DataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.BTClientManager;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.ValidityDateSeletor;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.CustomerTerm;
import com.dm.mms.enumerate.Gender;
import com.dm.mms.enumerate.MemberState;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.ReChargeType;
import com.dm.mms.enumerate.Role;
import com.dm.support.ShowNetImageActivity;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CustomerModel;
import com.dm.ui.base.PCActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Form activity for a new member; also the IME action handler, the click handler and the Bluetooth
 * message sink for its own views.
 */
public class CustomerInfoBuildActivity extends PCActivity implements TextView.OnEditorActionListener, View.OnClickListener, BTClientManager.BTMsgListener {
    /**
     * Input fields, read in checkCustomerInfo; focus moves between them in the order set in
     * onEditorAction.
     */
    private EditText editName, editTel, editCardId, editPassword, editPasswordCheck, editRemark, editVipMoney, editDeductSalary, editWeChatPass, editWeChatPassCheck, editBirthdayMonth, editBirthdayDay, editIdentify, editAddress, editCoName;
    private Button buttonLinkage, buttonLinkagePassword, buttonCardType, buttonValidity, buttonPayment, buttonEmployees, buttonGender, buttonSubmit;
    private CheckBox checkReceiveSms, checkMoreInfo, checkLunar;
    private TextView labelCountsInfo, labelMoney;
    private ConstraintLayout layoutVipMoney, layoutMoreInfo;
    /**
     * Gender picked in selectGender; starts as SECRET so the gender button always shows a value.
     */
    private Gender curGender;
    /**
     * Term type and amount of the membership; set from the grade default or the user's choice, and
     * sent as the field/term headers unless the term is FOREVER.
     */
    private ValidityDateSeletor.ValidityDate validityDate;
    /**
     * Selectable grades after removeUnableGrade drops read-only ones; dialog positions in
     * selectGrade index straight into this list.
     */
    private List<CustomerGrade> gradeList;
    /**
     * Record being built: validation writes form values into it, and after creation it holds the
     * server id and validity date used by the recharge step.
     */
    private Customer customer;
    /**
     * Employees picked as referrers in the last multi-choice dialog, kept apart from employeeList,
     * which holds every candidate.
     */
    private List<Employee> employees;
    private List<Employee> employeeList;
    /**
     * Set in addCustomer when commission headers are sent; rechargeConfirm turns it into the
     * customer's commission flags so the card commission is not granted twice.
     */
    private boolean offerCommission = false;
    private List<Payment> paymentList;
    /**
     * Both parsed from text in checkCustomerInfo; an empty field gives 0, which makes addCustomer
     * skip the money or commission headers.
     */
    private float vipMoney, deductSalary;
    /**
     * Payment for the card fee; defaults to the first loaded payment, or to a cash entry built in
     * resetPaymentMethod.
     */
    private Payment vipPayment;
    /**
     * Static, so every instance of this screen shares the scanner chosen through
     * setBluetoothScannerAddress.
     */
    private static String scannerAddress;
    /**
     * Becomes true once the user picks a validity, after which a grade change no longer overwrites
     * the term.
     */
    private boolean userSetValidity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_info_build);
        setTitle("新增会员");
        customer = new Customer();
        validityDate = new ValidityDateSeletor.ValidityDate(this);
        curGender = Gender.SECRET;
        // Store options come back as strings, so "true" must be parsed; any other value leaves the
        // card number field empty.
        String autoCalcCardNo = PreferenceCache.getStoreOption(Option.AUTO_CALC_CARDNO);
        if (customer.getSerial() == null && Boolean.parseBoolean(autoCalcCardNo)) {
            //计算最新的卡号
            String lastCardNo = PreferenceCache.getStoreOption(Option.LAST_NEW_CARDNO);
            // Next card number is derived from the last one saved after a successful create (see
            // onSuccess in addCustomer) through MMCUtil.StringAddOne.
            customer.setSerial(MMCUtil.StringAddOne(lastCardNo));
        }
        // Must run after customer and validityDate exist, because the view setup and reset methods
        // read both.
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((DmBTSPPApplication) getApplicationContext()).getBTClientManager().removeMsgListener(scannerAddress, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Request code 2 is the TimePickerSelector started by processValidity; it returns
            // year, 1-based month and day as three int extras.
            if (requestCode == 2) {
                int year = data.getIntExtra("SelectResult1", 0);
                int month = data.getIntExtra("SelectResult2", 0);
                int day = data.getIntExtra("SelectResult3", 0);
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // Calendar months are 0-based, so a returned month of 3 becomes index 2.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Expiry is pushed to 23:59:59 so the chosen day stays valid to its end.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                handleValidityDate(CustomerTerm.TIMESTAMP, calendar.getTimeInMillis());
            }
        } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
            switch (requestCode) {
                // Request code 12 is the simple time input started by processValidity when the
                // store prefers that selector.
                case 12:
                    SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                        @Override
                        public void onInputDate(Date inputDate) {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(inputDate);
                            // Adds 23h59m59s to the parsed date, so a date at midnight becomes
                            // 23:59:59 of that day, matching the picker branch above.
                            calendar.add(Calendar.HOUR_OF_DAY, 23);
                            calendar.add(Calendar.MINUTE, 59);
                            calendar.add(Calendar.SECOND, 59);
                            handleValidityDate(CustomerTerm.TIMESTAMP, calendar.getTimeInMillis());
                        }

                        @Override
                        public void onError() {
                            Toast.makeText(getBaseContext(), "您输入的时间有误！", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
            }
        }
        // Request code 240 is the QR code screen from showQrCode; this branch runs whatever result
        // code that screen returns.
        if (requestCode == 240) {
            CustomerModel customerModel = ApiModel.Builder.getInstance(CustomerModel.class)
                    .context(this).progress(false).get();
            // Reloads the member by id to get the server's current state before the recharge step.
            customerModel.queryCustomerById(customer.getId(), new DefaultApiCallback<DataResponse<Customer>>() {
                @Override
                public void syncSuccess(DataResponse<Customer> response) {
                    customer = response.getObject();
                    rechargeConfirm();
                }

                @Override
                public void syncFailed(String msg) {
                    // The message is ignored and the no-argument failure path runs, which
                    // continues to the recharge step with the local customer.
                    syncFailed();
                }

                @Override
                public void syncFailed() {
                    rechargeConfirm();
                }
            });
        }
    }

    private void initialize() {
        // Order matters: views must exist before listeners are set, and the reset methods only
        // paint button labels from fields that initializeData and onCreate have already set.
        initializeViews();
        initializeViewMethod();
        initializeData();
        resetMoreInfoMethod();
        resetValidityMethod();
        resetPaymentMethod();
        resetEmployeeMethods();
        resetGenderMethods();
        editName.requestFocus();
        // Registers this activity for scanner text only if a scanner address was set earlier and
        // Bluetooth is on.
        connectBluetoothInput(this, this);
    }

    /**
     * Each of the three lists is loaded from PreferenceCache first and fetched from the server
     * only when the cache has nothing.
     */
    private void initializeData() {
        if (gradeList == null) {
            List<CustomerGrade> gradeList = PreferenceCache.getCustomerGradeList();
            if (Fusion.isEmpty(gradeList)) {
                // Grades are required: a fetch error closes the screen, and an empty result is
                // closed by removeUnableGrade.
                AsyncMemCacheUtils.syncCustomerGrades(this, new AsyncMemCacheUtils.AsyncPostCallback() {
                    @Override
                    public void asyncSuccess(Object... results) {
                        List<CustomerGrade> gradeList = null;
                        if (results != null) {
                            for (Object obj : results) {
                                // The first CustomerGrade[] found among the results is used and
                                // the method returns; if none is found, null reaches
                                // removeUnableGrade, which treats it as empty and finishes.
                                if (obj instanceof CustomerGrade[]) {
                                    gradeList = new ArrayList<CustomerGrade>(Arrays.asList((CustomerGrade[]) obj));
                                    removeUnableGrade(gradeList);
                                    return;
                                }
                            }
                        }
                        removeUnableGrade(gradeList);
                    }

                    @Override
                    public void asyncFailed(Object... errInfo) {
                        showToast("会员卡类型加载失败！");
                        finish();
                    }
                });
            } else removeUnableGrade(gradeList);
        }
        // The assignment inside the condition tries the cache first; the server is asked only when
        // the cache returns null.
        if (employeeList == null && (employeeList=PreferenceCache.getEmployeeList())==null) {
            AsyncMemCacheUtils.syncEmployeeList(this, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... args) {
                    for (Object arg : args) {
                        if (arg instanceof Employee[]) {
                            Employee employees[] = (Employee[]) arg;
                            CustomerInfoBuildActivity.this.employeeList = new ArrayList<Employee>(Arrays.asList(employees));
                        }
                    }
                }

                @Override
                public void asyncFailed(Object... args) {
                    // A failed fetch leaves an empty list, so selectEmployees just returns and no
                    // referrer can be picked.
                    CustomerInfoBuildActivity.this.employeeList = new ArrayList<Employee>();
                }
            });
        }
        if (paymentList == null) {
            // Empty placeholder so selectPayment does nothing until the real list has loaded.
            paymentList = new ArrayList<Payment>();
            // Shared by the cached path and both server outcomes, so the list is rebuilt from the
            // cache even when the fetch fails.
            Runnable initializePaymentListFunc = () -> {
                paymentList = PreferenceCache.getSafeAllPaymentsList(PaymentType.VIP,
                        PaymentType.POINTS, PaymentType.SQB, PaymentType.MULTI);
                // First entry becomes the default payment shown on the payment button.
                vipPayment = paymentList.get(0);
                resetPaymentMethod();
            };
            if (PreferenceCache.getPaymentList()==null) {
                AsyncMemCacheUtils.syncPaymentList(this, new AsyncMemCacheUtils.AsyncPostCallback() {
                    @Override
                    public void asyncSuccess(Object... args) {
                        initializePaymentListFunc.run();
                    }

                    @Override
                    public void asyncFailed(Object... args) {
                        initializePaymentListFunc.run();
                    }
                });
            } else initializePaymentListFunc.run();
        }
    }

    /**
     * Rebuilds this.gradeList from the given list, skipping read-only grades, and closes the
     * screen when nothing usable is left.
     */
    private void removeUnableGrade(List<CustomerGrade> gradeList) {
        if (Fusion.isEmpty(gradeList)) {
            showToast("您还没有添加任何会员卡类型！无法创建会员");
            finish();
            return;
        }
        this.gradeList = new ArrayList<>();
        // Stored grade order; when it is non-empty, only that many leading grades are considered.
        List<Integer> gradeOrderList = PreferenceCache.getGradeOrder();
        // Example: 5 grades and an order list of size 3 check indices 0 to 2 only; an empty order
        // list lets all 5 through.
        for (int index = 0; index < gradeList.size()
                && (gradeOrderList.size() <= 0 || index < gradeOrderList.size()); index++) {
            CustomerGrade customerGrade = gradeList.get(index);
            if (customerGrade.getReadonly() == 1)
                continue;
            this.gradeList.add(customerGrade);
            // The first usable grade becomes the default, unless a grade is already set.
            if (customer.getGrade() == null)
                customer.setGrade(customerGrade);
        }
        if (Fusion.isEmpty(this.gradeList)) {
            showToast("您还没有添加任何会员卡类型！无法创建会员");
            finish();
        } else resetVipMoneyMethod();
    }

    private void initializeViews() {
        editName = findViewById(R.id.edit_name);
        editTel = findViewById(R.id.edit_tel);
        editCardId = findViewById(R.id.edit_card_id);
        editPassword = findViewById(R.id.edit_password);
        editPasswordCheck = findViewById(R.id.edit_password_check);
        editRemark = findViewById(R.id.edit_remark);
        buttonLinkage = findViewById(R.id.button_linkage_card_id);
        buttonLinkagePassword = findViewById(R.id.button_linkage_password);
        buttonCardType = findViewById(R.id.button_grade);
        buttonValidity = findViewById(R.id.button_validity);
        checkReceiveSms = findViewById(R.id.check_receive_sms);
        checkMoreInfo = findViewById(R.id.check_more_info);
        labelCountsInfo = findViewById(R.id.text_counts_info);
        labelMoney = findViewById(R.id.text_money);
        editVipMoney = findViewById(R.id.edit_vip_money);
        buttonPayment = findViewById(R.id.button_payment);
        buttonEmployees = findViewById(R.id.button_employees);
        editDeductSalary = findViewById(R.id.edit_deduct_salary);
        editWeChatPass = findViewById(R.id.edit_wechat_password);
        editWeChatPassCheck = findViewById(R.id.edit_wechat_password_check);
        buttonGender = findViewById(R.id.button_gender);
        editBirthdayMonth = findViewById(R.id.edit_birthday_month);
        editBirthdayDay = findViewById(R.id.edit_birthday_day);
        checkLunar = findViewById(R.id.check_lunar);
        editIdentify = findViewById(R.id.edit_identify);
        editAddress = findViewById(R.id.edit_address);
        editCoName = findViewById(R.id.edit_co_name);
        buttonSubmit = findViewById(R.id.button_submit);
        layoutVipMoney = findViewById(R.id.layout_points_card);
        layoutMoreInfo = findViewById(R.id.layout_customer_info);
    }

    /**
     * Makes the pickers focusable so the IME chain can land on them, and wires the listeners that
     * drive the rest of the form.
     */
    private void initializeViewMethod() {
        buttonCardType.setFocusable(true);
        buttonValidity.setFocusable(true);
        buttonPayment.setFocusable(true);
        buttonEmployees.setFocusable(true);
        buttonGender.setFocusable(true);
        buttonSubmit.setFocusable(true);
        checkReceiveSms.setFocusable(true);
        checkMoreInfo.setFocusable(true);
        checkLunar.setFocusable(true);
        editName.setOnEditorActionListener(this);
        editTel.setOnEditorActionListener(this);
        editCardId.setOnEditorActionListener(this);
        editPassword.setOnEditorActionListener(this);
        editPasswordCheck.setOnEditorActionListener(this);
        editRemark.setOnEditorActionListener(this);
        editVipMoney.setOnEditorActionListener(this);
        editDeductSalary.setOnEditorActionListener(this);
        editWeChatPass.setOnEditorActionListener(this);
        editWeChatPassCheck.setOnEditorActionListener(this);
        editBirthdayMonth.setOnEditorActionListener(this);
        editBirthdayDay.setOnEditorActionListener(this);
        editIdentify.setOnEditorActionListener(this);
        editAddress.setOnEditorActionListener(this);
        editCoName.setOnEditorActionListener(this);
        // This watcher and the three below change only the accessibility description, so a screen
        // reader announces whether a password was entered and never reads it aloud.
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = editPassword.getText().toString();
                editPassword.setContentDescription(Fusion.isEmpty(inputText) ? "请输入会员密码" : "会员密码已输入");
            }
        });
        editPasswordCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = editPasswordCheck.getText().toString();
                editPasswordCheck.setContentDescription(Fusion.isEmpty(inputText) ? "请确认会员密码" : "会员确认密码已输入");
            }
        });
        editWeChatPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = editWeChatPass.getText().toString();
                editWeChatPass.setContentDescription(Fusion.isEmpty(inputText) ?
                        "请输入微信绑定密码" : "微信绑定密码已输入");
            }
        });
        editWeChatPassCheck.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputText = editWeChatPassCheck.getText().toString();
                editWeChatPassCheck.setContentDescription(Fusion.isEmpty(inputText) ?
                        "请确定微信绑定密码" : "微信绑定确认密码已输入");
            }
        });
        // Linkage buttons, which fetch values via LinkageTaskDialog, appear only when association
        // is enabled in preferences.
        boolean associateEnabled = PreferenceCache.isAssociateEnabled(this);
        buttonLinkage.setOnClickListener(this);
        buttonLinkage.setVisibility(associateEnabled ? View.VISIBLE : View.GONE);
        buttonLinkagePassword.setOnClickListener(this);
        buttonLinkagePassword.setVisibility(associateEnabled ? View.VISIBLE
                : View.GONE);
        buttonCardType.setOnClickListener(this);
        buttonValidity.setOnClickListener(this);
        buttonPayment.setOnClickListener(this);
        buttonEmployees.setOnClickListener(this);
        buttonGender.setOnClickListener(this);
        buttonSubmit.setOnClickListener(this);
        // Runs now so the deduct controls match the default grade; it runs again on each grade
        // change.
        switchDeductDisplay();
        editVipMoney.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        checkMoreInfo.setOnCheckedChangeListener((buttonView, isChecked) -> {
            layoutMoreInfo.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });
        // Shows the auto-computed card number from onCreate, or an empty field.
        editCardId.setText(Fusion.isEmpty(customer.getSerial()) ? "" : customer.getSerial());
    }

    /**
     * Decides whether referrer commission can be entered: the recommend-deduct option must be on,
     * and then the deduct mode must be 1 or the card must be a points or counts card.
     */
    private boolean enableDeduct() {
        if (customer != null) {
            // A counts card whose grade has no service counts never offers commission, whatever
            // the options say.
            if (customer.isCountsCard() && !customer.getGrade().hasServiceCounts())
                return false;
        }
        boolean recommendDeductEnable = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.RECOMMEND_DEDUCT_ENABLE));
        // Deduct mode is stored as text and parsed; a non-numeric value throws here.
        int mode = Integer.parseInt(PreferenceCache.getStoreOption(Option.CARD_DEDUCT_MODE));
        if (recommendDeductEnable && (mode == 1 ||
                (customer != null && (customer.isPointsCard() || customer.isCountsCard()))))
            return true;
        return false;
    }

    /**
     * Shows or hides the employee button, the deduct input and its label together, based on
     * enableDeduct.
     */
    private void switchDeductDisplay() {
        int visibility;
        if (enableDeduct())
            visibility = View.VISIBLE;
        else visibility = View.GONE;
        // In mode 1 the store's fixed deduct value is filled in as the default commission.
        if (Integer.parseInt(PreferenceCache.getStoreOption(Option.CARD_DEDUCT_MODE)) == 1) {
            float deduct = PreferenceCache.getFloatStoreOption(Option.CARD_DEDUCT_VALUE);
            editDeductSalary.setText(MMCUtil.getFloatToStr(deduct));
        }
        buttonEmployees.setVisibility(visibility);
        editDeductSalary.setVisibility(visibility);
        findViewById(R.id.text_deduct_salary).setVisibility(visibility);
    }

    /**
     * Moves focus to the next field when the IME action fires, and is also called by onMsgArrived
     * on a scanner carriage return.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.edit_name:
                editTel.requestFocus();
                break;
            case R.id.edit_tel:
                editCardId.requestFocus();
                break;
            case R.id.edit_card_id:
                editPassword.requestFocus();
                break;
            case R.id.edit_password:
                editPasswordCheck.requestFocus();
                break;
            case R.id.edit_password_check:
                // Buttons and checkboxes also need requestFocusFromTouch, or they would not
                // visibly take focus while in touch mode.
                buttonCardType.requestFocus();
                buttonCardType.requestFocusFromTouch();
                break;
            case R.id.edit_remark:
                checkReceiveSms.requestFocus();
                checkReceiveSms.requestFocusFromTouch();
                break;
            case R.id.edit_vip_money:
                buttonPayment.requestFocus();
                break;
            case R.id.edit_deduct_salary:
                editWeChatPass.requestFocus();
                break;
            case R.id.edit_wechat_password:
                editWeChatPassCheck.requestFocus();
                break;
            case R.id.edit_wechat_password_check:
                buttonGender.requestFocus();
                buttonGender.requestFocusFromTouch();
                break;
            case R.id.edit_birthday_month:
                editBirthdayDay.requestFocus();
                break;
            case R.id.edit_birthday_day:
                checkLunar.requestFocus();
                checkLunar.requestFocusFromTouch();
                break;
            case R.id.edit_identify:
                editAddress.requestFocus();
                break;
            case R.id.edit_address:
                editCoName.requestFocus();
                break;
            case R.id.edit_co_name:
                buttonSubmit.requestFocus();
                break;
        }
        // Always returns true to consume the action, so the IME's default handling is skipped on
        // every field.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_linkage_card_id:
                getLinkageValue(R.id.edit_card_id);
                break;
            case R.id.button_linkage_password:
                getLinkageValue(R.id.edit_password);
                break;
            case R.id.button_grade:
                selectGrade();
                break;
            case R.id.button_validity:
                selectValidity();
                break;
            case R.id.button_payment:
                selectPayment();
                break;
            case R.id.button_employees:
                selectEmployees();
                break;
            case R.id.button_gender:
                selectGender();
                break;
            case R.id.button_submit:
                submit();
                break;
        }
    }

    /**
     * Fetches a card number or password from a linked device; alias 1 is asked for the card number
     * and alias 2 for both passwords.
     */
    private void getLinkageValue(final int id) {
        String title = null;
        int alias = 1;
        switch (id) {
            case R.id.edit_card_id:
                title = "联动获取会员卡号";
                alias = 1;
                break;
            case R.id.edit_password:
                title = "联动获取会员密码";
                alias = 2;
                break;
            case R.id.edit_password_check:
                title = "联动获取确认密码";
                alias = 2;
                break;
        }
        // Any other view id has no linkage mapping and is ignored.
        if (title == null)
            return;
        LinkageTaskDialog dialog = new LinkageTaskDialog(this, null, title);
        dialog.open(alias, String.valueOf(-1), (value) -> {
            switch (id) {
                case R.id.edit_card_id:
                    editCardId.setText(value);
                    break;
                case R.id.edit_password:
                    editPassword.setText(value);
                    // A fetched password immediately starts a second fetch for the confirmation.
                    getLinkageValue(R.id.edit_password_check);
                    break;
                case R.id.edit_password_check:
                    // A mismatched confirmation clears the first password, so the user has to
                    // fetch both again.
                    if (!editPassword.getText().toString().equals(value)) {
                        Toast.makeText(getBaseContext(), "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
                        editPassword.setText("");
                    } else
                        editPasswordCheck.setText(value);
                    break;
            }
            return true;
        });
    }

    private void selectGrade() {
        List<String> gradeName = new ArrayList<String>();
        for (CustomerGrade customerGrade : gradeList) {
            gradeName.add(customerGrade.getName());
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("选择会员卡类型")
                .items(gradeName)
                .itemsCallback((dialog1, itemView, position, text) -> {
                    // Dialog items were built in gradeList order, so position maps straight to the
                    // grade.
                    CustomerGrade selectedGrade = gradeList.get(position);
                    customer.setGrade(selectedGrade);
                    // Returns false only when no grade is set, and then the deduct display and
                    // focus are left alone.
                    if (resetVipMoneyMethod()) {
                        switchDeductDisplay();
                        buttonValidity.requestFocus();
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Repaints the fee panel and grade label from customer's grade, and applies the grade's
     * default term unless the user chose a validity.
     */
    private boolean resetVipMoneyMethod() {
        CustomerGrade grade = customer.getGrade();
        if (grade == null) {
            buttonCardType.setText("请选择会员卡类型");
            return false;
        }
        float fee = grade.getFee();
        // A once card shows its price only when the grade has service counts; other card types
        // always do.
        boolean enableShow = grade.getCardType() == CardType.ONCE_CARD ?
                grade.hasServiceCounts() : true;
        layoutVipMoney.setVisibility(fee > 0 && enableShow ? View.VISIBLE : View.GONE);
        // A zero fee hides the panel and leaves editVipMoney as it was, which checkCustomerInfo
        // may still read.
        if (fee > 0) {
            editVipMoney.setText(MMCUtil.getFloatToStr(fee));
            editVipMoney.setEnabled(true);
            labelMoney.setText(R.string.vip_card_money);
            labelCountsInfo.setText("");
            labelCountsInfo.setVisibility(View.GONE);
            // For a once card the price is read-only, the grade's content text is shown, and the
            // commission defaults to the grade's counts-card commission.
            if (grade.getCardType() == CardType.ONCE_CARD) {
                editVipMoney.setEnabled(false);
                labelMoney.setText("购买价格：");
                labelCountsInfo.setText(grade.getOnceContent());
                labelCountsInfo.setVisibility(View.VISIBLE);
                editDeductSalary.setText(MMCUtil.getFloatToStr(grade.getCountsCardCommission()));
            }
        }
        //当用户设置有效期之后，不再接受名片有效期设置。
        if (!userSetValidity) {
            // A grade with no term type counts as FOREVER.
            validityDate.setCustomerTerm(
                    grade.getTermType() == null ? CustomerTerm.FOREVER : grade.getTermType());
            validityDate.setValue(grade.getTerm());
            resetValidityMethod();
        }
        buttonCardType.setText(String.format(Locale.CHINA, "会员卡类型： %s", grade.getName()));
        return true;
    }

    private void resetMoreInfoMethod() {
        layoutMoreInfo.setVisibility(checkMoreInfo.isChecked() ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Dialog order of the validity choices; selectValidity maps a picked position to the string id
     * at that index.
     */
    private static final int[] validityArr = {R.string.indefinite, R.string.extendhalfyear, R.string.extendoneyear, R.string.extendtwoyear, R.string.extendthreeyear,
            R.string.customextendmonths, R.string.customextenddays, R.string.customextenddate};

    private void selectValidity() {
        List<String> titles = new ArrayList<>();
        for (int s : validityArr)
            titles.add(getString(s));
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("选择会员有效期")
                .items(titles)
                .itemsCallback((dialog1, itemView, position, text) -> {
                    // Set before processing so later grade changes keep the user's term.
                    userSetValidity = true;
                    processValidity(validityArr[position]);
                })
                .build();
        dialog.show();
    }

    /**
     * Turns a validity string id into a term, directly or through another screen or input dialog
     * whose result comes back later through handleValidityDate.
     */
    private void processValidity(int id) {
        Intent intent;
        switch (id) {
            case R.string.customdate:
            case R.string.customextenddate:
                // Both date pickers return through onActivityResult: the simple input with request
                // code 12, the TimePickerSelector with request code 2.
                if (PreferenceCache.isSimpleTimeSelector(this)) {
                    MMCUtil.startSimpleTimeInputActivity(this, 12, false, false, false, null);
                } else {
                    intent = new Intent(this, TimePickerSelector.class);
                    intent.putExtra("KEY_OPTION_TYPE", 177);
                    startActivityForResult(intent, 2);
                }
                break;
            case R.string.customdays:
            case R.string.customextenddays:
                String title = id == R.string.customextenddays ? "请输入延期的天数"
                        : "请输入有效天数";
                SimpleInputDialog.Builder builder = new SimpleInputDialog.Builder(this);
                builder.title(title).inputType(InputType.TYPE_CLASS_NUMBER).validator(MMCUtil.getNumberInputValidator())
                        .resultCallBack(result -> handleValidityDate(CustomerTerm.DAY, Long.parseLong(result))).build().show();
                break;
            case R.string.custommonths:
            case R.string.customextendmonths:
                title = id == R.string.customextendmonths ? "请输入延期的月数"
                        : "请输入有效月数";
                builder = new SimpleInputDialog.Builder(this);
                builder.title(title).inputType(InputType.TYPE_CLASS_TEXT).validator(MMCUtil.getNumberInputValidator())
                        .resultCallBack(result -> handleValidityDate(CustomerTerm.MONTH, Long.parseLong(result))).build().show();
                break;
            case R.string.extendhalfyear:
            case R.string.halfyear:
                // Preset spans are stored as months: half a year is 6, and 1, 2 and 3 years are
                // 12, 24 and 36.
                handleValidityDate(CustomerTerm.MONTH, 6);
                break;
            case R.string.oneyear:
            case R.string.extendoneyear:
                handleValidityDate(CustomerTerm.MONTH, 12);
                break;
            case R.string.twoyear:
            case R.string.extendtwoyear:
                handleValidityDate(CustomerTerm.MONTH, 24);
                break;
            case R.string.threeyear:
            case R.string.extendthreeyear:
                handleValidityDate(CustomerTerm.MONTH, 36);
                break;
            case R.string.indefinite:
                // FOREVER uses -1, and addCustomer sends no term headers for it.
                handleValidityDate(CustomerTerm.FOREVER, -1);
                break;
        }
        checkReceiveSms.requestFocus();
        // Repaints at once; for the asynchronous choices the label updates again when
        // handleValidityDate runs.
        resetValidityMethod();
    }

    /**
     * Single place where a chosen term lands: it stores the term type and amount, then refreshes
     * the button text.
     */
    private void handleValidityDate(CustomerTerm term, long value) {
        validityDate.setCustomerTerm(term);
        validityDate.setValue(value);
        resetValidityMethod();
    }

    private void resetValidityMethod() {
        if (validityDate != null) {
            buttonValidity.setText(String.format(Locale.CHINA, "会员有效期：%s",
                    validityDate.getDescription()));
        } else
            buttonValidity.setText("请选择有效期");
    }

    /**
     * Lists payments by name in paymentList order and stores the picked one as vipPayment.
     */
    private void selectPayment() {
        if (Fusion.isEmpty(paymentList))
            return;
        List<String> payments = new ArrayList<String>();
        for (Payment payment : paymentList) {
            payments.add(payment.getName());
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("请选择支付方式")
                .items(payments)
                .itemsCallback((dialog1, itemView, position, text) -> {
                    vipPayment = paymentList.get(position);
                    resetPaymentMethod();
                    buttonEmployees.requestFocus();
                })
                .build();
        dialog.show();
    }

    /**
     * Falls back to a cash payment built from PaymentType.CASH when none is set yet.
     */
    private void resetPaymentMethod() {
        if (vipPayment == null) {
            vipPayment = new Payment();
            vipPayment.setName("现金");
            vipPayment.setId(PaymentType.CASH.getId());
        }
        buttonPayment.setText(vipPayment == null ? "请选择支付方式" : String.format(
                Locale.CHINA, "支付方式：%s", vipPayment.getName()));
    }

    /**
     * Indices checked in the employee dialog, kept between openings so earlier picks show as
     * checked again.
     */
    private Integer[] selected = new Integer[]{};

    private void selectEmployees() {
        if (Fusion.isEmpty(employeeList))
            return;
        List<String> employeeStr = new ArrayList<String>();
        for (Employee employee : employeeList) {
            employeeStr.add(employee.getName());
        }
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("请选择推荐员工")
                .positiveText("确认")
                .items(employeeStr)
                .itemsCallbackMultiChoice(selected, (dialog1, which, text) -> {
                    if (employees == null)
                        employees = new ArrayList<Employee>();
                    employees.clear();
                    for (int idx : which) {
                        employees.add(employeeList.get(idx));
                    }
                    selected = which;
                    resetEmployeeMethods();
                    // Returning true lets the dialog accept the choice and close on confirm.
                    return true;
                })
                .build();
        dialog.show();
    }

    /**
     * Joins referrer names with a full-width comma, or shows that there is no referrer when the
     * list is empty.
     */
    private void resetEmployeeMethods() {
        if (Fusion.isEmpty(employees))
            buttonEmployees.setText("无推荐员工");
        else {
            StringBuilder employeesInfo = new StringBuilder();
            for (Employee employee : employees) {
                if (employeesInfo.length() > 0)
                    employeesInfo.append("，");
                employeesInfo.append(employee.getName());
            }
            buttonEmployees.setText(String.format(Locale.CHINA, "推荐员工：%s",
                    employeesInfo));
        }
    }

    private void selectGender() {
        List<String> gender = new ArrayList<String>();
        for (Gender g : Gender.values())
            gender.add(g.getDescription());
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("请选择会员性别")
                .items(gender)
                .itemsCallback((dialog1, itemView, position, text) -> {
                    // Labels were built from Gender.values() in order, so position maps back to
                    // the same constant.
                    curGender = Gender.values()[position];
                    resetGenderMethods();
                    editBirthdayMonth.requestFocus();
                })
                .build();
        dialog.show();
    }

    private void resetGenderMethods() {
        buttonGender.setText(curGender == null ? "请选择会员性别" : String.format(
                Locale.CHINA, "会员性别：%s", curGender.getDescription()));
    }

    private void submit() {
        if (checkCustomerInfo())
            addCustomer();
    }

    /**
     * Checks the form in order and writes each value into customer as it passes; the first failed
     * check shows a toast and returns false.
     */
    private boolean checkCustomerInfo() {
        String name = editName.getText().toString();
        if (Fusion.isEmpty(name)) {
            showToast("会员名称不允许为空！");
            return false;
        }
        customer.setName(name);
        String tel = editTel.getText().toString();
        if (Fusion.isEmpty(tel)) {
            showToast("会员电话不允许为空！");
            return false;
        }
        // Phone numbers must be 6 to 18 characters; the lower bound also keeps the default binding
        // password in addCustomer possible.
        if (tel.length() < 6) {
            showToast("至少输入6位电话号码！");
            return false;
        }
        if (tel.length() > 18) {
            showToast("至多输入18位电话号码！");
            return false;
        }
        customer.setTel(tel);
        String cardId = editCardId.getText().toString();
        customer.setSerial(cardId);
        String passwd = editPassword.getText().toString();
        // The password is optional; when given it must match the confirmation and is stored only
        // as an MD5 hash.
        if (!Fusion.isEmpty(passwd)) {
            if (!passwd.equals(editPasswordCheck.getText().toString())) {
                showToast("会员密码和确认密码不一致！");
                return false;
            }
            customer.setPasswd(MMCUtil.getMD5passwd(passwd));
        }
        // Checked sends SMS policy 255, unchecked sends 0.
        int sms = checkReceiveSms.isChecked() ? 255 : 0;
        customer.setSmsPolicy(sms);
        String wxPass = editWeChatPass.getText().toString();
        if (!Fusion.isEmpty(wxPass)) {
            if (!wxPass.equals(editWeChatPassCheck.getText().toString())) {
                showToast("微信绑定密码和确认密码不一致！");
                return false;
            }
            customer.setWxpasswd(MMCUtil.getMD5passwd(wxPass));
        }
        customer.setIdentity(editIdentify.getText().toString());
        customer.setAddress(editAddress.getText().toString());
        customer.setOrganization(editCoName.getText().toString());
        String month = editBirthdayMonth.getText().toString();
        String day = editBirthdayDay.getText().toString();
        // Birthday is all or nothing: one half without the other is rejected.
        if (!Fusion.isEmpty(month) || !Fusion.isEmpty(day)) {
            if (Fusion.isEmpty(month) || Fusion.isEmpty(day)) {
                showToast("生日信息未补全！");
                return false;
            }
            int m = Integer.parseInt(month);
            int d = Integer.parseInt(day);
            if (m < 1 || m > 12) {
                showToast("生日月份输入有误！");
                return false;
            }
            // Day must fit the month's length in days; example month 4, day 31 gives days[4] = 30,
            // so it is rejected.
            if (d < 1 || d > days[m]) {
                showToast("生日日期输入有误！");
                return false;
            }
            customer.setMonth(m);
            customer.setDay(d);
            // Lunar flag is stored only when a birthday was entered.
            customer.setLunar(checkLunar.isChecked());
        }
        String remark = editRemark.getText().toString();
        if (!Fusion.isEmpty(remark))
            customer.setRemark(remark);
        // A non-numeric amount throws from parseFloat and is reported as a bad amount instead of
        // crashing.
        try {
            String vipMoneyStr = editVipMoney.getText().toString();
            if (Fusion.isEmpty(vipMoneyStr))
                vipMoney = 0;
            else
                vipMoney = Float.parseFloat(vipMoneyStr);
            String deductStr = editDeductSalary.getText().toString();
            if (Fusion.isEmpty(deductStr))
                deductSalary = 0;
            else deductSalary = Float.parseFloat(deductStr);
        } catch (Exception e) {
            showToast("输的金额有误！");
            return false;
        }
        return true;
    }

    /**
     * Month lengths indexed by month number, slot 0 unused; February allows 29 so leap-day
     * birthdays pass.
     */
    private static final int[] days = new int[]{0, 31, 29, 31, 30, 31, 30, 31,
            31, 30, 31, 30, 31};

    /**
     * Builds the create request from the validated customer and the picked options, then handles
     * the response.
     */
    private void addCustomer() {
        // With no binding password entered, it defaults to the MD5 of the phone number's last 6
        // characters; an 11-digit phone uses characters 5 to 10.
        if (Fusion.isEmpty(customer.getWxpasswd())
                && !Fusion.isEmpty(customer.getTel()) && customer.getTel().length() >= 6)
            customer.setWxpasswd(MMCUtil.getMD5passwd(customer.getTel().substring(
                    customer.getTel().length() - 6)));
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this, null, "新增会员");
        dialog.setHeader("customer", customer.toJSONString());
        dialog.setHeader("nvm", String.valueOf(1));
        // A FOREVER term sends no field or term header.
        if (validityDate.getCustomerTerm() != CustomerTerm.FOREVER) {
            dialog.setHeader("field", validityDate.getCustomerTerm().name());
            dialog.setHeader("term", String.valueOf(validityDate.getValue()));
        }
        // Commission is sent only when it is positive and at least one referrer was picked; only
        // then is offerCommission set.
        if (deductSalary > 0f) {
            if (!Fusion.isEmpty(employees)) {
                List<Integer> referIds = new ArrayList<Integer>();
                for (Employee employee : employees) {
                    referIds.add(employee.getId());
                }
                dialog.setHeader("referid",
                        JSON.toJSONString(referIds));
                dialog.setHeader("commission",
                        MMCUtil.getFloatToStr(deductSalary));
                offerCommission = true;
            }
        }
        // Card money and payment id are sent only for points cards with a positive amount.
        if (customer.getGrade().getCardType() == CardType.POINTS) {
            if (vipMoney > 0f) {
                dialog.setHeader("money", String.valueOf(vipMoney));
                dialog.setHeader("paymentid",
                        String.valueOf(vipPayment.getId()));
            }
        }
        dialog.request(MMCUtil.getUrl("api/customer/create.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    private DataResponse<Customer> response = null;

                    @Override
                    public int handleResponse(String json) {
                        try {
                            response = JSON.parseObject(json,
                                    new TypeReference<DataResponse<Customer>>() {
                                    });
                            if (response != null)
                                return response.getCode();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return AsyncPostDialog.HANDLE_EXCEPTION;
                    }

                    @Override
                    public boolean onSuccess() {
                        MMCUtil.syncForcePrompt("添加成功");
                        Customer dataCustomer = response.getObject();
                        // Copies the server id and validity date into the local customer, which
                        // the QR code and recharge steps then use.
                        customer.setId(dataCustomer.getId());
                        customer.setVdate(dataCustomer.getVdate());
                        customer.setVs(MemberState.VALID);
                        MmcAsyncPostDialog optionDialog = new MmcAsyncPostDialog(
                                CustomerInfoBuildActivity.this, null, null);
                        // Saves this card number as the last one, locally and on the server, so
                        // the next onCreate can auto-number from it.
                        StoreOption option = new StoreOption();
                        option.setKey(Option.LAST_NEW_CARDNO.getKey());
                        option.setValue(customer.getSerial());
                        PreferenceCache.changeStoreOption(option);
                        optionDialog.setHeader("option",
                                option.toJSONString());
                        optionDialog.request(
                                MMCUtil.getUrl("api/store/setoption.do"),
                                new ApiResponseIAsyncPostTask() {
                                    @Override
                                    public boolean onSuccess() {
                                        return true;
                                    }
                                });
                        // Depending on the store option, the flow goes through the QR code screen,
                        // which then reaches rechargeConfirm, or straight to rechargeConfirm.
                        if(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CREATE_VIP_SHOW_QRCODE)))
                            showQrCode(customer.getId());
                        else rechargeConfirm();
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        // Shows the server's message when there is one; otherwise returns false.
                        if (response != null && response.getResult() != null) {
                            MMCUtil.syncForcePrompt(response.getResult());
                            return true;
                        }
                        return false;
                    }
                });
    }

    /**
     * Requests a binding QR code for the new member and shows its image, continuing to the
     * recharge step once that screen returns.
     */
    private void showQrCode(int id) {
        int usedId;
        // Id sent as wxBossId: the account's cloud id for a boss, else the first store's, else the
        // single store's, else 0.
        if(MemCache.getRole()==Role.BOSS)
            usedId=MemCache.getCloudId();
        else if(MemCache.getStores()!=null && MemCache.getStores().size()>0)
            usedId=MemCache.getStores().get(0).getCloudId();
        else if(MemCache.getStore()!=null)
            usedId=MemCache.getStore().getCloudId();
        else usedId=0;
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this, null,
                "获取会员微信绑定二维码");
        dialog.setHeader("wxBossId", String.valueOf(usedId));
        dialog.setHeader("customerId", String.valueOf(id));
        dialog.setHeader("serverId",
                String.valueOf(MemCache.getDmAccount().getServer().getId()));
        dialog.request(MMCUtil.CUSTOMER_QR_CODE_GET, new AsyncPostDialog.IAsyncPostTask() {
            private JSONObject responseJson;

            @Override
            public int handleResponse(String json) {
                responseJson = JSON.parseObject(json);
                // Code field of the response JSON is the status for this dialog.
                return responseJson.getIntValue("code");
            }

            @Override
            public boolean onSuccess() {
                Intent intent = new Intent(CustomerInfoBuildActivity.this, ShowNetImageActivity.class);
                // Object field of the response is passed as the image URL.
                intent.putExtra("url", responseJson.getString("object"));
                // Request code 240 sends the return through onActivityResult, which reloads the
                // customer and calls rechargeConfirm.
                startActivityForResult(intent, 240);
                return true;
            }

            @Override
            public boolean onFail() {
                // Without a QR code, the flow still reaches the recharge step.
                rechargeConfirm();
                return true;
            }
        });
    }

    /**
     * Final step after creation, and every branch ends by finishing this activity.
     */
    private void rechargeConfirm() {
        // When commission was already sent at creation, the recharge screen is told not to grant
        // card commission again.
        customer.setCanGetCardCommission(!offerCommission);
        customer.ignoreChargeCommission = offerCommission;
        // Counts cards with service counts go straight to the recharge screen with the chosen
        // payment, without asking.
        if (customer.isCountsCard() && customer.getGrade().hasServiceCounts()) {
            Intent intent = new Intent(this, DMFragmentActivity.class);
            intent.putExtra("KEY_FRAGMENT_ID", R.string.recharge);
            intent.putExtra("customer", JSON.toJSONString(customer));
            intent.putExtra("payment",
                    JSON.toJSONString(vipPayment));
            startActivity(intent);
            finish();
        } else {
            // Other cards are offered a recharge only if the grade is rechargeable or allows a
            // repeat buy of a once card.
            if (customer.getGrade().getRechargeable() == 1 ||
                    customer.getGrade().getOnceCardRepeatBuy()) {
                ConfirmDialog.open(this, "会员添加成功，是否要现在充值？",
                        (selected) -> {
                            if (selected) {
                                // Sets a static flag on ReChargeAction when association is
                                // enabled, so the recharge screen can query the customer by
                                // linkage.
                                if (PreferenceCache.isAssociateEnabled(getBaseContext()))
                                    ReChargeAction.querycustomer_linkage = true;
                                customer.setReChargeType(ReChargeType.OTHER);
                                Intent intent = new Intent(this, DMFragmentActivity.class);
                                intent.putExtra("KEY_FRAGMENT_ID", R.string.recharge);
                                intent.putExtra("customer", JSON.toJSONString(customer));
                                startActivity(intent);
                            }
                            // Runs whether or not the user chose to recharge.
                            finish();
                        });
            } else finish();
        }
    }

    @Override
    public void onConnectingSuccess() {

    }

    @Override
    public void onConnectingFail() {

    }

    @Override
    public void onConnectionLost() {

    }

    /**
     * Stores the scanner address for all instances and connects without a listener; an open screen
     * registers itself through initialize.
     */
    public static void setBluetoothScannerAddress(Context context, String sppAddress) {
        scannerAddress = sppAddress;
        connectBluetoothInput(context, null);
    }

    /**
     * Connects only when an address is set, Bluetooth is supported and enabled; otherwise it just
     * logs why.
     */
    private static void connectBluetoothInput(Context context, BTClientManager.BTMsgListener listener) {
        BTClientManager btClientManager = ((DmBTSPPApplication) context.getApplicationContext())
                .getBTClientManager();
        if (!Fusion.isEmpty(scannerAddress) && btClientManager.isBTSupport()) {
            if (btClientManager.isBTEnabled()) {
                btClientManager.setCurrentBondedBTDeviceInfo(scannerAddress);
                // Listener is keyed by address, matching the removal in onDestroy.
                if (listener != null)
                    btClientManager.addMsgListener(scannerAddress, listener);
            } else {
                com.elvator.support.Log.d("[onStart]蓝牙没有打开" + scannerAddress);
            }
        } else {
            com.elvator.support.Log.d("[onStart]不支持蓝牙" + scannerAddress);
        }
    }

    /**
     * Feeds scanner text into the focused field; only phone, card number and the two password
     * fields accept it.
     */
    @Override
    public void onMsgArrived(String msg) {
        View target = getCurrentFocus();
        if (target == null)
            return;
        EditText editText;
        char ch;
        switch (target.getId()) {
            case R.id.edit_tel:
            case R.id.edit_card_id:
            case R.id.edit_password:
            case R.id.edit_password_check:
                editText = (EditText) target;
                break;
            default:
                return;
        }
        // Last character of the message decides the action: ASCII 8 (backspace), ASCII 13
        // (carriage return), or plain text.
        ch = msg.charAt(msg.length() - 1);
        if (ch == 8) {
            String inputVal = editText.getText().toString();
            // Backspace removes one character; an empty field stays empty.
            inputVal = inputVal.length() > 0 ? inputVal.substring(0, inputVal.length() - 1) : inputVal;
            editText.setText(inputVal);
            Editable editable = editText.getText();
            // setText puts the cursor at the start, so it is moved back to the end for the next
            // scanned text.
            Selection.setSelection(editable, editable.length());
        } else if (ch == 13) {
            // Carriage return acts like the IME action and moves focus to the next field.
            onEditorAction(editText, 0, null);
        } else {
            // Any other message is appended whole, including its last character.
            editText.append(msg);
            Editable editable = editText.getText();
            Selection.setSelection(editable, editable.length());
        }
    }

    private void showToast(String info) {
        Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }
}
