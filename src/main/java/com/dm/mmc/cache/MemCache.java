/*
 * Holds session-wide state in static fields: the account, the login response with its stores, role
 * and employee, search and points settings, and in-memory lists of reservations, mini-program
 * orders, non-member prices and paid reservations. Most getters read through loginResponse and
 * return null, -1, 0 or Role.UNKNOWN when no login response has been stored, so the account and
 * login response should be set before ids are relied on. The lazily created lists are reloaded in
 * place with clear then addAll, so a reference taken earlier sees the new contents.
 * checkPayedWorkOrderWithReservation checks a work order against the paid reservations that
 * reloadPayedReservationList fetches.
 */
package com.dm.mmc.cache;

import android.content.Context;

import com.elvator.support.Fusion;
import com.dm.bean.response.LoginResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.ReservationData;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.WeChatOption;
import com.dm.mms.entity.WeChatReply;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ReservationModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemCache
{
    /**
     * Null until setDmAccount or getDmAccount runs; getDmAccount stores an empty instance, but
     * getToken does not create one.
     */
    private static DMAccount dmAccount;
    public static final String CUSTOMER_PAY_METHOD = "customer_pay_method";
    public static final String CUSTOMER_PAY_RATIO = "customer_pay_ratio";

    public static final String WX_MESSAGE_SHOW_CUSTOMER_NAME = "wx_message_show_customer_name";
    public static boolean wechat_message_show_customer_name = true;
    private static boolean search_customer_exact;
    private static boolean search_fuzzy_last_four;
    private static LoginResponse loginResponse;
    private static boolean specialMode;// 特定老板账号登录时开启
    public static int customer_pay_method;
    public static int customer_pay_ratio = 100;
    public static WeChatOption weChatOption;

    public static int notificationVipValid = 10;
    public static int notificationVipValidType;
    public static int notificationVipBirthday = 10;// 生日提醒
    public static int notificationVipBirthdayType;// 生日提醒方式

    public static float vip_storedcard_chargepoints_exchangevalue = 0;
    public static float vip_storedcard_consumepoints_exchangevalue = 0;
    public static float vip_scorecard_consumepoints_exchangevalue = 0;
    public static int vip_customer_sign_point = 0;
    public static boolean vip_points_turn_on = false;
    public static boolean vip_storedcard_chargepoints_turn_on = false;
    public static boolean vip_storedcard_consumepoints_turn_on = false;
    public static boolean vip_scorecard_consumepoints_turn_on = false;


    /**
     * Ids recorded through putCancelReservationId; getCancelReservations leaves out any
     * reservation listed here, and being a set it ignores repeated ids.
     */
    public static Set<Integer> checkedCancelReservation = new HashSet<>();

    /**
     * Lazily stores an empty DMAccount, so getCloudId and getServerId read from an object rather
     * than null before any real account is set.
     */
    public static DMAccount getDmAccount() {
        if ( null == dmAccount ) {
            dmAccount = new DMAccount();
        }

        return dmAccount;
    }

    public static void setDmAccount(DMAccount _dm_account) {
        dmAccount = _dm_account;
    }

    public static boolean isSpecialMode() {
        return specialMode;
    }

    /**
     * Returns null rather than creating an account when none has been set.
     */
    public static String getToken() {
        return dmAccount==null?null:dmAccount.getToken();
    }

    public static LoginResponse getLoginResponse() {
        return loginResponse;
    }

    /**
     * Assign first; getBossId reads the store from the new response. specialMode is recomputed
     * here on every call.
     */
    public static void setLoginResponse(LoginResponse loginResponse) {
        MemCache.loginResponse = loginResponse;
        specialMode = false;
        // The guard keeps specialMode false when no account is set, because getBossId falls back
        // to getCloudId, which would otherwise create an empty account.
        if( null != dmAccount ) {
            if ( getBossId() == 1576 ) {
                specialMode = true;
            }
        }
    }

    private static Employee getEmployee() {
        return null != loginResponse ? loginResponse.getEmployee() : null;
    }
    /**
     * Returns the logged-in employee's id. With no employee and the BOSS role, the loop returns
     * the owner id of the first store in the list. In every other case it returns -1.
     */
    public static int getEmployeeId() {
        Employee staff = getEmployee();
        if( null != staff ) {
           return staff.getId();
        } else {
            if ( Role.BOSS == getRole() ) {
                List<Store> stores = getStores();
                if ( !Fusion.isEmpty(stores) ) {
                    for ( Store s : stores ) {
                        return s.getOwnerId();
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Checks in the opposite order to getEmployeeId: a BOSS with stores gets the owner of the
     * current store from PreferenceCache, else the owner of the first store. Only after that is
     * the employee id used, and -1 is returned if neither applies. A BOSS with an empty store list
     * falls through to the employee branch.
     */
    public static int getEmployeeIdForChangeShif() {
        if ( Role.BOSS == getRole() ) {
            List<Store> stores = getStores();
            if ( !Fusion.isEmpty(stores) ) {
                Store s = PreferenceCache.getCurrentStore();
                if ( s != null ){
                    return s.getOwnerId();
                }
                return stores.get(0).getOwnerId();
            }
        }
        Employee staff = getEmployee();
        if( null != staff ) {
            return staff.getId();
        }
        return -1;
    }

    /**
     * Can return null; callers in this class test it with Fusion.isEmpty.
     */
    public static List<Store> getStores() { return null != loginResponse ? loginResponse.getStores() : null; }

    /**
     * Does nothing without a login response. It creates the store list when absent so the store is
     * kept, and it does not check for duplicates.
     */
    public static void addStore( Store store ) {
        if( null != MemCache.loginResponse ) {
            List<Store> stores = loginResponse.getStores();
            if( null == stores ) {
                stores = new ArrayList<>();
                loginResponse.setStores(stores);
            }
            stores.add(store);
        }
    }

    public static Store getStore() { return null != loginResponse ? loginResponse.getStore() : null; }

    /**
     * Linear search by id that returns the first match, or null when the list is null, empty or
     * has no match.
     */
    public static Store getStore( int _storeId ) {
        List<Store> stores = getStores();
        if ( !Fusion.isEmpty(stores) ) {
            for ( Store it: stores ) {
                if ( it.getId() == _storeId ) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * Like setRole, this is ignored until a login response is stored.
     */
    public static void setStore(Store store) {
        if( null != loginResponse ) {
            loginResponse.setStore(store);
        }
    }

    public static Role getRole() {
        // Gives Role.UNKNOWN rather than null so role comparisons work before login.
        return null != loginResponse ? loginResponse.getRole() : Role.UNKNOWN;
    }

    public static void setRole(Role role) {
        if( null != loginResponse ) {
            loginResponse.setRole( role );
        }
    }

    public static boolean isDataManager() {
        return ( Role.GOODMANAGER == getRole() ) || ( Role.ACCOUNTING == getRole() );
    }

    /**
     * Looks up the current store id from PreferenceCache among the logged-in stores. If that store
     * is absent it falls back to getEmployeeId, which yields the employee id, the first store's
     * owner for a boss, or -1.
     */
    public static int getCurrentStoreOwnerId(Context context) {
        Store store = getStore(PreferenceCache.getCurrentStoreId(context));
        return store != null ? store.getOwnerId() : MemCache.getEmployeeId();
    }

    public static Applicant getApplicant() {
        return null != loginResponse ? loginResponse.getApplicantSent() : null;
    }

    /**
     * Returns 0 when no login response is stored.
     */
    public static int getMiniProgram() {
        return null != loginResponse ? loginResponse.getMiniProgram() : 0;
    }

    public static boolean isNewWechatReservation() {
        // True only when a finance object exists and its getNewWxh value is exactly 1.
        return loginResponse != null && loginResponse.getFinance() != null && loginResponse.getFinance().getNewWxh() == 1;
    }

    /**
     * Removes the store from the list held by the login response and returns how many remain. It
     * needs a stored login response with a non-null store list, because that list is used
     * directly.
     */
    public static int deleteStore( Store _store ) {
        List<Store> mStores = getStores();
        mStores.remove(_store);
        return mStores.size();
    }

    /**
     * Uses the login store's cloud id when a store is set, else the account id through getCloudId,
     * which creates an empty account if none exists.
     */
    public static int getBossId() {
        Store store = getStore();
        if( null != store ) {
            return store.getCloudId();
        }
        return getCloudId();
    }

    public static int getServerId() {
        return getDmAccount().getServer().getId();
    }

    public static int getCloudId() {
        return getDmAccount().getId();
    }

    public static boolean isSearch_customer_exact() {
        return search_customer_exact;
    }

    public static void setSearch_customer_exact(boolean search_customer_exact_new) {
        search_customer_exact = search_customer_exact_new;
    }

    public static boolean isSearchFuzzyLastFour() {
        return search_fuzzy_last_four;
    }

    public static void setSearchFuzzyLastFour(boolean flag) {
        search_fuzzy_last_four = flag;
    }

    public static boolean getVip_points_turn_on() {
        return vip_points_turn_on;
    }

    public static boolean getVip_storedcard_chargepoints_turn_on() {
        return vip_storedcard_chargepoints_turn_on;
    }

    public static boolean getVip_storedcard_consumepoints_turn_on() {
        return vip_storedcard_consumepoints_turn_on;
    }

    public static boolean getVip_scorecard_consumepoints_turn_on() {
        return vip_scorecard_consumepoints_turn_on;
    }

    public static float getVip_storedcard_chargepoints_exchangevalue() {
        return vip_storedcard_chargepoints_exchangevalue;
    }

    public static float getVip_storedcard_consumepoints_exchangevalue() {
        return vip_storedcard_consumepoints_exchangevalue;
    }

    public static float getVip_scorecard_consumepoints_exchangevalue() {
        return vip_scorecard_consumepoints_exchangevalue;
    }

    public static void setVip_points_turn_on(boolean vip_points_turn_on_new) {
        vip_points_turn_on = vip_points_turn_on_new;
    }

    public static void setVip_storedcard_chargepoints_turn_on(boolean vip_storedcard_chargepoints_turn_on_new) {
        vip_storedcard_chargepoints_turn_on = vip_storedcard_chargepoints_turn_on_new;
    }

    public static void setVip_storedcard_consumepoints_turn_on(boolean vip_storedcard_consumepoints_turn_on_new) {
        vip_storedcard_consumepoints_turn_on = vip_storedcard_consumepoints_turn_on_new;
    }

    public static void setVip_scorecard_consumepoints_turn_on(boolean vip_scorecard_consumepoints_turn_on_new) {
        vip_scorecard_consumepoints_turn_on = vip_scorecard_consumepoints_turn_on_new;
    }

    public static void setVip_storedcard_chargepoints_exchangevalue(float new_vip_storedcard_chargepoints_exchangevalue) {
        vip_storedcard_chargepoints_exchangevalue = new_vip_storedcard_chargepoints_exchangevalue;
    }

    public static void setVip_storedcard_consumepoints_exchangevalue(float new_vip_storedcard_consumepoints_exchangevalue) {
        vip_storedcard_consumepoints_exchangevalue = new_vip_storedcard_consumepoints_exchangevalue;
    }

    public static void setVip_scorecard_consumepoints_exchangevalue(float new_vip_scorecard_consumepoints_exchangevalue) {
        vip_scorecard_consumepoints_exchangevalue = new_vip_scorecard_consumepoints_exchangevalue;
    }


    public static void putCancelReservationId( int id ){
        checkedCancelReservation.add(id);
    }
    public static boolean containsCancelReservationId( int id ){
        return checkedCancelReservation.contains(id);
    }

    /**
     * Returns canceled reservations whose ids have not been recorded, and an empty list, never
     * null, for null or empty input. It does not record them itself; callers must call
     * putCancelReservationId so the same reservations are not returned again.
     */
    public static List<Reservation> getCancelReservations(List<Reservation> rs) {
        List<Reservation> result = new ArrayList<>();
        if (Fusion.isEmpty(rs)) {
            return result;
        }
        for (Reservation r : rs) {
            if (r.getState() == ReservState.CANCELED && !containsCancelReservationId(r.getId())) {
                result.add(r);
            }
        }
        return result;
    }

    public static List<WeChatReply> weChatReplyList = new ArrayList<>();



    private static List<Reservation> memoryReservations;

    public static List<Reservation> getMemoryReservations() {
        if( null == memoryReservations ) {
            memoryReservations = new ArrayList<>();
        }
        return memoryReservations;
    }

    /**
     * Keeps the same list instance. Null or empty newData leaves it empty.
     */
    public static void reloadMemoryReservations( List<Reservation> newData ) {
        if( null == memoryReservations ) {
            memoryReservations = new ArrayList<>();
        }
        memoryReservations.clear();
        if( !Fusion.isEmpty(newData) ) {
            memoryReservations.addAll(newData);
        }
    }

    /**
     * Assigned from outside the class; getNoVipGoodsPrice scans it in order.
     */
    public static List<SupplyGoodPrice> noVipGoodsPrice;

    /**
     * Returns the price of the first entry whose good id matches, or 0 when the list is empty or
     * nothing matches, so a miss looks the same as a zero price.
     */
    public static float getNoVipGoodsPrice(int goodId) {
        if ( !Fusion.isEmpty(noVipGoodsPrice) ) {
            for ( SupplyGoodPrice sgp : noVipGoodsPrice ){
                if ( sgp.getGood().getId() == goodId ){
                    return sgp.getPrice();
                }
            }
        }
        return 0;
    }

    public static List<ServicePrice> noVipServicePrice;

    /**
     * Finds the first entry for serviceId and returns its price times count. For example, a price
     * of 30 and a count of 2 gives 60. Returns 0 when there is no list or no match.
     */
    public static float getNoVipServicePrice(int serviceId, float count) {
        if ( !Fusion.isEmpty(noVipServicePrice) ) {
            for ( ServicePrice sp : noVipServicePrice ){
                if ( sp.getService().getId() == serviceId ){
                    // Truncation treats any count whose tenfold value truncates to 5 as a half
                    // visit: 0.5 * 10 = 5 matches, while 1.5 * 10 = 15 does not. The half price is
                    // returned as is, not multiplied by count.
                    if( (int)(count * 10) == 5 ) {
                        // 半次服务，优先使用非会员等级的半次价格
                        CustomerGrade nonVipGrade = PreferenceCache.getNoVipGrade();
                        HalfPrice halfPrice = MMCUtil.getHalfPriceById(serviceId);
                        // The half price is used only when a non-member grade exists, the
                        // service's half-price record exists, and its allow flag is exactly 1.
                        // Otherwise the regular price times count applies, for example 30 * 0.5 =
                        // 15.
                        if( null != nonVipGrade && null != halfPrice && halfPrice.getAllowHalfTime() == 1 ) {
                            float price = halfPrice.getServicePrice(nonVipGrade.getId());
                            // A zero or near-zero half price for the grade is skipped, so the
                            // regular rate times count is used instead.
                            if( price > 0.001 ) {
                                return price;
                            }
                        }
                    }
                    return sp.getPrice() * count;
                }
            }
        }
        return 0;
    }

    private static List<MpOrder> memoryMpOrderList;

    /**
     * Same reload pattern as reloadMemoryReservations: clears the one list instance, then copies
     * in the new items when there are any.
     */
    public static void reloadMpOrder(List<MpOrder> list) {
        if( null == memoryMpOrderList ) {
            memoryMpOrderList = new ArrayList<>();
        }
        memoryMpOrderList.clear();
        if( !Fusion.isEmpty(list) ) {
            memoryMpOrderList.addAll(list);
        }
    }

    public static List<MpOrder> getMemoryMpOrderList() {
        if( null == memoryMpOrderList ) {
            memoryMpOrderList = new ArrayList<>();
        }
        return memoryMpOrderList;
    }



    /**
     * Final list filled asynchronously by reloadPayedReservationList and read by
     * checkPayedWorkOrderWithReservation.
     */
    private final static List<Reservation> payedReservationList = new ArrayList<>();

    /**
     * Returns 1 when the work order is unmodifiable or fits within its paid reservation's booked
     * services. Returns 2 when a line is not a pure service, names an unbooked service, or exceeds
     * the booked count. Returns 0 when the reservation is not in the paid list, has a pay money of
     * 0, or already has a consume id above 0.
     */
    public static int checkPayedWorkOrderWithReservation(int rid, WorkOrder workOrder) {
        // 不可修改的工单直接视为通过
        if ( workOrder.isUnmodifiable() ) {
            return 1;
        }

        Reservation reservation = null;
        // Takes the first cached reservation with a matching id.
        for ( Reservation it: payedReservationList ) {
            if ( it.getId() == rid ) {
                reservation = it;
                break;
            }
        }

        if (reservation != null
            && reservation.getPayMoney() != 0 && reservation.getConsumeId() <= 0) {
            // 已支付，且无消费单
            // 1. 计算已预约的服务
            Map<Integer, Float> serviceCostHm = new HashMap<>();
            // Sums counts per service id, so repeated lines add up. Two lines for one service with
            // counts 1 and 0.5 give 1.5.
            for (ReservationData it : reservation.getData()) {
                int serviceId = it.getServiceId();
                float count = it.getCount();
                if (serviceCostHm.containsKey(serviceId)) {
                    Float realCount = serviceCostHm.get(serviceId);
                    count += (realCount == null ? 0 : realCount);
                }
                serviceCostHm.put(serviceId, count);
            }
            // 2. 从预约服务中扣除工单内容
            for (WorkOrderDetail it: workOrder.getOrderDetail()) {
                // A line with no service or with a good id above 0 goes to the else branch and
                // yields 2.
                if (it.getService() != null && it.getGoodId() <= 0) {
                    int serviceId = it.getService().getId();
                    if ( !serviceCostHm.containsKey(serviceId) ) { // 预约项不存在
                        return 2;
                    }
                    Float realCount = serviceCostHm.get(serviceId);
                    if ( null == realCount ) { // 预约项不存在
                        return 2;
                    }
                    // Subtracts from what remains. With 1.5 booked, a line of 1 leaves 0.5, which
                    // is stored again; a later line of 1 for the same service gives -0.5 and
                    // returns 2. Booked services left over at the end do not cause a failure.
                    float count = realCount - it.getServiceCount();
                    if ( count < 0 ) {
                        // 工单数量超出预约数量
                        return 2;
                    } else if ( count == 0 ) {
                        // 抵消
                        serviceCostHm.remove(serviceId);
                    } else {
                        // 记录剩余数量
                        serviceCostHm.put(serviceId, count);
                    }
                } else {
                    return 2;
                }
            }

            // 成功，无需处理
            return 1;
        }
        // Returned when no matching reservation is cached, including while the list is still empty
        // after a reload starts.
        return 0;
    }

    /**
     * Clears at once and refills only when syncSuccess runs. In between, modifiable work orders
     * are checked against an empty list and get 0.
     */
    public static void reloadPayedReservationList() {
        payedReservationList.clear();
        ReservationModel model = ApiModel.Builder.getInstance(ReservationModel.class).get();
        model.findPayedReservation(new DefaultApiCallback<QueryResponse<Reservation>>() {
            @Override
            public void syncSuccess(QueryResponse<Reservation> result) {
                // Null or empty items leave the list empty.
                if( !Fusion.isEmpty(result.getItems()) ) {
                    payedReservationList.addAll( result.getItems() );
                }
            }
        });
    }
}
