/*
 * Stores and checks the home screen's menu settings for each menu tag. It keeps a sort order and a
 * show flag in two separate SharedPreferences files, plus a flag for a bottom menu style.
 * enableMenu joins the user's show flag with enablePermission, which checks store options, role
 * permissions or the mini-program id depending on the tag. getResIdByMenuTag maps a tag to its
 * label string, and readonly marks three tags apart. One lazily built instance serves all callers.
 */
package com.dm.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.support.Fusion;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.mms.enumerate.TurnMethod;

/**
 * 首页设置列表相关辅助类
 */
public class HomeMenuOptionsHelper {
    public static final String MENU_CHECKOUT = "MENU_CHECKOUT";
    public static final String MENU_CREATE_VIP = "MENU_CREATE_VIP";
    public static final String MENU_QUERY_VIP = "MENU_QUERY_VIP";
    public static final String MENU_LINEAGE_QUERY_CUSTOMER = "MENU_LINEAGE_QUERY_CUSTOMER";
    public static final String MENU_WE_CHAT_SERVER = "MENU_WE_CHAT_SERVER";
    public static final String MENU_WE_CHAT_BUSINESS = "MENU_WE_CHAT_BUSINESS";
    public static final String MENU_GROUP_SMS = "MENU_GROUP_SMS";
    public static final String MENU_FAST_CHECKOUT = "MENU_FAST_CHECKOUT";
    public static final String MENU_CREATE_WORK_ORDER = "MENU_CREATE_WORK_ORDER";
    public static final String MENU_WORK_ORDER_MANAGE = "MENU_WORK_ORDER_MANAGE";
    public static final String MENU_RESERVATION_MANAGE = "MENU_RESERVATION_MANAGE";
    public static final String MENU_SUBTRACT_MANAGE = "MENU_SUBTRACT_MANAGE";
    public static final String MENU_WAGES_MANAGE = "MENU_WAGES_MANAGE";
    public static final String MENU_CHANGE_SHIFTS = "MENU_CHANGE_SHIFTS";
    public static final String MENU_CO_CREATE_VIP = "MENU_CO_CREATE_VIP";
    public static final String MENU_BALANCE_MANAGE = "MENU_BALANCE_MANAGE";
    public static final String MENU_GOODS = "MENU_GOODS";
    public static final String MENU_BEGIN_TURN = "MENU_BEGIN_TURN";
    public static final String MENU_TOKEN_STATE = "MENU_TOKEN_STATE";
    public static final String MENU_ROOM_STATE = "MENU_ROOM_STATE";
    public static final String MENU_QUERY_VIP_EX = "MENU_QUERY_VIP_EX";
    public static final String MENU_MP_CHECKOUT = "MENU_MP_CHECKOUT";
    public static final String MENU_MP_MANAGE = "MENU_MP_MANAGE";
    public static final String MENU_STYLE_BOTTOM = "MENU_STYLE_BOTTOM";

    /**
     * Lists each menu tag except MENU_STYLE_BOTTOM, which is a layout flag rather than a menu.
     */
    public static final String[] MENU_TAGS = new String[]{MENU_CHECKOUT,
            MENU_CREATE_VIP, MENU_QUERY_VIP, MENU_LINEAGE_QUERY_CUSTOMER,
            MENU_WE_CHAT_SERVER, MENU_WE_CHAT_BUSINESS, MENU_GROUP_SMS,
            MENU_FAST_CHECKOUT, MENU_CREATE_WORK_ORDER, MENU_WORK_ORDER_MANAGE,
            MENU_RESERVATION_MANAGE, MENU_SUBTRACT_MANAGE, MENU_WAGES_MANAGE,
            MENU_CHANGE_SHIFTS, MENU_CO_CREATE_VIP, MENU_BALANCE_MANAGE,
            MENU_GOODS, MENU_BEGIN_TURN, MENU_TOKEN_STATE, MENU_ROOM_STATE,
            MENU_QUERY_VIP_EX, MENU_MP_CHECKOUT, MENU_MP_MANAGE
    };

    /**
     * The instance is built when this holder class is first loaded, on the first getInstance call.
     * Class initialisation makes that build happen once across threads.
     */
    private static final class HelperHolder {
        static final HomeMenuOptionsHelper helper = new HomeMenuOptionsHelper();
    }

    /**
     * Holds an int order for each tag.
     */
    private final SharedPreferences sortOptions;
    /**
     * Holds a boolean show flag for each tag, and also the bottom-style flag.
     */
    private final SharedPreferences showOptions;

    private final static String menu_sort_preferences_name = "HOME_MENU_SORT";
    private final static String menu_show_preferences_name = "HOME_MENU_SHOW";

    /**
     * Needs the application context to be set already, because both preference files are opened
     * here.
     */
    private HomeMenuOptionsHelper() {
        sortOptions = openPreference(menu_sort_preferences_name);
        showOptions = openPreference(menu_show_preferences_name);
    }

    /**
     * Always returns the holder's one instance.
     */
    public synchronized static HomeMenuOptionsHelper getInstance() {
        return HelperHolder.helper;
    }

    private SharedPreferences openPreference(String name) {
        Context context = DmBTSPPApplication.getContext();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void setMenuOrder(String tag, int order) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value.
        sortOptions.edit().putInt(tag, order).apply();
    }

    public int getMenuOrder(String tag, int defaultValue) {
        // Returns defaultValue when the tag has never been given an order.
        return sortOptions.getInt(tag, defaultValue);
    }

    public void setMenuShow(String tag, boolean show) {
        showOptions.edit().putBoolean(tag, show).apply();
    }

