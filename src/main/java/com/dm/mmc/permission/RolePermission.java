/*
 * Decides whether the current role may use a feature, and builds menu entries for the features it
 * may use. Permission keys are string constants, prefixed by role, that index two maps. One is a
 * static table from key to the string resource of a menu label. The other is a per-instance deny
 * map parsed from the JSON text handed to resetInstance. A single shared instance is built lazily
 * by getInstance, so new JSON passed to resetInstance only takes effect at the next getInstance.
 * hasPermission and isAuthorized let the boss role through before consulting the deny map, and
 * addExecuteItem runs the same check before appending a labelled item to a caller's list.
 */
package com.dm.mmc.permission;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Role;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the role check with the deny map. Instances normally come from getInstance, though the
 * public constructor builds an independent one from the current permissionValues.
 */
public class RolePermission {
    /**
     * Keys present here are denied. The Integer values are never read by this class, and
     * togglePermission stores 0. Null means no deny list was parsed, and every key is then
     * allowed.
     */
    private Map<String, Integer> permissionMap = null;
    /**
     * Shared instance returned by getInstance. resetInstance clears it so that the next call
     * rebuilds it from permissionValues.
     */
    private static RolePermission rolePermission = null;
    /**
     * JSON object text mapping permission keys to integers. It is set only through resetInstance
     * and read by the constructor; null or empty text leaves the deny map null.
     */
    private static String permissionValues = null;

    /**
     * Store-manager keys, each prefixed "m_". The string is the key looked up in the deny map and,
     * when the key has a menu label, in executeItems. Key strings must stay unique across the
     * class: the deny map is keyed by the string alone and records no role, and executeItems would
     * overwrite a repeated key.
     */
    public final static String storemanager_enableemployeeapplication = "m_ea";
    public final static String storemanager_enableroomsetting = "m_rms";
    public final static String storemanager_enabledeletecastomer = "m_dc";
    public final static String storemanager_enabletransfer = "m_tf";
    public final static String storemanager_enableaddbatchcustomers = "m_abc";
    public final static String storemanager_enablecustomerfuzzyquery = "m_cfq";
    public final static String storemanager_enablecustomerexactquery = "m_ceq";
    public final static String storemanager_enableworkqueuemanage = "m_wqm";
    public final static String storemanager_enableemployeemanage = "m_em";
    public final static String storemanager_enableemployeetitlemanage = "m_etm";
    public final static String storemanager_enableaddsubtractmanage = "m_asm";
    public final static String storemanager_enablecustomergrademanage = "m_cgm";
    public final static String storemanager_enablechargeactivitymanage = "m_cam";
    public final static String storemanager_enablepaymentmanage = "m_pm";
    public final static String storemanager_enableworktokensetting = "m_wts";
    public final static String storemanager_enablecardcharge_deduct_manage = "m_ccdm";
    public final static String storemanager_enablebalancemanager = "m_bm";
    public final static String storemanager_enableaddcustomer = "m_ac";
    public final static String storemanager_enablecustomerrecharge = "m_cr";
    public final static String storemanager_enableclearcustomerpasswd = "m_ccp";
    public final static String storemanager_enableclearwxpasswd = "m_cwx";
    public final static String storemanager_enableupdatepassword = "m_up";
    public final static String storemanager_enableupdatewxpasswd = "m_upwx";
    public final static String storemanager_enabledelaycustomervalidityperiod = "m_dcv";
    public final static String storemanager_enablemodifycustomergrade = "m_mcg";
    public final static String storemanager_enableupdatecustomerinfo = "m_uci";
    public final static String storemanager_enableclearallpoints = "m_cap";
    public final static String storemanager_enableclearpoints = "m_cp";
    public final static String storemanager_enableaddpoints = "m_ap";
    public final static String storemanager_enableclearselectedpoints = "m_csp";
    public final static String storemanager_enablecheckconsumelog = "m_ccsl";
    public final static String storemanager_enablecheckchargelog = "m_ccgl";
    public final static String storemanager_enablecheckcustomerlog = "m_cctl";
    public final static String storemanager_enablelock = "m_lul";
    public final static String storemanager_enableunlock = "m_lul1";
    public final static String storemanager_enablechangecard = "m_cc";
    public final static String storemanager_enablecustomerqueryphonenumber = "m_cqp";
    public final static String storemanager_enableannouncement = "m_an";
    public final static String storemanager_enableupdateconsumelog = "m_udcr";
    public final static String storemanager_enableupdatechargelog = "m_udrr";
    /**
     * The three bothends keys for this role have no entry in executeItems, so addExecuteItem never
     * lists them; they gate features only through isAuthorized or hasPermission.
     */
    public final static String storemanager_enablebothendsadd = "m_bea";
    public final static String storemanager_enablebothendsmodify = "m_bem";
    public final static String storemanager_enablebothendsdelete = "m_bed";
    public final static String storemanager_enablefixrounds = "m_fr";
    public final static String storemanager_enableservicemanage = "m_sm";
    public final static String storemanager_enableupdateservice = "m_us";
    public final static String storemanager_enableaddservice = "m_as";
    public final static String storemanager_enabledeleteservice = "m_ds";
    public final static String storemanager_enablegoodmanage = "m_gm";
    public final static String storemanager_enableviewstatistics = "m_vstat";
    public final static String storemanager_enablewageprepaymanager = "m_wppm";
    public final static String storemanager_enablelookupemployeededuct = "m_lued";

