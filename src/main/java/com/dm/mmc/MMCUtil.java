/*
 * Static helpers shared by the app's screens: relative server endpoint paths, and getUrl, which
 * turns them into full request URLs using a base taken lazily from the logged-in account. Most of
 * the code is a family of sync methods that post a query through MmcAsyncPostDialog, parse the
 * JSON reply with fastjson, store the items in PreferenceCache, and then refresh a list fragment
 * or call a RefreshRequestHandler. The rest are formatting, validation, hashing, file, install and
 * media utilities. The login-server URLs stay null until initLoginServerUrl runs. SERVERURL, those
 * URLs, the shared date formatters and the cached digest are static state seen by every caller.
 */
package com.dm.mmc;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SingtonSettings;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.auth.DeviceFeature;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.smsclient.SmsLinkageTaskDialog;
import com.dm.mmc.smsclient.SmsSendByLocateTaskDialog;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.SMSLog;
import com.dm.mms.entity.SendSmsItem;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.SupplyGoodPrice;
import com.dm.mms.entity.Title;
import com.dm.mms.enumerate.PaymentType;
import com.dm.mms.enumerate.Role;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.SpeakerUtil;
import com.dm.support.TimePickerSelector;
import com.dm.ui.activity.HomeActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class MMCUtil {

    public static final String ACESERVER_URL = "https://service.example/mml/";
    public static final String MMS0SERVER_URL = "https://staging.example/mml/";

    public static boolean isDebug = false;
    /**
     * Base prefix for every relative endpoint below. It stays null until getUrl first finds a
     * server on the logged-in account. After it is set, getUrl no longer consults MemCache, so a
     * later account or server change only takes effect once this field is reassigned or reset to
     * null.
     */
    public static String SERVERURL;
    /**
     * These login-server URLs are assigned only by initLoginServerUrl and are null before it runs.
     * Any request built from them earlier would get a null URL.
     */
    public static String FORGETPASSWD_URL;
    public static String BINDINGDEVICE_URL;
    public static String UNBINDINGDEVICE_URL;
    public static String CHANGEPASSWD_URL;
    public static String MYINFO_UPDATEURL;
    public static String GETBYLOGIN_URL;
    public static String AUTHSECULOG_URL;
    public static String AUTHSETPOLICY_URL;
    public static String CHECKUPDATE_URL;
    public static String DELETE_ACCOUNT_URL;
    /**
     * Relative endpoint paths meant to go through getUrl, which concatenates them directly onto
     * SERVERURL. None starts with a slash, so the base must end with one.
     */
    public final static String LOGINURL = "api/auth/login.do";
    public final static String ORDER_ASSIGNURL = "api/order/assign.do";
    public final static String ORDER_ASSIGNALLURL = "api/order/assignall.do";
    public final static String EMPLOYEE_QUERYLISTBYBOSS = "api/employee/querylistbyboss.do";
    public final static String EMPLOYEE_QUERYLISTBYSTORE = "api/employee/querylistbystore.do";
    public final static String GETCURRENTQUEUEURL = "api/queue/getcurrentqueue.do";
    public final static String GETCURRENTQUEUEURL2 = "api/queue2/getcurrentqueue.do";
    public final static String QUEUE_NEXTTURNURL = "api/queue2/nextturn.do";
    public final static String QUEUE_SETCURRENTQUEUEURL = "api/queue/setcurrentqueue.do";
    public final static String QUEUE_SETCURRENTQUEUEURL2 = "api/queue2/setcurrentqueue.do";
    public final static String QUERY_QUERYLIST_URL = "api/query/querylist.do";
    public final static String QUERY_QUERYONCECARDLISTURL = "api/query/queryoncecardloglist.do";
    public final static String CUSTOMER_UPDATEGRADEURL = "api/customer/updategrade.do";
    public final static String CUSTOMER_UPDATEPASSWORD = "api/customer/password.do";
    public final static String CUSTOMER_UPDATEWXPASSWORD = "api/customer/wxpassword.do";
    public final static String CUSTOMER_LOSSCARDURL = "api/customer/losscard.do";
    public final static String CUSTOMER_UNLOSSCARDURL = "api/customer/unlosscard.do";
    public final static String CUSTOMER_RESETPOINTS = "api/customer/resetpoints.do";
    public final static String CUSTOMER_TRANSFER = "api/customer/transfer.do";
    public final static String CUSTOMER_RECHARGE = "api/customer/chargeoncecard.do";
    public final static String CUSTOMER_REPAY_URL = "api/customer/repay.do";
    public final static String CUSTOMER_CHARGEURL = "api/customer/charge.do";
    public final static String CHARGESMS_URL = "api/customer/chargesms.do";
    public final static String CHARGESMSV2_URL = "api/customer/chargesmsv2.do";
    public final static String CHARGESMSTEXT_URL = "api/customer/chargesmstext.do";
    public final static String SENDDELETESMS_URL = "api/consume/senddeletesms.do";
    public final static String TRANSFERSMS_URL = "api/customer/transfersms.do";
    public final static String SENDSMS_URL = "api/consume/sendsms.do";
    public final static String SENDSMS_URL_V2 = "api/consume/sendsmsv2.do";
    public final static String COSUMESMSTEXT_URL = "api/consume/consumesmstext.do";
    /**
     * Unlike the paths around them, these two values carry no api/ prefix and no .do suffix. They
     * are plain keys, not endpoints.
     */
    public final static String CUSTOMER_BIRTHDAY_NOTICE = "customer_birthday_notice";
    public final static String CUSTOMER_EXPIRE_NOTICE = "customer_expire_notice";
    public final static String CUSTOMER_OPENCARDURL = "api/customer/opencard.do";
    public final static String CUSTOMER_QUERYLISTURL = "api/customer/querylist.do";
    public final static String CUSTOMER_CREATEURL = "api/customer/create.do";
    public final static String CUSTOMER_CREATEARRAYURL = "api/customer/createarray.do";
    public final static String CUSTOMER_DEDLETEURL = "api/customer/delete.do";
    public final static String CUSTOMER_UPDATEURL = "api/customer/update.do";
    public final static String WXMP_ORDER_QUERYLIST = "api/mp/querylist.do";
    public final static String WXMP_ORDER_USE = "api/mp/use.do";
    public final static String WXMP_ORDER_CONFIRM = "api/mp/confirm.do";
    public final static String WXMP_ORDER_REFUND = "api/mp/refund.do";
    public final static String WXMP_ORDER_REJECT = "api/mp/reject.do";
    public final static String WXMP_ORDER_REFUSE = "api/mp/refuse.do";
    public final static String WXMP_ORDER_REMARK = "api/mp/remark.do";
    public final static String WXMP_ORDER_QUERY = "api/mp/info.do";
    public final static String WXMP_ORDER_LOG = "api/mp/queryloglist.do";
    public final static String WXMP_ORDER_REPLYDETAIL = "api/mp/replydetail.do";
    public final static String WXMP_ORDER_QUERYDETAIL = "api/mp/queryorderdetail.do";
    public final static String WXMP_EVALUTAE_REPLYALL = "api/mp/replyall.do";
    public final static String WXMP_EVALUATE_QUERYLIST = "api/mp/querycommentlist.do";
    public final static String CASHIER_QUERYCASHIERLIST = "api/cashier/querycashierlist.do";
    public final static String CASHIER_TAKE = "api/cashier/take.do";
    public final static String CASHIER_TAKEBY = "api/cashier/takeby.do";
    public final static String CASHIER_SUPPLY = "api/cashier/supply.do";
    public final static String CASHIER_COUNTS_CARD_UPDATE = "api/cashier/updateoncecard.do";
    public final static String CASHIER_QUERYUILISTURL = "api/cashier/queryuilist.do";
    public final static String CASHIER_DUTY = "api/cashier/duty.do";
    public final static String CASHIER_DELETEURL = "api/cashier/delete.do";
    public final static String CASHIER_UPDATEURL = "api/cashier/update.do";
    public final static String GETROLEAUTHORITY = "api/employee/getroleauthority.do";
    public final static String SETROLEAUTHORITY = "api/employee/setroleauthority.do";
    public final static String GETAUTHORITY = "api/employee/getauthority.do";
    public final static String SETAUTHORITY = "api/employee/setauthority.do";
    /**
     * The RANK_*SERVERURL group and the RANK_*_URL group below hold identical paths, so either
     * name reaches the same endpoint.
     */
    public final static String RANK_DAILYSERVERURL = "api/audit2/rankdaily.do";
    public final static String RANK_CUSTOMERURL = "api/audit2/rankcustomer.do";
    public final static String RANK_EMPLOYEESERVERURL = "api/audit2/rankemployee.do";
    public final static String RANK_CUSTOMER_URL = "api/audit2/rankcustomer.do";
    public final static String RANK_DAILY_URL = "api/audit2/rankdaily.do";
    public final static String RANK_EMPLOYEE_URL = "api/audit2/rankemployee.do";
    public final static String QUERY_QUERYEMPLOYEELIST_URL = "api/query/queryemployeelist.do";
    public final static String QUERY_MONEY_FLOW = "api/audit2/auditbusinessbyday.do";
    public final static String QUERY_CASHIER_URL = "api/cashier/query.do";
    public final static String QUERY_CASHIER_STAT_URL = "api/query/querycashierstat.do";
    public final static String QUERY_QUERYALLEMPLOYEELISTURL = "api/query/queryallemployeelist.do";
    public final static String QUERY_QUERYEMPLOYEESERVICE_URL = "api/query/queryemployeeserivce.do";
    public final static String QUERY_QUERYSERVICELIST_URL = "api/query/queryservicelist.do";
    public final static String QUERY_QUERYWORKLIST_URL = "api/query/queryworklist.do";
    public final static String QUERY_QUERYWORKSUMMARYLISTURL = "api/query/queryworksummarylist.do";
    public final static String QUERY_QUERYCUSTOMERAUDIT_URL = "api/query/querycustomeraudit.do";
    public final static String QUERY_QUERYBUSINESSAUDIT_URL = "api/audit2/querybusinessaudit.do";
    public final static String STAT_EMPLOYEES_NEWURL = "api/query/queryemployeeworklist.do";
    public final static String EXPENSE_SELL_DETAILLLIST = "api/query/queryemployeeselllist.do";
    public final static String STAT_EMPLOYEES_URL = "api/audit2/queryemployeeaudit.do";
    public final static String STAT_EMPLOYEESALARY_URL = "api/audit2/queryemployeesalary.do";
    public final static String STAT_PAYMENT_URL = "api/audit2/querypaymentaudit.do";
    public final static String CONSUME_QUERYURL = "api/consume/query.do";
    public final static String CONSUME_QUERYWORKLISTURL = "api/consume/queryworklist.do";
    public final static String CONSUME_QUERYWORKSUMMARYLISTURL = "api/consume/queryworksummarylist.do";
    public final static String CONSUME_QUERYEMPLOYEELISTURL = "api/consume/queryemployeelist.do";
    public final static String CONSUME_QUERYLISTURL = "api/consume/querylist.do";
    public final static String CONSUME_UPDATE2 = "api/consume/updatev2.do";
    public final static String CONSUME_CREATEURL = "api/consume/create.do";
    public final static String CONSUME_TEMPCONSUME = "api/consume/tempconsume.do";
    public final static String CONSUME_DELETEURL = "api/consume/delete.do";
    public final static String CONSUME_QUERYUILISTURL = "api/consume/queryuilist.do";
    public final static String CONSUME_QUERYLISTBYEMPLOYEE = "api/consume/querylistbyemployee.do";
    public final static String HEART_BEAT = "api/store/heartbeat.do";
    public final static String SERVICE_QUERYLISTURL = "api/service/querylist.do";
    public final static String SERVICE_HALFPRICE = "api/service/halfprice.do";
    public final static String SERVICE_QUERYALLPRICES = "api/service/queryallprices.do";
    public final static String SERVICE_PRIORITYURL = "api/service/priority.do";
    public final static String SERVICE_QUERYPRICEURL = "api/service/queryprice.do";
    public final static String SERVICE_UPDATEURL = "api/service/update.do";
    public final static String SERVICE_DELETEURL = "api/service/delete.do";
    public final static String SERVICE_CREATEURL = "api/service/create.do";
    public final static String SERVICE_QUERYLISTALLURL = "api/service/querylistall.do";
    public final static String GRADE_QUERYGOODPRICE = "api/grade/querygoodprice.do";
    public final static String GOOD_CREATE = "api/good/create.do";
    public final static String GOOD_DELETE = "api/good/delete.do";
    public final static String GOOD_UPDATE = "api/good/update.do";
    public final static String GOOD_QUERYLIST = "api/good/querylist.do";
    public final static String GOOD_QUERYLISTALL = "api/good/querylistall.do";
    public final static String GOOD_QUERYALLPRICE = "api/good/queryallprices.do";
    public final static String GOOD_QUERYPRICE = "api/good/queryprice.do";
    public final static String EXPENSE_QUERYLIST = "api/expense/querylist.do";
    public final static String EXPENSE_CREATE = "api/expense/create.do";
    public final static String EXPENSE_DELETE = "api/expense/delete.do";
    public final static String EXPENSE_QUERYSELL = "api/expense/query.do";
    public final static String EXPENSE_SELL = "api/expense/sell.do";
    public final static String EXPENSE_QUERYSTATUS = "api/expense/querystatus.do";
    public final static String EXPENSE_SELL_DELETE = "api/expense/deletesell.do";
    public final static String EXPENSE_QUERYSELLLIST = "api/expense/queryselllist.do";
    public final static String EXPENSE_UPDATE = "api/expense/update.do";
    /**
     * Same path as CUSTOMER_DEDLETEURL, so both names address one endpoint.
     */
    public final static String CUSTOMRE_DELETEURL = "api/customer/delete.do";
    public final static String SENDEXPENSESMS_URL = "api/expense/sendsms.do";
    public final static String PAYTYPE_QUERYLISTURL = "api/paytype/querylist.do";
    public final static String PAYTYPE_CREATEURL = "api/paytype/create.do";
    public final static String PAYTYPE_UPDATEURL = "api/paytype/update.do";
    public final static String PAYTYPE_DELETEURL = "api/paytype/delete.do";
    public final static String PAYTYPE_MERGE = "api/paytype/merge.do";
    public final static String TITLE_MERGE = "api/title/merge.do";
    public final static String CHARGEACTIVITY_MERGE = "api/chargeactivity/merge.do";
    public final static String TITLE_QUERYLISTURL = "api/title/querylist.do";
    public final static String TITLE_CREATEURL = "api/title/create.do";
    public final static String TITLE_UPDATEURL = "api/title/update.do";
    public final static String TITLE_DELETEURL = "api/title/delete.do";
    public final static String EMPLOYEE_UNLINKURL = "api/employee/unlink.do";
    public final static String EMPLOYEE_QUERYLISTURL = "api/employee/querylist.do";
    public final static String EMPLOYEE_QUERY = "api/employee/query.do";
    public final static String EMPLOYEE_CREATEURL = "api/employee/create.do";
    public final static String EMPLOYEE_DELETEURL = "api/employee/delete.do";
    public final static String EMPLOYEE_UPDATEURL = "api/employee/update.do";
    public final static String EMPLOYEE_LEAVE = "api/employee/leave.do";
    public final static String EMPLOYEE_DISPATCH = "api/employee/dispatch.do";
    public final static String CUSTOMERGRADE_QUERYLISTURL = "api/grade/querylist.do";
    public final static String CUSTOMERGRADE_QUERYPRICESURL = "api/grade/queryprice.do";
    public final static String CUSTOMERGRADE_CREATEURL = "api/grade/create.do";
    public final static String CUSTOMERGRADE_UPDATEURL = "api/grade/update.do";
    public final static String CUSTOMERGRADE_DELETEURL = "api/grade/delete.do";
    public final static String CUSTOMER_QUERY = "api/customer/query.do";
    public final static String STORE_GETOPTIONURL = "api/store/getoption.do";
    public final static String STORE_SETOPTIONURL = "api/store/setoption.do";
    /**
     * Same path as STORE_SETOPTIONURL; changeStoreOption posts through that one.
     */
    public final static String STORE_SETOPTION = "api/store/setoption.do";
    public final static String STORE_SETOPTIONS = "api/store/setoptions.do";
    public final static String WORKQUEUE_SETREFERQUEUEURL = "api/queue/setreferqueue.do";
    public final static String WORKQUEUE_GETREFERQUEUEURL = "api/queue/getreferqueue.do";
    public final static String WORKQUEUE_SETREFERQUEUEURL2 = "api/queue2/setrefqueue.do";
    public final static String WORKQUEUE_GETREFERQUEUEURL2 = "api/queue2/getrefqueue.do";
    public final static String WORKQUEUE_TURNURL = "api/queue2/turn.do";
    public final static String QUEUE_ADJUST_URL = "api/queue2/adjust.do";
    public final static String WORKTOKEN_QUERYLISTURL = "api/token/querylist.do";
    public final static String WORKTOKEN_CREATEURL = "api/token/create.do";
    public final static String WORKTOKEN_UPDATEURL = "api/token/update.do";
    public final static String WORKTOKEN_DELETEURL = "api/token/delete.do";
    public final static String WORKTOKEN_QUERYSTATUSLISTURL = "api/token/querystatuslist.do";
    public final static String WORKTOKEN_CREATEARRAYURL = "api/token/createarray.do";
    public final static String BALANCE_QUERYLISTURL = "api/balance/querylist.do";
    public final static String BALANCE_QUERYSUMMARYLISTURL = "api/balance/querysummarylist.do";
    public final static String BALANCE_UPDATEURL = "api/balance/update.do";
    public final static String BALANCE_DELETEURL = "api/balance/delete.do";
    public final static String BALANCE_CREATEURL = "api/balance/create.do";
    public final static String GETFINANCE_URL = "api/op/getfinance.do";
    public final static String BALANCEITEM_QUERYLISTURL = "api/balanceitem/querylist.do";
    public final static String BALANCEITEM_UPDATEURL = "api/balanceitem/update.do";
    public final static String BALANCEITEM_DELETEURL = "api/balanceitem/delete.do";
    public final static String BALANCEITEM_CREATEURL = "api/balanceitem/create.do";
    public final static String APPLICANT_QUERYLISTURL = "api/applicant/querylist.do";
    public final static String APPLICANT_DELETEURL = "api/applicant/delete.do";
    public final static String APPLICANT_CREATEURL = "api/applicant/create.do";
    public final static String APPLICANT_UPDATESTATEURL = "api/applicant/updatestate.do";
    public final static String APPLICANT_CANCELURL = "api/applicant/cancel.do";
    public final static String ANNOUNCEMENT_QUERYLISTURL = "api/announcement/querylist.do";
    public final static String ANNOUNCEMENT_UPDATEURL = "api/announcement/update.do";
    public final static String ANNOUNCEMENT_CREATEURL = "api/announcement/create.do";
    public final static String ANNOUNCEMENT_DELETEURL = "api/announcement/delete.do";
    public final static String ANNOUNCEMENT_QUERYURL = "api/announcement/query.do";
    public final static String ANNOUNCEMENT_DELETEALLURL = "api/announcement/deleteall.do";
    public final static String COMMISSION_DELETE_URL = "api/commission/delete.do";
    public final static String COMMISSION_QUERYLIST_URL = "api/commission/querylist.do";
    public final static String COMMISSION_UPDATE_URL = "api/commission/update.do";
    public final static String ADDMINUS_QUERYLISTURL = "api/addminus/querylist.do";
    public final static String ADDMINUS_UPDATEURL = "api/addminus/update.do";
    public final static String ADDMINUS_DELETEURL = "api/addminus/delete.do";
    public final static String ADDMINUS_CREATEURL = "api/addminus/create.do";
    public final static String ADDMINUS_QUERYEMPLOYEEITEMS_URL = "api/addminus/queryemployeeitems.do";
    public final static String WAGEPREPAY_MANAGE_QUERY_URL = "api/loan/querylist.do";
    public final static String WAGEPREPAY_MANAGE_DELETE_URL = "api/loan/delete.do";
    public final static String WAGEPREPAY_MANAGE_CREATE_URL = "api/loan/create.do";
    public final static String ROOM_QUERYLISTURL = "api/room/querylist.do";
    public final static String ROOM_UPDATEURL = "api/room/update.do";
    public final static String ROOM_DELETEURL = "api/room/delete.do";
    public final static String ROOM_CREATEURL = "api/room/create.do";
    public final static String ROOM_QUERYSTATUSLISTURL = "api/room/querystatuslist.do";
    public final static String RESERVATION_QUERYLISTURL = "api/reservation/querylist.do";
    public final static String RESERVATION_UPDATEURL = "api/reservation/update.do";
    public final static String RESERVATION_QUERYURL = "api/reservation/query.do";
    public final static String RESERVATION_DELETEURL = "api/reservation/delete.do";
    public final static String RESERVATION_CHANGE_LOG_QUERY = "api/reservation/queryrecordlist.do";
    public final static String RESERBATION_CREATE_BYJSON = "api/reservation/createbyjson.do";
    public final static String RESERVATION_CREATE_CUSTOMER = "api/customer/createcustomerbytel.do";
    public final static String RESERVATION_STATUSURL = "api/reservation/status.do";
    /**
     * Unlike the endpoint paths, this one starts with a slash because getVoicePathName appends it
     * directly to the cache directory's absolute path.
     */
    public final static String IMESSAGE_VOICE = "/mmc/voice";
    /**
     * Option keys rather than endpoint paths; none is passed to getUrl in this class.
     */
    public final static String VIP_CUSTOMER_SIGN_POINT = "customer_sign_point";
    public final static String VIP_POINTS_TURN_ON = "vip_points_turn_on";
    public final static String VIP_STOREDCARD_CONSUMEPOINTS_TURN_ON = "vip_storedcard_consumepoints_turn_on";
    public final static String VIP_STOREDCARD_CONSUMEPOINTS_EXCHANGEVALUE = "vip_storedcard_consumepoints_exchangevalue";
    public final static String VIP_STOREDCARD_CHARGEPOINTS_TURN_ON = "vip_storedcard_chargepoints_turn_on";
    public final static String VIP_STOREDCARD_CHARGEPOINTS_EXCHANGEVALUE = "vip_storedcard_chargepoints_exchangevalue";
    public final static String VIP_SCORECARD_CONSUMEPOINTS_TURN_ON = "vip_scorecard_consumepoints_turn_on";
    public final static String VIP_SCORECARD_CONSUMEPOINTS_EXCHANGEVALUE = "vip_scorecard_consumepoints_exchangevalue";
    public final static String VIP_NOTIFICATION_VALID = "wx_customer_valid_date";
    public final static String VIP_NOTIFICATION_BIRTHDAY = "sms_birthday_date";
    public final static String CHARGEACTIVITY_QUERYLISTURL = "api/chargeactivity/querylist.do";
    public final static String CHARGEACTIVITY_SORTURL = "api/chargeactivity/sort.do";
    public final static String CHARGEACTIVITY_CREATEURL = "api/chargeactivity/create.do";
    public final static String CHARGEACTIVITY_DELETEURL = "api/chargeactivity/delete.do";
    public final static String CHARGEACTIVITY_UPDATEURL = "api/chargeactivity/update.do";

    /**
     * Declared apart from its siblings but assigned the same way, inside initLoginServerUrl.
     */
    public static String GETVERIFICATIONURL;
    public final static String STORE_GETOPTIONSURL = "api/store/getoptions.do";
    public final static String CUSTOMER_SENDBROADCAST = "api/customer/sendbroadcast.do";
    public final static String OP_GETOPTIONS_URL = "api/op/getoptions.do";
    public final static String OP_GETOPTION_URL = "api/op/getoption.do";
    public final static String OP_SETOPTION_URL = "api/op/setoption.do";
    public final static String OP_SETOPTIONS_URL = "api/op/setoptions.do";
    public final static String STORE_UPDATESERVICELISTURL = "api/store/updateservicelist.do";
    public final static String STORE_UPDATEURL = "api/store/update.do";
    public final static String STORE_QUERYLISTURL = "api/store/querylist.do";
    public final static String STORE_UPDATEGRADELISTURL = "api/store/updategradelist.do";
    public final static String STORE_UPDATEGOODLISTURL = "api/store/updategoodlist.do";
    public final static String STORE_CREATEURL = "api/store/create.do";
    public final static String STORE_DELETEURL = "api/store/delete.do";
    public static String REQUEST_ROOM;
    public static String IMSIGN_USER;
    /**
     * Shared formatter for getCommonDateFormat, producing a four-digit year, two-digit month and
     * day, and a 24-hour time, with Chinese date unit characters between the fields.
     */
    private static final SimpleDateFormat COMMON_DATAFORMAT = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
    public static String CUSTOMER_QR_CODE_GET;
    public static String LOCATION_PROVINCES;
    public static String LOCATION_CITIES;
    public static String LOCATION_LOCATIONS;
    public static String REGISTER_URL;
    public static String LOGIN_MMSLOGIN_URL;
    public static String WXYX_QUERY;
    public static String WXYX_BROADCAST;
    public static String WXCS_QUERYUSERLIST;
    public static String WXCS_RERMARKUSER;
    public static String WXCS_QUERYKFLIST;
    public static String WXCS_KF;
    public static String WXCS_MEDIA;
    public static String WXCS_KFCOUNT;
    public static String WXCS_DELETECHAT;

    /**
     * Builds every login-server URL by appending a fixed relative path to the argument, so the
     * argument must end with a separator. Calling it again rebases all of them at once.
     * IMSIGN_USER is the exception: it ignores the argument and is always set to the same absolute
     * value.
     */
    public static void initLoginServerUrl(String LOGINSERVER_URL) {

        LOGIN_MMSLOGIN_URL = LOGINSERVER_URL + "api/auth/login.do";
        REGISTER_URL = LOGINSERVER_URL + "api/auth/register.do";
        DELETE_ACCOUNT_URL = LOGINSERVER_URL + "api/auth/logoff.do";
        GETVERIFICATIONURL = LOGINSERVER_URL + "api/sms/verifycode.do";
        FORGETPASSWD_URL = LOGINSERVER_URL + "api/auth/reset.do";
        BINDINGDEVICE_URL = LOGINSERVER_URL + "api/auth/bind.do";
        UNBINDINGDEVICE_URL = LOGINSERVER_URL + "api/auth/unbind.do";
        CHANGEPASSWD_URL = LOGINSERVER_URL + "api/auth/password.do";
        MYINFO_UPDATEURL = LOGINSERVER_URL + "api/auth/update.do";
        GETBYLOGIN_URL = LOGINSERVER_URL + "api/auth/getbylogin.do";
        AUTHSECULOG_URL = LOGINSERVER_URL + "api/auth/secuelog.do";
        AUTHSETPOLICY_URL = LOGINSERVER_URL + "api/auth/setpolicy.do";
        CHECKUPDATE_URL = LOGINSERVER_URL + "api/update/checkupdate.do";
        FEEDBACKQUERYLIST_URL = LOGINSERVER_URL + "api/feedback/querylist.do";
        FEEDBACKCREATE_URL = LOGINSERVER_URL + "api/feedback/create.do";
        FEEDBACKSUMMARYQUEYRLIST_URL = LOGINSERVER_URL + "api/feedback/querysummarylist.do";
        NOTICEQUERYLIST_URL = LOGINSERVER_URL + "api/notice/querylist.do";
        // This path has no api/ segment, unlike the other login-server paths.
        QUERYWXQRLIST_URL = LOGINSERVER_URL + "wx/querywxqr.do";
        LOCATION_PROVINCES = LOGINSERVER_URL + "api/location/provinces.do";
        LOCATION_CITIES = LOGINSERVER_URL + "api/location/cities.do";
        LOCATION_LOCATIONS = LOGINSERVER_URL + "api/location/locations.do";
        REQUEST_ROOM = LOGINSERVER_URL + "api/auth/requstroom.do";
        IMSIGN_USER = "http://203.0.113.10:8080/sigcheck/api/auth/imsign.do";
        WXYX_QUERY = LOGINSERVER_URL + "api/wx/querybroadcastcount.do";
        WXYX_BROADCAST = LOGINSERVER_URL + "api/wx/broadcast.do";
        WXCS_QUERYUSERLIST = LOGINSERVER_URL + "api/wx/queryuserlist.do";
        WXCS_RERMARKUSER = LOGINSERVER_URL + "api/wx/remarkuser.do";
        WXCS_QUERYKFLIST = LOGINSERVER_URL + "api/wx/querykflist.do";
        WXCS_KF = LOGINSERVER_URL + "api/wx/kf.do";
        WXCS_MEDIA = LOGINSERVER_URL + "api/wx/media.do";
        WXCS_KFCOUNT = LOGINSERVER_URL + "api/wx/kfcountv2.do";
        WXCS_DELETECHAT = LOGINSERVER_URL + "api/wx/kfdelete.do";
        CUSTOMER_QR_CODE_GET = LOGINSERVER_URL + "api/wx/createwxbindcustomerqrcode.do";

    }

    /**
     * Assigned in initLoginServerUrl even though they are declared below it. Static fields are
     * visible throughout the class whatever their textual order.
     */
    public static String NOTICEQUERYLIST_URL;
    public static String QUERYWXQRLIST_URL;
    public static String FEEDBACKSUMMARYQUEYRLIST_URL;
    public static String FEEDBACKCREATE_URL;
    public static String FEEDBACKQUERYLIST_URL;

    public final static String ORDER_CREATEURL = "api/order/create.do";
    public final static String ORDER_QUERYLISTURL = "api/order/querylist.do";
    public final static String ORDER_UPDATEURL = "api/order/update.do";
    public final static String ORDER_DELETEURL = "api/order/delete.do";
    public final static String ORDER_OFFURL = "api/order/off.do";
    public static String qDeviceIMEI = "";

    /**
     * Resolves a relative action path to a full URL. For example, with SERVERURL set to a base
     * ending in a slash, the action "api/order/create.do" is appended unchanged. The result is
     * never null, but it points at a local host whenever no server is known.
     */
    public static String getUrl(String action) {
        // Lazy one-time adoption of the account's server URL. Each link in the chain is
        // null-checked, so this step is skipped until login has filled in an account with a
        // server.
        if (SERVERURL == null
                && MemCache.getDmAccount() != null
                && MemCache.getDmAccount().getServer() != null) {
            SERVERURL = MemCache.getDmAccount().getServer().getUrl();
        }
        // With no account server yet, a local-host base is used so the caller still receives a
        // well-formed URL rather than the string "null" followed by the action.
        if (SERVERURL == null) {
            return "http://127.0.0.1/" + action;
        }
        return SERVERURL + action;
    }

    /**
     * Picks the permission key from the current role: cashiers use "c_lued" and managers use
     * "m_lued". For any other role the key stays null, and the answer depends on how
     * RolePermission.isAuthorized treats a null key.
     */
    public static boolean getLookPermission() {
        Role role = MemCache.getRole();
        String lued = null;
        if (role == Role.CASHIER) {
            lued = "c_lued";
        } else if (role == Role.MANAGER) {
            lued = "m_lued";
        }
        return RolePermission.getInstance().isAuthorized(lued);
    }

    /**
     * Adds a request header named key only when objValueStr differs from obj's field of the same
     * name, so unchanged fields are not resent. The comparison is objValueStr.equals(fieldValue),
     * so types matter: an Integer 5 against a String "5" counts as changed and the header is sent.
     * A null objValueStr adds nothing. Any reflection failure, including a null obj, is printed
     * and swallowed.
     */
    public static void checkAndAdd(AsyncPostDialog asyncPostDialog, Object obj, Object objValueStr, String key) {
        try {
            Class<?> cl = obj.getClass();
            Object objKey = null;
            try {
                // getDeclaredField searches only obj's own class, not its superclasses. A field
                // inherited from a parent class is not found, objKey stays null, and any non-null
                // value is then sent as a change.
                Field fieldtmp = cl.getDeclaredField(key);
                fieldtmp.setAccessible(true);
                objKey = fieldtmp.get(obj);
            } catch (NoSuchFieldException noSuchFieldException) {
                // Fallback for a case mismatch between key and the field name. For example, key
                // "username" finds a field named userName. The first match wins. If nothing
                // matches, objKey remains null.
                for (Field field : cl.getDeclaredFields()) {
                    if (key.equalsIgnoreCase(field.getName())) {
                        field.setAccessible(true);
                        objKey = field.get(obj);
                        break;
                    }
                }
            }
            if (objValueStr == null) return;
            if (!objValueStr.equals(objKey)) {
                // The header value is the String.valueOf form of the new value, so numbers and
                // booleans are sent as their text.
                asyncPostDialog.setHeader(key, String.valueOf(objValueStr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convenience overload with no handler, so the fragment's list is refreshed on success and the
     * activity is closed after a reported failure.
     */
    public static void syncServiceList(final CommonListFragment commonListFragment, final boolean isManager, final int storeId) {
        syncServiceList(commonListFragment, isManager, storeId, null);
    }

    /**
     * A storeId of -1 fetches the full service list and stores it as the global list. Any other id
     * fetches that store's list and stores it under the id. With a handler, the loaded list goes
     * to the handler. Without one, the fragment refreshes itself and reads from PreferenceCache.
     */
    public static void syncServiceList(final CommonListFragment commonListFragment, final boolean isManager, final int storeId, final CommonListFragment.RefreshRequestHandler handler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(commonListFragment.getActivity(), null, "加载服务项目列表");
        String url = storeId != -1 ? SERVICE_QUERYLISTURL : SERVICE_QUERYLISTALLURL;
        // Sends the same page value of -1 that every list sync in this class sends.
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(url), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Service> response = null;

            // Reached only after handleResponse parsed a response, since response is dereferenced
            // without a null check. The cache write happens before the refresh so a fragment that
            // rereads PreferenceCache sees the new list.
            @Override
            public boolean onSuccess() {
                List<Service> serviceList = response.getItems();
                if (storeId == -1) {
                    PreferenceCache.saveServiceList(serviceList);
                } else {
                    PreferenceCache.saveStoreServices(storeId, serviceList);
                }
                if (handler == null) {
                    commonListFragment.refreshListView();
                } else {
                    handler.onRefreshRequest(serviceList);
                }
                return true;
            }

            // An empty-list code is not an error for managers: they get an empty list stored and
            // shown through onSuccess. Other roles get the message replaced by a prompt that asks
            // them to add service items first, which is then shown below before the activity
            // closes.
            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    if (isManager) {
                        response.setItems(new ArrayList<Service>());
                        onSuccess();
                        return true;
                    }
                    // response is known non-null here because isListEmptyCode returns false for
                    // null.
                    response.setResult("店内还没有服务项目,请添加好服务项目后再试");
                }

                // The finally block closes the activity whenever no handler was given, even when
                // the method returns false because there was no message to show.
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                } finally {
                    if (handler == null) {
                        commonListFragment.getActivity().back();
                    }
                }
                return true;
            }

            // handleResponse turns the raw reply into the code the dialog uses to choose success
            // or failure. A parse error or a null parse leaves response as it was (null on the
            // first call) and returns HANDLE_EXCEPTION. That is why onFail null-checks response.
            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------ServiceList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<Service>>() {
                    });
                    if (response != null) {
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
     * Response code that the sync callbacks treat as an empty result rather than as an error. It
     * reaches onFail, because it is not the success code, and each callback decides there what an
     * empty list means.
     */
    private static final int LIST_EMPTY_CODE = 9004;

    /**
     * Convenience overload: refresh the fragment on success and close the activity on a reported
     * failure.
     */
    public static void syncEmployeeList(final CommonListFragment commonListFragment) {
        syncEmployeeList(commonListFragment, null);
    }

    /**
     * Fetches all employees into PreferenceCache.saveEmployeeList, then refreshes the fragment or
     * passes the list to the handler.
     */
    public static void syncEmployeeList(final CommonListFragment commonListFragment, final CommonListFragment.RefreshRequestHandler handler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(commonListFragment.getActivity(), null, "加载员工列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(EMPLOYEE_QUERYLISTURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                List<Employee> employeeList = response.getItems();
                PreferenceCache.saveEmployeeList(employeeList);
                if (handler == null) {
                    commonListFragment.refreshListView();
                } else {
                    handler.onRefreshRequest(employeeList);
                }
                return true;
            }

            // On an empty-list code, the handler receives null rather than an empty list, nothing
            // is cached, and the activity stays open. Without a handler, an empty result does
            // nothing visible.
            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    if (handler != null) {
                        handler.onRefreshRequest(null);
                    }
                    return true;
                }

                // Same failure pattern as syncServiceList: prompt the server's message if there is
                // one, and close the activity afterwards when no handler was given.
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                } finally {
                    if (handler == null) {
                        commonListFragment.getActivity().back();
                    }
                }
                return true;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.e("ssemployee query response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<Employee>>() {
                    });
                    if (response != null) {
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
     * Returns the lowercase hex MD5 of the UTF-8 bytes: always 32 characters, two per byte. If MD5
     * or UTF-8 were unavailable, the input is returned unchanged instead of a digest. A null
     * passwd throws NullPointerException, which is not caught.
     */
    public static String getMD5passwd(String passwd) {
        String md5passwd;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] array = md.digest(passwd.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder(array.length * 2);

            for (byte b : array) {
                // Masking with 0xFF turns a signed byte such as -1 into 255. Values below 16 get a
                // leading zero, so byte 0x0A becomes "0a", not "a", and every byte keeps two hex
                // digits.
                int v = b & 0xFF;
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }

            md5passwd = sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            md5passwd = passwd;
        }

        return md5passwd;
    }

    /**
     * Shared numeric validator. It runs the base InputValidator checks first and returns their
     * message if there is one. It then allows at most two decimals and only unsigned plain
     * numbers. Each rejection both toasts and returns the message. A null result means the input
     * is valid.
     */
    private static final InputValidator numberInputValidator = new InputValidator(1, 7, false) {
        @Override
        public String isValid(String inputFixed) {
            String str = super.isValid(inputFixed);
            if (!Fusion.isEmpty(str)) {
                return str;
            }

            int i;
            // Counts the characters from the dot to the end. "12.34" gives 5 - 2 = 3 and passes;
            // "12.345" gives 6 - 2 = 4 and is rejected. Only the first dot is considered here; a
            // second dot is caught by the pattern below.
            if ((i = inputFixed.indexOf('.')) != -1 && (inputFixed.length() - i > 3)) {// 小数点后2位
                str = "数字只能精确到小数点后两位";
                SingtonSettings.toastShow(DmBTSPPApplication.getContext(), str);
                return str;
            }

            // Accepts digits alone or digits, a dot and digits. So "12." and ".5" fail, and so do
            // signs and exponents such as "-1" or "1e3".
            if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(inputFixed).matches()) {
                str = "输入数字格式不正确，请检查";
                SingtonSettings.toastShow(DmBTSPPApplication.getContext(), str);
                return str;
            }

            return null;
        }
    };

    public static InputValidator getNumberInputValidator() {
        return numberInputValidator;
    }

    private static final InputValidator phoneInputValidator = new InputValidator(6, 18, false);

    public static InputValidator getPhoneInputValidator() {
        return phoneInputValidator;
    }

    /**
     * Null-safe: a missing or unparsed response is never treated as the empty-list code.
     */
    public static boolean isListEmptyCode(ApiResponse response) {
        return response != null
                && response.getCode() == LIST_EMPTY_CODE;
    }

    /**
     * Accepts 11 characters starting with '1', or 10 characters starting with "09". Other
     * characters are not checked, and a null argument throws NullPointerException.
     */
    public static boolean phoneNumIsOk(String phoneNo) {
        if (phoneNo.length() == 11) {
            return phoneNo.charAt(0) == '1';

        } else if (phoneNo.length() == 10) {
            return phoneNo.substring(0, 2).equals("09");
        }
        return false;
    }

    /**
     * Date-picker shortcuts. Missing options default to false and the calendar defaults to now.
     */
    public static void startDateSelect(ListTouchFormActivity mActivity, int requestCode, boolean optionMonth) {
        startDateSelect(mActivity, requestCode, optionMonth, false);
    }

    public static void startDateSelect(ListTouchFormActivity mActivity, int requestCode, boolean optionMonth, boolean optionNext) {
        startDateSelect(mActivity, requestCode, optionMonth, optionNext, null);
    }

    /**
     * Launches TimePickerSelector with the starting date split into extras. KEY_ENABLE_DEFAULT is
     * added only when a calendar is supplied, so the picker can tell a caller's preset from the
     * current date. The result returns to the activity's onActivityResult under requestCode.
     */
    public static void startDateSelect(ListTouchFormActivity mActivity, int requestCode, boolean optionMonth, boolean optionNext, Calendar selectClendar) {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);
        Calendar calendar;
        if (selectClendar == null) {
            calendar = Calendar.getInstance();
        } else {
            intent.putExtra("KEY_ENABLE_DEFAULT", true);
            calendar = selectClendar;
        }
        intent.putExtra("KEY_OPTION_TYPE", optionMonth ? TimePickerSelector.SELECTOR_TYPE_MONTH : TimePickerSelector.SELECTOR_TYPE_DAY);
        intent.putExtra("KEY_OPTION_NEXT", optionNext);
        intent.putExtra("KEY_CUR_YEAR", calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so March (2) is sent as 3. Year and day need no
        // adjustment.
        intent.putExtra("KEY_CUR_MONTH", calendar.get(Calendar.MONTH) + 1);
        intent.putExtra("KEY_CUR_DAY", calendar.get(Calendar.DAY_OF_MONTH));
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Time-picker shortcuts. optionNext defaults to false and the time defaults to now.
     */
    public static void timeSelect(ListTouchFormActivity mActivity, int requestCode) {
        timeSelect(mActivity, requestCode, false);
    }

    public static void timeSelect(ListTouchFormActivity mActivity, int requestCode, boolean optionNext) {
        timeSelect(mActivity, requestCode, optionNext, null);
    }

    public static void timeSelect(ListTouchFormActivity mActivity, int requestCode, boolean optionNext, Calendar selectCalendar) {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);

        Calendar calendar;
        if (selectCalendar == null) {
            calendar = Calendar.getInstance();
        } else {
            intent.putExtra("KEY_ENABLE_DEFAULT", true);
            calendar = selectCalendar;
        }

        // the hour and minute picker
        intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_SEC);
        intent.putExtra("KEY_OPTION_NEXT", optionNext);
        // HOUR_OF_DAY gives 0 to 23, so 2 PM is sent as 14, not 2.
        intent.putExtra("KEY_CUR_HOUR", calendar.get(Calendar.HOUR_OF_DAY));
        intent.putExtra("KEY_CUR_MINUTE", calendar.get(Calendar.MINUTE));
        intent.putExtra("KEY_CUR_SEC", calendar.get(Calendar.SECOND));
        mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Overload that fixes optionMonth to false.
     */
    public static void startSimpleTimeInputActivity(Activity activity, int requestCode, boolean optionRange, boolean optionTime, boolean optionNext, Calendar selectCalendar) {
        startSimpleTimeInputActivity(activity, requestCode, optionRange, optionTime, optionNext, false, selectCalendar);
    }

    /**
     * Sends the preset as a compact string: "HHmm" when optionTime is true, otherwise "yyyyMMdd".
     * A time of 9:05 is sent as "0905". A null calendar sends an empty string rather than omitting
     * the extra.
     */
    public static void startSimpleTimeInputActivity(Activity activity, int requestCode, boolean optionRange, boolean optionTime, boolean optionNext, boolean optionMonth, Calendar selectCalendar) {
        Intent intent = new Intent(activity, SimpleTimeInputActivity.class);
        SimpleDateFormat sdf = new SimpleDateFormat(optionTime ? "HHmm" : "yyyyMMdd");
        intent.putExtra("OPTION_KEY_CONTENT", selectCalendar == null ? "" : sdf.format(selectCalendar.getTime()));
        intent.putExtra("OPTION_KEY_TIME", optionTime);
        intent.putExtra("OPTION_KEY_RANGE", optionRange);
        intent.putExtra("OPTION_KEY_MONTH", optionMonth);
        intent.putExtra("OPTION_KEY_NEXT", optionNext);

        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Chooses the sending path. Method 2 uses SmsLinkageTaskDialog with every item, and method 3
     * sends only items[0] through sendSmsByCloud. Any other method, or any method when
     * PreferenceCache.sendSmsBySystem returns true, goes to SmsSendByLocateTaskDialog with the
     * method passed on. Method 3 with no items throws ArrayIndexOutOfBoundsException.
     */
    public static void sendSms(final CommonListActivity mActivity, int sendmethod, CommonListFragment.RefreshRequestHandler smsSendHandler, SendSmsItem... items) {
        boolean forceCloudSend = PreferenceCache.sendSmsBySystem(mActivity);
        if (!forceCloudSend && sendmethod == 2) {
            //短信联动
            new SmsLinkageTaskDialog(mActivity, null, "联机发送短信").open(smsSendHandler, items);
        } else if (!forceCloudSend && sendmethod == 3) {
            //云服务器发送
            sendSmsByCloud(mActivity, items[0]);
        } else {
            //手机发送
            new SmsSendByLocateTaskDialog(mActivity, null, "发送短信").open(sendmethod, smsSendHandler, items);
        }
    }

    /**
     * Builds one request for the whole recipient list. The headers are the content, the
     * comma-joined numbers, an optional prefix, and the expected message count. The phone numbers
     * are filtered first.
     */
    public static void sendSmsByCloud(final CommonListActivity mActivity, SendSmsItem item) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "云服务群发短信");

        int times = 0;
        StringBuilder availMobiles = new StringBuilder();
        // Skips null, invalid and repeated numbers. Every kept number is exactly 11 characters and
        // the numbers are separated by commas, so contains matches only an identical number
        // already added. times ends as the count of unique valid numbers.
        for (String str : item.getPhoneNumber()) {
            if (str == null // 空号码
                    || !IsValidCellPhoneNumber(str) // 非法手机号码
                    || availMobiles.toString().contains(str)) { // 去掉重复号码
                continue;
            }
            if (availMobiles.length() == 0) {
                availMobiles.append(str);
            } else {
                availMobiles.append(",").append(str);
            }
            times++;
        }
        // The billing length is the content length plus 12. For example, 60 characters gives 72,
        // and GetSmsNmber returns 2 segments. With 3 recipients, the number header becomes 3 * 2 =
        // 6.
        int smsNumber = GetSmsNmber(item.getContent().length() + 12); // 短信长度
        dialog.setHeader("content", item.getContent());
        dialog.setHeader("mobile", availMobiles.toString());
        dialog.setHeader("number", String.valueOf(times * smsNumber));
        if (!Fusion.isEmpty(item.getPrefix())) {
            dialog.setHeader("prefix", item.getPrefix());
        }

        dialog.request(getUrl(MMCUtil.CUSTOMER_SENDBROADCAST), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<SMSLog> response = null;

            @Override
            public boolean onSuccess() {
                // A success callback still checks for RC_OK. Only then does it show the notice and
                // step back twice, leaving both the send screen and the screen beneath it. Other
                // codes return true silently.
                if (response.getCode() == IResponseCode.RC_OK) {
                    ConfirmDialog.open(mActivity, "本次短信提交成功，短信内容会在运营商审核通过后发送！", "", result -> {
                    });
                    mActivity.back();
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // With no message, the screen goes back at once. With a message, it goes back only
                // after the user closes the dialog. The finally block logs the failure in both
                // cases.
                try {
                    if (response == null || response.getResult() == null) {
                        mActivity.back();
                        return false;
                    }
                    ConfirmDialog.open(mActivity, response.getResult(), "", result -> mActivity.back());
                } finally {
                    Log.d("send sms by cloud fail");
                }
                return true;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    response = JSON.parseObject(responseString, new TypeReference<DataResponse<SMSLog>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    //获取时间
    public static String dateFormat() {
        // Creates a fresh formatter on every call, so it never shares state with the static
        // formatters below. The output is month/day/year with a 24-hour time.
        Date date = new Date();
        String str = "MM/dd/yyyy HH:mm:ss";
        SimpleDateFormat sdf1 = new SimpleDateFormat(str);
        return sdf1.format(date);
    }

    /**
     * Returns null for a null date instead of throwing.
     */
    public static String getCommonDateFormat(Date timeDate) {
        if (timeDate != null) {
            String date = COMMON_DATAFORMAT.format(timeDate);
            return date;
        }

        return null;
    }

    /**
     * Uses "#.##", which drops trailing zeros and rounds to two decimals with no grouping. So 2.0f
     * gives "2", 3.456f gives "3.46", and 1234.5f gives "1234.5". Zero returns null so callers can
     * leave the field blank. The decimal separator follows the default locale.
     */
    public static String getFloatStr(float f) {
        return f == 0 ? null : MessageFormat.format("{0,number,#.##}", f);
    }

    /**
     * Same formatting as getFloatStr, but zero is returned as "0" instead of null.
     */
    public static String getFloatToStr(float f) {
        return MessageFormat.format("{0,number,#.##}", f);
    }

    public static void syncCustomerGrades(final CommonListFragment commonListFragment) {
        syncCustomerGrades(commonListFragment, null);
    }

    /**
     * Loads card grades into PreferenceCache.saveCustomerGradeList. The handler, when given,
     * receives the list; otherwise the fragment refreshes. There is no empty-list special case, so
     * an empty code is reported like any failure. The finally block closes the activity after
     * every failure, even when the return is false.
     */
    public static void syncCustomerGrades(final CommonListFragment commonListFragment, final CommonListFragment.RefreshRequestHandler handler) {
        final CommonListActivity mActivity = commonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载会员卡类型列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(CUSTOMERGRADE_QUERYLISTURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<CustomerGrade> response = null;

            @Override
            public boolean onSuccess() {
                List<CustomerGrade> customerGradeList = response.getItems();
                PreferenceCache.saveCustomerGradeList(customerGradeList);
                if (handler != null) {
                    handler.onRefreshRequest(customerGradeList);
                } else {
                    commonListFragment.refreshListView();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------CustomerGrades response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<CustomerGrade>>() {
                    });
                    if (response != null) {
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
     * Delegates the request to AsyncMemCacheUtils.syncBossOptions and only decides what happens
     * afterwards. Without a handler, the fragment refreshes on success and the activity closes on
     * failure. With a handler, it is called with null on success and nothing happens on failure.
     */
    public static void syncStoreOptions(final CommonListFragment commonListFragment, final CommonListFragment.RefreshRequestHandler handler) {
        final CommonListActivity activity = commonListFragment.getActivity();
        AsyncMemCacheUtils.syncBossOptions(activity, new AsyncMemCacheUtils.AsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... result) {
                if (handler == null) {
                    commonListFragment.refreshListView();
                } else {
                    handler.onRefreshRequest(null);
                }
            }

            @Override
            public void asyncFailed(Object... result) {
                if (handler == null) {
                    activity.back();
                }
            }
        });
    }

    /**
     * Overloads that default bNeedTTS to true and, in the shorter form, the handler to null.
     */
    public static void changeStoreOption(final CommonListFragment commonListFragment, final String promt, final StoreOption storeOption, final CommonListFragment.RefreshRequestHandler handler) {
        changeStoreOption(commonListFragment, promt, storeOption, handler, true);
    }

    public static void changeStoreOption(final CommonListFragment commonListFragment, final String promt, final StoreOption storeOption) {
        changeStoreOption(commonListFragment, promt, storeOption, null);
    }

    /**
     * Posts the option as JSON to STORE_SETOPTIONURL. Only success handling is supplied here;
     * failure and parsing come from ApiResponseIAsyncPostTask. After success, the local cache is
     * updated before anything else, so that whatever the list rebuild and the HomeActivity
     * notification read from PreferenceCache already holds the new value.
     */
    public static void changeStoreOption(final CommonListFragment commonListFragment, final String promt, final StoreOption storeOption, final CommonListFragment.RefreshRequestHandler handler, final boolean bNeedTTS) {
        CommonListActivity mActivity = commonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, promt);
        dialog.setHeader("option", storeOption.toJSONString());
        dialog.request(getUrl(STORE_SETOPTIONURL), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                AsyncMemCacheUtils.writeDebugLog("配置修改成");
                if (bNeedTTS) {
                    syncForcePrompt(promt + "成功");
                }
                PreferenceCache.changeStoreOption(storeOption);
                // Rebuilds the list in place: the current model is cleared, refilled through
                // fillListView, then redrawn with refreshModel. Clearing first keeps old rows from
                // being duplicated by the refill.
                List<ListItem> listModel = commonListFragment.getListModel();
                listModel.clear();
                commonListFragment.fillListView(listModel);
                commonListFragment.refreshModel();
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
                HomeActivity.notifyStoreOptionChange();

                return true;
            }
        });
    }


    /**
     * Overload without a handler: refresh on success, close the activity on failure.
     */
    public static void syncStoreOption(final CommonListFragment mCommonListFragment) {
        syncStoreOption(mCommonListFragment, null);
    }

    /**
     * Like syncStoreOptions, but delegates to AsyncMemCacheUtils.syncStoreOption. If the first
     * callback result is a non-blank String, it is shown in a ConfirmDialog after the refresh.
     * Other result types are ignored.
     */
    public static void syncStoreOption(final CommonListFragment mCommonListFragment, final CommonListFragment.RefreshRequestHandler handler) {
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        AsyncMemCacheUtils.syncStoreOption(mActivity, new AsyncMemCacheUtils.AsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... result) {
                if (handler == null) {
                    mCommonListFragment.refreshListView();
                } else {
                    handler.onRefreshRequest(null);
                }
                if (result != null && result.length > 0) {
                    Object obj = result[0];
                    if (obj instanceof String) {
                        String callBackPromt = (String) obj;
                        if (!callBackPromt.trim().isEmpty()) {
                            ConfirmDialog.open(mActivity, callBackPromt, null);
                        }
                    }
                }
            }

            @Override
            public void asyncFailed(Object... result) {
                if (handler == null) {
                    mActivity.back();
                }
            }
        });
    }

    /**
     * Loads service prices for one grade and stores them under that grade id. handler is called
     * without a null check, so it must be non-null. On failure, the server's message is prompted
     * and the activity stays open.
     */
    public static void syncServicePrice(final CommonListActivity mActivity, final int gradeId, final CommonListFragment.RefreshRequestHandler handler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取服务价格列表");
        dialog.setHeader("id", String.valueOf(gradeId));
        dialog.request(getUrl(CUSTOMERGRADE_QUERYPRICESURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<ServicePrice> response = null;

            @Override
            public boolean onSuccess() {
                List<ServicePrice> servicePriceList = response.getItems();
                PreferenceCache.saveServicePrices(gradeId, servicePriceList);
                handler.onRefreshRequest(servicePriceList);
                return true;
            }

            @Override
            public boolean onFail() {
                if (response == null || response.getResult() == null) {
                    return false;
                }
                syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<ServicePrice>>() {
                    });
                    if (response != null) {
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
     * handler is required, because it is called without a null check. fromTitleManager picks the
     * failure behaviour. From the title manager screen, an error closes the activity. From
     * anywhere else, the handler is called with null so the caller can continue without titles.
     */
    public static void syncTitle(final CommonListActivity mActivity, final boolean fromTitleManager, final CommonListFragment.RefreshRequestHandler handler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载员工职位列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(TITLE_QUERYLISTURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Title> response = null;

            @Override
            public boolean onSuccess() {
                List<Title> titleList = response.getItems();
                PreferenceCache.saveTitleList(titleList);
                handler.onRefreshRequest(titleList);
                return true;
            }

            @Override
            public boolean onFail() {
                // An empty list is not prompted. Outside the title manager, the handler gets null.
                // Inside it, nothing happens and the screen stays open, showing no titles.
                if (isListEmptyCode(response)) {
                    if (!fromTitleManager) {
                        handler.onRefreshRequest(null);
                    }
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    if (!fromTitleManager) {
                        handler.onRefreshRequest(null);
                    } else {
                        mActivity.back();
                    }
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("employee query response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<Title>>() {
                    });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    public static void syncChargeActivitys(final CommonListFragment mCommonListFragment) {
        syncChargeActivitys(mCommonListFragment, null);
    }

    /**
     * Requests charge activities ordered by the "priority" field, with OrderPair's second value 0
     * serialized into the "order" header. On success, the list is cached and passed to the handler
     * when one is given. The fragment is refreshed in every case, unlike most syncs, which refresh
     * only when there is no handler.
     */
    public static void syncChargeActivitys(final CommonListFragment mCommonListFragment, final CommonListFragment.RefreshRequestHandler handler) {
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载充值活动列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.setHeader("order", JSON.toJSONString(new OrderPair("priority", 0)));
        dialog.request(MMCUtil.getUrl(CHARGEACTIVITY_QUERYLISTURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<ChargeActivity> response = null;

            @Override
            public boolean onSuccess() {
                List<ChargeActivity> chargeActivityList = response.getItems();
                PreferenceCache.saveChargeActivityList(chargeActivityList);
                if (handler != null) {
                    handler.onRefreshRequest(chargeActivityList);
                }
                mCommonListFragment.refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // An empty result hands the handler a new empty list, not null, and refreshes the
                // fragment. The cached list is not overwritten in this case.
                if (isListEmptyCode(response)) {
                    if (handler != null) {
                        handler.onRefreshRequest(new ArrayList<ChargeActivity>());
                    }
                    mCommonListFragment.refreshListView();
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------ChargeActivityList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<ChargeActivity>>() {
                    });
                    if (response != null) {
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
     * Fetches one customer by id. A found customer goes to the handler only; the fragment is never
     * refreshed here. An empty-list code returns quietly without calling the handler, and other
     * failures prompt and close the activity.
     */
    public static void getCustomerInfoById(final CommonListFragment mCommonListFragment, final int customerId, final CommonListFragment.RefreshRequestHandler handler) {
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取会员信息");
        dialog.setHeader("id", String.valueOf(customerId));
        dialog.request(getUrl(CUSTOMER_QUERY), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<Customer> response = null;

            @Override
            public boolean onSuccess() {
                Customer customerInfo = response.getObject();
                if (handler != null) {
                    handler.onRefreshRequest(customerInfo);
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------getCustomerInfoById response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<DataResponse<Customer>>() {
                    });
                    if (response != null) {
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
     * Adds four device headers: the MAC and IMEI reported by DeviceFeature, the build model, and
     * the SDK level as decimal text.
     */
    public static void addDeviceInfoHeaders(Context mActivity, AsyncPostDialog dialog) {
        dialog.setHeader("mac", DeviceFeature.getMAC(mActivity));
        dialog.setHeader("imei", DeviceFeature.getIMEI(mActivity));
        dialog.setHeader("model", Build.MODEL);
        dialog.setHeader("api", String.valueOf(Build.VERSION.SDK_INT));
    }

    /**
     * Returns the per-boss image path in the app's private "wxqr" directory. For example, boss id
     * 42 gives "42.jpg". getDir creates the directory if needed, but the image file itself is not
     * created or checked here.
     */
    public static File getWxqr(Context mActivity) {
        int id = MemCache.getBossId();
        File imageDir = mActivity.getDir("wxqr", Context.MODE_PRIVATE);
        File imageName = new File(imageDir, id + ".jpg");

        return imageName;
    }

    /**
     * Passes the full text, markers included, to Fusion.syncForceTTS. It then strips every "[n" +
     * digit + "]" marker before the toast. For example, "Paid[n1] ok" is spoken as given and shown
     * as "Paid ok". Empty or null text does nothing.
     */
    public static void syncForcePrompt(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Fusion.syncForceTTS(text);
        text = text.replaceAll("\\[n\\d\\]", "");
        SingtonSettings.toastShow(DmBTSPPApplication.getContext(), text);
    }

    /**
     * Same as syncForcePrompt except that it passes the text to Fusion.syncTTS instead of
     * syncForceTTS.
     */
    public static void syncPrompt(String text) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Fusion.syncTTS(text);
        text = text.replaceAll("\\[n\\d\\]", "");
        SingtonSettings.toastShow(DmBTSPPApplication.getContext(), text);
    }

    /**
     * Checks only the length: any 11 characters return true, digits or not. Empty and null return
     * false.
     */
    public static boolean isTelNumber(String editextString) {

        if (TextUtils.isEmpty(editextString)) {
            return false;
        }
        char chars[] = editextString.toCharArray();
        if (chars.length == 11) {
            return true;
        } else {
            return false;
        }

    }

    public static void syncPayMentList(final CommonListActivity mActivity, final CommonListFragment.RefreshRequestHandler handler) {
        syncPayMentList(mActivity, handler, null);
    }

    /**
     * On success, the payment list is cached, and the handler receives null rather than the list.
     * On an empty code, an empty list is cached and the handler is called the same way. Any other
     * failure calls failHandler first, then prompts, then always closes the activity.
     */
    public static void syncPayMentList(final CommonListActivity mActivity, final CommonListFragment.RefreshRequestHandler handler, final CommonListFragment.RefreshRequestHandler failHandler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载支付方式列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(PAYTYPE_QUERYLISTURL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Payment> response = null;

            @Override
            public boolean onSuccess() {
                List<Payment> paymentList = response.getItems();
                PreferenceCache.savePaymentList(paymentList);
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    PreferenceCache.savePaymentList(new ArrayList<Payment>());
                    if (handler != null) {
                        handler.onRefreshRequest(null);
                    }
                    return true;
                }
                if (failHandler != null) {
                    failHandler.onRefreshRequest(null);
                }

                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------PaymentList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<Payment>>() {
                    });
                    if (response != null) {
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
     * 加载所有商品列表
     *
     * @param mCommonListFragment 不可为null
     */
    public static void syncAllCommodityList(final CommonListFragment mCommonListFragment) {
        // Delegates with no handler; the list is only cached.
        syncAllCommodityList(mCommonListFragment, null);
    }

    /**
     * 加载所有商品列表
     *
     * @param mCommonListFragment 不可为null
     * @param refHandler          可为null
     */
    public static void syncAllCommodityList(final CommonListFragment mCommonListFragment, final CommonListFragment.RefreshRequestHandler refHandler) {
        // Unwraps the fragment's activity; the fragment itself is not refreshed by this path.
        syncAllCommodityList(mCommonListFragment.getActivity(), refHandler);
    }

    /**
     * 加载所有商品列表
     *
     * @param refHandler 可为null
     */
    public static void syncAllCommodityList(final Activity activity, final CommonListFragment.RefreshRequestHandler refHandler) {
        // Caches every good through PreferenceCache.setSupplyGoods. Unlike the fragment-based
        // syncs, no failure path closes the activity. An empty-list code returns quietly and
        // leaves the cache untouched.
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "获取商品列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(GOOD_QUERYLISTALL), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SupplyGood> response = null;

            @Override
            public boolean onSuccess() {
                List<SupplyGood> supplygoods = response.getItems();
                PreferenceCache.setSupplyGoods(supplygoods);
                if (refHandler != null) {
                    refHandler.onRefreshRequest(supplygoods);
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    return true;
                }

                if (response == null || response.getResult() == null) {
                    return false;
                }
                syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------syncCommodityList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<SupplyGood>>() {
                    });
                    if (response != null) {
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
     * 获取指定商品信息
     *
     * @param mCommonListFragment 不可为null
     */
    public static void syncCommodityPriceById(final CommonListFragment mCommonListFragment, int supplyGoodId) {
        // Overload without a handler: success refreshes the fragment.
        syncCommodityPriceById(mCommonListFragment, supplyGoodId, null);
    }

    /**
     * 获取指定商品信息
     *
     * @param mCommonListFragment 不可为null
     * @param refHandler          可为null
     */
    public static void syncCommodityPriceById(final CommonListFragment mCommonListFragment, int supplyGoodId, final CommonListFragment.RefreshRequestHandler refHandler) {
        // The loaded prices are not cached; they go only to refHandler, or the fragment refreshes
        // instead. An empty result is silent and calls nothing. Other failures prompt and close
        // the activity.
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品信息");
        dialog.setHeader("id", String.valueOf(supplyGoodId));
        dialog.request(getUrl(GOOD_QUERYPRICE), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SupplyGoodPrice> response = null;

            @Override
            public boolean onSuccess() {
                if (refHandler != null) {
                    refHandler.onRefreshRequest(response.getItems());
                } else {
                    mCommonListFragment.refreshListView();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------syncCommodityPriceById response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<SupplyGoodPrice>>() {
                    });
                    if (response != null) {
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
     * 加载当前门店的商品列表
     *
     * @param mCommonListFragment 不可为null
     */
    public static void syncCommodityList(final CommonListFragment mCommonListFragment) {
        // Overload without a handler.
        syncCommodityList(mCommonListFragment, null);
    }

    /**
     * 加载当前门店的商品列表
     *
     * @param mCommonListFragment 不可为null
     * @param refHandler          可为null
     */
    public static void syncCommodityList(final CommonListFragment mCommonListFragment, final CommonListFragment.RefreshRequestHandler refHandler) {
        // Stores the list in the per-store goods map under the current store id read at success
        // time. The handler receives null rather than the list.
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品列表");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(GOOD_QUERYLIST), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SupplyGood> response = null;

            @Override
            public boolean onSuccess() {
                List<SupplyGood> supplygoodList = response.getItems();
                int storeId = PreferenceCache.getCurrentStoreId(mActivity.getBaseContext());
                PreferenceCache.getStoresupplygoods().put(storeId, supplygoodList);
                if (refHandler != null) {
                    refHandler.onRefreshRequest(null);
                } else {
                    mCommonListFragment.refreshListView();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // The empty-list code replaces the server's text with a "no goods found" message,
                // so the user is always told. The activity stays open after any failure here.
                if (isListEmptyCode(response)) {
                    response.setResult("没有找到任何商品");
                }

                if (response == null || response.getResult() == null) {
                    return false;
                }
                syncForcePrompt(response.getResult());
                return true;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------syncCommodityList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<SupplyGood>>() {
                    });
                    if (response != null) {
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
     * Overload without a handler.
     */
    public static void syncCommodityExpenseList(final CommonListFragment mCommonListFragment) {
        syncCommodityExpenseList(mCommonListFragment, null);
    }

    /**
     * Expense status items go to refHandler or trigger a refresh; nothing is cached. On an
     * empty-list code, the handler receives whatever items the empty response carried, which may
     * be null, and the activity stays open.
     */
    public static void syncCommodityExpenseList(final CommonListFragment mCommonListFragment, final CommonListFragment.RefreshRequestHandler refHandler) {
        final CommonListActivity mActivity = mCommonListFragment.getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品详细信息");
        dialog.setHeader("page", String.valueOf(-1));
        dialog.request(getUrl(EXPENSE_QUERYSTATUS), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SupplyExpense> response = null;

            @Override
            public boolean onSuccess() {
                List<SupplyExpense> supplyExpenseList = response.getItems();
                if (refHandler != null) {
                    refHandler.onRefreshRequest(supplyExpenseList);
                } else {
                    mCommonListFragment.refreshListView();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (isListEmptyCode(response)) {
                    if (refHandler != null) {
                        refHandler.onRefreshRequest(response.getItems());
                    }
                    return true;
                }
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    }
                    syncForcePrompt(response.getResult());
                    return true;
                } finally {
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d("----------syncCommodityList response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<SupplyExpense>>() {
                    });
                    if (response != null) {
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
     * 商品价格列表
     *
     * @param mActivity 不可为null
     * @param handler   可为null
     */
    public static void syncGoodPrice(final CommonListActivity mActivity, final int gradeId, final CommonListFragment.RefreshRequestHandler handler) {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "获取商品价格列表");
        dialog.setHeader("id", String.valueOf(gradeId));
        dialog.resetNet();
        dialog.request(getUrl(GRADE_QUERYGOODPRICE), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<SupplyGoodPrice> response = null;

            @Override
            public boolean onSuccess() {
                List<SupplyGoodPrice> gradeGoodPrices = response.getItems();
                PreferenceCache.saveSupplygoodprices(gradeId, gradeGoodPrices);
                if (handler != null) {
                    handler.onRefreshRequest(gradeGoodPrices);
                }
                return true;
            }

            // Every failure, including an unparsed reply, stores an empty price list for the grade
            // and hands the handler an empty list. Callers therefore always get a usable list. The
            // return is true only when there is a server message, leaving other cases to the
            // dialog's default handling.
            @Override
            public boolean onFail() {
                if (handler != null) {
                    handler.onRefreshRequest(new ArrayList<SupplyGoodPrice>());
                }
                PreferenceCache.saveSupplygoodprices(gradeId, new ArrayList<SupplyGoodPrice>());
                return response != null && response.getResult() != null;
            }

            @Override
            public int handleResponse(String responseString) {
                try {
                    Log.d(" queryprices response:" + responseString);
                    response = JSON.parseObject(responseString, new TypeReference<QueryResponse<SupplyGoodPrice>>() {
                    });
                    if (response != null) {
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
     * 判断付款方式是否是会员消费
     */
    public static boolean isVIPConsume(int payTypeId) {
        // True for the VIP and POINTS payment ids only.
        return payTypeId == PaymentType.VIP.getId() || payTypeId == PaymentType.POINTS.getId();
    }

    /**
     * Finds this app's process by comparing process names with the package name. It returns true
     * only when that process has foreground importance. If no process matches, the result is
     * false.
     */
    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
            if (runningAppProcessInfo.processName.equals(context.getPackageName())) {
                return runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Increments the trailing number in a string while keeping the prefix. "AB12" gives "AB13",
     * "129" gives "130", "A99" gives "A100" and "999" gives "1000". With no trailing digit, 1 is
     * appended: "AB" gives "AB1". Null or empty gives "".
     */
    public static String StringAddOne(String s) {
        if (s == null) {
            return "";
        }
        int len = s.length();
        if (len <= 0) {
            return "";
        }

        int idx = len - 1;
        // Walks left past trailing '9's to the last non-9 character, stopping at index 0. For
        // "A19", idx moves from 2 ('9') to 1 ('1') and stops, so "19" becomes the right part.
        while (idx > 0) {
            char ch = s.charAt(idx);
            if (ch != '9')
                break;
            idx--;
        }
        // If the stop character is not a digit, such as 'A' in "A99", the split moves one to the
        // right so the prefix keeps it and only "99" is parsed.
        if (!Character.isDigit(s.charAt(idx))) {
            idx++;
        }

        String strLeft = s.substring(0, idx);
        String strRight = s.substring(idx);
        int iRight = 0;
        // A non-numeric or too-large right part parses as 0, so the result gets 1. For example,
        // "AB" gives "AB1", and "9999999999" overflows int and gives "1".
        try {
            iRight = Integer.parseInt(strRight);
        } catch (NumberFormatException ignored) {
        }
        iRight++;
        return strLeft + iRight;
    }

    /**
     * Requires 11 characters starting with '1'. It rejects strings that are all digits with '0',
     * '1' or '2' as the second digit. Only that pattern is rejected, so other 11-character strings
     * starting with '1' pass, including ones with non-digits. A null argument throws
     * NullPointerException.
     */
    public static boolean IsValidCellPhoneNumber(String strPhone) {
        if (strPhone.length() != 11)
            return false;

        if (strPhone.charAt(0) != '1')
            return false;

        if (strPhone.trim().matches("1[012]\\d{9}"))
            return false;

        return true;
    }

    /**
     * Up to 70 characters count as one message. Beyond that, each message holds 67 characters,
     * rounded up. So 70 gives 1, 71 gives 2, 134 gives 2 and 135 gives 3. Zero or negative lengths
     * also give 1.
     */
    public static int GetSmsNmber(int textLength) {
        int smsNum = 1;
        if (textLength <= 70) {
            smsNum = 1;
        } else {
            smsNum = textLength / 67;
            if ((textLength % 67) > 0) {
                smsNum++;
            }
        }
        return smsNum;
    }

    /**
     * Returns free external-storage space in whole megabytes, with integer division discarding the
     * remainder. For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes,
     * which is 3906 MB. The product is computed in long, so large volumes do not overflow.
     */
    public static long getAvailaleSize() {
        File path = Environment.getExternalStorageDirectory(); // 取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize / 1024 / 1024;
    }

    /**
     * Shared single-field formatters used by formatResTime to compare calendar parts of two dates.
     */
    private static final SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
    private static final SimpleDateFormat sdf_month = new SimpleDateFormat("MM");
    private static final SimpleDateFormat sdf_day = new SimpleDateFormat("dd");

    /**
     * Picks the shortest label that is unambiguous relative to now. Today's date gets "今天" plus
     * the time, the same year gets month and day plus the time, and other years get the full date.
     * A null setDate throws NullPointerException.
     */
    public static String formatResTime(Date setDate) {
        Date nowDate = new java.util.Date();

        String nowYear = sdf_year.format(nowDate);
        String nowMonth = sdf_month.format(nowDate);
        String nowDay = sdf_day.format(nowDate);

        String nowHourMinuteSecond = "";
        if (nowYear.equals(sdf_year.format(setDate))) {
            // Month and day are compared as separate strings, and only after the year has matched.
            // A date from the same day of a different year therefore still takes the full-date
            // branch.
            if (nowMonth.equals(sdf_month.format(setDate)) && nowDay.equals(sdf_day.format(setDate))) {
                String str = "今天 HH:mm:ss";
                SimpleDateFormat sdf1 = new SimpleDateFormat(str);
                nowHourMinuteSecond = sdf1.format(setDate);
            } else {
                String str = "MM月dd日 HH:mm:ss";
                SimpleDateFormat sdf1 = new SimpleDateFormat(str);
                nowHourMinuteSecond = sdf1.format(setDate);
            }
        } else {
            String str = "yyyy年MM月dd日 HH:mm:ss";
            SimpleDateFormat sdf1 = new SimpleDateFormat(str);
            nowHourMinuteSecond = sdf1.format(setDate);
        }
        return nowHourMinuteSecond;
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only mounts and other
     * states return false.
     */
    public static boolean isExistExternalStore() {
        String ex = android.os.Environment.getExternalStorageState();
        if (ex.equals(android.os.Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    /**
     * Digest instance created on first use by md5 and then reused. digest() resets it after each
     * hash, so consecutive calls do not mix inputs.
     */
    private static MessageDigest md = null;

    /**
     * Returns uppercase hex from the platform default charset's bytes. getMD5passwd uses UTF-8 and
     * lowercase, so the two can differ for the same input. If MD5 is unavailable, the result is an
     * empty string.
     */
    public static String md5(final String source) {
        if (md == null) {
            try {
                md = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        if (md != null) {
            md.update(source.getBytes());
            return byte2hex(md.digest());
        }
        return "";
    }

    /**
     * Two uppercase hex digits per byte, with zero padding. The bytes 0x0A and 0xFF become "0AFF".
     */
    private static String byte2hex(byte[] b) {
        String hs = "";
        String stmp = "";
        int i;
        for (i = 0; i < b.length; i++) {
            stmp = Integer.toHexString(b[i] & 0XFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
            if (i < b.length - 1) {
                hs = new StringBuffer(hs).toString();
            }
        }
        hs = hs.toUpperCase();
        return hs;
    }

    /**
     * Returns the voice directory inside the app cache, creating it if missing. null means the
     * directory could not be made. An existing directory is returned without further checks.
     */
    public static File getVoicePathName(Context context) {
        File file = null;
        String path = context.getCacheDir().getAbsolutePath();
        if (path == null) {
            return file;
        }
        file = new File(path + IMESSAGE_VOICE);
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return file;
    }

    public static int calculateVoiceTime(long size) {
        // One unit per 650 of size, rounded up and clamped to 1..60. For example, 0 gives 1, 1300
        // gives 2, 1301 gives 3 and 50000 gives 77, which is capped to 60.
        int time = (int) Math.ceil(size / 650.0);
        if (time > 60) {
            time = 60;
        } else if (time < 1) {
            time = 1;
        }

        return time;
    }

    /**
     * Three outcomes: null when no service list is cached, the parsed half-price data for a
     * matching id, and an empty HalfPrice when the id is not in the list.
     */
    public static HalfPrice getHalfPriceById(int serviceId) {
        if (PreferenceCache.getServiceList() == null) {
            return null;
        }
        for (Service service : PreferenceCache.getServiceList()) {
            if (service.getId() == serviceId) {
                return getHalfPrice(service);
            }
        }
        return new HalfPrice();
    }

    /**
     * 解析服务项目的半价信息
     */
    public static HalfPrice getHalfPrice(Service service) {
        // Defaults to an empty HalfPrice, so a null service, blank data or malformed JSON all
        // return a usable empty object instead of null.
        HalfPrice hfp = new HalfPrice();
        if (service == null) {
            return hfp;
        }
        if (!Fusion.isEmpty(service.getHalfPrice())) {
            try {
                hfp = JSON.parseObject(service.getHalfPrice(), HalfPrice.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hfp;
    }

    /**
     * 获取服务的半时信息
     *
     * @param halfPrice       半价特征对象
     * @param serviceId       服务项目id
     * @param nGradeCardId    会员卡等级Id
     */
    public static HalfPriceFeature getHalfPriceFeatureByCardTypeId(HalfPrice halfPrice, int serviceId, int nGradeCardId) {
        // The explicit per-grade entry in halfPrice wins. Otherwise the feature is derived from
        // the grade's cached full price for the service. A null halfPrice or null price list
        // returns null before either lookup.
        if (halfPrice == null || halfPrice.getPrices() == null) {
            return null;
        }
        for (HalfPriceFeature item : halfPrice.getPrices()) {
            if (item != null && item.getMemberTypeId() == nGradeCardId) {
                return item;
            }
        }
        try {
            for (ServicePrice sp : PreferenceCache.getServicePrices(nGradeCardId)) {
                if ((sp.getService().getId() == serviceId)) {
                    // The derived feature halves both values. A price of 30 with 5 points gives
                    // 15.0 and 2, since the points use integer division. Any exception while
                    // scanning the cache, such as a null entry, returns null, as does a service
                    // absent from the list.
                    HalfPriceFeature hItem = new HalfPriceFeature();
                    hItem.setMemberTypeId(nGradeCardId);
                    hItem.setHalfTimePrice(sp.getPrice() / 2.0f);
                    hItem.setIntegration(sp.getPoints() / 2);
                    return hItem;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    public static boolean isDMUser() {
        return false;
    }

    public static SpeakerUtil getSpeakerUtil() {
        return SpeakerUtil.getInstance();
    }

    /**
     * Turns the path into a File and returns whether the installer intent was started.
     */
    public static boolean installApk(Context context, String apkfilepath) {
        File apkfile = new File(apkfilepath);
        return installApk(context, apkfile);
    }

    /**
     * Every failure returns false instead of throwing: a missing file, a null URI, or a
     * FileProvider or startActivity exception. FLAG_ACTIVITY_NEW_TASK allows context to be a
     * non-activity context.
     */
    private static boolean installApk(Context context, File apkfile) {
        try {

            if (!apkfile.exists()) {
                throw new Exception("apk file is null");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri apkUri = null;
            //适配 android 7.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context, "com.dm.mmc.fileProvider", apkfile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                apkUri = Uri.fromFile(apkfile);
            }

            if (apkUri == null) {
                throw new Exception("apkUri is null");
            }

            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            context.startActivity(intent);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Checks only the last character of the untrimmed text against Java's \p{Punct}, which is
     * US-ASCII punctuation. So "Hi!" is true, text ending in a full-width mark such as "。" is
     * false, and "abc " is false because of the trailing space. Empty or blank text is false.
     */
    public static boolean endWithPunctuation(String data) {
        if (Fusion.isEmpty(data) || data.trim().isEmpty()) {
            return false;
        }

        data = data.substring(data.length() - 1);
        return data.matches("[\\p{Punct}]");
    }

    /**
     * @param obj   需要转化的对象
     * @param clazz 转化的类型,主要传入类或接口的类型
     */
    public static <T> List<T> parseListObject(Object obj, Class<T> clazz) {
        // Casts each element to clazz. A non-List gives an empty list. A failing cast stops the
        // loop and the elements added so far are returned, with the exception swallowed.
        List<T> listT = new ArrayList<>();
        try {
            if (obj instanceof List) {
                for (Object o : ((List) obj)) {
                    listT.add(clazz.cast(o));
                }
            }
        } catch (Exception e) {
        }
        return listT;
    }

    /**
     * Set counterpart of parseListObject. The same rules apply: a non-Set gives an empty set, and
     * a failing cast returns the partial set built so far.
     */
    public static <T> Set<T> parseSetObject(Object obj, Class<T> clazz) {
        Set<T> listT = new HashSet<>();
        try {
            if (obj instanceof Set) {
                for (Object o : ((Set) obj)) {
                    listT.add(clazz.cast(o));
                }
            }
        } catch (Exception e) {
        }
        return listT;
    }

    /**
     * Accepts only a HashMap, so any other Map type gives an empty result. A key or value that
     * fails its cast ends the copy early and leaves a partial map.
     */
    public static <T, E> HashMap<T, E> parseHashMapObject(Object obj, Class<T> clazzT, Class<E> clazzE) {
        HashMap<T, E> mapTE = new HashMap<>();
        try {
            if (obj instanceof HashMap) {
                HashMap hashMap = ((HashMap) obj);

                for (Object key : hashMap.keySet()) {
                    mapTE.put(clazzT.cast(key), clazzE.cast(hashMap.get(key)));
                }
            }
        } catch (Exception e) {
        }
        return mapTE;
    }

    /**
     * Deep copy by a fastjson round trip. The filter accepts every property, so all serializable
     * properties are kept. Anything fastjson does not serialize or cannot read back into clazz is
     * lost.
     */
    public static <T> T copyObject(T tObject, Class<T> clazz) {
        String jsonStr = JSON.toJSONString(tObject, (PropertyFilter) (object, key, value) -> true);
        return JSONObject.parseObject(jsonStr, clazz);
    }

    /**
     * A null or empty input gives a new empty list. Otherwise each element is copied
     * independently, so the result shares no element objects with the input.
     */
    public static <T> List<T> copyList(List<T> tList, Class<T> clazz) {
        if (Fusion.isEmpty(tList)) {
            return new ArrayList<>();
        }

        List<T> resultList = new ArrayList<>();
        for (T t : tList) {
            resultList.add(copyObject(t, clazz));
        }

        return resultList;
    }

    /**
     * Fills the resource string's String.format placeholders with the given objects in order.
     */
    public static String formatByRes(Context context, int resId, Object... objects) {
        return String.format(context.getString(resId), objects);
    }

    public static int get100Integer(float data) {
        // Scales to hundredths with Math.round, which rounds halves toward positive infinity. So
        // 0.125f gives 13, while -0.125f gives -12.
        return Math.round(data * 100);
    }

    /**
     * 格式化支付方式的名称，保证结尾有'支付'
     */
    public static String formatPaymentName(String paymentName) {
        // "现金" becomes "现金支付", while a name already ending in "支付" is returned unchanged. A null
        // name throws NullPointerException.
        if (!paymentName.endsWith("支付")) {
            paymentName = paymentName + "支付";
        }
        return paymentName;
    }

    /**
     * 提示音
     */
    public static void cueTone(Context context) {
        try {
            MediaPlayer player = MediaPlayer.create(context, R.raw.floating);
            // Releasing in the completion callback frees the player once the tone has played,
            // since no reference is kept after this method returns.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) {
            // MediaPlayer.create returns null when it cannot create the player; a missing tone
            // never ends the caller's flow.
            android.util.Log.d("DM_DEBUG", e.toString(), e);
        }
    }

    /**
     * Duplicates in the array collapse into one entry. A null array throws NullPointerException
     * from addAll.
     */
    public static <T> Set<T> arrayToHashSet(T[] datas) {
        HashSet<T> tHashSet = new HashSet<>();
        Collections.addAll(tHashSet, datas);
        return tHashSet;
    }

    /**
     * 是否不以中文逗号结尾
     */
    public static boolean containsPunctuation(StringBuilder stringBuilder) {
        // True when the text does not end with a full-width comma, so an empty builder also gives
        // true. A trailing ASCII comma does not count.
        return !stringBuilder.toString().endsWith("，");
    }

    /**
     * Two nulls are equal. Two non-null sets are equal only when they are non-empty, the same
     * size, and every element of fromSet is in toSet. So two empty sets compare as false, as does
     * a null against any set.
     */
    public static <T> boolean setEquals(Set<T> fromSet, Set<T> toSet) {
        if (fromSet == null && toSet == null) {
            return true;
        } else if (fromSet != null && toSet != null
                && fromSet.size() == toSet.size() && fromSet.size() != 0) {
            for (T o : fromSet) {
                if (!toSet.contains(o)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