    public boolean getMenuShow(String tag) {
        // Defaults to true, so a tag never switched off is shown.
        return showOptions.getBoolean(tag, true);
    }

    public void setMenuStyleBottom(boolean bottom) {
        showOptions.edit().putBoolean(MENU_STYLE_BOTTOM, bottom).apply();
    }

    /**
     * False until setMenuStyleBottom(true) has been called.
     */
    public boolean isMenuStyleBottom() {
        return showOptions.getBoolean(MENU_STYLE_BOTTOM, false);
    }

    /**
     * Tags with no case here are always allowed. A null tag throws NullPointerException in the
     * switch.
     */
    public boolean enablePermission(Role role, String tag) {
        switch (tag) {
            case MENU_BEGIN_TURN: {
                String mode = PreferenceCache.getStoreOption(Option.QUEUE_TURN_METHOD);
                // A missing option counts as method 0. A non-numeric value throws
                // NumberFormatException.
                int index = Integer.parseInt(Fusion.isEmpty(mode) ? "0" : mode);

                String auto = PreferenceCache.getStoreOption(Option.QUEUE_TURN_AUTO);
                // A missing option counts as true. Otherwise only "true", in any letter case,
                // gives true.
                boolean isAuto = Boolean.parseBoolean(Fusion.isEmpty(auto) ? "true" : auto);
                // Allowed only when the method is not CONTINUED and auto turning is off. With both
                // options empty, index 0 and isAuto true give false.
                return index != TurnMethod.CONTINUED.ordinal() && !isAuto;
            }
            case MENU_CREATE_VIP:
                // A manager is checked against the "m_" form of the permission key and every other
                // role against the "c_" form. The cases below follow the same pattern.
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_ac" : "c_ac");
            case MENU_CO_CREATE_VIP:
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_abc" : "c_abc");
            case MENU_SUBTRACT_MANAGE:
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_wppm" : "c_wppm");
            case MENU_WAGES_MANAGE:
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_epr" : "c_epr");
            case MENU_QUERY_VIP_EX:
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_ceq" : "c_ceq");
            case MENU_WE_CHAT_SERVER:
            case MENU_WE_CHAT_BUSINESS:
                // Only the BOSS role gets these two entries, whatever its permissions.
                return role == Role.BOSS;
            case MENU_LINEAGE_QUERY_CUSTOMER:
                return PreferenceCache.isAssociateEnabled(DmBTSPPApplication.getContext());
            case MENU_GROUP_SMS:
                return RolePermission.hasPermission(role, role == Role.MANAGER ? "m_cqp" : "c_cqp");
            case MENU_TOKEN_STATE:
                // An unset option parses as false, so the entry stays hidden until the option is
                // "true".
                return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_TOKEN));
            case MENU_ROOM_STATE:
                return Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_ROOM));
            case MENU_MP_CHECKOUT:
            case MENU_MP_MANAGE:
                int appid = MemCache.getMiniProgram();
                // Both mini-program entries are hidden while the stored id is 0.
                return appid != 0;
        }
        return true;
    }

    public boolean enableMenu(Role role, String tag) {
        // Checks the stored show flag first, so the permission check runs only for menus the user
        // has left on.
        return getMenuShow(tag) && enablePermission(role, tag);
    }

    /**
     * Returns 0 for any tag without a label, including MENU_STYLE_BOTTOM and unknown strings. A
     * null tag throws NullPointerException.
     */
    public int getResIdByMenuTag(String tag) {
        switch (tag) {
            case MENU_CHECKOUT: return R.string.checkout;
            case MENU_CREATE_VIP: return R.string.createcustomer;
            case MENU_QUERY_VIP: return R.string.querycustomer;
            case MENU_FAST_CHECKOUT: return R.string.fast_checkout;
            case MENU_CREATE_WORK_ORDER: return R.string.openworkorder;
            case MENU_WORK_ORDER_MANAGE: return R.string.workordermanager;
            case MENU_RESERVATION_MANAGE: return R.string.reservation_manager;
            case MENU_SUBTRACT_MANAGE: return R.string.subtract_manager;
            case MENU_CHANGE_SHIFTS: return R.string.changeshifts;
            case MENU_BALANCE_MANAGE: return R.string.balancemanager;
            case MENU_GOODS: return R.string.salecommodity;
            case MENU_WE_CHAT_SERVER: return R.string.wxkf;
            case MENU_WE_CHAT_BUSINESS: return R.string.wxyx;
            case MENU_WAGES_MANAGE: return R.string.payroll_manage;
            case MENU_CO_CREATE_VIP: return R.string.addbatchcustomer;
            case MENU_ROOM_STATE: return R.string.room_state_new;
            case MENU_TOKEN_STATE: return R.string.token_state_new;
            case MENU_LINEAGE_QUERY_CUSTOMER: return R.string.querycustomer_linkage;
            case MENU_BEGIN_TURN: return R.string.startturn;
            case MENU_GROUP_SMS:  return R.string.sendsmsmultipcustomers;
            case MENU_QUERY_VIP_EX:  return R.string.querycustomer_exact;
            case MENU_MP_CHECKOUT:  return R.string.wxmp_use_order;
            case MENU_MP_MANAGE:  return R.string.wxmp_mp_manage;
        }
        return 0;
    }

    /**
     * True only for the query, checkout and create-customer tags, and false for every other or
     * unknown tag.
     */
    public boolean readonly(String tag) {
        switch (tag) {
            case MENU_QUERY_VIP:
            case MENU_CHECKOUT:
            case MENU_CREATE_VIP: return true;
        }
        return false;
    }
}