    public final static String storemanager_enableallservicemanage = "m_easm";
    public static final String storemanager_setting_workerorder = "m_s_wo";
    public static final String storemanager_setting_linkage = "m_slinkage";
    public static final String storemanager_setting_icoption = "m_sicoption";
    public static final String storemanager_setting_localmessage = "m_slocalmessage";
    public static final String storemanager_setting_massage = "m_smassage";
    public static final String storemanager_setting_print = "m_sprint";
    public static final String storemanager_setting_voice = "m_svoice";
    public static final String storemanager_setting_vipsurvivetime = "m_svipsurvivetime";
    /**
     * This key and storemanager_show_vip_business below have no executeItems entry either, so they
     * appear in no menu built by addExecuteItem.
     */
    public final static String storemanager_updata_goodssellrecord = "m_gsr_d";
    public final static String storemanager_enable_goodsbuyrecord_modify = "m_gbr_m";
    public final static String storemanager_enable_queue_manage = "m_dqm";
    public final static String storemanager_show_vip_business = "m_show_vip_business";
    public final static String storemanager_employee_payroll = "m_epr";
    public final static String storemanager_reservation_handle = "m_reservation_update";
    public final static String storemanager_enablestoregoodmanage = "m_sgm";
    public static final String storemanager_store_options = "m_store_options";
    public final static String storemanager_enable_discount_manage = "m_dam";
    public final static String storemanager_enablerolesetting = "m_rls";
    public final static String storemanager_data_recovery = "m_dr";
    public final static String storemanager_create_vip_card = "m_vcc";

    /**
     * Keys for viewing individual log and record queries. Each maps in executeItems to a query
     * label that the matching cashier key shares.
     */
    public static final String storemanager_enablelook_consume = "m_el_c";
    public static final String storemanager_enablelook_expresscheckout = "m_el_ec";
    public static final String storemanager_enablelook_vipregistercard = "m_el_vrc";
    public static final String storemanager_enablelook_viprecharge = "m_el_vr";
    public static final String storemanager_enablelook_employeeservices = "m_el_es";
    public static final String storemanager_enablelook_services = "m_el_s";
    public static final String storemanager_enablelook_cashlog = "m_el_cl";
    public static final String storemanager_enablelook_blancelog = "m_el_bl";
    public static final String storemanager_enablelook_viptranaccounts = "m_el_vtac";
    public static final String storemanager_enablelook_viplog = "m_el_vl";
    public static final String storemanager_enablelook_chargeandregcard = "m_el_carc";
    public static final String storemanager_enablelook_trancard = "m_el_tc";
    public static final String storemanager_enablelook_shiftwork = "m_el_sw";
    public static final String storemanager_enablelook_addsub = "m_el_as";
    public static final String storemanager_enablelook_goodsconsume = "m_el_gc";
    public static final String storemanager_enablelook_goodsputin = "m_el_gpi";
    public static final String storemanager_enablelook_goodsdeduct = "m_el_gd";

