/*
 * Runs a stack of list-style levels (CommonListFragment) inside a PCListActivity and chooses the
 * first level from the integer id in the launching Intent under KEY_FRAGMENT_ID. That id covers
 * menu items, header options and push-message jumps. gotoModelFragment runs from onCreate, and
 * again whenever a broadcast with FA_ACTION_HANDLE_RECEIVER arrives, after the receiver has
 * swapped that broadcast in as the current Intent. Every entered level's class is appended to
 * classList, which isTop, containsFragment and notifyBackToPreviousLevel use to track depth and to
 * finish the activity once no level is left. Many items first enter an invisible placeholder level
 * whose fillListView opens a dialog or the real level after a short delay, and pops itself when it
 * is filled again. Camera-permission and scanner results come back through
 * checkPermissionsSuccess, checkPermissionsFailed and onActivityResult, and every registered
 * OnCheckPermissionCallback receives each permission outcome.
 */
package com.dm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.UrlDownloader;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AccessibilityHelper;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.AddBatchCustomerListFragment;
import com.dm.mmc.AnnouncementListFragment;
import com.dm.mmc.ApiResponseIAsyncPostTask;
import com.dm.mmc.ApplicantListFragment;
import com.dm.mmc.AuthorityManagerListFragment;
import com.dm.mmc.BalanceManagerFragment;
import com.dm.mmc.BossListFragment;
import com.dm.mmc.BussinessQueryListFragment;
import com.dm.mmc.ChangeShiftsListFragment;
import com.dm.mmc.CheckOutListFragment;
import com.dm.mmc.CommodityManagerListFragment;
import com.dm.mmc.CommoditySalesListFragment;
import com.dm.mmc.CustomerGradeManagerLisFragment;
import com.dm.mmc.CustomerInfoListFragment;
import com.dm.mmc.CustomerLogListFragment;
import com.dm.mmc.CustomerManagerListFragment;
import com.dm.mmc.EmployeeListFragment;
import com.dm.mmc.EmployeeOrderManagerListFragment;
import com.dm.mmc.FastCheckOutListFragment;
import com.dm.mmc.FeedbackListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MajorPaymentListFragment;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.MultipCustomersSelectListFragment;
import com.dm.mmc.MyServiveStatisticsListFragment;
import com.dm.mmc.OpenOrJoinListFragment;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.PointSettingListFragment;
import com.dm.mmc.R;
import com.dm.mmc.RechargeListFragment;
import com.dm.mmc.RoomBedStateListFragment;
import com.dm.mmc.ServiceManagerListFragment;
import com.dm.mmc.SmsSettingsListFragment;
import com.dm.mmc.StatCustomerListFragment;
import com.dm.mmc.StatisticsRankingListFragment;
import com.dm.mmc.StoreInfoListFragment;
import com.dm.mmc.StoreManageListFragment;
import com.dm.mmc.StoreSettinsListFragment;
import com.dm.mmc.UseInstructionsListFragment;
import com.dm.mmc.WXMarketingFragment;
import com.dm.mmc.WageprepayItemManagerListFragment;
import com.dm.mmc.WaittingJoinResponceListFragment;
import com.dm.mmc.WorkTokenStateListFragment;
import com.dm.mmc.YearSelectListFragment;
import com.dm.mmc.account.UserInfoListFragment;
import com.dm.mmc.action.ReChargeAction;
import com.dm.mmc.boss.BossSettingFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.contactus.ContactUsFragment;
import com.dm.mmc.employee.payroll.PayrollLogFragment;
import com.dm.mmc.employee.payroll.PayrollManageFragment;
import com.dm.mmc.linkage.LinkageTaskDialog;
import com.dm.mmc.query.RecommendDeductLogListFragment;
import com.dm.mmc.query.commodity.SellCommissionStatisticFragment;
import com.dm.mmc.query.consume.ConsumeLogListFragment;
import com.dm.mmc.query.storeaction.StoreActionQueryParamsListFragment;
import com.dm.mmc.reservation.client.ReservationManagerFragment;
import com.dm.mmc.reservation.client.ReservationManagerListFragment;
import com.dm.mmc.reservation.wechat.WeChatReservationEmployeeEnableManageFragment;
import com.dm.mmc.reservation.wechat.WeChatReservationOptionsFragment;
import com.dm.mmc.statistic.CashierLogDailyFragment;
import com.dm.mmc.statistic.CashierLogStatisticFragment;
import com.dm.mmc.statistic.CustomerLogDetailFragment;
import com.dm.mmc.statistic.CustomerLogStatisticFragment;
import com.dm.mmc.statistic.GoodStatisticFragment;
import com.dm.mmc.statistic.SaleLogStatisticFragment;
import com.dm.mmc.statistic.ServiceCountFragment;
import com.dm.mmc.statistic.ServiceStatisticFragment;
import com.dm.mmc.system.AppUpdateLogFragment;
import com.dm.mmc.system.SystemNoticeFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.work.WorkOrderDetailListFragment;
import com.dm.mmc.work.WorkOrderListFragment;
import com.dm.mmc.wxmp.NoPageOrderListFragment;
import com.dm.mmc.wxmp.OrderConfirmListFragment;
import com.dm.mmc.wxmp.OrderManageListFragment;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.enumerate.CustomerAction;
import com.dm.mms.enumerate.OrderStatus;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.ReservationWarner;
import com.dm.ui.activity.tool.ContentShowActivity;
import com.dm.ui.base.PCListActivity;
import com.dm.xprinter.XPrinterHelper;
import com.dm.xprinter.XprinterSettings;
import com.google.zxing.activity.CaptureActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mms.entity.BeanListItem;
import com.dm.bean.Criteria;
import com.dm.mmc.AddSubtractLogConditionListFragment;
import com.dm.mmc.CommodityInLogListFragment;
import com.dm.mmc.EmployeServerListFragment;
import com.dm.mmc.EmployeeIncomeLogListFragment;
import com.dm.mmc.MoneyFlowListFragment;
import com.dm.mmc.OnceCardCountListFragment;
import com.dm.mmc.ServiceLogListFragment;
import com.dm.mmc.StatBusinessListFragment;
import com.dm.mmc.StatEmployeeCashierFragment;
import com.dm.mmc.StatEmployeeListFragment;
import com.dm.mmc.WageprepaytLogConditionListFragment;
import com.dm.mmc.query.WechatCustomerLogListFragment;
import com.dm.mmc.query.commission.CommissionStatisticFragment;
import com.dm.mmc.reservation.client.ReservationChangeLogListFragment;
import com.dm.mmc.statistic.StoreVipBusinessStatisticFragment;
import com.dm.mms.enumerate.WechatCustomerLogEnum;

/**
 * Uses the inherited enter, back, mListView, mCurrentLevel and getCurrentLevel. mActivity is this
 * same object, so mActivity.enter and a bare enter both reach the override below and both record
 * into classList.
 */
public class DMFragmentActivity extends PCListActivity {

    /**
     * Mirrors the level stack as fragment classes, oldest first. Within this class, entries are
     * added only in enter and removed only in notifyBackToPreviousLevel and onDestroy. The
     * inherited back does not touch the list.
     */
    private final List<Class<?>> classList = new ArrayList<>();

    public static final int RESPONSE_CODE_THEME  = 0xF1;        // 主题设置返回码

    /**
     * Read by gotoModelFragment with a default of 0. Resource ids are never 0, so a missing extra
     * matches no case and enters nothing.
     */
    public static final String KEY_FRAGMENT_ID = "KEY_FRAGMENT_ID";        // Key 显示ID
    public static final String KEY_FRAGMENT_LOGOUT = "KEY_FRAGMENT_LOGOUT";

    public static final int RESPONSE_CODE_LOGOUT = 0xFF;        // 登出返回码

    public static final int FRAGMENT_REQUEST_CODE = 0xF5;       // 请求码


    public static final int FLAG_CHECK_NONE = 0b00; // 不进行检测


    /**
     * These flags are bit masks combined with OR under KEY_CHECK, and checkSettings tests each bit
     * on its own. For example, 0b11 runs both the SMS-slot check and the Bluetooth printer check,
     * and 0b10 runs only the SMS check.
     */
    public static final int FLAG_CHECK_BLUETOOTH = 0b01; // 进行蓝牙设置检测
    public static final int FLAG_CHECK_SMS_SETTING = 0b10; // 进行短信设置检测


    public static final String KEY_CHECK = "KEY_CHECK"; // 进行的检查项目

    /**
     * 响应码，用于分享微信二维码
     */
    public static final int result_code_share_wechat_qr = 21;


