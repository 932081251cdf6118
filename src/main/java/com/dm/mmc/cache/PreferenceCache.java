/*
 * Keeps the app's client-side state in two layers: static in-memory lists and maps for the current
 * store's employees, services, charge activities, payments, titles, work tokens, rooms, customer
 * grades, supply goods and store options, and a lazily obtained default SharedPreferences for
 * device settings, account details and the current store. Callers fill the in-memory layer with
 * the save/set methods and change it with add/delete/update, while the getters hand back the held
 * lists themselves, with null meaning nothing has been loaded yet. Store options drive ordering,
 * since setStoreOption re-sorts employees, payments and grades by id lists kept in options.
 * Switching store through saveCurrentStore clears the in-memory caches, and changes to services or
 * grades also clear the matching memcache. No method synchronizes, so the static fields are shared
 * without locking.
 */
package com.dm.mmc.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.sqb.SQBProxy;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.model.CustomerGradeMemcache;
import com.dm.mmc.cache.model.DiscountActivityMemcache;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mms.entity.BalanceItem;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.Title;
import com.dm.mms.entity.WorkToken;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.PaymentType;
import com.dm.support.ClientCacheHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so the class acts as one process-wide holder; state lives until
 * clearPreference or a save method replaces it.
 */
public class PreferenceCache {
    /**
     * Keys for values kept in SharedPreferences; renaming one makes values already saved on a
     * device unreachable under the new name.
     */
    private static final String ACCOUNTNAME_KEY = "accountname";
    private static final String ACCOUNTPASSWORD_KEY = "accountpassword";
    private static final String ACCOUNTTEL_KEY = "accounttel";
    private static final String CURRENTSTORE_KEY = "currentstore";

    private static final String SOUNDEFFECTENABLED_KEY = "soundeffectenable";
    private static final String SPEECHEFFECTENABLED_KEY = "speecheffectenable";

    private static final String DIALOGEFFECTENABLED_KEY = "dialogeffectenable";

    /**
     * Stored as an int and read back with 0 when nothing was saved.
     */
    private static final String SOUNDPAKVERSION = "soundpakversion";

    private static final String LOCALPRINTENABLED_KEY = "localprintenable";

    private static final String ASSOCIATEENABLED_KEY = "associateenable";

    private static final String REMEMBERPASSWORD_KEY = "rememberpassword";

    /**
     * Holds the login service address written by setAccountService; readers fall back to a
     * built-in default address when the key is absent.
     */
    private static final String ACCOUNT_LOGIN_SERVICE = "accountservice";

    /**
     * These two keys are not read in the shown code; the reservation timing getters and setters
     * below go through store options instead.
     */
    private static final String RESERVATIONWARNNING_MINUTESONADANCE_KEY = "reservationwarnningminutesonadance";
    private static final String RESERVATIONEFFECT_MINUTESDELAYED_KEY = "reservationeffectminutesdelayed";

    /**
     * Returns the map held in accoutOptions, which starts as null and only changes through
     * setAccoutOptions.
     */
    public static HashMap<String, Object> getAccoutOptions() {
        return accoutOptions;
    }

    public static void setAccoutOptions(HashMap<String, Object> accoutOptions) {
        PreferenceCache.accoutOptions = accoutOptions;
    }

    /**
     * In-memory lists stay null until a save method or the first add creates them, so callers must
     * handle null as not loaded.
     */
    private static List<WorkToken> worktokens;
    private static List<ChargeActivity> chargeActivitys;
    private static List<Payment> payTypes;
    private static List<Title> titles;
    private static List<Room> rooms;

    /**
     * Maps a customer grade id to the service prices for that grade, filled one grade at a time by
     * saveServicePrices.
     */
    private static final Map<Integer, List<ServicePrice>> grade_servicePrices = new HashMap<Integer, List<ServicePrice>>();
    private static Store currentStore;
    /**
     * Cached on first use by getSharedPreferences; every later call reuses it whatever Context is
     * passed.
     */
    private static SharedPreferences sp;

    //顺序店铺员工
    private static List<Employee> employees;

    /**
     * Set only through saveWorkerqueue and reset to null by clearPreference.
     */
    private static List<Employee> workerqueue = null;

    //顺序店铺服务
    private static List<Service> services;

    /**
     * Maps a store id to that store's service list, separate from the services list used for the
     * current store.
     */
    private static final Map<Integer, List<Service>> storeServices = new HashMap<Integer, List<Service>>();

    /**
     * Singleton memcaches that the methods below clear whenever services, grades or store services
     * change, so values built from old lists are dropped.
     */
    public static final ServiceMemcache serviceMemcache = ServiceMemcache.getInstance();
    public static final CustomerGradeMemcache gradeMemcache = CustomerGradeMemcache.getInstance();
    public static final DiscountActivityMemcache offerMemcache = DiscountActivityMemcache.getInstance();

    //店铺参数
    private static List<StoreOption> storeOptions = null;

    /**
     * Replaced wholesale by setBalanceItems; no add or remove exists for it.
     */
    private static List<BalanceItem> balanceItems = null;

    private static List<SupplyGood> supplyGoods = null;

    /**
     * Only filled by getUserImidSharePrefence when a stored value exists; getUserImid reads this
     * field without touching storage.
     */
    private static String userImid = null;


    private static final String NETWORKPHONE_USERIMID = "networkphoneuserimid";

    /**
     * Resets all in-memory caches for a fresh load: lists go back to null, maps are emptied, and
     * ClientCacheHelper and the three memcaches are reset. currentStore, the SharedPreferences
     * handle, userImid, accoutOptions and storeSupplyGoods keep their values, and nothing stored
     * in SharedPreferences is touched.
     */
    public static void clearPreference() {
        employees = null;
        services = null;
        chargeActivitys = null;
        payTypes = null;
        titles = null;
        worktokens = null;

        rooms = null;

        // The two final maps cannot be set to null, so they are emptied in place; references
        // callers hold to them stay valid but empty.
        grade_servicePrices.clear();
        customergrades = null;

        workerqueue = null;
        storeServices.clear();

        storeOptions = null;

        balanceItems = null;

        supplyGoods = null;

        grade_supplyGoodPrices.clear();

        // Called after the local lists are reset so that helper starts over together with this
        // cache.
        ClientCacheHelper.resetState();

        serviceMemcache.clear();
        gradeMemcache.clear();
        offerMemcache.clear();
    }

    /**
     * Replaces any earlier list for the same store id without clearing serviceMemcache, unlike
     * saveStoreServices.
     */
    public static void setStoreService(int storeId, List<Service> services) throws Exception {
        storeServices.put(storeId, services);
    }

    /**
     * Copies the elements into a list owned by this class, so later changes to serviceList do not
     * reach the cache; an earlier list handed out by getServiceList is emptied and refilled in
     * place. Unlike saveServiceList it leaves serviceMemcache alone.
     */
    public static void setAllServices(List<Service> serviceList) throws Exception {
        if (services == null) {
            services = new ArrayList<>();
        }
        services.clear();
        services.addAll(serviceList);
    }


    //顺序 会员等级
    private static List<CustomerGrade> customergrades;

    /**
     * Used after a service is added or deleted: per-grade prices, per-store service lists and
     * serviceMemcache all depend on the service set.
     */
    public static void clearServiceRelated() {
        grade_servicePrices.clear();
        storeServices.clear();
        serviceMemcache.clear();
    }
    public static void clearStoreServices() {
        storeServices.clear();
    }