    /**
     * Employee keys, prefixed "e_". Only these two exist, and both have menu labels.
     */
    public static final String employee_enableworkqueue = "e_wq";
    public static final String employee_enableannouncement = "e_an";

    /**
     * Cashier keys mirror the store-manager ones with a "c_" prefix and mostly reuse the same
     * label resources. They cover a narrower set: there are no keys for service, employee, title,
     * goods or role management.
     */
    public static final String cashier_enabledeletecastomer = "c_dc";
    public static final String cashier_enabletransfer = "c_tf";
    public static final String cashier_enableaddbatchcustomers = "c_abc";
    public static final String cashier_enablecustomerfuzzyquery = "c_cfq";
    public static final String cashier_enablecustomerexactquery = "c_ceq";
    public static final String cashier_enableaddcustomer = "c_ac";
    public static final String cashier_enablecustomerrecharge = "c_cr";
    public static final String cashier_enableclearcustomerpasswd = "c_ccp";
    public static final String cashier_enableclearwxpasswd = "c_cwx";
    public static final String cashier_enableupdatepassword = "c_up";
    public static final String cashier_enableupdatewxpasswd = "c_upwx";
    public static final String cashier_enabledelaycustomervalidityperiod = "c_dcv";
    public static final String cashier_enablemodifycustomergrade = "c_mcg";
    public static final String cashier_enableupdatecustomerinfo = "c_uci";
    public static final String cashier_enableclearallpoints = "c_cap";
    public static final String cashier_enableclearpoints = "c_cp";
    public static final String cashier_enableaddpoints = "c_ap";
    public static final String cashier_enableclearselectedpoints = "c_csp";
    public static final String cashier_enablecheckconsumelog = "c_ccsl";
    public static final String cashier_enablecheckchargelog = "c_ccgl";
    public static final String cashier_enablecheckcustomerlog = "c_cctl";
    public static final String cashier_enablelock = "c_lul";
    public static final String cashier_enableunlock = "c_lul1";
    public static final String cashier_enablechangecard = "c_cc";
    public static final String cashier_enablecustomerqueryphonenumber = "c_cqp";
    public static final String cashier_enableupdateconsumelog = "c_udcr";
    public static final String cashier_enableupdatechargelog = "c_udrr";
    public static final String cashier_enablefixrounds = "c_fr";
    public static final String cashier_enableviewstatistics = "c_vstat";
    public static final String cashier_enablewageprepaymanager = "c_wppm";
    public static final String cashier_enablelookupemployeededuct = "c_lued";

    public static final String cashier_setting_workerorder = "c_s_wo";
    public static final String cashier_setting_linkage = "c_slinkage";
    public static final String cashier_setting_icoption = "c_sicoption";
    public static final String cashier_setting_localmessage = "c_slocalmessage";
    public static final String cashier_setting_massage = "c_smassage";
    public static final String cashier_setting_print = "c_sprint";
    public static final String cashier_setting_voice = "c_svoice";
    public static final String cashier_setting_vipsurvivetime = "c_svipsurvivetime";
    public final static String cashier_enableworkqueuemanage = "c_wqm";
    public final static String cashier_enablebalancemanager = "c_bm";
    public final static String cashier_enable_goodsbuyrecord_modify = "c_gbr_m";
    /**
     * As with the store-manager versions, the cashier bothends keys, show_vip_business and
     * updata_goodssellrecord have no executeItems entry.
     */
    public final static String cashier_enablebothendsadd = "c_bea";
    public final static String cashier_enablebothendsmodify = "c_bem";
    public final static String cashier_enablebothendsdelete = "c_bed";
    public final static String cashier_enable_queue_manage = "c_dqm";
    public static final String cashier_reservation_handle = "c_reservation_update";
    public final static String cashier_show_vip_business = "c_show_vip_business";
    public final static String cashier_updata_goodssellrecord = "c_gsr_d";
    public final static String cashier_employee_payroll="c_epr";
    public static final String cashier_store_options = "c_store_options";
    public final static String cashier_create_vip_card = "c_vcc";

