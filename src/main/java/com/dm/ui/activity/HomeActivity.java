/*
 * Runs the app's home screen: a toolbar with a store-switch menu over a bottom navigation bar
 * bound to a NavController, backed by HomeActivityViewModel and the static MemCache. onCreate
 * reads once whether the user is a data manager. If not, it also starts push handling, heartbeat
 * and reservation warners, LiveData observers, a package-local broadcast receiver and the first
 * WeChat config loads. The static notify methods send broadcasts that this receiver turns into
 * reload calls, and each reload pushes its results into the view model or MemCache.
 * reloadStoreOption is the hub for store switching and cascades option, employee, room, goods and
 * order syncs. The back key sends the task home instead of finishing while backEnable is true.
 */
package com.dm.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.elvator.common.SessionManager;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.support.Fusion;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.tools.tasks.Conditions;
import com.elvator.tools.tasks.IndependentTask;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.UmPushHelper;
import com.dm.common.sqb.SQBProxy;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.ActionOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.SyncDataEnum;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mmc.service.KeepNotificationService;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.WeChatOption;
import com.dm.mms.entity.WeChatReply;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.enumerate.Role;
import com.dm.support.ClientCacheHelper;
import com.dm.support.HeartBeatUtil;
import com.dm.support.ReservationWarner;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.SpeakerUtil;
import com.dm.support.automation.AutomationTaskFileUtil;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GradeModel;
import com.dm.support.okhttp.model.MpOrderModel;
import com.dm.support.okhttp.model.OptionsModel;
import com.dm.support.okhttp.model.WeChatModel;
import com.dm.ui.activity.model.HomeActivityViewModel;
import com.dm.ui.base.PCActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class HomeActivity extends PCActivity {

    /**
     * Actions sent by the static notify methods and matched in registerAppRecyclerReceiver. The
     * filter, the sender and the dispatch chain must all use the same constants.
     */
    public static final String EMPLOYEE_CHANGE_ACTION = "com.dm.ui.activity.HomeActivity.EmployeeChange";
    public static final String STORE_OPTION_CHANGE_ACTION = "com.dm.ui.activity.HomeActivity.StoreOptionChange";
    public static final String ORDER_CHANGE_ACTION = "com.dm.ui.activity.HomeActivity.OrderChange";
    public static final String RESERVATION_CHANGE_ACTION = "com.dm.ui.activity.HomeActivity.ReservationChange";
    public static final String AUTOMATION_ADAPTER_ACTION = "com.dm.ui.activity.HomeActivity.AutomationAdapter";

    public static final String MP_ORDER_CHANGE_ACTION = "com.dm.ui.activity.HomeActivity.MpOrderChangeAction";

    /**
     * 是否为数据管理员
     */
    private boolean isDataManager = false;

    /**
     * Assigned in initContentView. reloadStoreOption dereferences it without a check, so it must
     * not run before initContentView.
     */
    private Toolbar toolbar;
    private BottomNavigationView navigationView;

    /**
     * The order must match the bottom navigation menu's item order, because the selected-menu
     * observer pairs menus[i] with getMenu().getItem(i). That observer is only registered for
     * non-data-managers, whose menu keeps all five items.
     */
    private final int[] menus = new int[]{R.id.menu_main, R.id.menu_queue, R.id.menu_data_query
            , R.id.menu_data_statistic, R.id.menu_setting};

    /**
     * Assigned in onCreate. Handler messages queued on the main looper during onCreate are handled
     * only after onCreate returns, so the handlers below see a non-null value.
     */
    private HomeActivityViewModel viewModel;

    /**
     * UM推送通知后查询微信客服消息数
     */
    private final Handler umPushHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored: any message starts a count query whose reply is
            // delivered to getKfCountHandler. Messages come from the push receiver, from onCreate
            // and from returning from WeChatCustomerServerActivity.
            AsyncMemCacheUtils.queryWxCustomMessageCount(HomeActivity.this, getKfCountHandler);
        }
    };

    private final Handler getKfCountHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is always forwarded to the view model as the count. The "newCount" extra
            // defaults to 0 when absent, so a reply without it only refreshes the count.
            viewModel.reloadWxMessageCount(msg.what);
            int newCount = 0;
            Bundle data = msg.getData();
            if (data != null) {
                newCount = data.getInt("newCount", 0);
            }
            // Alerts run only for new messages, and each one has its own preference. For example,
            // newCount 3 with voice on and alert off speaks the prompt but does not open the
            // customer service screen, even if that screen is not alive.
            if (newCount > 0) {
                Activity context = HomeActivity.this;
                if (PreferenceCache.getWXFKAlertTypeSetting(context, R.string.wxkf_setting_voice)) {
                    MMCUtil.syncForcePrompt("您有新的微信消息！");
                }

                if (!AsyncMemCacheUtils.activityIsLife(context, WeChatCustomerServerActivity.class)) {
                    if (PreferenceCache.getWXFKAlertTypeSetting(context, R.string.wxkf_setting_alert)) {
                        Intent intent = new Intent(HomeActivity.this, WeChatCustomerServerActivity.class);
                        startActivity(intent);
                    }
                }

                if (AsyncMemCacheUtils.activityIsLife(context, WeChatCustomerServerActivity.class)) {
                    Log.d("DM_IGNORE", "WeChatCustomerServerActivity is life");
                }
            }
        }
    };

    /**
     * Set only when the bound binder has the expected type. It is null before connecting and after
     * a disconnect, and callers skip restartCheckReservation while it is null.
     * keepServiceConnection is private and is bound only in onCreate's pre-API-29 branch.
     */
    private KeepNotificationService.KeepAppServiceBinder keepAppServiceBinder;
    private final ServiceConnection keepServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof KeepNotificationService.KeepAppServiceBinder)
                keepAppServiceBinder = (KeepNotificationService.KeepAppServiceBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            keepAppServiceBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        // Read once here. It decides whether push, warners, observers, the broadcast receiver and
        // the WeChat loads are set up, and initContentView also trims the menu by it.
        isDataManager = MemCache.isDataManager();
        if (!isDataManager) {
            obtainPush();
        }

        // On API 29 and later the FOREGROUND_SERVICE permission check reports back through
        // checkPermissionsSuccess or checkPermissionsFailed with CP_NOTIFICATION, and both start
        // the service. Older versions start the service and bind to it directly.
        if (Build.VERSION.SDK_INT > 28) {
            checkPermission(CP_NOTIFICATION, Manifest.permission.FOREGROUND_SERVICE);
        } else {
            KeepNotificationService.startNotificationService(DmBTSPPApplication.getContext());
            KeepNotificationService.bindNotificationService(HomeActivity.this, keepServiceConnection);
        }

        // ViewModelProviders scopes the view model to this activity, so it survives configuration
        // changes such as rotation.
        viewModel = ViewModelProviders.of(this).get(HomeActivityViewModel.class);

        if (!isDataManager) {
            HeartBeatUtil.getInstance().enter(this);
            ReservationWarner.getInstance().enter(this);

            // A true value hides the bottom bar and sets backEnable to false, so the back key
            // reaches super.onKeyDown. A null value leaves both unchanged.
            viewModel.getShowAppInfo().observe(this, showAppInfo -> {
                if (showAppInfo == null) {
                    return;
                }

                backEnable = !showAppInfo;

                if (navigationView != null) {
                    navigationView.setVisibility(showAppInfo ? View.GONE : View.VISIBLE);
                }
            });

            // Content descriptions are only set on API 26 and later. Each item i receives the
            // label for menus[i]; getMenuString builds it from the menu id alone and only logs the
            // selected id.
            viewModel.getSelectedMenu().observe(this, selectedMenuItemId -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    return;
                }

                if (selectedMenuItemId == null) {
                    return;
                }

                for (int i = 0, len = menus.length; i < len; i++) {
                    int menuId = menus[i];
                    navigationView.getMenu().getItem(i).setContentDescription(getMenuString(menuId, selectedMenuItemId));
                }
            });
        }

        // Registered before the notifyReservationChange call below, so that broadcast has a
        // listener. It is a no-op for data managers.
        registerAppRecyclerReceiver();

        // Must run before anything that reads toolbar or navigationView, because it assigns both
        // and ends by calling reloadStoreOption.
        initContentView();

        if (!isDataManager) {
            // Sends type -1 with reload true. The receiver then calls reloadReservation(true), and
            // handleReservationChangeAction returns at its switch default without opening any
            // screen.
            notifyReservationChange();
            // Triggers the first WeChat message count query through umPushHandler.
            umPushHandler.sendEmptyMessage(0);
            checkPermissionsFailed(16, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

            // 微信配置
            WeChatModel weChatModel = ApiModel.Builder.getInstance(WeChatModel.class).get();

            // Both failure overloads lead to the no-argument syncFailed, which sets
            // MemCache.weChatOption to null, so its readers must accept null.
            weChatModel.getOption(new DefaultApiCallback<WeChatOption>() {
                @Override
                public void syncSuccess(WeChatOption result) {
                    MemCache.weChatOption = result;
                }

                @Override
                public void syncFailed(String errInfo) {
                    syncFailed();
                }

                @Override
                public void syncFailed() {
                    MemCache.weChatOption = null;
                }
            });

            // The cached reply list is cleared before being refilled, so old and new replies never
            // mix. On any failure it is left empty.
            ApiModel.Builder.getInstance(WeChatModel.class).get().queryWeChatReplyList(new DefaultApiCallback<List<WeChatReply>>() {
                @Override
                public void syncSuccess(List<WeChatReply> result) {
                    MemCache.weChatReplyList.clear();
                    MemCache.weChatReplyList.addAll(result);
                }

                @Override
                public void syncFailed(String errInfo) {
                    syncFailed();
                }

                @Override
                public void syncFailed() {
                    MemCache.weChatReplyList.clear();
                }
            });
        }
    }

    /**
     * 启动UM
     */
    private void obtainPush() {
        // new Handler() is created on the main thread during onCreate, so init is deferred until
        // after onCreate returns.
        final UmPushHelper instance = UmPushHelper.getInstance();
        new Handler().post(instance::init);

        // The receiver feeds umPushHandler. It is kept so onDestroy can unregister it, and it
        // stays null for data managers, who never call obtainPush.
        this.umReceiver = instance.registerReceiver(HomeActivity.this, umPushHandler);
    }

    private BroadcastReceiver umReceiver;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Teardown runs before super.onDestroy. Each receiver is unregistered only if it was
        // registered and is then nulled, so a second unregister cannot happen.
        ReservationWarner.getInstance().quit();
        UmPushHelper.getInstance().clearAlias();
        KeepNotificationService.stopNotificationService(DmBTSPPApplication.getContext());

        if (umReceiver != null) {
            unregisterReceiver(umReceiver);
            umReceiver = null;
        }

        if (appRecyclerReceiver != null) {
            unregisterReceiver(appRecyclerReceiver);
            appRecyclerReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The title is refreshed on every resume because the current store can change while
        // another screen is in front.
        if (toolbar != null && AsyncMemCacheUtils.getCurrentStore() != null) {
            toolbar.setTitle(AsyncMemCacheUtils.getCurrentStore().getShopName());
        }

        // All options are resynced when no store option is cached, or when the cache helper
        // reports that store or account options changed state.
        if (PreferenceCache.getStoreOption() == null
                || ClientCacheHelper.isStateChanged(SyncDataEnum.STORE_OPTIONS,
                SyncDataEnum.ACCOUNT_OPTIONS)) {
            OptionsModel.syncAllOptions(this, new DefaultApiCallback<>());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent rather than the one that
        // first created the activity.
        setIntent(intent);

        // Each push notify type picks a fragment id for DMFragmentActivity, for example 10047
        // opens push_turn_wx_mp_order. Any other type, including the default 0, returns before
        // anything starts. storeId falls back to -1 when missing.
        int notifyType = intent.getIntExtra("notifyType", 0);
        Intent fragmentIntent = new Intent(getApplicationContext(), DMFragmentActivity.class);
        fragmentIntent.putExtra("storeId", intent.getIntExtra("storeId", -1));

        switch (notifyType) {
            case 10045:
                fragmentIntent.putExtra("KEY_FRAGMENT_ID", R.id.push_turn_reservation);
                break;
            case 10050:
                fragmentIntent.putExtra("KEY_FRAGMENT_ID", R.id.push_turn_reservation_new);
                break;
            case 10049:
                fragmentIntent.putExtra("KEY_FRAGMENT_ID", R.id.push_turn_reservation_cancel);
                break;
            case 10047:
                fragmentIntent.putExtra("KEY_FRAGMENT_ID", R.id.push_turn_wx_mp_order);
                break;
            case 10046:
                fragmentIntent.putExtra("KEY_FRAGMENT_ID", R.id.push_turn_work_order);
                break;
            default:
                return;
        }

        startActivity(fragmentIntent);

        if (viewModel != null) {
            // Cleared whenever this activity opens another screen, as the open-store menu action
            // and the back key also do.
            viewModel.needResetFocus = false;
        }
    }

    /**
     * Request code passed to checkPermission in onCreate and matched in both permission callbacks.
     */
    private final int CP_NOTIFICATION = 1;

    @Override
    public void checkPermissionsSuccess(int taskCode) {
        if (taskCode == CP_NOTIFICATION) {
            KeepNotificationService.startNotificationService(DmBTSPPApplication.getContext());
        }
    }

    /**
     * On failure the service is still started, so it runs whatever the permission outcome; only
     * the toast marks the failure.
     */
    @Override
    public void checkPermissionsFailed(int taskCode, String... permissions) {
        if (taskCode == CP_NOTIFICATION) {
            KeepNotificationService.startNotificationService(DmBTSPPApplication.getContext());
            Toast.makeText(getApplicationContext(), "通知栏常驻通知创建失败！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the boss role gets the open-store item, id -1.
        if (MemCache.getRole() == Role.BOSS) {
            menu.add(0, -1, 0, "开店");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time it is about to show, so it follows store and
        // role changes. For example, with stores 3, 5 and 7 and current store 5, a boss sees 3, 7
        // and open store.
        menu.clear();
        if (MemCache.getRole() == Role.BOSS || MemCache.isDataManager() || MemCache.getRole() == Role.MANAGER) {
            List<Store> stores = MemCache.getStores();
            if (!Fusion.isEmpty(stores) && stores.size() > 1) {
                for (Store store : stores) {
                    // Needs a non-null current store whenever more than one store is cached.
                    if (store.getId() == AsyncMemCacheUtils.getCurrentStore().getId()) {
                        continue;
                    }
                    // Store ids double as item ids, so -1 and -2 are reserved for the special
                    // actions checked first in onOptionsItemSelected.
                    menu.add(0, store.getId(), 0, store.getShopName());
                }
            }

            if (MemCache.getRole() == Role.BOSS) {
                menu.add(0, -1, 0, "开店");
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // 开店
        if (id == -1) {
            Intent intent = new Intent(this, DMFragmentActivity.class);
            intent.putExtra("KEY_FRAGMENT_ID", R.string.openstore);
            startActivity(intent);
            if (viewModel != null) {
                viewModel.needResetFocus = false;
            }
            return true;
        }

        // 自动化配置
        if (id == -2) {
            // Item -2 is never added by the menu methods here; it runs the same automation as
            // AUTOMATION_ADAPTER_ACTION.
            doAutomationAdapter();
            return true;
        }

        List<Store> stores = MemCache.getStores();
        // Any other id is looked up among the cached stores. A match switches the store through
        // reloadStoreOption, and no match returns false.
        if (!Fusion.isEmpty(stores) && stores.size() > 1) {
            for (Store s : stores) {
                if (s.getId() == id) {
                    reloadStoreOption(s);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DMFragmentActivity.FRAGMENT_REQUEST_CODE) {
            // 退出登录
            boolean signOut = data != null && data.getBooleanExtra("KEY_FRAGMENT_LOGOUT", false);
            // Logout needs both the logout result code and a true extra, so a missing data intent
            // counts as no logout. It clears preferences and the login response, opens login with
            // auto-login off, and finishes this activity.
            if (resultCode == DMFragmentActivity.RESPONSE_CODE_LOGOUT && signOut) {
                PreferenceCache.clearPreference();
                MemCache.setLoginResponse(null);
                Intent loginIntent = new Intent(HomeActivity.this, Login3rdActivity.class);
                loginIntent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                startActivity(loginIntent);
                finish();
            } else if (resultCode == DMFragmentActivity.result_code_share_wechat_qr) {
                AsyncMemCacheUtils.shareWxQr(this);
            } else if (resultCode == DMFragmentActivity.RESPONSE_CODE_THEME) {
                // recreate rebuilds the activity so a theme change applies. ViewModelProviders
                // returns the same view model afterwards.
                recreate();
            }
        } else if (requestCode == WeChatCustomerServerActivity.REQUEST_CODE) {
            // Returning from the customer service screen re-queries the message count so the badge
            // reflects messages read there.
            umPushHandler.sendEmptyMessage(0);
        } else if (requestCode == 117 && resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
            // Each parse outcome only shows a toast naming the callback that fired.
            SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.ParseDataCallback() {
                @Override
                public void onError() {
                    Toast.makeText(getBaseContext(), "onError", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onInputTime(int hourOfDay, int minute) {
                    Toast.makeText(getBaseContext(), "onInputTime", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onInputDate(Date date) {
                    Toast.makeText(getBaseContext(), "onInputDate", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onInputRange(Date start, Date end) {
                    Toast.makeText(getBaseContext(), "onInputRange", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Returns the accessibility label for one of the five menu ids, or "" for any other id.
     * selectedMenuId is used only in the log.
     */
    private String getMenuString(int menuId, int selectedMenuId) {
        Log.d("DM_IGNORE", "selected menuId: " + selectedMenuId);
        switch (menuId) {
            case R.id.menu_main:
                return getString(R.string.menu_home_main);
            case R.id.menu_queue:
                return getString(R.string.menu_home_queue);
            case R.id.menu_data_query:
                return getString(R.string.menu_home_data_report);
            case R.id.menu_data_statistic:
                return getString(R.string.datastatistics);
            case R.id.menu_setting:
                return getString(R.string.menu_home_settings);
        }

        return "";
    }

    private void initContentView() {
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        navigationView = findViewById(R.id.bottomNavigationView);

        NavController navController = Navigation.findNavController(this, R.id.navigation_fragment);
        // Links the bottom bar to the nav graph, so selecting an item navigates to the destination
        // with the same id.
        NavigationUI.setupWithNavController(navigationView, navController);

        // Data managers lose the main and queue tabs and start on data query.
        if (isDataManager) {
            navigationView.getMenu().removeItem(R.id.menu_main);
            navigationView.getMenu().removeItem(R.id.menu_queue);
            navigationView.setSelectedItemId(R.id.menu_data_query);
        }

        // SERVERURL is filled from the account's server only while it is unset, so an existing
        // value is never overwritten.
        if (MMCUtil.SERVERURL == null) {
            if (MemCache.getDmAccount() != null && MemCache.getDmAccount().getServer() != null) {
                MMCUtil.SERVERURL = MemCache.getDmAccount().getServer().getUrl();
            }
        }

        // Loads the current store, which must be non-null because reloadStoreOption reads its shop
        // name.
        reloadStoreOption(AsyncMemCacheUtils.getCurrentStore());
    }

    private BroadcastReceiver appRecyclerReceiver;

    /**
     * Skipped for data managers, so their notify broadcasts reach no receiver here and
     * appRecyclerReceiver stays null. The null check makes repeat calls no-ops instead of double
     * registrations.
     */
    private void registerAppRecyclerReceiver() {
        if (isDataManager) {
            return;
        }

        if (appRecyclerReceiver != null) {
            return;
        }

        appRecyclerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                final String action = intent.getAction();
                if (EMPLOYEE_CHANGE_ACTION.equals(action)) {
                    reloadEmployeeState();
                } else if (STORE_OPTION_CHANGE_ACTION.equals(action)) {
                    // A store option change refreshes the store count and menu item status without
                    // re-running the full store reload.
                    viewModel.reloadUpdateStoreNum();
                    viewModel.notifyMenuItemStatusChange();
                } else if (ORDER_CHANGE_ACTION.equals(action)) {
                    reloadOrder();
                } else if (RESERVATION_CHANGE_ACTION.equals(action)) {
                    handleReservationChangeAction(intent);
                } else if (AUTOMATION_ADAPTER_ACTION.equals(action)) {
                    doAutomationAdapter();
                } else if (MP_ORDER_CHANGE_ACTION.equals(action)) {
                    reloadMpOrder();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(EMPLOYEE_CHANGE_ACTION);
        filter.addAction(STORE_OPTION_CHANGE_ACTION);
        filter.addAction(ORDER_CHANGE_ACTION);
        filter.addAction(RESERVATION_CHANGE_ACTION);
        filter.addAction(AUTOMATION_ADAPTER_ACTION);
        filter.addAction(MP_ORDER_CHANGE_ACTION);
        // API 33 requires receivers registered at runtime to declare whether they are exported;
        // these actions are internal to the app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(appRecyclerReceiver, filter, FLAG_RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(appRecyclerReceiver, filter);
        }
    }

    /**
     * Context.RECEIVER_NOT_EXPORTED
     */
    private static final int FLAG_RECEIVER_NOT_EXPORTED = 0x4;

    /**
     * Package and service action of the external speak service bound by doAutomationAdapter.
     */
    private static final String DM_PHONE_APP_PACKAGE = "com.elvator.phoneapp";
    private static final String DM_PHONE_APP_SERVICE = "com.elvator.phoneapp.SpeakServiceForApp";

    //自动化配置
    private void doAutomationAdapter() {
        // Automation needs the accessibility service enabled. Without it the user gets a prompt
        // and nothing is bound.
        if (!Conditions.isAccessibilityServiceEnabled(HomeActivity.this)) {
            MMCUtil.syncPrompt("请开启点明安卓服务后再试！");
            return;
        }

        Intent intent = new Intent(DM_PHONE_APP_SERVICE);
        intent.setPackage(DM_PHONE_APP_PACKAGE);

        // Each call binds a new connection. That connection object is handed to SessionManager
        // together with the speak service.
        bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final ISpeakService speakService = ISpeakService.Stub.asInterface(service);
                SessionManager.getInstance().setSpeakService(speakService, getApplicationContext(), this);
                AutomationTaskFileUtil.getInstance().getAutomationTask(HomeActivity.this, new DefaultApiCallback<List<IndependentTask>>() {
                    @Override
                    public void syncSuccess(List<IndependentTask> result) {
                        if (!Fusion.isEmpty(result)) {
                            // An explicit Iterator allows removing tasks during the loop without a
                            // ConcurrentModificationException.
                            Iterator<IndependentTask> iterator = result.iterator();
                            while (iterator.hasNext()) {
                                IndependentTask task = iterator.next();
                                String desc = task.getDesc();
                                // Tasks whose description ends with the permission-configuration
                                // suffix are dropped. Every remaining task gets this activity
                                // attached before execution.
                                if (desc != null && desc.endsWith("权限配置")) {
                                    iterator.remove();
                                    continue;
                                }
                                task.setActivity(HomeActivity.this);
                            }

                            // Runs only when the list is non-empty. A null or empty result
                            // executes nothing and shows no prompt.
                            DmBTSPPApplication.application.requestExecuteTasks(result, task -> {
                                MMCUtil.syncPrompt("自动化配置完成");
                            });
                        }
                    }

                    @Override
                    public void syncFailed(String errInfo) {
                        MMCUtil.syncPrompt(errInfo);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // A disconnect after a successful bind also shows the failure prompt.
                MMCUtil.syncPrompt("获取点明安卓服务失败！");
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * 重置门店选项
     *
     * @param store 门店
     */
    private void reloadStoreOption(Store store) {
        // Captured because inside the anonymous callbacks below, this refers to the callback, not
        // the activity.
        HomeActivity curActivity = this;
        // The store is applied locally and persisted at once. The option sync that follows is
        // asynchronous, and everything inside its callback waits for it.
        toolbar.setTitle(store.getShopName());
        MemCache.setStore(store);

        PreferenceCache.saveCurrentStore(this, store);

        AsyncMemCacheUtils.syncStoreOption(this, new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... result) {
                // A non-blank String in the first result slot is shown in a dialog with no cancel
                // button and a no-op confirm action. Other result shapes skip the dialog but still
                // run the reloads below.
                if (result == null || result.length <= 0) {
                    // nothing
                } else {
                    Object r = result[0];
                    if (r != null && r instanceof String) {
                        String msg = (String) r;
                        if (!msg.trim().isEmpty()) {
                            SimpleConfirmDialog dialog = new SimpleConfirmDialog(HomeActivity.this, success -> {
                            });
                            dialog.setCancelString("");
                            dialog.setContent(msg);
                            dialog.show();
                        }
                    }
                }
                viewModel.reloadUpdateStoreNum();
                reloadEmployeeState();
                // Orders reload once right away and again after the room sync, whether it succeeds
                // or fails, so the later pass sees current rooms.
                AsyncMemCacheUtils.syncRoom(new AsyncMemCacheUtils.AsyncPostCallback() {
                    @Override
                    public void asyncSuccess(Object... result) {
                        reloadOrder();
                    }

                    @Override
                    public void asyncFailed(Object... result) {
                        reloadOrder();
                    }
                });

                AsyncMemCacheUtils.syncGoods(AsyncMemCacheUtils.getCurrentStore().getId(),
                        new AsyncMemCacheUtils.DefaultAsyncPostCallback());

                reloadOrder();

                // All callbacks are empty; this class does not read the grade list outcome.
                ApiModel.Builder.getInstance(GradeModel.class)
                        .progress(false).get()
                        .queryGradeList(new ApiCallback<List<CustomerGrade>>() {
                            @Override
                            public void syncError(Throwable e) {

                            }

                            @Override
                            public void syncFailed() {

                            }

                            @Override
                            public void syncFailed(String errInfo) {

                            }

                            @Override
                            public void syncSuccess() {

                            }

                            @Override
                            public void syncSuccess(List<CustomerGrade> result) {

                            }
                        });

                // The instance is requested only for its side effect, and only when a speaker type
                // is set.
                if (PreferenceCache.getDMSpeakerType(getApplicationContext()) != 0) {
                    SpeakerUtil.getInstance();
                }

                // Built with the activity as context, like the grade list query. Its results are
                // likewise ignored here.
                ApiModel.Builder.getInstance(GradeModel.class)
                        .context(curActivity)
                        .progress(false).get().syncNoVipGradePrice(new ApiCallback<Integer>() {
                    @Override
                    public void syncError(Throwable e) {

                    }

                    @Override
                    public void syncFailed() {

                    }

                    @Override
                    public void syncFailed(String errInfo) {

                    }

                    @Override
                    public void syncSuccess() {

                    }

                    @Override
                    public void syncSuccess(Integer result) {

                    }
                });
            }
        });

        /* 更新门店配置以后更新支付跳转信息 */
        SQBProxy.getInstance().update(this);
        // Like the payment update above, this runs immediately and does not wait for the option
        // sync.
        ServiceMemcache.getInstance().reloadServices(() -> {
            // do nothing
        });
    }

    private void reloadEmployeeState() {
        // A result whose first element is an Employee array is copied into a new ArrayList. An
        // empty result or a failure pushes an empty list, and any other first element pushes
        // nothing.
        AsyncMemCacheUtils.syncEmployeeState(this, ActionOperate.MANAGER,
                new AsyncMemCacheUtils.AsyncPostCallback() {
                    @Override
                    public void asyncSuccess(Object... result) {
                        if (result == null || result.length == 0) {
                            viewModel.reloadEmployeeData(new ArrayList<>());
                        } else if (result[0] instanceof Employee[]) {
                            Employee[] employees = (Employee[]) result[0];
                            viewModel.reloadEmployeeData(new ArrayList<>(Arrays.asList(employees)));
                        }
                    }

                    @Override
                    public void asyncFailed(Object... result) {
                        viewModel.reloadEmployeeData(new ArrayList<>());
                    }
                });
    }

    private void reloadOrder() {
        // Follows the same rules as reloadEmployeeState, with WorkOrder arrays going to
        // reloadWorkOrderData.
        AsyncMemCacheUtils.syncWorkOrder(new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... result) {
                if (result == null || result.length == 0) {
                    viewModel.reloadWorkOrderData(new ArrayList<>());
                } else if (result[0] instanceof WorkOrder[]) {
                    WorkOrder[] orders = (WorkOrder[]) result[0];
                    viewModel.reloadWorkOrderData(new ArrayList<>(Arrays.asList(orders)));
                }
            }

            @Override
            public void asyncFailed(Object... result) {
                viewModel.reloadWorkOrderData(new ArrayList<>());
            }
        });
    }

    private void reloadReservation(final boolean restart) {
        // The paid list is reloaded before the async fetch starts.
        MemCache.reloadPayedReservationList();
        AsyncMemCacheUtils.syncReservationList(null, null, new AsyncMemCacheUtils.AsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... result) {
                // An empty result leaves the in-memory reservations unchanged, while a failure
                // clears them. Only the first Reservation array among the results is used.
                if (Fusion.isEmpty(result)) {
                    return;
                }

                for (Object r : result) {
                    if (r instanceof Reservation[]) {
                        List<Reservation> list = new ArrayList<>(Arrays.asList((Reservation[]) r));
                        MemCache.reloadMemoryReservations(list);
                        // The reservation check restarts only when requested and while the keep
                        // service is bound.
                        if (restart) {
                            if (keepAppServiceBinder != null) {
                                keepAppServiceBinder.restartCheckReservation();
                            }
                        }

                        break;
                    }
                }
            }

            @Override
            public void asyncFailed(Object... result) {
                MemCache.reloadMemoryReservations(new ArrayList<Reservation>());
            }
        });
    }

    private void handleReservationChangeAction(Intent intent) {
        int notifyType = intent.getIntExtra("notifyType", 0);
        // reload defaults to true. Types 10049 and 10050 reload without restarting the check;
        // every other type, such as -1, restarts it.
        if (intent.getBooleanExtra("reload", true)) {
            reloadReservation(
                    !(notifyType == 10049 || notifyType == 10050));
        }

        int toFragmentId;
        switch (notifyType) {
            case 10045:
                toFragmentId = R.id.push_turn_reservation;
                break;
            case 10050:
                toFragmentId = R.id.push_turn_reservation_new;
                break;
            case 10049:
                toFragmentId = R.id.push_turn_reservation_cancel;
                break;
            // Types other than the three reservation codes stop here after the optional reload.
            default:
                return;
        }

        // A new DMFragmentActivity is started only when it is not on top and the target is not
        // push_turn_reservation. Otherwise the fragment id is broadcast to it, so type 10045 is
        // always broadcast. For example, 10050 with another activity on top starts
        // push_turn_reservation_new.
        if (!DmBTSPPApplication.equalTopActivity(DMFragmentActivity.class) && toFragmentId != R.id.push_turn_reservation) {
            Intent intentFragment = new Intent(getApplicationContext(), DMFragmentActivity.class);
            intentFragment.putExtra("KEY_FRAGMENT_ID", toFragmentId);
            startActivity(intentFragment);
        } else {
            Intent intentFragment = new Intent("com.dm.ui.activity.DMFragmentActivity");
            intentFragment.setAction("com.dm.ui.activity.DMFragmentActivity");
            // Setting the package limits the broadcast to receivers in this app.
            intentFragment.setPackage(getPackageName());
            intentFragment.putExtra("KEY_FRAGMENT_ID", toFragmentId);
            sendBroadcast(intentFragment);
        }
    }

    private void reloadMpOrder() {
        // Success and failure both restart the reservation check when bound. A failure replaces
        // the cached mini-program orders with an empty list.
        ApiModel.Builder.getInstance(MpOrderModel.class).get().queryTodoOrderList(new DefaultApiCallback<List<MpOrder>>() {
            @Override
            public void syncSuccess(List<MpOrder> result) {
                MemCache.reloadMpOrder(result);
                if (keepAppServiceBinder != null) {
                    keepAppServiceBinder.restartCheckReservation();
                }
            }

            @Override
            public void syncFailed(String errInfo) {
                MemCache.reloadMpOrder(new ArrayList<>());
                if (keepAppServiceBinder != null) {
                    keepAppServiceBinder.restartCheckReservation();
                }
            }
        });
    }

    /**
     * Uses the application context so it can be called from anywhere. The package restricts
     * delivery to this app, and nothing happens if no HomeActivity receiver is registered.
     */
    public static void notifyEmployeeChange() {
        Intent intent = new Intent();
        intent.setAction(EMPLOYEE_CHANGE_ACTION);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    public static void notifyStoreOptionChange() {
        Intent intent = new Intent();
        intent.setAction(STORE_OPTION_CHANGE_ACTION);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    public static void notifyOrderChange() {
        Intent intent = new Intent();
        intent.setAction(ORDER_CHANGE_ACTION);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    public static void notifyReservationChange() {
        // -1 matches no case in handleReservationChangeAction, so it only reloads, with the check
        // restart.
        notifyReservationChange(-1, true);
    }

    public static void notifyReservationChange(int notifyType) {
        notifyReservationChange(notifyType, true);
    }

    /**
     * Delivers notifyType and the reload flag that handleReservationChangeAction reads back with
     * defaults 0 and true.
     */
    public static void notifyReservationChange(int notifyType, boolean reload) {
        Intent intent = new Intent();
        intent.setAction(RESERVATION_CHANGE_ACTION);
        intent.putExtra("notifyType", notifyType);
        intent.putExtra("reload", reload);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    public static void notifyAutomationAdapter() {
        Intent intent = new Intent();
        intent.setAction(AUTOMATION_ADAPTER_ACTION);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    public static void notifyMpOrderChange() {
        Intent intent = new Intent();
        intent.setAction(MP_ORDER_CHANGE_ACTION);
        intent.setPackage(DmBTSPPApplication.getContext().getPackageName());
        DmBTSPPApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Cleared by the showAppInfo observer while app info is shown, letting back reach the default
     * handling.
     */
    private boolean backEnable = true;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the task to the home screen instead of finishing, so this activity and its
        // services stay alive. All other keys, and back while backEnable is false, go to super.
        if (backEnable && keyCode == KeyEvent.KEYCODE_BACK) {
            viewModel.needResetFocus = false;
            imitateKeyHomeDown();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void imitateKeyHomeDown() {
        // Launches the launcher's home screen, leaving this task in the background rather than
        // destroying it.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }
}