    /**
     * Lazy initialisation; the first non-null Context decides the preferences file, and later
     * calls ignore their argument once sp is set.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        if (sp == null) {
            sp = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sp;
    }

    /**
     * Callback for syncPayment, invoked once with true when payments are already cached or the
     * sync succeeds and false when it fails.
     */
    public static interface OnSyncDataFinishListener {
        void onSyncResult(boolean ok);
    }

    private static final String WX_ORDER_QUERY_TYPE = "WX_ORDER_QUERY_TYPE";

    /**
     * An empty address is replaced with the built-in default, so the key always holds a usable
     * value after this call.
     */
    public static void setAccountService(Context context, String url) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);

        String s = url;
        if (Fusion.isEmpty(url)) {
            s = "https://api.example/mml/";
        }
        sharedPreferences.edit().putString(ACCOUNT_LOGIN_SERVICE, s).apply();
    }

    /**
     * Returns the built-in default address when setAccountService was never called.
     */
    public static String getAccountService(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);

        return sharedPreferences.getString(ACCOUNT_LOGIN_SERVICE, "https://api.example/mml/");
    }

    /**
     * Defaults to true, so on a fresh install setAccountInfo keeps name and password.
     */
    public static boolean isRememberPassword(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(REMEMBERPASSWORD_KEY, true);
    }

    public static void setRememberPassword(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(REMEMBERPASSWORD_KEY, enable).apply();
    }

    public static boolean isAssociateEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ASSOCIATEENABLED_KEY, false);
    }

    public static void setAssociateEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ASSOCIATEENABLED_KEY, enable).apply();
    }

    public static boolean isLocalPrintEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(LOCALPRINTENABLED_KEY, true);
    }

    public static void setLocalPrintEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(LOCALPRINTENABLED_KEY, enable).apply();
    }

    /**
     * Holds a string rather than a flag; null means no sound effect has been chosen.
     */
    public static String getSoundEffect(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getString(SOUNDEFFECTENABLED_KEY, null);
    }

    public static void setSoundEffectEnable(Context context, String str) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Passing null removes the key, so getSoundEffect returns null again afterwards.
        if (str == null) {
            editor.remove(SOUNDEFFECTENABLED_KEY);
        } else {
            editor.putString(SOUNDEFFECTENABLED_KEY, str);
        }
        editor.apply();
    }

    public static boolean isSpeechEffectEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(SPEECHEFFECTENABLED_KEY, false);
    }

    public static void setSpeechEffectEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SPEECHEFFECTENABLED_KEY, enable).apply();
    }

    public static boolean isDialogEffectEnabled(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(DIALOGEFFECTENABLED_KEY, false);
    }

    public static void setDialogEffectEnable(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(DIALOGEFFECTENABLED_KEY, enable).apply();
    }

    public static String getAccountName(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getString(ACCOUNTNAME_KEY, null);
    }

    public static String getAccountTel(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getString(ACCOUNTTEL_KEY, null);
    }

    public static String getAccountPassword(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getString(ACCOUNTPASSWORD_KEY, null);
    }

    /**
     * Persists through the store-option path: MMCUtil.changeStoreOption receives a StoreOption
     * with the minutes as text, so the value belongs to the store rather than to this device.
     */
    public static void setReservationWarnningMinutesOnAdance(CommonListFragment ctx, int minutesOnAdance) {
        StoreOption storeOption = new StoreOption();
        storeOption.setKey(Option.RESERVATION_REMIND_TIME.getKey());
        storeOption.setValue(String.valueOf(minutesOnAdance));
        // The literal is passed straight to MMCUtil.changeStoreOption as its text argument.
        MMCUtil.changeStoreOption(ctx, "\u63d0\u4ea4\u8bbe\u7f6e", storeOption);
    }

    /**
     * Reads the value from the loaded store options; if the option text does not parse as an int
     * it returns 30, e.g. "15" gives 15 and "abc" gives 30.
     */
    public static int getReservationWarnningMinutesOnAdance(Context context) {
        try {
            return Integer.parseInt(getStoreOption(Option.RESERVATION_REMIND_TIME));
        } catch (Exception e) {
        }
        // Reached only when parsing threw, since a successful parse returns inside the try.
        return 30;
    }

    public static void setReservationEffectMinutesDelayed(CommonListFragment ctx, int minutesDelayed) {
        StoreOption storeOption = new StoreOption();
        storeOption.setKey(Option.RESERVATION_EXPIRED_TIME.getKey());
        storeOption.setValue(String.valueOf(minutesDelayed));
        MMCUtil.changeStoreOption(ctx, "\u63d0\u4ea4\u8bbe\u7f6e", storeOption);
    }

    public static int getReservationEffectMinutesDelayed(Context context) {
        try {
            return Integer.parseInt(getStoreOption(Option.RESERVATION_EXPIRED_TIME));
        } catch (Exception e) {

        }
        return 30;
    }

    private static final String THEMESETTINGS_KEY = "themesettings";

    /**
     * The theme is kept as a bare int; getThemeInfo returns 1 when nothing has been saved.
     */
    public static void setThemeInfo(Context context, int n) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putInt(THEMESETTINGS_KEY, n).apply();
    }

    public static int getThemeInfo(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(THEMESETTINGS_KEY, 1);
    }

    private static final String CREATE_CUSTOMER_METHOD = "create_customer_method";

    public static void setCreateCustomerMethod(Context context, boolean done) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(CREATE_CUSTOMER_METHOD, done).apply();
    }

    /**
     * Defaults to true when the key was never written; the setter and getter share the
     * CREATE_CUSTOMER_METHOD key.
     */
    public static boolean isCreateNewMethod(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(CREATE_CUSTOMER_METHOD, true);
    }

    private static final String SIMPLE_TIME_SELECTOR = "simple_time_selector";

    public static void setSimpleTimeSelector(Context context, boolean done) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SIMPLE_TIME_SELECTOR, done).apply();
    }

    public static boolean isSimpleTimeSelector(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(SIMPLE_TIME_SELECTOR, true);
    }

    private static final String ENABLE_CHECKOUT_CONFIRM_DIALOG = "ENABLE_CHECKOUT_CONFIRM_DIALOG";

    public static void setCheckoutConfirmDialog(Context context, boolean done) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLE_CHECKOUT_CONFIRM_DIALOG, done).apply();
    }

    public static boolean isEnableCheckoutConfirmDialog(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLE_CHECKOUT_CONFIRM_DIALOG, true);
    }

    private static final String ENABLE_STRONG_NOTIFY_RESERVATION = "ENABLE_STRONG_NOTIFY_RESERVATION";

    public static void setStrongNotifyReservation(Context context, boolean done) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLE_STRONG_NOTIFY_RESERVATION, done).apply();
    }

    public static boolean isEnableStrongNotifyReservation(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLE_STRONG_NOTIFY_RESERVATION, false);
    }

    private static final String ENABLE_ADD_RESERVATION_DATA_FLOW = "ENABLE_ADD_RESERVATION_DATA_FLOW";

    public static void setEnableAddReservationDataFlow(Context context, boolean done) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLE_ADD_RESERVATION_DATA_FLOW, done).apply();
    }

    public static boolean isEnableAddReservationDataFlow(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLE_ADD_RESERVATION_DATA_FLOW, false);
    }

    /**
     * Writes login details under the remember-password rule: with it on, each non-null value is
     * stored and each null removes its key; with it off, name and password are removed while a
     * non-null phone number is still stored.
     */
    public static void setAccountInfo(Context context, String account, String tel, String password) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Read once before the edits so all three fields follow the same setting.
        boolean rp = isRememberPassword(context);
        if (account == null || !rp) {
            editor.remove(ACCOUNTNAME_KEY);
        } else {
            editor.putString(ACCOUNTNAME_KEY, account);
        }
        // Example with remembering off and tel "123": name and password keys are removed and tel
        // stays "123"; with tel null it is removed instead.
        if (tel == null || !rp) {
            if (tel != null) {
                editor.putString(ACCOUNTTEL_KEY, tel);
            } else {
                editor.remove(ACCOUNTTEL_KEY);
            }
        } else {
            editor.putString(ACCOUNTTEL_KEY, tel);
        }

        // Password follows the same rule as the account name, so it is kept only when remembering
        // is on and a value is given.
        if (password == null || !rp) {
            editor.remove(ACCOUNTPASSWORD_KEY);
        } else {
            editor.putString(ACCOUNTPASSWORD_KEY, password);
        }
        editor.apply();
    }

    /**
     * Returns the in-memory store, loading it once from the JSON saved by saveCurrentStore when
     * the field is null.
     */
    public static Store getCurrentStore(Context context) {
        if (currentStore == null) {
            SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
            String str = sharedPreferences.getString(CURRENTSTORE_KEY, null);
            try {
                // If the stored text is missing or fails to parse, currentStore stays null and the
                // next call reads storage again.
                currentStore = JSON.parseObject(str, Store.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentStore;
    }

    /**
     * Never reads storage; returns null until getCurrentStore(Context) or saveCurrentStore has set
     * the field.
     */
    public static Store getCurrentStore() {
        return currentStore;
    }

    /**
     * 切换店铺
     */
    public static void saveCurrentStore(Context context, Store store) {
        // Switching store: clearPreference empties the caches built for the previous store, and
        // currentStore is assigned on both sides of that call so it holds the new store when the
        // method returns.
        currentStore = store;
        clearPreference();
        currentStore = store;
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        String str = JSON.toJSONString(store);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // A null store removes the saved JSON, so the next getCurrentStore(Context) call finds
        // nothing and returns null.
        if (store != null) {
            editor.putString(CURRENTSTORE_KEY, str);
        } else {
            editor.remove(CURRENTSTORE_KEY);
        }
        editor.apply();
    }

    public static String getUserImid() {
        return userImid;
    }

    /**
     * Reads the stored id and copies it into userImid only when present, so a missing key leaves
     * an earlier in-memory value unchanged while still returning null.
     */
    public static String getUserImidSharePrefence(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        String str = sharedPreferences.getString(NETWORKPHONE_USERIMID, null);
        if (str != null) {
            userImid = str;
        }
        return str;
    }

    /**
     * Taken from the in-memory store only; returns null when no store has been loaded.
     */
    public static String getBossImid() {
        if (currentStore == null) {
            return null;
        }
        return currentStore.getImId();
    }

    /**
     * Falls back to the first store from MemCache when no current store exists, without saving
     * that choice, and returns -1 when no store is known at all.
     */
    public static int getCurrentStoreId(Context context) {
        Store store = getCurrentStore(context);
        if (store == null) {
            List<Store> stores = MemCache.getStores();
            if (!Fusion.isEmpty(stores)) {
                store = stores.get(0);
            }
        }
        return store == null ? -1 : store.getId();
    }

    public static String getCurrentStoreIdStr(Context context) {
        return String.valueOf(getCurrentStoreId(context));
    }

    /**
     * Unlike getCurrentStoreId this has no fallback, so it relies on a current store being
     * present.
     */
    public static String getCurrentStoreName(Context context) {
        Store store = getCurrentStore(context);
        return store.getShopName();
    }

    /**
     * False when no store is loaded, even for an id of -1.
     */
    public static boolean isCurrentStore(Context context, int storeId) {
        Store store = getCurrentStore(context);
        if (store == null) {
            return false;
        }
        return store.getId() == storeId;
    }

    public static List<Employee> getEmployeeList() {
        return employees;
    }

    /**
     * Orders employees by the id list in the ORDER_EMPLOYEE_LIST option; ids not listed sort after
     * all listed ones.
     */
    public static void resortEmployeeList() {
        if (Fusion.isEmpty(employees)) {
            return;
        }

        // getStoreOption returns the option's default when store options are not loaded or the
        // value is empty.
        String idJson = getStoreOption(Option.ORDER_EMPLOYEE_LIST);
        try {
            // Parse failures jump to the catch below and leave the list in its current order.
            final List<Integer> ids = JSON.parseArray(idJson, Integer.class);
            if (Fusion.isEmpty(ids)) {
                return;
            }
            // Collections.sort is stable, so unlisted employees keep their relative order at the
            // end. Example: ids [7, 3] with employees 3, 5, 7, 9 gives 7, 3, 5, 9.
            Collections.sort(employees, (a, b) -> {
                int index1 = ids.indexOf(a.getId());
                if (index1 == -1) {
                    index1 = Integer.MAX_VALUE;
                }

                int index2 = ids.indexOf(b.getId());
                if (index2 == -1) {
                    index2 = Integer.MAX_VALUE;
                }
                // Both indexes are either a position of at least 0 or Integer.MAX_VALUE, so the
                // subtraction stays in int range: MAX_VALUE minus 0 is MAX_VALUE and 0 minus
                // MAX_VALUE is negative MAX_VALUE.
                return index1 - index2;
            });
        } catch (Exception e) {
            Log.d("DM_ERROR", e.toString(), e);
        }

    }

    /**
     * Keeps the caller's list itself and sorts it in place, so the caller sees the new order too.
     */
    public static void saveEmployeeList(List<Employee> employeeList) {
        employees = employeeList;
        resortEmployeeList();
    }

    /**
     * Appends at the end without re-sorting; the option order is applied again on the next
     * resortEmployeeList.
     */
    public static void addEmployee(Employee e) {
        if (employees == null) {
            employees = new ArrayList<>();
        }
        employees.add(e);
    }

    public static void deleteEmployee(Employee e) {
        if (employees != null)
            employees.remove(e);
    }

    /**
     * Linear search returning the first employee with the id, or null when the list is empty or
     * has no match.
     */
    public static Employee getEmployeeById(int employeeId) {
        if (!Fusion.isEmpty(employees)) {
            for (Employee e : employees) {
                if (e.getId() == employeeId) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Employees without an sn are skipped, so a null sn argument never matches.
     */
    public static Employee getEmployeeBySn(String sn) {
        if (!Fusion.isEmpty(employees)) {
            for (Employee employee : employees) {
                // Calling equals on the stored sn keeps a null argument from throwing and simply
                // fails to match.
                if (employee.getSn() != null && employee.getSn().equals(sn)) {
                    return employee;
                }
            }
        }
        return null;
    }

    public static List<Service> getServiceList() {
        return services;
    }

    /**
     * Searches only the list from getServiceList, not the per-store lists in storeServices.
     */
    public static Service getServiceById(int serviceId) {
        List<Service> services = PreferenceCache.getServiceList();
        if (services != null) {
            for (Service service : services) {
                if (serviceId == service.getId()) {
                    return service;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the caller's list itself; serviceMemcache is cleared so values built from the previous
     * services are dropped.
     */
    public static void saveServiceList(List<Service> serviceList) {
        services = serviceList;
        serviceMemcache.clear();
    }

    /**
     * Adding a service invalidates everything derived from the service set: clearServiceRelated
     * also empties per-grade prices and per-store service lists.
     */
    public static void addService(Service s) {
        if (services == null) {
            services = new ArrayList<>();
        }
        serviceMemcache.clear();
        services.add(s);

        // After this the price and store-service maps are empty until reloaded, so getServicePrice
        // returns 0 for every grade.
        clearServiceRelated();
    }

    /**
     * Removal uses List.remove, so it matches by the Service's equals; the derived caches are
     * dropped even when nothing was removed.
     */
    public static void deleteService(Service s) {
        if (services != null) {
            services.remove(s);
        }
        serviceMemcache.clear();
        clearServiceRelated();
    }


    public static List<ChargeActivity> getChargeActivityList() {
        return chargeActivitys;
    }

    /**
     * Stores the caller's list directly; no sort is applied to charge activities.
     */
    public static void saveChargeActivityList(List<ChargeActivity> chargeactivityList) {
        chargeActivitys = chargeactivityList;
    }

    public static void addChargeActivity(ChargeActivity chargeActivity) {
        if (chargeActivitys == null) {
            chargeActivitys = new ArrayList<>();
        }
        chargeActivitys.add(chargeActivity);
    }

    public static void deleteChargeActivity(ChargeActivity chargeActivity) {
        if (chargeActivitys != null)
            chargeActivitys.remove(chargeActivity);
    }

    /**
     * Upserts by id: a match is replaced at the same position, otherwise the activity is appended;
     * a null list is created first and then gets the activity appended.
     */
    public static void updateChargeActivity(ChargeActivity chargeActivity) {
        if (chargeActivitys == null) {
            chargeActivitys = new ArrayList<>();
        } else {
            int size = chargeActivitys.size();
            ChargeActivity temp = null;
            for (int i = 0; i < size; i++) {
                temp = chargeActivitys.get(i);
                // Returning right after the replacement keeps the loop from reading past the
                // changed element and skips the final append.
                if (temp.getId() == chargeActivity.getId()) {
                    //相等时更新内容即可。
                    chargeActivitys.remove(i);
                    chargeActivitys.add(i, chargeActivity);
                    return;
                }
            }
        }
        // Reached when the list was null or no element had the same id.
        chargeActivitys.add(chargeActivity);
    }

    /**
     * Same ordering rule as resortEmployeeList, driven by the ORDER_PAYMENT_LIST option; parse or
     * sort errors are logged and the order is left as it was.
     */
    public static void resortPayment() {
        if (Fusion.isEmpty(payTypes)) {
            return;
        }

        // Unlike resortEmployeeList there is no early return when this yields no ids; the catch
        // below handles failures.
        String idJson = getStoreOption(Option.ORDER_PAYMENT_LIST);

        try {
            final List<Integer> ids = JSON.parseArray(idJson, Integer.class);
            Collections.sort(payTypes, (a, b) -> {
                int index1 = ids.indexOf(a.getId());
                if (index1 == -1) {
                    index1 = Integer.MAX_VALUE;
                }
                int index2 = ids.indexOf(b.getId());
                if (index2 == -1) {
                    index2 = Integer.MAX_VALUE;
                }
                return index1 - index2;
            });
        } catch (Exception e) {
            Log.d("DM_ERROR", e.toString(), e);
        }
    }

    /**
     * General form of the id-list sort for any BeanListItem list; exceptions are swallowed,
     * leaving data in its current order.
     */
    public static void resortByIdJson(String idJson, List<? extends BeanListItem> data) {
        try {
            final List<Integer> ids = JSON.parseArray(idJson, Integer.class);
            Collections.sort(data, (a, b) -> {
                int index1 = ids.indexOf(a.getId());
                if (index1 == -1) {
                    index1 = Integer.MAX_VALUE;
                }
                int index2 = ids.indexOf(b.getId());
                if (index2 == -1) {
                    index2 = Integer.MAX_VALUE;
                }
                return index1 - index2;
            });
        } catch (Exception e) {
        }
    }

    /**
     * Answers true at once when payment types are already cached; otherwise
     * MMCUtil.syncPayMentList is asked and its success and error callbacks map to true and false.
     */
    public static void syncPayment(CommonListActivity ctx, OnSyncDataFinishListener listener) {
        // Only the cached list is checked here; the listener is called on the current thread in
        // this case.
        if (!Fusion.isEmpty(payTypes)) {
            listener.onSyncResult(true);
            return;
        }
        MMCUtil.syncPayMentList(ctx, jsonObject -> {
            listener.onSyncResult(true);
        }, errorResult -> {
            listener.onSyncResult(false);
        });
    }

    /**
     * Builds a fresh list for selection: each cached payment passed through MMCUtil.copyObject,
     * then built-in types added unless listed in banPayTypes, then sorted by the store's payment
     * order.
     */
    public static List<Payment> getSafeAllPaymentsList(PaymentType... banPayTypes) {
        List<Payment> payments = new ArrayList<>();
        List<Payment> contents = getPaymentList();
        if (!Fusion.isEmpty(contents)) {
            for (Payment payment : contents) {
                // Adding MMCUtil.copyObject results rather than the cached objects keeps edits to
                // this list's entries off the cached payment objects.
                payments.add(MMCUtil.copyObject(payment, Payment.class));
            }
        }
        // A set gives constant-time membership checks; passing no ban types leaves it empty, so
        // every built-in type below is considered.
        Set<PaymentType> banTypes = new HashSet<>(new ArrayList<>(Arrays.asList(banPayTypes)));

        if (!banTypes.contains(PaymentType.CASH)) {
            payments.add(Payment.getCashPayment());
        }
        if (!banTypes.contains(PaymentType.VIP)) {
            payments.add(Payment.getVipPayment());
        }
        if (!banTypes.contains(PaymentType.POINTS)) {
            // Points payment is added only when not banned and MemCache reports vip points
            // switched on; SQB likewise needs SQBProxy to be enabled.
            if (MemCache.getVip_points_turn_on()) {
                payments.add(Payment.getSystemPayment(PaymentType.POINTS));
            }
        }

        if (!banTypes.contains(PaymentType.SQB)) {
            if (SQBProxy.getInstance().isEnable()) {
                payments.add(Payment.getSystemPayment(PaymentType.SQB));
            }
        }

        // Example: getSafeAllPaymentsList(PaymentType.CASH) with points and SQB off yields the
        // cached copies plus VIP and MULTI.
        if (!banTypes.contains(PaymentType.MULTI)) {
            payments.add(Payment.getSystemPayment(PaymentType.MULTI));
        }


        // TextUtils.isEmpty covers null and "", so a missing order leaves cached copies first and
        // built-in entries after them, in the order they were added.
        String idJson = getStoreOption(Option.ORDER_PAYMENT_LIST);
        if (!TextUtils.isEmpty(idJson)) {
            resortByIdJson(idJson, payments);
        }
        return payments;
    }

    public static List<Payment> getPaymentList() {
        return payTypes;
    }

    /**
     * Stores the caller's list and sorts it in place by the payment order option.
     */
    public static void savePaymentList(List<Payment> paymentList) {
        payTypes = paymentList;
        resortPayment();
    }

    public static void addPayment(Payment paymentType) {
        if (payTypes == null) {
            payTypes = new ArrayList<>();
        }
        payTypes.add(paymentType);
    }

    public static void deletePayment(Payment paymentType) {
        if (payTypes != null)
            payTypes.remove(paymentType);
    }

    public static List<Title> getTitleList() {
        return titles;
    }

    public static void saveTitleList(List<Title> titleList) {
        titles = titleList;
    }

    public static void addTitle(Title title) {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        titles.add(title);
    }

    public static void deleteTitle(Context ctx, Title title) {
        if (titles != null) {
            titles.remove(title);
        }
    }

    /**
     * Returns null both for an empty cache and for an unknown id.
     */
    public static Title getTitleById(int titleId) {
        if (Fusion.isEmpty(titles)) {
            return null;
        }
        for (Title title : titles) {
            if (title.getId() == titleId) {
                return title;
            }
        }
        return null;
    }

    public static List<WorkToken> getWorktokenList() {
        return worktokens;
    }

    public static void saveWorktokenList(List<WorkToken> worktokenList) {
        worktokens = worktokenList;
    }

    public static void addWorktoken(WorkToken worktoken) {
        if (worktokens == null) {
            worktokens = new ArrayList<>();
        }
        worktokens.add(worktoken);
    }

    public static void deleteWorktoken(WorkToken worktoken) {
        worktokens.remove(worktoken);
    }

    /**
     * Replaces the element equal to oldWorktoken at its position, keeping the list order.
     */
    public static void updateWorktoken(WorkToken oldWorktoken, WorkToken newWorktoken) {
        int index = worktokens.indexOf(oldWorktoken);
        worktokens.remove(index);
        worktokens.add(index, newWorktoken);
    }

    public static List<Room> getRoomList() {
        return rooms;
    }

    public static void saveRoomList(List<Room> roomList) {
        rooms = roomList;
    }

    public static void addRoom(Room room) {
        if (rooms == null) {
            rooms = new ArrayList<>();
        }
        rooms.add(room);
    }

    public static void deleteRoom(Room r) {
        if (rooms != null)
            rooms.remove(r);
    }

    /**
     * Replaces sourceRoom, found by equals, at the same position; when the list is empty or lacks
     * sourceRoom the whole list is set to null instead.
     */
    public static void updateRoom(Room sourceRoom, Room targetRoom) {
        // After the null assignment getRoomList returns null, the same state as before any rooms
        // were loaded.
        if (Fusion.isEmpty(rooms) || !rooms.contains(sourceRoom)) {
            rooms = null;
            return;
        }
        int index = rooms.indexOf(sourceRoom);
        rooms.remove(index);
        rooms.add(index, targetRoom);
    }


    public static List<CustomerGrade> getCustomerGradeList() {
        return customergrades;
    }

    /**
     * Replaces the grade with the same id in place or appends it, clearing gradeMemcache either
     * way.
     */
    public static void updateCustomerGrade(CustomerGrade targetCg) {
        // With no grades loaded the call does nothing, so a grade is never appended to an empty or
        // null list.
        if (Fusion.isEmpty(customergrades)) {
            return;
        }
        //将customergrades中对应id的会员等级替换成targetCg
        int size = customergrades.size();
        CustomerGrade cg = null;
        for (int i = 0; i < size; i++) {
            cg = customergrades.get(i);
            if (targetCg.getId() == cg.getId()) {
                customergrades.remove(i);
                customergrades.add(i, targetCg);
                gradeMemcache.clear();
                return;
            }
        }
        // Appending does not re-sort; the ORDER_GRADE_LIST order is applied again on resortGrade.
        customergrades.add(targetCg);

        gradeMemcache.clear();
    }

    /**
     * First grade with the given id from the cached list, or null when the list is null or has no
     * match.
     */
    public static CustomerGrade getCustomerGrade(int id) {
        int size = 0;
        CustomerGrade cg = null;
        if (PreferenceCache.getCustomerGradeList() != null){
            size = PreferenceCache.getCustomerGradeList().size();
            for (int i = 0; i < size; i++) {
                cg = PreferenceCache.getCustomerGradeList().get(i);
                if (cg.getId() == id) {
                    return cg;
                }
            }
        }
        return null;
    }

    /**
     * Always returns a list: the parsed ORDER_GRADE_LIST ids, or a new empty list when the option
     * is missing or unparsable.
     */
    public static List<Integer> getGradeOrder() {
        String idJson = getStoreOption(Option.ORDER_GRADE_LIST);
        try {
            final List<Integer> ids = JSON.parseArray(idJson, Integer.class);
            if (ids == null) {
                return new ArrayList<>();
            } else {
                return ids;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Sorts grades by getGradeOrder with unlisted grades last; the sort is skipped when there are
     * no grades or no order ids.
     */
    public static void resortGrade() {
        if (Fusion.isEmpty(PreferenceCache.customergrades)) {
            return;
        }
        final List<Integer> ids = getGradeOrder();
        if (Fusion.isEmpty(ids)) {
            return;
        }
        Collections.sort(customergrades, (a, b) -> {
            int index1 = ids.indexOf(a.getId());
            if (index1 == -1) {
                index1 = Integer.MAX_VALUE;
            }
            int index2 = ids.indexOf(b.getId());
            if (index2 == -1) {
                index2 = Integer.MAX_VALUE;
            }
            return index1 - index2;
        });
    }

    /**
     * Keeps one owned list for grades: it is cleared and refilled, so a list obtained earlier from
     * getCustomerGradeList sees the new content.
     */
    public static void saveCustomerGradeList(List<CustomerGrade> grades) {
        if (customergrades == null) {
            customergrades = new ArrayList<>();
        }

        customergrades.clear();
        gradeMemcache.clear();

        // A null argument leaves the cache as an empty list rather than null, so
        // getCustomerGradeList returns empty in that case.
        if (grades == null) {
            return;
        }

        // Copies the elements, so later changes to grades do not reach the cache, then applies the
        // store's grade order.
        customergrades.addAll(grades);

        resortGrade();
    }

    /**
     * The first grade whose readonly flag is 1 is returned; null when none is loaded or flagged.
     */
    public static CustomerGrade getNoVipGrade() {
        if (Fusion.isEmpty(customergrades)) {
            return null;
        }
        for (CustomerGrade cg : customergrades) {
            if (cg.getReadonly() == 1) {
                return cg;
            }
        }
        return null;
    }

    /**
     * Same search as getNoVipGrade, but returns 0 instead of null when nothing is found.
     */
    public static int findNoMemberGradeId() {
        if (Fusion.isEmpty(customergrades)) {
            return 0;
        }

        for (CustomerGrade cg : customergrades) {
            if (cg.getReadonly() == 1) {
                return cg.getId();
            }
        }
        return 0;
    }

    //获得对应会员等级里服务项的价格
    public static float getServicePrice(int gradeId, int serviceId) {
        // Looks up the grade's price list and returns the price of the first entry for the
        // service; 0 when the map, the grade's list or a matching entry is missing, so a real
        // price of 0 cannot be told apart from not found.
        if (Fusion.isEmpty(grade_servicePrices)) {
            return 0f;
        }
        //获得对应会员等级的服务价格
        List<ServicePrice> list = grade_servicePrices.get(gradeId);
        if (Fusion.isEmpty(list)) {
            return 0f;
        }
        // Each entry's getService() is dereferenced, so every ServicePrice in the list is expected
        // to carry a service.
        ServicePrice sp;
        float f = 0f;
        for (int i = 0; i < list.size(); i++) {
            sp = list.get(i);
            if (sp.getService().getId() == serviceId) {
                f = sp.getPrice();
                break;
            }
        }
        return f;
    }

    //得到相应会员等级里服务项可以赠送的积分
    public static int getServicePoint(int gradeId, int serviceId) {
        // Same lookup as getServicePrice but returns the entry's points, with 0 when anything is
        // missing.
        if (Fusion.isEmpty(grade_servicePrices)) {
            return 0;
        }
        List<ServicePrice> list = grade_servicePrices.get(gradeId);
        if (Fusion.isEmpty(list)) {
            return 0;
        }
        ServicePrice sp;
        int point = 0;
        for (int i = 0; i < list.size(); i++) {
            sp = list.get(i);
            if (sp.getService().getId() == serviceId) {
                point = sp.getPoints();
                break;
            }
        }
        return point;
    }

    //得到相应会员等级里可以使用的积分
    public static int getGradePointable(int gradeId) {
        // Returns the pointable value of the first grade with the id, or 0 when grades are not
        // loaded or none matches.
        int pointable = 0;
        if (customergrades == null) {
            return 0;
        }

        for (CustomerGrade cg : PreferenceCache.customergrades) {
            if (cg.getId() == gradeId) {
                pointable = cg.getPointable();
                break;
            }
        }
        return pointable;
    }

    /**
     * New grades go to the front of the list, not to their position in the stored grade order.
     */
    public static void addCustomerGrade(CustomerGrade cg) {
        if (customergrades == null) {
            customergrades = new ArrayList<>();
        }
        customergrades.add(0, cg);

        gradeMemcache.clear();
    }


    /**
     * Removes by equals, unlike deleteCustomerGradeById, and does not clear gradeMemcache.
     */
    public static void deleteCustomerGrade(CustomerGrade cg) {
        customergrades.remove(cg);
    }

    //按照ID删除对应会员等级
    public static void deleteCustomerGradeById(CustomerGrade cg) {
        // Removes only the first grade with the same id as cg; gradeMemcache is cleared whenever
        // grades are loaded, even if no id matches.
        if (Fusion.isEmpty(customergrades)) {
            return;
        }

        gradeMemcache.clear();
        int size = customergrades.size();
        for (int i = 0; i < size; i++) {
            if (cg.getId() == customergrades.get(i).getId()) {
                customergrades.remove(i);
                return;
            }
        }
    }

    /**
     * Replaces by equals at oldCg's position and, unlike the single-argument overload, leaves
     * gradeMemcache alone.
     */
    public static void updateCustomerGrade(CustomerGrade oldCg, CustomerGrade newCg) {

        int index = customergrades.indexOf(oldCg);
        customergrades.remove(index);
        customergrades.add(index, newCg);
    }

    /**
     * Reads the count from the current store, loading it from storage if needed.
     */
    public static long getApplicantCount(Context context) {
        return getCurrentStore(context).getApplicantCount();
    }

    /**
     * Replaces any earlier list for the grade; a null list is stored as a null mapping.
     */
    public static void saveServicePrices(int gradeId, List<ServicePrice> sps) {
        grade_servicePrices.put(gradeId, sps);
    }

    public static List<ServicePrice> getServicePrices(int gradeId) {
        return grade_servicePrices.get(gradeId);
    }

    /**
     * Clears serviceMemcache first so derived service data is rebuilt after any change here.
     */
    public static void saveStoreServices(int storeId, List<Service> serviceList) {
        serviceMemcache.clear();
        // A null list removes the store's entry, so getStoreServices(storeId) returns null
        // afterwards.
        if (serviceList == null) {
            storeServices.remove(storeId);
            return;
        }
        storeServices.put(storeId, serviceList);
    }

    /**
     * Returns the stored list itself, or null when the store has no entry.
     */
    public static List<Service> getStoreServices(int storeId) {
        return storeServices.get(storeId);
    }
    /**
     * Uses the in-memory current store only and calls getId on it, so a current store must already
     * be loaded.
     */
    public static List<Service> getStoreServices() {
        return storeServices.get(PreferenceCache.getCurrentStore().getId());
    }

    /**
     * Appends only when the store already has a list; otherwise the service is dropped, although
     * serviceMemcache is still cleared.
     */
    public static void addStoreService(int storeId, Service service) {
        serviceMemcache.clear();
        List<Service> services = storeServices.get(storeId);
        if (services != null) {
            services.add(service);
        }
    }

    /**
     * Stores the caller's list as is and returns it unchanged from getWorkerqueue.
     */
    public static void saveWorkerqueue(List<Employee> his) {
        workerqueue = his;
    }

    public static List<Employee> getWorkerqueue() {
        return workerqueue;
    }

    /**
     * Returns the held option list, or null when setStoreOption has never run.
     */
    public static List<StoreOption> getStoreOption() {
        return storeOptions;
    }

    /**
     * Looks up the value by key and falls back to the option's default when options are not
     * loaded, the key is absent or the value is empty. Example: a stored value "" for a key yields
     * getDefaultValue().
     */
    public static String getStoreOption(Option option) {
        if (storeOptions == null) {
            return option.getDefaultValue();
        }
        for (StoreOption so : storeOptions) {
            if (so.getKey().equals(option.getKey())) {
                String s = so.getValue();
                // Because empty values fall back to the default, an option cannot be read back as
                // an empty string through this method.
                if (Fusion.isEmpty(s)) {
                    return option.getDefaultValue();
                }
                return s;
            }
        }
        return option.getDefaultValue();
    }

    /**
     * Replaces all options, keeping the first entry for each key, then re-sorts employees,
     * payments and grades, whose order comes from options; with an empty or null argument the list
     * ends up empty and no re-sort runs.
     */
    public static void setStoreOption(List<StoreOption> options) {
        if (storeOptions == null) {
            storeOptions = new ArrayList<>();
        } else {
            storeOptions.clear();
        }

        if (Fusion.isEmpty(options)) {
            return;
        }

        // Example: options [a=1, b=2, a=3] keep a=1 and b=2; the later a=3 is skipped.
        Set<String> keys = new HashSet<>();
        for (StoreOption so : options) {
            if (keys.contains(so.getKey())) {
                continue;
            }
            storeOptions.add(so);
            keys.add(so.getKey());
        }
        //重新对服务员列表、支付列表和会员等级进行排序
        resortEmployeeList();
        // Each re-sort returns early or swallows errors on its own, so one failing order does not
        // stop the others.
        resortPayment();
        resortGrade();
    }

    /**
     * Upserts one option by key: the existing entry is removed and the new one appended at the
     * end, so the order of options changes but lookups by key do not.
     */
    public static void changeStoreOption(StoreOption so) {
        if (storeOptions == null) {
            storeOptions = new ArrayList<>();
        }
        for (StoreOption sp : storeOptions) {
            if (so.getKey().equals(sp.getKey())) {
                // The break right after remove matters: continuing the for-each after a removal
                // would throw ConcurrentModificationException.
                storeOptions.remove(sp);
                break;
            }
        }
        storeOptions.add(so);
    }

    /**
     * Returns false when the option is not declared as Boolean; otherwise Boolean.parseBoolean
     * gives true only for "true" in any letter case.
     */
    public static boolean getBooleanStoreOption(Option option) {
        if (option.getValueClass() != Boolean.class) {
            return false;
        }
        return Boolean.parseBoolean(getStoreOption(option));
    }

    /**
     * Returns 0 when the option is not declared as Integer; a value that does not parse falls back
     * to parsing the option's default.
     */
    public static int getIntegerStoreOption(Option option) {
        if (option.getValueClass() != Integer.class) {
            return 0;
        }
        try {
            return Integer.parseInt(getStoreOption(option));
        } catch (Exception e) {
            // If the default itself is not a valid int, this parse throws to the caller.
            return Integer.parseInt(option.getDefaultValue());
        }
    }

    /**
     * Returns 0 for options not declared as Float; the value is parsed without a fallback, so bad
     * text throws NumberFormatException.
     */
    public static float getFloatStoreOption(Option option) {
        if (option.getValueClass() != Float.class) {
            return 0f;
        }
        return Float.parseFloat(getStoreOption(option));
    }

    public static List<BalanceItem> getBalanceItems() {
        return balanceItems;
    }

    public static void setBalanceItems(List<BalanceItem> items) {
        balanceItems = items;
    }

    private static final String ENABLEWORKAFTERORDERCREATE_KEY = "enable_workaferordercreate";

    /**
     * Device-level switch stored in SharedPreferences, defaulting to false when never written.
     */
    public static void setEnableWorkAfterOrderCreate(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLEWORKAFTERORDERCREATE_KEY, enable).apply();
    }

    public static boolean isEnableWorkAfterOrderCreate(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLEWORKAFTERORDERCREATE_KEY, false);
    }

    private static final String ENABLEMULTIPSERVICESFORORDER_KEY = "enable_multipservicesfororder";

    public static void setEnableMultipServicesForOrder(Context context, boolean enable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLEMULTIPSERVICESFORORDER_KEY, enable).apply();
    }

    public static boolean isEnableMultipServicesForOrder(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLEMULTIPSERVICESFORORDER_KEY, false);
    }

    private static final String ENABLE_FASTER_ADD_SERVICE_KEY = "enable_faster_add_service";

    public static void setEnableFastServiceItemAdd(Context context, boolean enable) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(ENABLE_FASTER_ADD_SERVICE_KEY, enable).apply();
    }

    public static boolean isEnableFastAddService(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        return sharedPreferences.getBoolean(ENABLE_FASTER_ADD_SERVICE_KEY, false);
    }


    /**
     * Searches the flat supplyGoods list only, not the per-store map below.
     */
    public static SupplyGood getSupplyGoodById(int goodId) {
        if (Fusion.isEmpty(supplyGoods)) {
            return null;
        }
        for (SupplyGood sg : supplyGoods) {
            if (sg.getId() == goodId) {
                return sg;
            }
        }
        return null;
    }

    public static List<SupplyGood> getSupplyGoods() {
        return supplyGoods;
    }

    public static void setSupplyGoods(List<SupplyGood> sg) {
        supplyGoods = sg;
    }

    public static void addSupplyGood(SupplyGood good) {
        if (supplyGoods == null) {
            supplyGoods = new ArrayList<>();
        }
        supplyGoods.add(good);
    }

    //按店铺缓存货品，按会员等级缓存货品价格
    private static final Map<Integer, List<SupplyGood>> storeSupplyGoods = new HashMap<Integer, List<SupplyGood>>();
    /**
     * Maps a grade id to goods prices; cleared by clearPreference, unlike storeSupplyGoods.
     */
    private static final Map<Integer, List<SupplyGoodPrice>> grade_supplyGoodPrices = new HashMap<Integer, List<SupplyGoodPrice>>();

    public static Map<Integer, List<SupplyGood>> getStoresupplygoods() {
        return storeSupplyGoods;
    }

    public static void removeStoreSupplyGoods() {
        storeSupplyGoods.clear();
    }

    /**
     * The containsKey check returns null for unknown stores; a store mapped to null also yields
     * null.
     */
    public static List<SupplyGood> getSupplyGoodByStoreId(int StoreId) {
        if (!storeSupplyGoods.containsKey(StoreId)) {
            return null;
        }
        return storeSupplyGoods.get(StoreId);
    }

    /**
     * Keyed by getCurrentStoreId, which can be -1 when no store is known, so the lookup then uses
     * -1.
     */
    public static List<SupplyGood> getCurrentStoreSupplyGood(Context context) {
        int storeId = PreferenceCache.getCurrentStoreId(context);
        if (!storeSupplyGoods.containsKey(storeId)) {
            return null;
        }
        return storeSupplyGoods.get(storeId);
    }

    /**
     * Saves under the current store id, including -1 when no store is known; the caller's list is
     * kept as is.
     */
    public static void saveCurrentStoreSupplyGood(Context context, List<SupplyGood> supplyGoodList) {
        int storeId = PreferenceCache.getCurrentStoreId(context);
        storeSupplyGoods.put(storeId, supplyGoodList);
    }

    public static Map<Integer, List<SupplyGoodPrice>> getGradeSupplygoodprices() {
        return grade_supplyGoodPrices;
    }

    public static void saveSupplygoodprices(int gradeId, List<SupplyGoodPrice> sgp) {
        grade_supplyGoodPrices.put(gradeId, sgp);
    }

    public static List<SupplyGoodPrice> getSupplygoodprices(int gradeId) {
        return grade_supplyGoodPrices.get(gradeId);
    }

    /**
     * Returns the first price whose good has the given id, skipping entries with no good; null
     * when the grade has no prices or none match.
     */
    public static SupplyGoodPrice getSupplyGoodPrice(int gradeId, int goodId) {
        List<SupplyGoodPrice> supplyGoodPrices = grade_supplyGoodPrices.get(gradeId);
        if (!Fusion.isEmpty(supplyGoodPrices)) {
            for (SupplyGoodPrice suppliesPrice : supplyGoodPrices) {
                // Checking getGood() for null before getId() keeps entries without a good from
                // throwing.
                if (suppliesPrice.getGood() != null && suppliesPrice.getGood().getId() == goodId) {
                    return suppliesPrice;
                }
            }
        }
        return null;
    }


    /**
     * Returns 0 when no sound pack version has been stored.
     */
    public static int getSoundPakVersion(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(SOUNDPAKVERSION, 0);
    }

    public static void setSoundPakVersion(Context context, int version) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putInt(SOUNDPAKVERSION, version).apply();
    }

    //语音播报设备参数
    private static final String SPEAKER_SETTING_TYPE = "dm_speaker_type";

    /**
     * Returns 1 when nothing was stored; setDMSpeakerType only ever stores 1 or 2.
     */
    public static int getDMSpeakerType(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(SPEAKER_SETTING_TYPE, 1);
    }

    public static void setDMSpeakerType(Context context, int dmSpeakerType) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        // Values other than 1 or 2 are stored as 1, e.g. 3 or 0 become 1.
        int type = dmSpeakerType == 1 || dmSpeakerType == 2 ? dmSpeakerType : 1;
        sharedPreferences.edit().putInt(SPEAKER_SETTING_TYPE, type).apply();
    }

    private static final String SPEAKER_SETTING_VOLUME = "dm_speaker_volume";

    public static void setDMSpeakerVolume(Context context, int volume) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putInt(SPEAKER_SETTING_VOLUME, volume).apply();
    }

    /**
     * Returns 5 when no volume has been stored; the setter stores any int without range checks.
     */
    public static int getDMSpeakerVolume(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(SPEAKER_SETTING_VOLUME, 5);
    }

    private static final String SPEAKER_SETTING_ENABLE = "dm_speaker_enable";

    public static void setDMSpeakerEnable(Context context, boolean isenable) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putBoolean(SPEAKER_SETTING_ENABLE, isenable).apply();
    }

    public static boolean getDMSpeakerEnable(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getBoolean(SPEAKER_SETTING_ENABLE, false);
    }

    /**
     * Unlike the other speaker settings, these two come from store options, so they follow the
     * store rather than the device.
     */
    public static boolean getDMSpeakerBalanceEnable(Context context) {
        return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VOICE_BALANCE_ENABLE));
    }

    public static boolean getDMSpeakerValidEnable() {
        return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.VOICE_VALID_ENABLE));
    }


    //结账语音设置
    private static final String SPEAKER_SETTING_BYETYPE = "dm_speaker_bye";

    public static void setDMSpeakerByeType(Context context, int byeType) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putInt(SPEAKER_SETTING_BYETYPE, byeType).apply();
    }

    public static int getDMSpeakerByeType(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(SPEAKER_SETTING_BYETYPE, 0);
    }

    //微信客服提醒设置
    //提醒
    private static final String WXKFALERT_SETTING_ALERT = "wxkfalert_setting_alert";
    //响音
    private static final String WXKFALERT_SETTING_SOUND = "wxkfalert_setting_sound";
    //语音
    private static final String WXKFALERT_SETTING_VOICE = "wxkfalert_setting_voice";

    /**
     * Flips one of three stored flags, chosen by a string resource id, to the opposite of its
     * current value; any other id changes nothing.
     */
    public static void changeWXKFAlertTypeSetting(Context context, int alertSettings) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        // The current value is read through the getter so its per-key default applies: sound
        // defaults to true, so the first toggle stores false.
        boolean alertSetting = getWXFKAlertTypeSetting(context, alertSettings);
        switch (alertSettings) {
            case R.string.wxkf_setting_alert:
                sharedPreferences.edit().putBoolean(WXKFALERT_SETTING_ALERT, !alertSetting).apply();
                break;
            case R.string.wxkf_setting_sound:
                sharedPreferences.edit().putBoolean(WXKFALERT_SETTING_SOUND, !alertSetting).apply();
                break;
            case R.string.wxkf_setting_voice:
                sharedPreferences.edit().putBoolean(WXKFALERT_SETTING_VOICE, !alertSetting).apply();
                break;
        }
    }

    /**
     * Defaults differ per flag: alert is false and sound and voice are true until toggled.
     */
    public static boolean getWXFKAlertTypeSetting(Context context, int alertSettings) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        switch (alertSettings) {
            case R.string.wxkf_setting_alert:
                return sharedPreferences.getBoolean(WXKFALERT_SETTING_ALERT, false);
            case R.string.wxkf_setting_sound:
                return sharedPreferences.getBoolean(WXKFALERT_SETTING_SOUND, true);
            case R.string.wxkf_setting_voice:
                return sharedPreferences.getBoolean(WXKFALERT_SETTING_VOICE, true);
        }
        // Any resource id other than the three handled above reads as false.
        return false;
    }

    //开单设置反锁页面
    public static boolean getLockAssignSetting(Context context) {
        // Read from store options; Boolean.parseBoolean yields false for any text other than
        // "true" in any letter case.
        return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.LOCK_ASSIGN_SETTING_KEY));
    }

    public static void setWxOrderQueryType(Context context, int type) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putInt(WX_ORDER_QUERY_TYPE, type).apply();
    }

    public static int getWxOrderQueryType(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getInt(WX_ORDER_QUERY_TYPE, 0);
    }

    private static final String WX_ORDER_TODO_ENTER = "WX_ORDER_TODO_ENTER";

    /**
     * Returns true only on the first call per installation: the flag is written as false right
     * away, so every later call returns false.
     */
    public static boolean isFirstEnterWxTodoList(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        boolean firstEnter = sharedPreferences.getBoolean(WX_ORDER_TODO_ENTER, true);
        // The write happens only when the flag was true, so later calls do not write again.
        if (firstEnter) {
            sharedPreferences.edit().putBoolean(WX_ORDER_TODO_ENTER, false).apply();
        }
        return firstEnter;
    }

    private static final String AGREE_USER_PRIVACY = "AgreeUserPrivacy";

    public static boolean isAgreePrivacy(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(AGREE_USER_PRIVACY, false);
    }

    public static void setAgreePrivacy(Context ctx, boolean agreeIt) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(ctx);
        sharedPreferences.edit().putBoolean(AGREE_USER_PRIVACY, agreeIt).apply();
    }
    /**
     * Backs getAccoutOptions and setAccoutOptions at the top of the class; clearPreference leaves
     * it unchanged.
     */
    private static HashMap<String, Object> accoutOptions = null;

    private static final String SMS_SEND_BY_SYSTEM = "SMS_SEND_BY_SYSTEM";

    public static boolean sendSmsBySystem(Context ctx) {
        return getSharedPreferences(ctx).getBoolean(SMS_SEND_BY_SYSTEM, false);
    }

    /**
     * Toggles the stored flag: the current value, false by default, is negated and written back.
     */
    public static void changeSendSmsBySystemSetting(Context ctx) {
        boolean sys = !sendSmsBySystem(ctx);
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(ctx);
        sharedPreferences.edit().putBoolean(SMS_SEND_BY_SYSTEM, sys).apply();
    }

    private final static String LAST_LOGIN_RESPONSE = "LAST_LOGIN_RESPONSE";

    /**
     * Stores the JSON text as given; getLastLoginResponse returns "" rather than null when nothing
     * was saved.
     */
    public static void saveLastLoginResponse(Context context, String json) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        sharedPreferences.edit().putString(LAST_LOGIN_RESPONSE, json).apply();
    }

    public static String getLastLoginResponse(Context context) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(context);
        return sharedPreferences.getString(LAST_LOGIN_RESPONSE, "");
    }

    /**
     * Key-value helpers that take the Context from DmBTSPPApplication, so they work without a
     * caller-supplied Context; the null check guards the preferences handle.
     */
    public static void saveStringValue(String key, String value) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(DmBTSPPApplication.getContext());
        // If the handle is null the value is silently not saved, and getStringValue returns null
        // in the same case.
        if (sharedPreferences != null) {
            sharedPreferences.edit().putString(key, value).apply();
        }
    }

    public static String getStringValue(String key) {
        SharedPreferences sharedPreferences = PreferenceCache.getSharedPreferences(DmBTSPPApplication.getContext());
        if (sharedPreferences != null) {
            return sharedPreferences.getString(key, null);
        }
        return null;
    }
}