    /**
     * Same query labels as the store-manager enablelook keys, so both roles see identical menu
     * text for these logs.
     */
    public static final String cashier_enablelook_consume = "c_el_c";
    public static final String cashier_enablelook_expresscheckout = "c_el_ec";
    public static final String cashier_enablelook_vipregistercard = "c_el_vrc";
    public static final String cashier_enablelook_viprecharge = "c_el_vr";
    public static final String cashier_enablelook_employeeservices = "c_el_es";
    public static final String cashier_enablelook_services = "c_el_s";
    public static final String cashier_enablelook_cashlog = "c_el_cl";
    public static final String cashier_enablelook_blancelog = "c_el_bl";
    public static final String cashier_enablelook_viptranaccounts = "c_el_vtac";
    public static final String cashier_enablelook_viplog = "c_el_vl";
    public static final String cashier_enablelook_chargeandregcard = "c_el_carc";
    public static final String cashier_enablelook_trancard = "c_el_tc";
    public static final String cashier_enablelook_shiftwork = "c_el_sw";
    public static final String cashier_enablelook_addsub = "c_el_as";
    public static final String cashier_enablelook_goodsconsume = "c_el_gc";
    public static final String cashier_enablelook_goodsputin = "c_el_gpi";
    public static final String cashier_enablelook_goodsdeduct = "c_el_gd";

    // permission key -> string resource of the menu item it unlocks
    private static final Map<String, Integer> executeItems = new HashMap<>();