    /**
     * A null value means no receiver is registered. registerHandleReceiver creates and registers
     * one only while this is null, and onDestroy unregisters it and resets it to null, so a second
     * register call never registers twice.
     */
    private BroadcastReceiver handleReceiver;
    /**
     * Read by the placeholder levels when they are filled again. While it is true they pop
     * themselves; when other code sets it to false, a refill leaves the placeholder on screen
     * instead of backing out.
     */
    public boolean needBack = true;




    /**
     * Assigned to this in onCreate before anything reads it. Receivers, handlers and the fragments
     * built here all go through this reference to enter and back.
     */
    private CommonListActivity mActivity;
    /**
     * Created in onCreate, so addPermissionCallback and delPermissionCallback must be called only
     * after onCreate has run. The permission-result methods iterate over a copy of this list.
     */
    private List<OnCheckPermissionCallback> permissionCallbackList;

    /**
     * This is the only action the receiver listens for. A sender must put KEY_FRAGMENT_ID, and any
     * extras the chosen case reads (such as storeId), into the broadcast Intent itself, because
     * that Intent replaces the one the activity was started with.
     */
    public static final String FA_ACTION_HANDLE_RECEIVER = "com.dm.ui.activity.DMFragmentActivity";

    private void registerHandleReceiver() {
        if (handleReceiver == null) {
            // A receiver registered without a Handler runs onReceive on the main thread, so
            // entering levels from here happens on the UI thread like any other navigation.
            handleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 按收到的Intent重新进入对应界面
                    setIntent(intent);
                    gotoModelFragment();
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(FA_ACTION_HANDLE_RECEIVER);
            // From API 33 the export flag can be given, and apps targeting API 34 or later must
            // give it for runtime receivers. Not exported means only broadcasts from this app
            // reach the receiver; below API 33 the app's own signature permission, which a sender
            // must hold, does the same.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(handleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(handleReceiver, intentFilter, "com.dm.mmc.permission.APP_BROADCAST", null);
            }
        }
    }

    /**
     * Lets the base class push the level first and only then records its class, so classList stays
     * in step with the stack. It also turns off the DM speaker on every enter; onDestroy is where
     * it is turned back on.
     */
    @Override
    public void enter(CommonListFragment fragment) {
        super.enter(fragment);
        classList.add(fragment.getClass());
        AccessibilityHelper.getInstance().disableDMSpeaker();
    }

    /**
     * Adds nothing to the inherited back. classList is not trimmed here, only in
     * notifyBackToPreviousLevel.
     */
    @Override
    public void back() {
        super.back();
    }

    /**
     * Keeps classList in step when the base class reports a jump back by backLevelNum levels. If
     * the jump reaches the bottom, the activity finishes. For example, with three recorded
     * classes, backLevelNum 1 removes one entry and stays open, while backLevelNum 3 or more
     * finishes at once.
     */
    @Override
    public void notifyBackToPreviousLevel(ListTouchFormActivity uiadapter, int backLevelNum) {
        super.notifyBackToPreviousLevel(uiadapter, backLevelNum);
        if (backLevelNum >= classList.size()) {
            finish();
        } else {
            // The loop also stops when the list empties, so it never calls remove with an index of
            // -1. If it does empty the list, the next check finishes the activity.
            for (; backLevelNum > 0 && !Fusion.isEmpty(classList); backLevelNum--) {
                classList.remove(classList.size() - 1);
            }
            if (Fusion.isEmpty(classList)) {
                finish();
            }
        }
    }

    /**
     * Compares class names rather than Class objects and returns false when nothing has been
     * entered, so a caller can ask this before any level exists.
     */
    public boolean isTop(Class<?> clazz) {
        if (!Fusion.isEmpty(this.classList)) {
            return this.classList.get(this.classList.size() - 1).getName().equals(clazz.getName());
        }
        return false;
    }

    /**
     * Scans the whole stack, not just the top. The push-message cases use it so that they do not
     * stack a second ReservationManagerListFragment when one is already open at any depth.
     */
    public boolean containsFragment(Class<?> clazz) {
        if (Fusion.isEmpty(this.classList)) {
            return false;
        }
        boolean result = false;
        for (Class<?> aClass : this.classList) {
            if (aClass.getName().equals(clazz.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Order matters here: mActivity and the callback list must exist before gotoModelFragment uses
     * them. The receiver is registered and checkSettings runs before the first level is entered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        permissionCallbackList = new ArrayList<>();

        XPrinterHelper.getInstance().setBluetoothInputDevice();
        registerHandleReceiver();
        checkSettings();
        gotoModelFragment();
        // When gotoModelFragment left no current level, the activity closes instead of staying
        // empty. This happens for an id with no case, for the about item that only starts
        // ContentShowActivity, and for boss_checkout refused to a non-boss role.
        if (getCurrentLevel() == null) {
            finish();
        }
    }

    /**
     * Passed by enterScanQrCode when starting CaptureActivity and matched again in
     * onActivityResult to route the scanner's answer.
     */
    private static final int REQUEST_CODE_QR_CODE_SCAN  = 0xF1;        // 二维码扫码跳转返回码


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 240, this enters a throwaway level whose fill schedules a back one
        // second later, so the level appears briefly and then removes itself. It returns before
        // the inherited handler sees the result.
        if (requestCode == 240) {
            mActivity.enter(new CommonListFragment(mActivity) {
                // Bound to the main looper so the delayed back runs on the UI thread. Every fill
                // of this level schedules one more back after 1000 ms.
                private final Handler backHandler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        mActivity.back();
                    }
                };

                @Override
                public void fillListView(List<ListItem> arg0) {
                    backHandler.sendEmptyMessageDelayed(0, 1000);
                }

                @Override
                public String getPromptText() {
                    return "";
                }
            });
            return;
        }

        // Three outcomes from the scanner. RESULT_OK opens manual code entry after 200 ms through
        // openOrderUUIDInputHandler. Result code 161 reads the scanned text from the
        // "qr_scan_result" extra and searches it. Any other result pops the placeholder level that
        // started the scan.
        if (requestCode == REQUEST_CODE_QR_CODE_SCAN) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // 手动输入券码
                    openOrderUUIDInputHandler.sendEmptyMessageDelayed(0, 200);
                    break;
                case 161:
                    String result = data.getExtras().getString("qr_scan_result");
                    searchOrderCode(result);
                    break;
                default:
                    mActivity.back();
                    break;
            }
            return;
        }
        // For request code 181, a result code of 200 with data stores the returned sound uri, or
        // null when the uri is empty. It then tells ReservationWarner that the setting changed.
        // The level is popped whatever the result code was, and this branch does not return, so
        // the null check and the inherited handler still run afterwards.
        if (requestCode == 181) {
            if (resultCode == 200) {
                if (data != null) {
                    String sound_uri = data.getStringExtra("uri");
                    PreferenceCache.setSoundEffectEnable(mActivity,
                            TextUtils.isEmpty(sound_uri) ? null : sound_uri);
                    // 触发通知变化
                    ReservationWarner.getInstance().change();
                }
            }
            mActivity.back();
        }
        // A null Intent stops here, so the inherited handler only ever receives a non-null one.
        // The push cases in gotoModelFragment rely on this path by passing new Intent() with
        // request code 3585.
        if (data == null) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes onCreate in reverse: it clears the level record, re-enables the speaker that enter
     * disabled, and unregisters the broadcast receiver before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        classList.clear();
        AccessibilityHelper.getInstance().enableDMSpeaker();
        if (handleReceiver != null) {
            unregisterReceiver(handleReceiver);
            handleReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Maps the id in the current Intent to the first level, or to an action. Because the receiver
     * calls setIntent before calling this method, a second run picks up the broadcast's id and
     * extras. Most branches enter exactly one level; some only start another activity, and some
     * return early without entering anything.
     */
    private void gotoModelFragment() {
        Intent intent = getIntent();
        int enterFragmentID = intent.getIntExtra(KEY_FRAGMENT_ID, 0);

        switch (enterFragmentID) {
            /**
             * 头部选项的Fragment的入口
             */
            case R.id.no_role:
                mActivity.enter(new OpenOrJoinListFragment(mActivity));
                break;
            case R.id.wait_join_store:
                mActivity.enter(new WaittingJoinResponceListFragment(mActivity));
                break;
            // Besides entering the employee list, this registers a listener for touch action 3 on
            // the list view. At level 1 that action sends the app to the home screen, and at any
            // deeper level it goes back one level.
            case R.id.login_employee:
                mActivity.enter(new EmployeeListFragment(mActivity));
                if (mActivity.mListView != null) {
                    mActivity.mListView.registerOnTouchActionListener(3,((mEvent,tInfo)->{
                        if (mActivity.mCurrentLevel == 1) {
                            imitateKeyHomeDown();
                        } else {
                            mActivity.back();
                        }

                    }));
                }
                break;
            case R.id.login_manager:
                mActivity.enter(new BossListFragment(mActivity));
                break;

            /**
             * 推送消息的入口
             */
            case R.id.push_turn_reservation: {
                if (containsFragment(ReservationManagerListFragment.class)) {
                    onActivityResult(3585, R.id.push_turn_reservation, new Intent());
                    return;
                }
                // Sets the static flag that the push_turn_work_order case checks. With it set, a
                // later work-order push enters directly instead of popping first.
                EmployeeOrderManagerListFragment.isBack = true;
                // The date filter starts at 03:00 of the current business day, so reservations
                // from just after midnight still belong to the previous day's list.
                Calendar todayCalendar = getTodayCalendar();
                mActivity.enter(new ReservationManagerListFragment(mActivity,
                        CriteriaUtil.ge("vdate", todayCalendar.getTime()),
                        getIntent().getIntExtra("storeId", -1)));
                break;
            }
            case R.id.push_turn_reservation_cancel: {
                if (containsFragment(ReservationManagerListFragment.class)) {
                    onActivityResult(3585, R.id.push_turn_reservation_cancel, new Intent());
                    return;
                }
                EmployeeOrderManagerListFragment.isBack = true;
                Calendar todayCalendar = getTodayCalendar();
                // Combines two conditions with AND: state equal to CANCELED's ordinal, and vdate
                // on or after today's 03:00 start. The extra true argument is the only difference
                // from the plain reservation push.
                String criteria = CriteriaUtil.and(CriteriaUtil.eq("state", ReservState.CANCELED.ordinal()),
                        CriteriaUtil.ge("vdate", todayCalendar.getTime()));
                mActivity.enter(new ReservationManagerListFragment(mActivity, criteria,
                        getIntent().getIntExtra("storeId", -1), true));
                break;
            }
            case R.id.push_turn_reservation_new: {
                if (containsFragment(ReservationManagerListFragment.class)) {
                    onActivityResult(3585, R.id.push_turn_reservation_new, new Intent());
                    return;
                }
                EmployeeOrderManagerListFragment.isBack = true;
                Calendar todayCalendar = getTodayCalendar();
                String criteria = CriteriaUtil.and(CriteriaUtil.eq("state", ReservState.NEW.ordinal()),
                        CriteriaUtil.ge("vdate", todayCalendar.getTime()));
                mActivity.enter(new ReservationManagerListFragment(mActivity, criteria,
                        getIntent().getIntExtra("storeId", -1)));
                break;
            }
            case R.id.push_turn_work_order:
                // When the static flag is false, the current level is popped before the work-order
                // list is entered, so the list replaces the top level instead of stacking on it.
                if (!EmployeeOrderManagerListFragment.isBack) {
                    mActivity.back();
                }
                mActivity.enter(new EmployeeOrderManagerListFragment(mActivity));
                break;
            case R.id.push_turn_wx_mp_order: {
                int storeId = getIntent().getIntExtra("storeId", -1);
                mActivity.enter(new NoPageOrderListFragment(mActivity, storeId));
                break;
            }

            /**
             * 菜单入口
             */
            case R.string.query_customer_log:
                // The handler passed in receives either a CustomerAction or null. An action
                // filters the log to that action. Null falls back to queryLog with no actions,
                // which filters on customerId > 0 instead.
                mActivity.enter(new CommonListFragment(mActivity, obj -> {
                    if (obj instanceof CustomerAction) {
                        queryLog((CustomerAction) obj);
                    } else {
                        queryLog();
                    }
                }) {

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        // Uses -1 as the id for "all", because no enum ordinal is negative.
                        // onCmdItemClicked then finds no match and passes null.
                        listModel.add(new MmcListItem(-1, "全部"));
                        for (CustomerAction ca : CustomerAction.values()) {
                            // ORDER_PAY and ORDER_REFUND are listed only when
                            // MemCache.getMiniProgram() returns 1 or 2. Every other action is
                            // always listed, using its ordinal as the item id.
                            if (ca == CustomerAction.ORDER_PAY || ca == CustomerAction.ORDER_REFUND) {
                                if (MemCache.getMiniProgram() != 1 &&
                                        MemCache.getMiniProgram() != 2) {
                                    continue;
                                }
                            }
                            listModel.add(new MmcListItem(ca.ordinal(), ca.getDescription()));
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        if (handler == null) {
                            return;
                        }
                        int ordinal = item.cmdStrId;
                        for (CustomerAction ca : CustomerAction.values()) {
                            if (ca.ordinal() == ordinal) {
                                handler.onRefreshRequest(ca);
                                return;
                            }
                        }
                        handler.onRefreshRequest(null);
                    }

                    @Override
                    public String getPromptText() {
                        return "会员日志类型界面";
                    }
                });
                break;
            case R.string.query_consume_log:
                mActivity.enter(new MajorPaymentListFragment(mActivity));
                break;
            case R.string.query_recharge_log:
                queryLog(CustomerAction.RECHARGE);
                break;
            case R.string.query_transfer_log:
                queryLog(CustomerAction.TRANSFEROUT);
                break;
            case R.string.query_change_log:
                queryLog(CustomerAction.CHANGE);
                break;
            case R.string.query_customercreate_log:
                // Both actions end up OR'ed in the criteria that queryLog builds. The first one,
                // CREATE, is the action handed on to CustomerLogListFragment.
                queryLog(CustomerAction.CREATE, CustomerAction.OPEN);
                break;
            case R.string.query_goods_sell:
                mActivity.enter(new MajorPaymentListFragment(mActivity, true));
                break;
            case R.string.boss_settings:
                mActivity.enter(new BossListFragment(mActivity));
                break;
            case R.string.querycustomer:
                mActivity.enter(new CustomerManagerListFragment(mActivity));
                break;
            case R.string.serchbusiness:
                mActivity.enter(new BussinessQueryListFragment(mActivity));
                break;
            case R.string.myservive_statistics:
                mActivity.enter(new MyServiveStatisticsListFragment(mActivity));
                break;
            case R.string.commodity_sales_commission_statistics:
                mActivity.enter(new MyServiveStatisticsListFragment(mActivity, 1));
                break;
            case R.string.statisticsranking:
                // The year picker is entered only once the store has existed for a full calendar
                // month. Otherwise isMonthInRange shows a prompt and nothing is entered.
                if (isMonthInRange()) {
                    mActivity.enter(new YearSelectListFragment(mActivity, obj -> {
                        Calendar calendar = (Calendar) obj;
                        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is. A
                        // calendar in the sixth month gives the four year digits followed by 06,
                        // because the formatter, unlike Calendar.MONTH, counts months from 1.
                        String iid = new SimpleDateFormat("yyyyMM", Locale.ENGLISH).format(calendar.getTime());
                        mActivity.enter(new StatisticsRankingListFragment(mActivity, iid));
                    }));
                }
                break;
            case R.string.querycustomer_exact:
                mActivity.enter(new CustomerInfoListFragment(mActivity, InfoOperate.QUERY));
                break;
            case R.string.changeshifts:
                mActivity.enter(new ChangeShiftsListFragment(mActivity));
                break;
            case R.string.settings:
                mActivity.enter(new StoreSettinsListFragment(mActivity));
                break;
            case R.string.authoritymanager:
                mActivity.enter(new AuthorityManagerListFragment(mActivity));
                break;
            case R.string.contact_us:
                mActivity.enter(new ContactUsFragment(mActivity));
                break;
            case R.string.use_instructions:
                mActivity.enter(new UseInstructionsListFragment(mActivity));
                break;
            case R.string.userinfo:
                mActivity.enter(new UserInfoListFragment(mActivity));
                break;
            case R.string.feedback:
                mActivity.enter(new FeedbackListFragment(mActivity));
                break;
            case R.string.pointssetting:
                mActivity.enter(new PointSettingListFragment(mActivity));
                break;
            case R.string.all_reset_points:
                mActivity.enter(new ClearAllPointsFragment(this, mActivity));
                break;
            case R.string.sendsmsmultipcustomers:
                // A placeholder level. The first fill starts the customer query with empty
                // criteria; any later fill, reached when the user comes back to it, pops it at
                // once.
                enter(new CommonListFragment(mActivity) {
                    private boolean firstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        if (firstEnter) {
                            enterSendGroupSms("");
                            firstEnter = false;
                        } else {
                            DMFragmentActivity.this.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.storemanage:
                mActivity.enter(new StoreManageListFragment(mActivity));
                break;
            case R.string.announcement:
                mActivity.enter(new AnnouncementListFragment(mActivity, false));
                break;
            case R.string.servermanager:
                mActivity.enter(new ServiceManagerListFragment(mActivity));
                break;
            case R.string.salecommodity:
                // The placeholder pattern repeated below. The first fill posts the real level 100
                // ms later, so that nested enter runs only after the current enter call has
                // returned. A later fill, reached on returning, pops the placeholder after 100 ms
                // unless needBack is false. new Handler() binds to the calling thread's looper.
                enter(new CommonListFragment(mActivity) {
                    private boolean firstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (firstEnter) {
                            firstEnter = false;
                            new Handler().postDelayed(() -> mActivity.enter(new CommoditySalesListFragment(mActivity)), 100);
                        } else if (DMFragmentActivity.this.needBack) {
                            new Handler().postDelayed(mActivity::back, 100);
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.abort:
                // Only starts ContentShowActivity with the text in the ContentDetail extra. No
                // level is entered, so onCreate then finishes this activity.
                Intent intent_about = new Intent(mActivity,
                        ContentShowActivity.class);
                intent_about.putExtra("ContentDetail", "示例企业（c） 2015-2020");
                mActivity.startActivity(intent_about);

                break;
            case R.string.commoditymanagement:
                mActivity.enter(new CommodityManagerListFragment(mActivity));
                break;
            case R.string.applicant:
                mActivity.enter(new ApplicantListFragment(mActivity));
                break;
            case R.string.createcustomer:
                enter(new CommonListFragment(mActivity) {
                    private boolean firstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (firstEnter) {
                            firstEnter = false;
                            new Handler().postDelayed(() -> mActivity.enter(new CustomerInfoListFragment(mActivity)), 100);
                        } else if (DMFragmentActivity.this.needBack) {
                            new Handler().postDelayed(mActivity::back, 100);
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.customergrademanager:
                mActivity.enter(new CustomerGradeManagerLisFragment(mActivity));
                break;
            case R.string.openstore:
                mActivity.enter(new StoreInfoListFragment(mActivity));
                break;
            case R.string.query_wechat_recharge_log:
                enterP3DFragment(enterFragmentID);
                break;
            case R.string.query_wechat_consume_log:
                enterP3DFragment(enterFragmentID);
                break;
            case R.string.fast_checkout:
                mActivity.enter(new CommonListFragment(mActivity) {
                    private boolean hasEnterValue = false;
                    private boolean isFirstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listItems) {

                        if (isFirstEnter) {
                            isFirstEnter = false;
                            // Opens the amount dialog with numeric and decimal input. An empty
                            // result pops the placeholder. A value sets hasEnterValue and enters
                            // FastCheckOutListFragment with the amount as a string.
                            new Handler().postDelayed(() -> new SimpleInputDialog.Builder(mActivity)
                                    .resultCallBack(obj -> {
                                        if (Fusion.isEmpty(obj)) {
                                            mActivity.back();
                                            return;
                                        }
                                        hasEnterValue = true;
                                        mActivity.enter(new FastCheckOutListFragment(mActivity, (String) obj));
                                    }).cancelCallBack(() -> {
                                        if (!hasEnterValue) {
                                            mActivity.back();
                                        }
                                    }).title("请输入付款金额")
                                    .validator(MMCUtil.getNumberInputValidator())
                                    .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                                    .actionEnter(true).build().show(), 100);

                        } else if (DMFragmentActivity.this.needBack) {
                            new Handler().postDelayed(mActivity::back, 100);
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "快速结账界面";
                    }
                });
                break;
            case R.string.query_gooddeduct_sell:
            case R.string.query_employeeserver_log:
            case R.string.query_server_log:
            case R.string.query_wageprepay_log:
            case R.string.query_recommenddeduct_log:
                enterP3DFragment(enterFragmentID);
                break;
            case R.string.query_sale_comm:
                // Enters the commission log only when the picker hands back a String. Any other
                // result type leaves the date picker level where it is.
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    if (obj instanceof String) {
                        mActivity.enter(new RecommendDeductLogListFragment(mActivity, (String) obj));
                    }
                }));
                break;
            case R.string.query_fastcheckout_log:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    // ANDs the picker's criteria string with temperory == 1, so the consume log
                    // lists only those records.
                    String criteria = CriteriaUtil.and((String) obj, CriteriaUtil.eq("temperory", 1));
                    mActivity.enter(new ConsumeLogListFragment(mActivity, criteria, true, true));
                }, false, true));
                break;
            case R.string.query_cashier_log:
            case R.string.query_changeshifts_log:
            case R.string.query_balancelog:
                // Shared placeholder for three items. Its date picker receives enterFragmentID and
                // decides itself what to open. The callback records a Boolean result in hasEnter,
                // and every fill after the first pops the placeholder.
                enter(new CommonListFragment(mActivity) {
                    boolean firstRun = true;
                    boolean hasEnter = false;
                    boolean aftEnter = false;

                    @Override
                    public void fillListView(List<ListItem> perListItems) {
                        if (!firstRun) {
                            new Handler().postDelayed(mActivity::back, 100);
                            if (hasEnter) {
                                aftEnter = true;
                            }
                            return;
                        }
                        firstRun = false;
                        new Handler().postDelayed(() -> DMFragmentActivity.this.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                            if (obj instanceof Boolean) {
                                hasEnter = (boolean) obj;
                            }
                        }, enterFragmentID)), 100);
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.boss_checkout:
                // Any role other than BOSS gets a prompt and an early return. Since nothing is
                // entered, onCreate then finishes the activity.
                if (MemCache.getRole() != Role.BOSS) {
                    MMCUtil.syncPrompt("对不起，您无此权限！");
                    return;
                }
                mActivity.enter(new CheckOutListFragment(mActivity, true));
                break;
            case R.string.checkout:
                enter(new CommonListFragment(mActivity) {
                    private boolean firstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (firstEnter) {
                            firstEnter = false;
                            new Handler().postDelayed(() -> DMFragmentActivity.this.enter(new CheckOutListFragment(mActivity)), 100);
                        } else if (DMFragmentActivity.this.needBack) {
                            new Handler().postDelayed(mActivity::back, 100);
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.savewxqr:
                // This placeholder has no first-time flag, so every fill, including one on
                // returning to it, runs saveWxqr again after 100 ms.
                enter(new CommonListFragment(mActivity) {

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        new Handler().postDelayed(() -> saveWxqr(), 100);
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.wxqr:
                enter(new CommonListFragment(mActivity) {

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        new Handler().postDelayed(() -> {
                            // Shows the saved QR file when it exists. Otherwise syncWxqr first
                            // asks the server for its address and downloads it, and showWxqr runs
                            // once the download completes.
                            File wxqr = MMCUtil.getWxqr(mActivity);
                            if (wxqr.exists()) {
                                showWxqr();
                            } else {
                                syncWxqr();
                            }
                        }, 100);
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.wxyx:
                mActivity.enter(new WXMarketingFragment(mActivity));
                break;
            case R.string.openworkorder:
                // The callback runs with the created WorkOrder and hands it to
                // afterOrderCreateConfirm, which decides how many levels to pop.
                mActivity.enter(new WorkOrderDetailListFragment(mActivity, obj -> {
                    afterOrderCreateConfirm((WorkOrder) obj);

                }));
                break;
            case R.string.workordermanager:
                mActivity.enter(new WorkOrderListFragment(mActivity));
                break;
            case R.string.addbatchcustomer:
                mActivity.enter(new AddBatchCustomerListFragment(mActivity));
                break;
            case R.string.recharge:
                enter(new CommonListFragment(mActivity) {
                    boolean isFirst = true;

                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        if (isFirst) {
                            isFirst = false;
                            new Handler().postDelayed(() -> {
                                // Every value here comes from Intent extras: customer and employee
                                // list as JSON, and for counts cards also a float commission
                                // (default 0) and a Payment in JSON.
                                String customerJson = DMFragmentActivity.this.getIntent().getStringExtra("customer");
                                String employeeJson = DMFragmentActivity.this.getIntent().getStringExtra("employee");

                                Customer customer = JSONObject.parseObject(customerJson, Customer.class);
                                // If the customer JSON yields no object, nothing is entered and
                                // the placeholder stays on screen. Unlike the other placeholders,
                                // a later fill here pops at once without a delay.
                                if (customer == null) {
                                    return;
                                }
                                List<Employee> employeeList = null;
                                if (!Fusion.isEmpty(employeeJson)) {
                                    employeeList = JSONObject.parseArray(employeeJson, Employee.class);
                                }

                                if (customer.isCountsCard()) {
                                    float commission = DMFragmentActivity.this.getIntent().getFloatExtra("commission", 0);
                                    Payment payment = JSON.parseObject(DMFragmentActivity.this.getIntent().getStringExtra("payment"), Payment.class);
                                    mActivity.enter(new RechargeListFragment(mActivity, customer, employeeList, commission, payment));
                                } else {
                                    mActivity.enter(new RechargeListFragment(mActivity, customer, employeeList));
                                }


                            }, 100);
                        } else if (DMFragmentActivity.this.needBack) {
                            mActivity.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;

            case R.string.balancemanager:
                mActivity.enter(new BalanceManagerFragment(mActivity));
                break;
            case R.string.wechat_reservation_options:
                // A boss gets the reservation options screen; every other role gets the employee
                // enable screen.
                if (MemCache.getRole() == Role.BOSS) {
                    enter(new WeChatReservationOptionsFragment(mActivity));
                } else {
                    enter(new WeChatReservationEmployeeEnableManageFragment(mActivity));
                }
                break;
            case R.string.systemnotice:
                SystemNoticeFragment.enter(mActivity);
                break;
            case R.string.app_update_log:
                AppUpdateLogFragment.enter(mActivity);
                break;
            case R.string.subtract_manager:
                mActivity.enter(new WageprepayItemManagerListFragment(mActivity));
                break;
            case R.string.reservation_manager:
                mActivity.enter(new ReservationManagerFragment(mActivity));
                break;

            case R.string.querycustomer_linkage:
                mActivity.enter(new CommonListFragment(mActivity) {
                    boolean firstEnter = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (firstEnter) {
                            firstEnter = false;
                            // After 200 ms this opens a linkage dialog to read a card number. A
                            // result sets the static ReChargeAction.querycustomer_linkage flag,
                            // turns the value into a wildcard criteria with Customer.wildcard and
                            // enters the customer list. Cancelling pops the placeholder.
                            new Handler().postDelayed(() ->
                                    new LinkageTaskDialog(mActivity, null, "联动获取卡号")
                                            .open(1, String.valueOf(-1), obj -> {
                                                ReChargeAction.querycustomer_linkage = true;
                                                String criterial = Customer.wildcard(obj);
                                                mActivity.enter(new CustomerManagerListFragment(mActivity, criterial));
                                                return true;
                                            }, isTaskCanceled -> {
                                                mActivity.back();
                                            }), 200);
                        } else {
                            mActivity.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.wxmp_mp_manage:
                enter(new CommonListFragment(mActivity) {

                    private boolean first = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (first) {
                            first = false;
                            // 添加延迟保证页面关闭后再添加当前层级页面
                            if (PreferenceCache.getEmployeeList() == null) {
                                MMCUtil.syncEmployeeList(this, obj -> {
                                    mActivity.enter(new OrderManageListFragment(mActivity));
                                });
                            } else {
                                new Handler().postDelayed(() -> {
                                    mActivity.enter(new OrderManageListFragment(mActivity));
                                }, 100);
                            }
                        } else {
                            mActivity.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.wxmp_use_order:
                enter(new CommonListFragment(mActivity) {

                    private boolean first = true;

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        if (first) {
                            first = false;
                            new Handler().postDelayed(() -> {
                                // On API 23 and later, camera access is requested at runtime with
                                // this item's id as the request code, and the answer arrives in
                                // checkPermissionsSuccess or checkPermissionsFailed. Older
                                // versions grant the permission at install, so the scanner starts
                                // directly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    DMFragmentActivity.this.checkPermission(R.string.wxmp_use_order, Manifest.permission.CAMERA);
                                } else {
                                    enterScanQrCode();
                                }
                            }, 100);
                        } else {
                            mActivity.back();
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "";
                    }
                });
                break;
            case R.string.reservation_change_log:
                enterP3DFragment(enterFragmentID);
                break;


            case R.string.query_addsubtract_log:
            case R.string.query_goods_in:
                enterP3DFragment(enterFragmentID);
                break;
            case R.string.stat_business:
            case R.string.stat_cashier:
            case R.string.stat_employee:
            case R.string.stat_employee_income:
            case R.string.stat_money_flow:
            case R.string.stat_oncecard_count:
            case R.string.stat_store_vip_business:
                enterP3DFragment(enterFragmentID);
                break;
            case R.string.stat_cashier_business:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    // The picker callback ignores its argument and reads the chosen range from
                    // P3A4DateListFragment's static getters. The month is passed only when a whole
                    // month was picked, and is null otherwise.
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    String month = P3A4DateListFragment.isMonthSelected() ? P3A4DateListFragment.getMonth() : null;
                    mActivity.enter(new CashierLogStatisticFragment(mActivity, startTime, endTime, month));
                }));
                break;
            case R.string.stat_cashier_business_daily:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new CashierLogDailyFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.stat_consume_commission:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new SaleLogStatisticFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.stat_customer:
                mActivity.enter(new StatCustomerListFragment(mActivity));
                break;
            // A boss first chooses a store and then a date range. The return inside that branch
            // keeps the non-boss path from also running.
            case R.string.stat_customer_log_detail: {
                if (MemCache.getRole() == Role.BOSS) {
                    // 老板先选择门店（0为全部，-1为微信公众号）
                    List<ListItem> storeItems = new ArrayList<>();
                    storeItems.add(new MmcListItem(0, "全部"));
                    storeItems.add(new MmcListItem(-1, "微信公众号"));
                    if (!Fusion.isEmpty(MemCache.getStores())) {
                        storeItems.addAll(MemCache.getStores());
                    }
                    DataSelector.enter(mActivity, storeItems, obj -> {
                        // Derives the store id from whatever was picked. A plain item gives its
                        // cmdStrId (0 or -1), a Store gives its id, and anything else falls back
                        // to 0.
                        int selectedStoreId = obj instanceof MmcListItem
                                ? ((MmcListItem) obj).cmdStrId
                                : obj instanceof Store ? ((Store) obj).getId() : 0;
                        mActivity.enter(new P3A4DateListFragment(mActivity, true, result -> {
                            long startTime = P3A4DateListFragment.getStartTimeMillis();
                            long endTime = P3A4DateListFragment.getEndTimeMillis();
                            mActivity.enter(new CustomerLogDetailFragment(mActivity, selectedStoreId, startTime, endTime));
                        }));
                    });
                    return;
                }
                Store currentStore = AsyncMemCacheUtils.getCurrentStore();
                // A non-boss always uses the current store. When none is cached, 0 is passed, the
                // same value the boss list uses for all stores.
                int currentStoreId = currentStore != null ? currentStore.getId() : 0;
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new CustomerLogDetailFragment(mActivity, currentStoreId, startTime, endTime));
                }));
                break;
            }
            case R.string.stat_customer_log_static:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new CustomerLogStatisticFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.stat_goods_detail:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new GoodStatisticFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.stat_service_count:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new ServiceCountFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.stat_service_detail:
                mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
                    long startTime = P3A4DateListFragment.getStartTimeMillis();
                    long endTime = P3A4DateListFragment.getEndTimeMillis();
                    mActivity.enter(new ServiceStatisticFragment(mActivity, startTime, endTime));
                }));
                break;
            case R.string.payroll_manage:
                mActivity.enter(new P3A4DateListFragment(mActivity, obj -> {
                    // getMonth must return only digits here, because Integer.parseInt throws
                    // NumberFormatException on anything else.
                    int month = Integer.parseInt(P3A4DateListFragment.getMonth());
                    mActivity.enter(new PayrollManageFragment(mActivity, month));
                }, true, false));

                break;
            case R.string.payroll_log:
                mActivity.enter(new P3A4DateListFragment(mActivity, obj -> {
                    int month = Integer.parseInt(P3A4DateListFragment.getMonth());
                    mActivity.enter(new PayrollLogFragment(mActivity, month, null));
                }, true, false));
                break;
            case R.string.token_state_new:
                mActivity.enter(new WorkTokenStateListFragment(mActivity));
                break;
            case R.string.room_state_new:
                mActivity.enter(new RoomBedStateListFragment(mActivity));
                break;
            case R.string.wxkf:
                // Starts the customer-service activity for a result and then finishes this
                // activity right away, without entering any level.
                mActivity.startActivityForResult(new Intent(mActivity, WeChatCustomerServerActivity.class), WeChatCustomerServerActivity.REQUEST_CODE);
                mActivity.finish();
                break;
            case R.string.wxkf_settings:
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> listItems) {
                        // Each row shows the stored on/off state for one alert type. The row id is
                        // that setting's resource id, which onCmdItemClicked reads back as the
                        // key.
                        listItems.add(new MmcListItem(R.string.wxkf_setting_sound, mActivity.getString(R.string.wxkf_setting_sound),
                                PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_sound) ? "开" : "关"));
                        listItems.add(new MmcListItem(R.string.wxkf_setting_voice, mActivity.getString(R.string.wxkf_setting_voice),
                                PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_voice) ? "开" : "关"));
                        listItems.add(new MmcListItem(R.string.wxkf_setting_alert, mActivity.getString(R.string.wxkf_setting_alert),
                                PreferenceCache.getWXFKAlertTypeSetting(mActivity, R.string.wxkf_setting_alert) ? "开" : "关"));

                    }

                    @Override
                    public void onCmdItemClicked(final CmdListItem item) {
                        int listItemID = item.cmdStrId;
                        // Reads the old value before flipping it, so both the label and the prompt
                        // describe the new state. A setting that was on becomes off, shows the off
                        // label and prompts that it was closed.
                        boolean setting = PreferenceCache.getWXFKAlertTypeSetting(mActivity, listItemID);
                        PreferenceCache.changeWXKFAlertTypeSetting(mActivity, listItemID);
                        item.cmdDes = setting ? "关" : "开";
                        MMCUtil.syncForcePrompt(setting ? "已关闭" : "已开启");
                        refreshModel();
                    }

                    @Override
                    public String getPromptText() {
                        return mActivity.getString(R.string.wxkf_settings);
                    }
                });
                break;
            case R.string.store_action_query:
                enter(new StoreActionQueryParamsListFragment(mActivity));
                break;
            case R.string.tab_shop_options_boss:
                mActivity.enter(new BossSettingFragment(mActivity));
                break;
            default:
                break;

        }
    }

    /**
     * The scan item is handled first. Listeners are then called over a copy of the list, so a
     * callback may remove itself during the loop without a ConcurrentModificationException.
     */
    @Override
    public void checkPermissionsSuccess(int requestCode) {
        if (requestCode == R.string.wxmp_use_order) {
            enterScanQrCode();
        }
        for (OnCheckPermissionCallback callback : new ArrayList<>(permissionCallbackList)) {
            callback.checkSuccess(requestCode);
        }
    }

    @Override
    public void checkPermissionsFailed(int requestCode, String... permission) {
        // When the camera is refused for the scan item, a toast is shown and manual code entry is
        // offered instead.
        if (requestCode == R.string.wxmp_use_order) {
            Toast.makeText(this, "无法使用摄像头", Toast.LENGTH_SHORT).show();

            inputOrderCode();
        }
        for (OnCheckPermissionCallback callback : new ArrayList<>(permissionCallbackList)) {
            callback.checkFailed(requestCode);
        }
    }

    private void enterScanQrCode() {
        mActivity.startActivityForResult(new Intent(mActivity, CaptureActivity.class), REQUEST_CODE_QR_CODE_SCAN);
    }

    /**
     * Accepts numbers only and checks input with InputValidator(8, 15, false). Cancelling the
     * dialog pops the current level.
     */
    private void inputOrderCode() {
        new SimpleInputDialog.Builder(this).title("请输入券码")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .validator(new InputValidator(8, 15, false))
                .resultCallBack(obj -> searchOrderCode((String) obj))
                .cancelCallBack(this::back).build().show();
    }

    /**
     * Looks up orders by the scanned or typed code, sending the code and hasPhone=true as request
     * headers. The response is kept in a field so that onSuccess and onFail can read it.
     */
    private void searchOrderCode(String uuid) {
        MmcAsyncPostDialog iat = new MmcAsyncPostDialog(mActivity, null, "查询券码");
        iat.setHeader("uuid", uuid);
        iat.setHeader("hasPhone", "true");
        iat.request(MMCUtil.getUrl("api/mp/info.do"), new AsyncPostDialog.IAsyncPostTask() {

            QueryResponse<MpOrder> response = null;

            @Override
            public int handleResponse(String json) {
                try {
                    Log.d("----------submit queue response:" + json);
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<MpOrder>>() {
                    });
                    // Returns 200 for any response that parses to an object, without looking at
                    // the server's own code. A parse failure or a null result returns
                    // HANDLE_EXCEPTION.
                    if (response != null) {
                        return 200;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {

                // Only Confirmed orders count. None gives a prompt and a back. Exactly one enters
                // its confirmation screen directly. Several enter a chooser level whose click
                // hands the order to the handler, which opens its confirmation.
                if (!Fusion.isEmpty(response.getItems())) {
                    List<MpOrder> orderList = new ArrayList<>();

                    for (MpOrder order : response.getItems()) {
                        if (order.getStatus() == OrderStatus.Confirmed) {
                            orderList.add(order);
                        }
                    }

                    if (Fusion.isEmpty(orderList)) {
                        MMCUtil.syncForcePrompt("未找到可用的订单！");
                        mActivity.back();
                    } else if (orderList.size() == 1) {
                        mActivity.enter(new OrderConfirmListFragment(mActivity, orderList.get(0)));
                    } else {
                        mActivity.enter(new CommonListFragment(mActivity, obj -> {
                            if (obj instanceof MpOrder) {
                                mActivity.enter(new OrderConfirmListFragment(mActivity, (MpOrder) obj));
                            }
                        }) {
                            @Override
                            public void fillListView(List<ListItem> listModel) {
                                listModel.addAll(orderList);
                            }

                            @Override
                            public void onDataItemClicked(ListItem item) {
                                if (this.handler == null) {
                                    return;
                                }
                                this.handler.onRefreshRequest(item);
                            }

                            @Override
                            public String getPromptText() {
                                return "订单选择界面";
                            }
                        });
                    }

                } else {
                    // When the response has no items, the server's result text is shown and the
                    // placeholder level is popped.
                    MMCUtil.syncForcePrompt(response.getResult());
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // Falls back to a fixed message when there is no response or it has no result
                // text; otherwise the server's text is shown. Either way the level is popped.
                if (response == null || Fusion.isEmpty(response.getResult())) {
                    MMCUtil.syncForcePrompt("券码不存在！");
                } else {
                    MMCUtil.syncForcePrompt(response.getResult());
                }
                mActivity.back();
                return false;
            }
        });
    }

    private void enterSendGroupSms(String criteria) {
        MmcAsyncPostDialog iat = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
        // Asks for all matching customers in one request: ordered by cdate with 1, using the given
        // criteria, with page -1.
        iat.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));
        iat.setHeader("criteria", criteria);
        iat.setHeader("page", String.valueOf(-1));
        iat.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {

            private QueryResponse<Customer> response = null;

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("查询成功");
                List<Customer> customers = response.getItems();
                // With no customers, this reports a one-level jump back so classList is trimmed,
                // and then pops. With customers, the multi-select screen is entered instead.
                if (customers.size() == 0) {
                    mActivity.notifyBackToPreviousLevel(DMFragmentActivity.this, 1);
                    mActivity.back();
                } else {
                    enter(new MultipCustomersSelectListFragment(mActivity, customers, true));
                }

                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.notifyBackToPreviousLevel(DMFragmentActivity.this, 1);
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String json) {
                try {
                    Log.d("----------query customer response:" + json);
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<Customer>>() {
                    });
                    if (response != null) {
                        // Unlike searchOrderCode, this passes the server's own code back instead
                        // of a fixed 200.
                        return response.getCode();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

        });
    }


    /**
     * 营业日以凌晨3点为界，返回当前营业日的起始时间
     */
    private Calendar getTodayCalendar() {
        // At 01:30 the hour is below 3, so the calendar moves back a day and lands on the previous
        // day at 03:00:00. At 14:00 it stays on the same day at 03:00:00. Milliseconds are left as
        // they were.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 3) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 3);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar;
    }

    private void checkSettings() {
        // With no KEY_CHECK extra the flag is FLAG_CHECK_NONE, and neither check runs.
        int flag = getIntent().getIntExtra(KEY_CHECK, FLAG_CHECK_NONE);
        if ((FLAG_CHECK_SMS_SETTING & flag) == FLAG_CHECK_SMS_SETTING) {
            SmsSettingsListFragment.getInstance(this).checkSendByLocateSlot();
        }
        if ((FLAG_CHECK_BLUETOOTH & flag) == FLAG_CHECK_BLUETOOTH) {
            XprinterSettings.getInstance(this).checkDevice();
        }
    }


    /**
     * 进入日期选择后再进入对应的查询界面
     * @param enterFragmentID
     */
    private void enterP3DFragment(final int enterFragmentID) {
        // Every id routed here needs a case in DateQueryLauncherFragment's switch. Any other id
        // leaves the launcher level on screen with nothing entered after it.
        mActivity.enter(new DateQueryLauncherFragment(this, mActivity, enterFragmentID));

    }

    /**
     * 查询抽成
     */
    final void enterQuerySellDeduct() {

        SellCommissionStatisticFragment.enter(this);
    }


    /**
     * Asks the server to start every employee on the given order. On success it notifies
     * HomeActivity of the change to employees and orders.
     */
    private void workOrderExecute(WorkOrder workOrder) {
        MmcAsyncPostDialog iat = new MmcAsyncPostDialog(mActivity, null, "所有员工上钟");
        iat.setHeader("id", String.valueOf(workOrder.getId()));

        iat.request(MMCUtil.getUrl("api/order/assignall.do"), new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                HomeActivity.notifyEmployeeChange();
                MMCUtil.syncForcePrompt("所有员工上钟成功");
                HomeActivity.notifyOrderChange();
                return true;
            }
        });
    }

    private void afterOrderCreateConfirm(final WorkOrder workOrder) {
        // With the auto-start preference on, the order is started at once and two levels are
        // popped. Otherwise the user is asked first, and one level is popped after the answer,
        // whether yes or no.
        if (PreferenceCache.isEnableWorkAfterOrderCreate(mActivity)) {
            workOrderExecute(workOrder);
            mActivity.back();
            mActivity.back();
        } else {
            ConfirmDialog.open(mActivity, "开单成功，是否要所有员工马上上钟？", result -> {
                if (result) {
                    workOrderExecute(workOrder);
                }
                mActivity.back();
            });
        }
    }

    /**
     * Builds the log query in three steps. It starts from the picker's date criteria, adds either
     * customerId > 0 (no actions) or an OR of the actions' ordinals, and finally ANDs in the
     * current store id. For example, CREATE and OPEN give date AND (action = CREATE OR action =
     * OPEN) AND the store id.
     */
    private void queryLog(final CustomerAction... actions) {
        mActivity.enter(new P3A4DateListFragment(mActivity, true, obj -> {
            String criteria = (String) obj;

            String different = null;
            CustomerAction action = null;
            // Calling with no arguments produces an empty array, not null, so the length check is
            // what selects the customerId branch; the null check covers an explicit null.
            if (actions == null || actions.length <= 0) {
                criteria = CriteriaUtil.and(criteria, CriteriaUtil.gt("customerId", 0));
            } else {
                action = actions[0];
                for (int i = 0; i < actions.length; i++) {
                    CustomerAction tmpAction = actions[i];
                    if (i == 0) {
                        different = CriteriaUtil.eq("action", tmpAction.ordinal());
                    } else {
                        different = CriteriaUtil.or(different, CriteriaUtil.eq("action", tmpAction.ordinal()));
                    }
                }
                criteria = CriteriaUtil.and(criteria, different);
            }
            criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("storeId", PreferenceCache.getCurrentStoreId(mActivity)));

            // The flag passed on is true only when the first action is CONSUME or RECHARGE. It is
            // false for the no-action case, where action stays null.
            boolean isshow = action == CustomerAction.CONSUME || action == CustomerAction.RECHARGE;
            mActivity.enter(new CustomerLogListFragment(mActivity, action, criteria, isshow, -1));

        }, false, true));
    }


    /**
     * 本月和店铺开通时间比较 ,是否有权限进入
     *
     */
    private boolean isMonthInRange() {
        // Compares only year and month. With a store created in month 5 of some year, month 5 of
        // that same year returns false and month 6 returns true. Any later year returns true.
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        calendar.setTime(PreferenceCache.getCurrentStore(mActivity).getCdate());
        int storeYear = calendar.get(Calendar.YEAR);
        int storeMonth = calendar.get(Calendar.MONTH);
        if (currentYear < storeYear || (storeYear == currentYear && currentMonth <= storeMonth)) {
            MMCUtil.syncForcePrompt("暂时没有统计数据");
            return false;
        }

        return true;
    }


    /**
     * The success response's result text is the address of the QR image, and it goes straight to
     * downloadWxqr.
     */
    private void syncWxqr() {
        AsyncPostDialog iat = new AsyncPostDialog(mActivity, null, "加载微信二维码");
        iat.setHeader("bossid", String.valueOf(MemCache.getBossId()));
        iat.request(MMCUtil.QUERYWXQRLIST_URL, new ApiResponseIAsyncPostTask() {

            @Override
            public boolean onSuccess() {
                String result = response.getResult();
                downloadWxqr(result);
                return true;
            }
        });
    }

    private void downloadWxqr(String url) {
        final AsyncPostDialog iat = new AsyncPostDialog(mActivity, null, "加载微信二维码");

        // 下载
        final File saveFile = MMCUtil.getWxqr(mActivity);
        // The handler is bound to the main looper, so dialog and UI work in handleMessage runs on
        // the UI thread. A message with what 1 closes the dialog and shows the image, 3 prompts a
        // failure and closes the dialog, and 2 is only logged.
        UrlDownloader downloader = new UrlDownloader(url, saveFile.getParent(), saveFile.getName(), new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        android.util.Log.d("DM_DEBUG", "UrlDownloader.MSG_DL_PROGRESS");
                        break;
                    case 3:
                        MMCUtil.syncPrompt("加载微信二维码失败");
                        iat.safeDismiss();
                        break;
                    case 1:
                        iat.safeDismiss();
                        showWxqr();
                        break;
                }
            }
        });
        // The loading dialog is shown after the download has started. It is dismissed from the
        // handler with safeDismiss.
        downloader.start();
        iat.show();
    }

    private void showWxqr() {
        // Builds the QR dialog. Every way of dismissing it pops the current level, and only the
        // confirm result also finishes the activity with result_code_share_wechat_qr.
        ConfirmDialog cd = new ConfirmDialog(mActivity, "微信公众号，扫一扫关注，右滑分享") {

            private Bitmap bitmap = null, wxqrBitmap = null;

            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                this.setContentView(R.layout.dialog_wxqr1);
                File saveFile = MMCUtil.getWxqr(mActivity);
                ImageView imageview_wxqr = findViewById(R.id.imageview_wxqr);
                Button btn_share = findViewById(R.id.btn_share);
                btn_share.setOnClickListener(v -> AsyncMemCacheUtils.shareWxQr(mActivity));
                DisplayMetrics dm = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = Math.min(dm.widthPixels, dm.heightPixels);

                BitmapFactory.Options opts = new BitmapFactory.Options();
                bitmap = BitmapFactory.decodeFile(saveFile.getAbsolutePath(), opts);

                // A null decode result closes the dialog at once after a prompt, so the scaling
                // below never runs without a bitmap.
                if (bitmap == null) {
                    MMCUtil.syncForcePrompt("内存不足不能显示微信公众号");
                    this.dismiss();
                    return;
                }

                // Doubles the image width, then caps it at the screen's shorter side minus 20 px,
                // and scales to a square of that size. On a 720x1280 screen, a 300 px image
                // becomes 600, and a 400 px image would be 800, so it is capped to 700.
                int finalWidth = (opts.outWidth) << 1;
                if (finalWidth >= width) {
                    finalWidth = width - 20;
                }
                wxqrBitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalWidth, false);
                imageview_wxqr.setImageBitmap(wxqrBitmap);
            }

            @Override
            public String optOkText() {
                return "";
            }

            @Override
            public String optCancelText() {
                return "";
            }

            // Recycles both bitmaps after the dialog closes, then pops the level. This runs for
            // every dismiss, including the early one taken when decoding failed.
            @Override
            public void dismiss() {
                super.dismiss();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (wxqrBitmap != null && !wxqrBitmap.isRecycled()) {
                    wxqrBitmap.recycle();
                }

                mActivity.back();
            }
        };
        cd.setOnResultListener(isConfirm -> {
            if (!isConfirm) {
                return;
            }
            // Only a confirm result reaches this line: it passes result code 21 with no data back
            // to the caller and closes the activity.
            mActivity.setResult(result_code_share_wechat_qr, null);
            mActivity.finish();
        });
        cd.setCancelText("店面主界面");
        cd.show();
    }

    /**
     * Shares the stored QR image. If the file exists, it is copied into a folder under the
     * external cache dir and offered through a chooser using the FileProvider authority. If the
     * file is missing, the address is fetched, the file downloaded, and this method runs again,
     * now finding the file.
     */
    private void saveWxqr() {
        Context context = DmBTSPPApplication.getContext();
        File qrPath = MMCUtil.getWxqr(context);
        if (qrPath.exists()) {
            String fileName = qrPath.getName();
            // Keeps the original extension together with its dot, so a file named qr.jpg gives
            // .jpg for the shared copy's name.
            String expand = fileName.substring(fileName.lastIndexOf("."));
            File filePath = new File(DmBTSPPApplication.getContext().getExternalCacheDir(), "示例账本");
            // Java evaluates this as (exists and isDirectory) OR mkdirs, so mkdirs is tried only
            // when the folder is not already an existing directory.
            if (filePath.exists() && filePath.isDirectory() || filePath.mkdirs()) {
                try {
                    InputStream is = new FileInputStream(qrPath);
                    String absolutePath = filePath.getAbsolutePath();
                    String savePath = absolutePath + File.separator + "微信公众号" + expand;
                    FileOutputStream fos = new FileOutputStream(savePath);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    int bytesRead = 0;
                    byte[] buffer = new byte[5 * 1024];
                    while ((bytesRead = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, bytesRead);
                    }
                    bos.flush();
                    bos.close();
                    is.close();

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    File file = new File(savePath);
                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity, "com.dm.mmc.fileProvider", file));
                    intent.setType("image/*");
                    mActivity.startActivity(Intent.createChooser(intent, file.getName()));
                    // Returning here skips the failure prompt below. Only an exception in the
                    // copy, or a folder that cannot be created, reaches it.
                    return;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // DM users get the app's own prompt; everyone else gets a plain Toast.
            if (MMCUtil.isDMUser()) {
                MMCUtil.syncPrompt("微信二维码分享失败！");
            } else {
                Toast.makeText(context, "微信二维码分享失败！", Toast.LENGTH_SHORT).show();
            }
        } else {
            AsyncPostDialog asyncpd = new AsyncPostDialog(mActivity, null, "加载微信二维码");
            asyncpd.setHeader("bossid", String.valueOf(MemCache.getBossId()));
            asyncpd.request(MMCUtil.QUERYWXQRLIST_URL, new ApiResponseIAsyncPostTask() {

                @Override
                public boolean onSuccess() {
                    String result = response.getResult();
                    final AsyncPostDialog iat = new AsyncPostDialog(mActivity, null, "加载微信二维码");
                    // 下载
                    final File saveFile = MMCUtil.getWxqr(mActivity);
                    // Looper.myLooper() binds the handler to whichever thread runs onSuccess.
                    // Completion calls saveWxqr again, so the share starts once the file is on
                    // disk.
                    UrlDownloader downloader = new UrlDownloader(result, saveFile.getParent(), saveFile.getName(), new Handler(Looper.myLooper()) {

                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case 2:
                                    android.util.Log.d("DM_DEBUG", "UrlDownloader.MSG_DL_PROGRESS");
                                    break;
                                case 3:
                                    MMCUtil.syncPrompt("加载微信二维码失败");
                                    iat.safeDismiss();
                                    break;
                                case 1:
                                    iat.safeDismiss();
                                    saveWxqr();
                                    break;
                            }
                        }
                    });
                    downloader.start();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key has two special cases. An employee at level 1 is sent to the home screen
        // and the key is consumed. With no role at all, the cached login is cleared and the login
        // screen is started with auto-login off. In every case except the first, the work-order
        // flag is set and the key still goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCurrentLevel == 1 && MemCache.getRole() == Role.EMPLOYEE) {
                imitateKeyHomeDown();
                return true;
            }
            if (MemCache.getRole() == null) {
                PreferenceCache.clearPreference();
                MemCache.setLoginResponse(null);
                Intent intent = new Intent(this, Login3rdActivity.class);
                intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                startActivity(intent);
                finish();
            }
            EmployeeOrderManagerListFragment.isBack = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the launcher's home screen as a new task, so this activity goes to the background
     * without finishing or losing its level stack.
     */
    private void imitateKeyHomeDown() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        mActivity.startActivity(intent);
    }


    /**
     * Listeners stay registered until delPermissionCallback is called, and each one receives every
     * permission result regardless of request code.
     */
    public void addPermissionCallback(OnCheckPermissionCallback callback) {
        permissionCallbackList.add(callback);
    }

    public void delPermissionCallback(OnCheckPermissionCallback callback) {
        permissionCallbackList.remove(callback);
    }

    /**
     * 延迟弹出券码输入框
     */
    private final Handler openOrderUUIDInputHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            inputOrderCode();
        }
    };

    /**
     * 权限申请结果回调
     */
    public interface OnCheckPermissionCallback {
        /**
         * 申请失败
         *
         * @param requestCode 请求码
         */
        void checkFailed(int requestCode);

        /**
         * 申请成功
         *
         * @param requestCode 请求码
         */
        void checkSuccess(int requestCode);
    }

    // The "clear all points" level and the date-picker launcher for the query and statistics
    // items.

    static class ClearAllPointsFragment extends CommonListFragment {
        final DMFragmentActivity outerActivity;
        /**
         * Set when the password has been submitted, so that the dialog-dismiss callback does not
         * also pop the level while the request is running.
         */
        private boolean on_key_ok = false;

        ClearAllPointsFragment(final DMFragmentActivity outerActivity, CommonListActivity activity) {
            super(activity);
            this.outerActivity = outerActivity;
        }

        /**
         * This level has no first-time flag, so every fill opens the password dialog again after
         * 100 ms. The password is hashed with getMD5passwd before it is sent as a header.
         */
        @Override
        public void fillListView(List<ListItem> list) {
            new Handler().postDelayed(() -> {
                MmcInputDialog.openInput(mActivity, "清除所有会员积分需要通过验证才能操作！请输入老板密码", "", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, MmcInputDialog.DefaultValidator, true,
                        text -> {
                    on_key_ok = true;
                    MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "清除积分");
                    dlg.setHeader("password", MMCUtil.getMD5passwd(text));
                    dlg.request(MMCUtil.getUrl("api/customer/resetpoints.do"), new ClearAllPointsPostTask(this, null, "积分清除成功"));
                }, dialog -> {
                    if (!on_key_ok) mActivity.back();
                });
            }, 100);
        }

        @Override
        public String getPromptText() {
            return "";
        }
    }

    /**
     * Pops the level after either a successful update or a failure, so the clear-points
     * placeholder never stays on screen after the request ends.
     */
    static class ClearAllPointsPostTask extends DefaultIAsyncPostTask {
        final ClearAllPointsFragment outerFragment;

        ClearAllPointsPostTask(final ClearAllPointsFragment outerFragment, BeanListItem originItem, String successPrompt) {
            super(originItem, successPrompt);
            this.outerFragment = outerFragment;
        }

        @Override
        public void onUpdate() {
            outerFragment.mActivity.back();
        }

        @Override
        public boolean onFail() {
            // Keeps the base failure handling and its return value, then pops the level.
            boolean result = super.onFail();
            outerFragment.mActivity.back();
            return result;
        }
    }

    /**
     * A hidden level that opens the date picker, and then the report, for the id given by
     * enterP3DFragment. The first fill does the opening. Later fills pop it unless a pick is in
     * progress, tracked by beforeEnter and isEnterFragment.
     */
    static class DateQueryLauncherFragment extends CommonListFragment {
        final DMFragmentActivity outerActivity;
        final int resId;
        private boolean isEnterFragment = false;
        private boolean isFirstEnter = true;
        private boolean beforeEnter = false;

        DateQueryLauncherFragment(final DMFragmentActivity outerActivity, CommonListActivity activity, final int resId) {
            super(activity);
            this.outerActivity = outerActivity;
            this.resId = resId;
        }

        @Override
        public void fillListView(List<ListItem> list) {
            // Once a report has been entered, returning here pops the launcher. Returning after
            // the picker was left without a pick also pops it, because beforeEnter is still false.
            // Only a refill while beforeEnter is set and isEnterFragment not yet set returns
            // without popping.
            if (isEnterFragment) {
                new Handler().postDelayed(mActivity::back, 100);
                return;
            } else if (!isFirstEnter) {
                if (!beforeEnter) {
                    new Handler().postDelayed(mActivity::back, 100);
                }
                return;
            }
            isFirstEnter = false;
            new Handler().postDelayed(() -> {
                switch (resId) {
                    case R.string.query_addsubtract_log: {
                        mActivity.enter(new P3A4DateListFragment(mActivity, criteria -> {
                            beforeEnter = true;
                            String month = "";
                            boolean isShowAll = true;
                            // A non-null criteria means a month was picked, so the log is limited
                            // to that month. Null shows everything, with an empty month string.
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
                        // Does not set beforeEnter or isEnterFragment. When the cached employee
                        // list is empty, it loads that list first, and the sell-deduct query opens
                        // only from the sync success callback.
                        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
                            AsyncMemCacheUtils.syncEmployeeList(mActivity, new SellDeductSyncCallback(this));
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
                            // An empty picker result becomes an empty day string rather than null.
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
                            // Casts the picker result to String directly. The wechat and
                            // reservation cases instead check with instanceof and fall back to an
                            // empty string.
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
                        break;
                }
            }, 100);
        }

        @Override
        public String getPromptText() {
            return "数据查询与统计";
        }
    }

    /**
     * Holds the launcher level so that a successful employee sync can open the sell-deduct query
     * through its activity. A failed sync does nothing, and the launcher pops on its next refill.
     */
    static class SellDeductSyncCallback implements AsyncMemCacheUtils.AsyncPostCallback {
        final DateQueryLauncherFragment outerFragment;

        SellDeductSyncCallback(final DateQueryLauncherFragment outerFragment) {
            this.outerFragment = outerFragment;
        }

        @Override
        public void asyncSuccess(Object... params) {
            outerFragment.outerActivity.enterQuerySellDeduct();
        }

        @Override
        public void asyncFailed(Object... params) {

        }
    }
}