    static {
        // Filled once when the class loads and never changed afterwards. Several keys of different
        // roles share one label; for example, storemanager_enabledeletecastomer and
        // cashier_enabledeletecastomer both map to R.string.deletecustomer.
        executeItems.put(employee_enableworkqueue, R.string.currentworkqueuestate);
        executeItems.put(employee_enableannouncement, R.string.announcement);
        executeItems.put(storemanager_enableannouncement, R.string.releaseannouncement);
        executeItems.put(storemanager_enabledeletecastomer, R.string.deletecustomer);
        executeItems.put(storemanager_enabletransfer, R.string.transfer);
        executeItems.put(storemanager_enableaddbatchcustomers, R.string.addbatchcustomer);
        executeItems.put(storemanager_enablecustomerexactquery, R.string.querycustomer_exact);
        // Mapped to 0 rather than a label, so addExecuteItem adds no menu entry for the fuzzy
        // query even when the key is allowed. The key still gates the feature through
        // isAuthorized.
        executeItems.put(storemanager_enablecustomerfuzzyquery, 0);
        executeItems.put(storemanager_enableaddcustomer, R.string.createcustomer);
        executeItems.put(storemanager_enablecustomerrecharge, R.string.recharge);
        executeItems.put(storemanager_enableservicemanage, R.string.thestoreservermanager);
        executeItems.put(storemanager_enableclearcustomerpasswd, R.string.clearpassword);
        executeItems.put(storemanager_enableclearwxpasswd, R.string.clearwxpassword);
        executeItems.put(storemanager_enableupdatepassword, R.string.updatepassword);
        executeItems.put(storemanager_enableupdatewxpasswd, R.string.updatewxpasswd);
        executeItems.put(storemanager_enabledelaycustomervalidityperiod, R.string.validityperiod);
        executeItems.put(storemanager_enablemodifycustomergrade, R.string.counts_card_type);
        executeItems.put(storemanager_enableupdatecustomerinfo, R.string.updatecustomerinfo);
        executeItems.put(storemanager_enablecheckconsumelog, R.string.checkconsumelog);
        executeItems.put(storemanager_enablecheckchargelog, R.string.checkchargelog);
        executeItems.put(storemanager_enablecheckcustomerlog, R.string.checkcustomerlog);
        executeItems.put(storemanager_enablelock, R.string.lock);
        executeItems.put(storemanager_enableunlock, R.string.unlock);
        executeItems.put(storemanager_enablechangecard, R.string.change_card);
        executeItems.put(storemanager_create_vip_card, R.string.create_card);
        executeItems.put(storemanager_enableaddservice, R.string.addservice);
        executeItems.put(storemanager_enableupdateservice, R.string.update);
        executeItems.put(storemanager_enabledeleteservice, R.string.delete);
        executeItems.put(storemanager_enablerolesetting, R.string.rolesetting);
        executeItems.put(storemanager_enableworkqueuemanage, R.string.workqueuemanager);
        executeItems.put(storemanager_enableemployeemanage, R.string.employeemanager);
        executeItems.put(storemanager_enableemployeetitlemanage, R.string.employeetitlemanager);
        executeItems.put(storemanager_enableaddsubtractmanage, R.string.addsubtractmanager);
        executeItems.put(storemanager_enablecustomergrademanage, R.string.customergrademanager);
        executeItems.put(storemanager_enablechargeactivitymanage, R.string.rechargesmanager);
        executeItems.put(storemanager_enablepaymentmanage, R.string.paymentmanager);
        executeItems.put(storemanager_enableworktokensetting, R.string.worktokensetting);
        executeItems.put(storemanager_enableroomsetting, R.string.roomsetting);
        executeItems.put(storemanager_enablecardcharge_deduct_manage, R.string.cardcharge_deduct_manage);
        executeItems.put(storemanager_enablebalancemanager, R.string.balanceitemmanager);
        executeItems.put(storemanager_enablecustomerqueryphonenumber, R.string.customerqueryphonenumber);
        executeItems.put(storemanager_enableupdateconsumelog, R.string.updateconsumelog);
        executeItems.put(storemanager_enableupdatechargelog, R.string.updatechargelog);
        executeItems.put(storemanager_enablefixrounds, R.string.fixrounds);
        executeItems.put(storemanager_enable_goodsbuyrecord_modify, R.string.updategoodsbuylog);
        executeItems.put(storemanager_enableclearpoints, R.string.reset_points);
        executeItems.put(storemanager_enableclearallpoints, R.string.storemanager_enableclearallpoints);
        executeItems.put(storemanager_enableclearselectedpoints, R.string.storemanager_enableclearselectedpoints);
        executeItems.put(storemanager_enableaddpoints, R.string.storemanager_enableaddpoints);
        executeItems.put(storemanager_enablelookupemployeededuct, R.string.lookup_employee_deduct);
        executeItems.put(storemanager_enablewageprepaymanager, R.string.query_wageprepay_log);
        executeItems.put(storemanager_enableviewstatistics, R.string.datastatistics);

        // Some settings keys reuse shared labels, such as printsetting and smssettings. Others,
        // such as the workerorder, voice, icoption and localmessage settings, have a resource
        // specific to the role.
        executeItems.put(storemanager_setting_workerorder, R.string.storemanager_setting_workerorder);
        executeItems.put(storemanager_setting_print, R.string.printsetting);
        executeItems.put(storemanager_setting_massage, R.string.smssettings);
        executeItems.put(storemanager_setting_voice, R.string.storemanager_setting_voice);
        executeItems.put(storemanager_setting_vipsurvivetime, R.string.customerexpiredsettings);
        executeItems.put(storemanager_setting_linkage, R.string.associateoperate);
        executeItems.put(storemanager_setting_icoption, R.string.storemanager_setting_icoption);
        executeItems.put(storemanager_setting_localmessage, R.string.storemanager_setting_localmessage);


        executeItems.put(storemanager_enablelook_consume, R.string.query_consume_log);
        executeItems.put(storemanager_enablelook_expresscheckout, R.string.query_fastcheckout_log);
        executeItems.put(storemanager_enablelook_vipregistercard, R.string.query_customercreate_log);
        executeItems.put(storemanager_enablelook_viprecharge, R.string.query_recharge_log);
        executeItems.put(storemanager_enablelook_employeeservices, R.string.query_employeeserver_log);
        executeItems.put(storemanager_enablelook_services, R.string.query_server_log);
        executeItems.put(storemanager_enablelook_cashlog, R.string.query_cashier_log);
        executeItems.put(storemanager_enablelook_blancelog, R.string.query_balancelog);
        executeItems.put(storemanager_enablelook_viptranaccounts, R.string.query_transfer_log);
        executeItems.put(storemanager_enablelook_viplog, R.string.query_customer_log);
        executeItems.put(storemanager_enablelook_chargeandregcard, R.string.query_recommenddeduct_log);
        executeItems.put(storemanager_enablelook_trancard, R.string.query_change_log);
        executeItems.put(storemanager_enablelook_shiftwork, R.string.query_changeshifts_log);
        executeItems.put(storemanager_enablelook_addsub, R.string.query_addsubtract_log);
        executeItems.put(storemanager_enablelook_goodsconsume, R.string.query_goods_sell);
        executeItems.put(storemanager_enablelook_goodsputin, R.string.query_goods_in);
        executeItems.put(storemanager_enablelook_goodsdeduct, R.string.query_gooddeduct_sell);

        executeItems.put(storemanager_enableallservicemanage, R.string.storemanager_enableallservicemanage);
        executeItems.put(storemanager_enableemployeeapplication, R.string.storemanager_enableemployeeapplication);
        executeItems.put(storemanager_enablegoodmanage, R.string.storemanager_enablegoodmanage);
        executeItems.put(storemanager_enablestoregoodmanage, R.string.storemanager_enablestoregoodmanage);
        executeItems.put(storemanager_reservation_handle, R.string.reservation_manager);
        // The store-options key is labelled with the general R.string.settings resource, and the
        // cashier version below does the same.
        executeItems.put(storemanager_store_options, R.string.settings);
        executeItems.put(storemanager_enable_queue_manage, R.string.storemanager_enable_queue_manage);
        executeItems.put(storemanager_enable_discount_manage, R.string.discount_activity_manage);
        executeItems.put(storemanager_data_recovery, R.string.data_recovery);
        executeItems.put(storemanager_employee_payroll, R.string.payroll_manage);

        executeItems.put(cashier_enabledeletecastomer, R.string.deletecustomer);
        executeItems.put(cashier_enabletransfer, R.string.transfer);
        executeItems.put(cashier_enableaddbatchcustomers, R.string.addbatchcustomer);
        executeItems.put(cashier_enablecustomerexactquery, R.string.querycustomer_exact);
        // Zero again, matching the store-manager fuzzy query key: no menu item is added for it.
        executeItems.put(cashier_enablecustomerfuzzyquery, 0);
        executeItems.put(cashier_enableaddcustomer, R.string.createcustomer);
        executeItems.put(cashier_enablecustomerrecharge, R.string.recharge);
        executeItems.put(cashier_enableclearcustomerpasswd, R.string.clearpassword);
        executeItems.put(cashier_enableclearwxpasswd, R.string.clearwxpassword);
        executeItems.put(cashier_enableupdatepassword, R.string.updatepassword);
        executeItems.put(cashier_enableupdatewxpasswd, R.string.updatewxpasswd);
        executeItems.put(cashier_enabledelaycustomervalidityperiod, R.string.validityperiod);
        executeItems.put(cashier_enablemodifycustomergrade, R.string.counts_card_type);
        executeItems.put(cashier_enableupdatecustomerinfo, R.string.updatecustomerinfo);
        executeItems.put(cashier_enablecheckconsumelog, R.string.checkconsumelog);
        executeItems.put(cashier_enablecheckchargelog, R.string.checkchargelog);
        executeItems.put(cashier_enablecheckcustomerlog, R.string.checkcustomerlog);
        executeItems.put(cashier_enablelock, R.string.lock);
        executeItems.put(cashier_enableunlock, R.string.unlock);
        executeItems.put(cashier_enablechangecard, R.string.change_card);
        executeItems.put(cashier_create_vip_card, R.string.create_card);
        executeItems.put(cashier_enableworkqueuemanage, R.string.workqueuemanager);
        executeItems.put(cashier_enablebalancemanager, R.string.balanceitemmanager);
        executeItems.put(cashier_enablecustomerqueryphonenumber, R.string.customerqueryphonenumber);
        executeItems.put(cashier_enableupdateconsumelog, R.string.updateconsumelog);
        executeItems.put(cashier_enableupdatechargelog, R.string.updatechargelog);
        executeItems.put(cashier_enable_goodsbuyrecord_modify, R.string.updategoodsbuylog);
        executeItems.put(cashier_enablefixrounds, R.string.fixrounds);
        executeItems.put(cashier_enableclearpoints, R.string.reset_points);
        // The cashier point keys reuse label resources named after the store-manager keys, so both
        // roles show the same text.
        executeItems.put(cashier_enableclearallpoints, R.string.storemanager_enableclearallpoints);
        executeItems.put(cashier_enableclearselectedpoints, R.string.storemanager_enableclearselectedpoints);
        executeItems.put(cashier_enableaddpoints, R.string.storemanager_enableaddpoints);
        executeItems.put(cashier_enablelookupemployeededuct, R.string.lookup_employee_deduct);
        executeItems.put(cashier_enablewageprepaymanager, R.string.query_wageprepay_log);
        executeItems.put(cashier_enableviewstatistics, R.string.datastatistics);

        executeItems.put(cashier_setting_workerorder, R.string.cashier_setting_workerorder);
        executeItems.put(cashier_setting_print, R.string.printsetting);
        executeItems.put(cashier_setting_massage, R.string.smssettings);
        executeItems.put(cashier_setting_voice, R.string.cashier_setting_voice);
        executeItems.put(cashier_setting_vipsurvivetime, R.string.customerexpiredsettings);
        executeItems.put(cashier_setting_linkage, R.string.associateoperate);
        executeItems.put(cashier_setting_icoption, R.string.cashier_setting_icoption);
        executeItems.put(cashier_setting_localmessage, R.string.cashier_setting_localmessage);


        executeItems.put(cashier_enablelook_consume, R.string.query_consume_log);
        executeItems.put(cashier_enablelook_expresscheckout, R.string.query_fastcheckout_log);
        executeItems.put(cashier_enablelook_vipregistercard, R.string.query_customercreate_log);
        executeItems.put(cashier_enablelook_viprecharge, R.string.query_recharge_log);
        executeItems.put(cashier_enablelook_employeeservices, R.string.query_employeeserver_log);
        executeItems.put(cashier_enablelook_services, R.string.query_server_log);
        executeItems.put(cashier_enablelook_cashlog, R.string.query_cashier_log);
        executeItems.put(cashier_enablelook_blancelog, R.string.query_balancelog);
        executeItems.put(cashier_enablelook_viptranaccounts, R.string.query_transfer_log);
        executeItems.put(cashier_enablelook_viplog, R.string.query_customer_log);
        executeItems.put(cashier_enablelook_chargeandregcard, R.string.query_recommenddeduct_log);
        executeItems.put(cashier_enablelook_trancard, R.string.query_change_log);
        executeItems.put(cashier_enablelook_shiftwork, R.string.query_changeshifts_log);
        executeItems.put(cashier_enablelook_addsub, R.string.query_addsubtract_log);
        executeItems.put(cashier_enablelook_goodsconsume, R.string.query_goods_sell);
        executeItems.put(cashier_enablelook_goodsputin, R.string.query_goods_in);
        executeItems.put(cashier_enablelook_goodsdeduct, R.string.query_gooddeduct_sell);

        executeItems.put(cashier_reservation_handle, R.string.reservation_manager);
        executeItems.put(cashier_store_options, R.string.settings);
        // Unlike most cashier keys, the queue-manage key has its own label resource rather than
        // the store-manager one.
        executeItems.put(cashier_enable_queue_manage, R.string.cashier_enable_queue_manage);
        executeItems.put(cashier_employee_payroll, R.string.payroll_manage);
    }

    /**
     * Parses permissionValues as it stands at construction time. A later resetInstance does not
     * alter the map of an instance that already exists.
     */
    public RolePermission() {
        // Null or empty text skips parsing and leaves permissionMap null, so every key is allowed.
        if (!Fusion.isEmpty(permissionValues)) {
            try {
                // The anonymous TypeReference carries the generic type, so fastjson builds a
                // HashMap<String, Integer>. For example, {"c_dc":0,"c_tf":0} yields a two-key map
                // that denies cashier_enabledeletecastomer and cashier_enabletransfer.
                permissionMap = JSON.parseObject(permissionValues, new TypeReference<HashMap<String, Integer>>() {
                });
            } catch (Exception e) {
                // On malformed JSON the trace is printed and permissionMap stays null, so an
                // unparsable string allows every key instead of raising an exception to the
                // caller.
                e.printStackTrace();
            }
        }
    }

    /**
     * Static shortcut: the boss role and a null key are allowed without touching the instance.
     * Otherwise the shared instance decides, and it checks the role held in MemCache, not the role
     * passed here. So a non-boss argument still yields true when MemCache holds BOSS.
     */
    public static boolean hasPermission(Role role, String permission) {
        if (role == Role.BOSS || permission == null) {
            return true;
        }
        return getInstance().isAuthorized(permission);
    }

    /**
     * Creates the instance on first use, and again after each resetInstance. Later calls return
     * the same object, including any toggles already applied to it.
     */
    public static RolePermission getInstance() {
        if (rolePermission == null) {
            rolePermission = new RolePermission();
        }
        return rolePermission;
    }

    /**
     * Stores the new JSON and drops the shared instance. Parsing waits until the next getInstance,
     * so an invalid string only shows its effect then. Null or empty text makes the next instance
     * allow every key.
     */
    public static void resetInstance(String pm) {
        permissionValues = pm;
        rolePermission = null;
    }

    /**
     * Reads the role from MemCache on every call, so it follows role changes without a rebuild.
     * Only BOSS bypasses the deny map; every other role, including a null one, is checked against
     * it.
     */
    public boolean isAuthorized(String permissionKey) {
        Role _role = MemCache.getRole();
        if (_role == Role.BOSS) {
            return true;
        }

        return isPermissionAllow(permissionKey);
    }

    /**
     * Returns the live field, not a copy, and null when nothing was parsed or toggled. Edits made
     * through it change later checks on this instance.
     */
    public Map<String, Integer> getPermissionMap() {
        return permissionMap;
    }

    // a key present in the map means the permission is denied
    private boolean isPermissionAllow(String permissionKey) {
        // No deny list means everything is allowed; this covers empty text, failed parsing and a
        // fresh instance that has not been toggled.
        if (permissionMap == null) {
            return true;
        }
        // Only the presence of the key matters, so any integer stored for it in the JSON denies it
        // the same way.
        return !permissionMap.containsKey(permissionKey);
    }

    /**
     * Gives the allow label when isPermissionAllow passes and the deny label otherwise. Unlike
     * isAuthorized it ignores the current role, so it shows the stored setting even for a boss.
     */
    public String getPermissionDes(String permissionKey) {
        return isPermissionAllow(permissionKey) ? "允许" : "禁止";
    }

    /**
     * Flips one key in this instance's deny map: a denied key is removed and an allowed one is
     * added. Only memory changes. permissionValues is untouched, so after resetInstance or a new
     * constructor the map reflects the stored string again.
     */
    public void togglePermission(String permissionKey) {
        // The map is created first so that the first toggle on an instance without a deny list
        // denies the key: the empty map allows it, so the else branch adds it.
        if (permissionMap == null) {
            permissionMap = new HashMap<>();
        }
        if (!isPermissionAllow(permissionKey)) {
            permissionMap.remove(permissionKey);
        } else {
            // The stored 0 is only a marker; isPermissionAllow reads presence, not the value.
            permissionMap.put(permissionKey, 0);
        }
    }

    /**
     * Appends a menu item for the key to listModel when the current role may use it and the key
     * has a label, and appends nothing otherwise. Callers can therefore pass every candidate key
     * in turn and receive only the allowed entries, in call order.
     */
    public void addExecuteItem(List<ListItem> listModel, String permissionKey, Context context) {
        // The role and deny check runs before the label lookup, so a denied key never reaches the
        // list even when it has a label.
        if (!isAuthorized(permissionKey)) {
            return;
        }

        // An absent key and a null value both leave vValue at 0, the same result as the explicit 0
        // entries for the fuzzy query keys.
        int vValue = 0;
        if (executeItems.containsKey(permissionKey)) {
            Integer x = executeItems.get(permissionKey);
            if (x != null) {
                vValue = x;
            }
        }

        // Zero means there is no label, and context.getString(0) would throw
        // Resources.NotFoundException, so such keys add nothing.
        if (vValue == 0) {
            return;
        }

        // The item is built from the resource id together with the text resolved from it in the
        // caller's context.
        listModel.add(new MmcListItem(vValue, context.getString(vValue)));

        // Matches on the label rather than the key, so both storemanager_enableupdatepassword and
        // cashier_enableupdatepassword trigger it. When the associate preference is on, an item
        // for the linked password update follows immediately after.
        if (vValue == R.string.updatepassword && PreferenceCache.isAssociateEnabled(context)) {
            listModel.add(new MmcListItem(R.string.linkageupdatepassword, context.getString(R.string.linkageupdatepassword)));
        }
    }
}
