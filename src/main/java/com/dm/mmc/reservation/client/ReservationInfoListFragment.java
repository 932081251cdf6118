/*
 * Drives a list-based form for creating, editing or viewing one reservation. The fields hold the
 * form values. fillListView turns them into rows, and the click handlers open input dialogs,
 * sub-lists or picker activities that write values back and then refresh the list. Picked dates
 * and times come back through onActivityResult into mCalendar and vDate. When
 * MemCache.isNewWechatReservation() is true, the form switches to a date-plus-suggested-time mode,
 * tracked by selectedDate and selectedTime. Confirming validates the fields, checks the visitor
 * and technician rules, and then posts a create or an update. A successful post notifies other
 * screens and looks up a customer by phone, creating one when that lookup fails. The operate value
 * (ADD, UPDATE or CHECK) decides which rows appear and whether clicks edit anything.
 */
package com.dm.mmc.reservation.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.ArraySet;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.CustomerManagerListFragment;
import com.dm.mmc.DefaultIAsyncPostTask;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.StartActivityRequestCode;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.service.UmNotificationHandleService;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.ReservationData;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.ReservSrc;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.ReservationWarner;
import com.dm.support.SimpleTimeInputActivity;
import com.dm.support.TimePickerSelector;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.ReservationModel;
import com.dm.ui.activity.HomeActivity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ReservationInfoListFragment extends CommonInfoListFragment {
    /**
     * All four formats use Locale.CHINA. The full date-time form fills the single date row, the
     * date-only and time-only forms fill the rows of suggest mode, and the compact eight-digit
     * year-month-day form is the day sent to the suggest-time query.
     */
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    private final SimpleDateFormat suggestDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

    private Reservation reservation = null;           // 当前正在编辑的预约单
    private String name = "客户";                     // 顾客姓名
    private ReservState state = null;                 // 预约状态
    /**
     * Never edited on this screen: it is sent as-is on create and copied back into the reservation
     * after an update.
     */
    private float times = 1;                          // 预约次数，默认传1
    private String tel;
    private String remark;
    /**
     * Shown as the visitor-count row. In suggest mode, checkCustomerCount requires it to equal the
     * number of distinct customer indices among the service items.
     */
    private int reservationVisitorCount = 1;
    private Customer mCustomer = null;                // 当前选择的预约的会员
    /**
     * The edit constructor assigns the reservation's own data list here, not a copy, so adding or
     * removing items also changes that reservation's list.
     */
    private List<ReservationData> reservationDataList = new ArrayList<>();
    private boolean createVipReservation = false;     // 是否显示会员选择项
    private boolean isFirstEnter = true;              // 当前界面是否刚进入
    private boolean selectedDate = false;             // 当前是否已选择建议时间的日期
    private boolean selectedTime = false;             // 当前是否已选择建议时间的时间
    /**
     * Last text shown on the suggested-time row: either the server's answer or the fallback text
     * set when the query fails.
     */
    private String suggestReservationTimeDisplay;
    /**
     * The chosen visit moment. It is set when a time is picked (or taken from an edited
     * reservation) and is required by isValidVisitTime outside suggest mode.
     */
    private Date vDate;

    /**
     * Only querySuggestTime uses this API instance.
     */
    private final ReservationModel apiInstance = ApiModel.Builder.getInstance(ReservationModel.class)
            .context(mActivity)
            .progress(false)
            .get();

    /**
     * Working calendar for date and time picks. It is null until a date is chosen, except in
     * suggest mode, where the base constructor seeds it. Milliseconds are zeroed whenever it is
     * created.
     */
    private Calendar mCalendar;

    /**
     * Base constructor that both public constructors delegate to.
     */
    private ReservationInfoListFragment(CommonListActivity parent, InfoOperate operate) {
        super(parent, operate);

        // Seeding today here lets querySuggestTime run as soon as a service is added, without the
        // user first opening the date list.
        if (MemCache.isNewWechatReservation()) {
            selectedDate = true;
            // 使用建议时间时，模拟当前已选择系统日期
            mCalendar = Calendar.getInstance();
            mCalendar.set(Calendar.MILLISECOND, 0);
        }
    }

    /**
     * Constructor for the ADD screen. With createVipReservation true, the phone and name rows are
     * replaced by a single member-picker row, and confirming requires a member.
     */
    public ReservationInfoListFragment(CommonListActivity parent, boolean createVipReservation) {
        this(parent, InfoOperate.ADD);
        this.createVipReservation = createVipReservation;
    }

    /**
     * Constructor for the edit and view screens. It loads the form fields from the given
     * reservation. A null data list leaves the default empty list in place, so reservationDataList
     * is never null.
     */
    public ReservationInfoListFragment(CommonListActivity parent, Reservation reservation, InfoOperate infoOperate) {
        this(parent, infoOperate);

        this.reservation = reservation;
        this.name = reservation.getName();
        this.tel = reservation.getTel();
        this.remark = reservation.getRemark();
        this.vDate = reservation.getVdate();
        this.times = reservation.getTimes();
        this.state = reservation.getState();
        if (reservation.getData() != null) {
            this.reservationDataList = reservation.getData();
        }
        this.reservationVisitorCount = reservation.getCustomerCount();
    }

    /**
     * Posts the chosen day (from mCalendar, or today when it is null) together with the current
     * services and the store id. The answer, or a fallback text on failure, is written to the
     * suggested-time row. With no services it returns early, and the row keeps its old text.
     */
    private void querySuggestTime() {
        if (Fusion.isEmpty(reservationDataList)) {
            return;
        }

        String dateString = suggestDateFormat.format(mCalendar == null ? new Date() : mCalendar.getTime());
        Reservation requestParams = new Reservation();
        requestParams.setStoreId(getReservationStoreId());
        requestParams.setData(reservationDataList);
        apiInstance.querySuggestTime(dateString, requestParams, new DefaultApiCallback<String>() {
            @Override
            public void syncSuccess(String content) {
                suggestReservationTimeDisplay = content;
                updateCmdDesc(R.string.reservation_suggest_time, suggestReservationTimeDisplay);
            }

            @Override
            public void syncFailed() {
                suggestReservationTimeDisplay = "无可预约时间";
                updateCmdDesc(R.string.reservation_suggest_time, suggestReservationTimeDisplay);
            }
        });
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The top rows depend on the mode: a member picker for member reservations, otherwise
        // phone and name rows.
        if (createVipReservation) {
            listModel.add(new MmcListItem(R.string.vipreservation, mActivity.getString(R.string.vipreservation), mCustomer != null ? mCustomer.getName() + "，" + mCustomer.getTel() : null));
        } else {
            // In special mode only the BOSS role sees the phone row; other roles still see the
            // name row.
            if (MemCache.isSpecialMode()) {
                if (MemCache.getRole() == Role.BOSS) {
                    listModel.add(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel));
                }
            } else {
                listModel.add(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel));
            }
            listModel.add(new MmcListItem(R.string.fullname, mActivity.getString(R.string.fullname), name));
        }
        // The member row exists only when adding, so on the edit and view screens the chosen
        // member cannot be changed.
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.reservation_customer, mActivity, getReservationCustomerInfo()));
        }
        listModel.add(new MmcListItem(R.string.reservation_visitors_count, mActivity.getString(R.string.reservation_visitors_count), reservationVisitorCount + "人"));
        // Hiding this row in CHECK mode keeps the view screen from adding services.
        if (operate != InfoOperate.CHECK) {
            listModel.add(new MmcListItem(R.string.add_service, mActivity.getString(R.string.add_service), reservationDataList.size() == 0 ? "请选择" : "已选择" + reservationDataList.size() + "项"));
        }
        // Each service item is itself a list row. Items whose employee and service ids are both
        // zero are not displayed, but they stay in the list and still count in checkCustomerCount
        // and in the posted data.
        if (reservationDataList.size() > 0) {
            for (ReservationData rd : reservationDataList) {
                // 对于未选择服务项目的项，不应当添加
                if (rd.getEmployeeId() == 0 && rd.getServiceId() == 0) {
                    continue;
                }
                rd.initItem();
                listModel.add(rd);
            }
        }

        // Suggest mode shows separate date, suggested-time and time rows. Otherwise one row shows
        // the full visit date-time, or nothing until vDate is set.
        if (usedSuggestTime()) {
            listModel.add(new MmcListItem(R.string.common_date, mActivity, getSelectedDate()));
            listModel.add(new MmcListItem(R.string.reservation_suggest_time, mActivity));
            listModel.add(new MmcListItem(R.string.common_time, mActivity));
        } else {
            listModel.add(new MmcListItem(R.string.date, mActivity.getString(R.string.date), vDate != null ? displayFormat.format(vDate) : null));
        }

        // The state row appears only in CHECK mode (not ADD, not UPDATE). The source row appears
        // for edit and view and shows TEL when the reservation has no source.
        if (reservation != null && operate != InfoOperate.ADD) {
            if (operate != InfoOperate.UPDATE) {
                listModel.add(new MmcListItem(R.string.state, mActivity.getString(R.string.state), state == null ? "等待确认" : state.getDescription()));
            }
            ReservSrc rs = reservation.getRs();
            listModel.add(new MmcListItem(R.string.reservsrc, mActivity.getString(R.string.reservsrc), (rs == null ? ReservSrc.TEL : rs).getDescription()));
        }
        listModel.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
        if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
        } else if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }

        // On the first draw of the ADD screen this opens the phone input after 200 ms.
        // isFirstEnter is cleared first, so later refreshes of this list never open it again.
        if (isFirstEnter && operate == InfoOperate.ADD) {
            // 首次进入新建预约界面，直接弹出提示电话输入框
            isFirstEnter = false;
            new Handler().postDelayed(() -> onCmdItemClicked(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel)), 200);
        }
    }

    /**
     * Service rows open an operate menu. UPDATE edits the same ReservationData object in place,
     * and DELETE removes it from reservationDataList. CHECK mode ignores the tap.
     */
    @Override
    public void onDataItemClicked(ListItem item) {
        if (operate == InfoOperate.CHECK) {
            return;
        }
        if (item instanceof ReservationData) {
            ReservationData rd = (ReservationData) item;
            mActivity.enter(new CommonOperateListFragment(mActivity, "服务项目操作界面", data -> {
                mActivity.back();
                if (data instanceof InfoOperate) {
                    InfoOperate operate = (InfoOperate) data;
                    if (operate == InfoOperate.UPDATE) {
                        mActivity.enter(new ReservationServiceFragment(mActivity, rd, updatedData -> {
                            mActivity.back();
                            refreshListView();
                        }, InfoOperate.UPDATE, reservationVisitorCount));
                    } else if (operate == InfoOperate.DELETE) {
                        MMCUtil.syncForcePrompt("移除成功！");
                        reservationDataList.remove(rd);
                        refreshListView();
                    }
                }
            }, CommonOperateListFragment.ForSpecial.forDeductLadder));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (operate == InfoOperate.CHECK) {
            if (item.cmdStrId == R.string.tel) {
                ConfirmDialog.open(mActivity, "确定要拨电话" + item.cmdDes + "吗？", result -> {
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + item.cmdDes));
                        // FLAG_ACTIVITY_NEW_TASK starts the dial intent as a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mActivity.startActivity(intent);
                    }
                });
            }
            return;
        }

        switch (item.cmdStrId) {
            case R.string.tel:
                // After a phone number is entered, a member lookup list opens for it. Picking a
                // member overwrites tel and name with the member's values and sets mCustomer.
                // Choosing the non-member row reports null, which only refreshes and keeps the
                // typed number.
                MmcInputDialog.openInput(this, "请输入电话号码", tel, InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, s -> {
                    setChanged(true);
                    tel = s;
                    refreshModel();

                    // Input of 11 or more characters counts as a full number. With fewer
                    // characters, the non-member row is added even when matches were found. For
                    // example, 7 digits with two matches shows both matches plus the non-member
                    // row, while 11 digits with matches shows only the matches.
                    boolean fullPhoneCode = s.length() >= 11;
                    String criteria = Customer.wildcard(tel);
                    mActivity.enter(new CommonListFragment(mActivity, data -> {
                        if (data instanceof Customer) {
                            mCustomer = (Customer) data;
                            tel = mCustomer.getTel();
                            name = mCustomer.getName();
                        }
                        refreshListView();
                    }) {
                        // Null means not yet queried. The first draw calls syncItems, whose
                        // success fills this list and redraws. An empty result then shows only the
                        // non-member row.
                        private List customerList;

                        @Override
                        public void fillListView(List<ListItem> data) {
                            if (customerList == null) {
                                syncItems();
                            } else if (!Fusion.isEmpty(customerList)) {
                                data.addAll(customerList);
                            }
                            if (Fusion.isEmpty(customerList) || !fullPhoneCode) {
                                data.add(new MmcListItem(R.string.reservation_nonmember, mActivity));
                            }
                        }

                        @Override
                        public void onDataItemClicked(ListItem item) {
                            // Without a handler there is no way to report a choice, so the tap is
                            // ignored.
                            if (handler == null) {
                                return;
                            }

                            if (item instanceof Customer) {
                                mActivity.back();
                                handler.onRefreshRequest(item);
                            }
                        }

                        @Override
                        public void onCmdItemClicked(CmdListItem item) {
                            if (handler == null) {
                                return;
                            }

                            if (item.cmdStrId == R.string.reservation_nonmember) {
                                mActivity.back();
                                handler.onRefreshRequest(null);
                            }
                        }

                        private void syncItems() {
                            // The query sends the criteria, page -1 and an order on cdate
                            // descending as request headers.
                            MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
                            dialog.setHeader("criteria", criteria);
                            dialog.setHeader("page", String.valueOf(-1));
                            dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));
                            dialog.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
                                private QueryResponse<Customer> response = null;

                                @Override
                                public boolean onSuccess() {
                                    customerList = response.getItems();
                                    refreshListView();
                                    return true;
                                }

                                // The finally block runs on both paths: the list is always closed
                                // and null is reported to the outer callback. The return value is
                                // true only when the server sent a result message, which is
                                // prompted first.
                                @Override
                                public boolean onFail() {
                                    try {
                                        if (response != null && response.getResult() != null) {
                                            MMCUtil.syncForcePrompt(response.getResult());
                                        } else {
                                            return false;
                                        }
                                    } finally {
                                        mActivity.back();
                                        if (handler != null) {
                                            handler.onRefreshRequest(null);
                                        }
                                    }
                                    return true;
                                }

                                @Override
                                public int handleResponse(String html) {
                                    try {
                                        response = JSON.parseObject(html, new TypeReference<QueryResponse<Customer>>() {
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

                        @Override
                        public String getPromptText() {
                            return "会员查询界面";
                        }
                    });
                });
                break;
            case R.string.vipreservation:
                // Picking a member here sets only mCustomer; the phone and name fields are left as
                // they are.
                mActivity.enter(new CustomerManagerListFragment(mActivity, customer -> {
                    setChanged(true);
                    mCustomer = (Customer) customer;
                    mActivity.back();
                }));
                break;
            case R.string.fullname:
                MmcInputDialog.openInput(this, "请输入顾客的姓名", name, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, s -> {
                    // The changed flag is raised only when the new text differs from the current
                    // name. The row text is updated in place and read back by voice prompt.
                    setChanged(!s.equals(name));
                    name = s;
                    item.cmdDes = s;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            case R.string.reservation_customer:
                // With a member already chosen, the user must confirm before the member is
                // replaced.
                if (mCustomer == null) {
                    selectReservationCustomer();
                } else {
                    ConfirmDialog.open(mActivity, "已选择会员是否更换？", result -> {
                        if (result) {
                            selectReservationCustomer();
                        }
                    });
                }
                break;
            case R.string.reservation_visitors_count:
                // This input has no validator. The entered text is parsed as an int, and the row
                // shows it with the 人 suffix.
                MmcInputDialog.openInput(this, "请输入到店人数", String.valueOf(reservationVisitorCount), InputType.TYPE_CLASS_NUMBER, null, s -> {
                    int number = Integer.parseInt(s);
                    setChanged(reservationVisitorCount != number);
                    reservationVisitorCount = number;
                    item.cmdDes = reservationVisitorCount + "人";
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            case R.string.add_service:
                // An added service is appended to the list. In suggest mode, once a date is
                // chosen, the suggested time is queried again because the set of services has
                // changed.
                mActivity.enter(new ReservationServiceFragment(mActivity, data -> {
                    if (data instanceof ReservationData) {
                        mActivity.back();
                        ReservationData rd = (ReservationData) data;
                        reservationDataList.add(rd);
                        refreshListView();
                        if (selectedDate && MemCache.isNewWechatReservation()) {
                            querySuggestTime();
                        }
                    }
                }, reservationVisitorCount));
                break;
            case R.string.common_date:
            case R.string.date:
                // Offers today, tomorrow, the day after tomorrow, or a custom date.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> data) {
                        data.add(new MmcListItem(R.string.today, "今天"));
                        data.add(new MmcListItem(R.string.tomorrow, mActivity.getString(R.string.tomorrow)));
                        data.add(new MmcListItem(R.string.thedayaftertomorrow, mActivity.getString(R.string.thedayaftertomorrow)));
                        data.add(new MmcListItem(R.string.selectdate, mActivity.getString(R.string.selectdate)));
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        mActivity.back();
                        // Each pick rebuilds the calendar from the current moment, dropping any
                        // earlier date and time. Hour and minute stay at the current time until a
                        // time is chosen.
                        mCalendar = Calendar.getInstance();
                        mCalendar.set(Calendar.MILLISECOND, 0);
                        switch (item.cmdStrId) {
                            // The cases deliberately fall through. The day after tomorrow adds 1
                            // and then tomorrow's 1, so it moves 2 days; tomorrow moves 1; today
                            // moves 0. All three end in the today branch.
                            case R.string.thedayaftertomorrow:
                                // 与下一分支累计共加两天
                                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            case R.string.tomorrow:
                                mCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            case R.string.today:
                                // Suggest mode marks the date as chosen, queries suggestions and
                                // shows the date. Otherwise the flow goes straight on to the time
                                // picker.
                                if (usedSuggestTime()) {
                                    selectedDate = true;
                                    querySuggestTime();
                                    updateCmdDesc(R.string.common_date, getSelectedDate());
                                } else {
                                    timeSelect(mActivity);
                                }
                                break;
                            case R.string.selectdate:
                                // The custom date comes back through onActivityResult.
                                dateSelect(mActivity);
                                break;
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "时间选择界面";
                    }
                });
                break;
            case R.string.common_time:
                timeSelect(mActivity);
                break;
            case R.string.state:
                // The changed flag is raised before anything is picked. The selected description
                // is matched back to HANDLED, REFUSE or FINISHED; any other string leaves state as
                // it was, but the row text still shows that string.
                setChanged(true);
                mActivity.enter(new CommonListFragment(mActivity, data -> {
                    if (data instanceof String) {
                        if (ReservState.HANDLED.getDescription().equals(data)) {
                            state = ReservState.HANDLED;
                        } else if (ReservState.REFUSE.getDescription().equals(data)) {
                            state = ReservState.REFUSE;
                        } else if (ReservState.FINISHED.getDescription().equals(data)) {
                            state = ReservState.FINISHED;
                        }
                        mActivity.back();
                        item.cmdDes = (String) data;
                        refreshModel();
                    }
                }) {
                    @Override
                    public void fillListView(List<ListItem> data) {
                        data.add(new BeanListItem(ReservState.HANDLED.getDescription()));
                        data.add(new BeanListItem(ReservState.REFUSE.getDescription()));
                        data.add(new BeanListItem(ReservState.FINISHED.getDescription()));
                    }

                    @Override
                    public void onDataItemClicked(ListItem item) {
                        if (item instanceof BeanListItem) {
                            BeanListItem literal = (BeanListItem) item;
                            this.handler.onRefreshRequest(literal.getItem());
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "预约状态选择界面";
                    }
                });
                // These lines run as soon as enter returns, so they use the state held at that
                // moment rather than the one picked later.
                MMCUtil.syncForcePrompt("切换为" + state.getDescription());
                item.cmdDes = state.getDescription();
                refreshModel();
                break;
            case R.string.remark:
                // Same pattern as the name input, but with no validator, so an empty remark is
                // accepted.
                MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, s -> {
                    item.cmdDes = s;
                    setChanged(!s.equals(remark));
                    remark = s;
                    refreshModel();
                    MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                });
                break;
            // Checks run in order: member (or name and then phone), then visit time, then the
            // counts. Only when all pass is the create request posted.
            case R.string.confirm:
                if (createVipReservation) {
                    if (mCustomer == null) {
                        MMCUtil.syncPrompt("预约会员不能为空，选择预约会员");
                        return;
                    }
                } else {
                    if (Fusion.isEmpty(name)) {
                        MMCUtil.syncPrompt("顾客姓名不能为空，请输入顾客姓名");
                        return;
                    }
                    if (Fusion.isEmpty(tel)) {
                        MMCUtil.syncPrompt("电话号码不能为空，请输入电话号码");
                        return;
                    }
                }
                if (!isValidVisitTime()) {
                    MMCUtil.syncPrompt("时间不能为空，请设置时间");
                    return;
                }

                if (!checkCustomerCount()) {
                    return;
                }
                addUpdateReservation(true);
                break;
            // Updating skips the name, phone and time checks; only the count rules are applied.
            case R.string.confirmupdate:
                if (!checkCustomerCount()) {
                    return;
                }
                addUpdateReservation(false);
                break;
        }
    }

    /**
     * Applies only in suggest mode. It builds a map from customer index to the set of assigned
     * employee ids, where employee 0 means none. For example, with a count of 2 and items (1, 5)
     * and (2, 5), the second item finds 5 under key 1 and fails. Items (1, 5) and (1, 0) give one
     * key against a count of 2, so they fail with the mismatch prompt.
     */
    private boolean checkCustomerCount() {
        if (MemCache.isNewWechatReservation()) {
            Map<Integer, Set<Integer>> map = new HashMap<>();
            for (ReservationData rd : reservationDataList) {
                if (rd.getCustomerIndex() > reservationVisitorCount) {
                    MMCUtil.syncPrompt("顾客序号不能大于到店人数！");
                    return false;
                }
                int employeeId = rd.getEmployeeId();
                int customerIndex = rd.getCustomerIndex();
                if (employeeId != 0) {
                    // Only other customers' sets are checked, so one employee serving two items of
                    // the same customer passes.
                    for (Integer key : map.keySet()) {
                        if (key != customerIndex) {
                            if (map.get(key).contains(employeeId)) {
                                MMCUtil.syncPrompt("不允许给不同顾客指定同一个技师！");
                                return false;
                            }
                        }
                    }
                }

                if (map.containsKey(customerIndex)) {
                    if (employeeId != 0) {
                        map.get(customerIndex).add(employeeId);
                    }
                } else {
                    Set<Integer> employeeIds = new ArraySet<>();
                    if (employeeId != 0) {
                        employeeIds.add(employeeId);
                    }
                    map.put(customerIndex, employeeIds);
                }
            }

            if (map.size() != reservationVisitorCount) {
                MMCUtil.syncPrompt("顾客人次和到店人数不匹配！");
                return false;
            }
        }
        return true;
    }

    @Override
    public String getPromptText() {
        if (operate == InfoOperate.ADD) {
            return "新建预约界面";
        } else if (operate == InfoOperate.UPDATE) {
            return "预约修改界面";
        }
        return "预约查看界面";
    }

    /**
     * Builds the member row text: the name, then the phone or a no-phone note, then the card
     * serial or a no-card note. Without a member it returns the no-member text.
     */
    private String getReservationCustomerInfo() {
        StringBuilder builder = new StringBuilder();
        if (mCustomer == null) {
            builder.append("无会员信息");
        } else {
            builder.append(mCustomer.getName());
            if (Fusion.isEmpty(mCustomer.getTel())) {
                builder.append("，未预留电话信息");
            } else {
                builder.append("，电话：");
                builder.append(mCustomer.getTel());
            }
            if (Fusion.isEmpty(mCustomer.getSerial())) {
                builder.append("，未开卡");
            } else {
                builder.append("，卡号：");
                builder.append(mCustomer.getSerial());
            }
        }

        return builder.toString();
    }

    /**
     * Searches members with free text matched as a like on tel, name and serial, combined with or.
     * Empty input does nothing.
     */
    private void selectReservationCustomer() {
        MmcInputDialog.openInput(this, "请输入电话号码或者卡号或者会员姓名进行查询", tel, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, result -> {
            if (Fusion.isEmpty(result)) {
                return;
            }

            String criteria = CriteriaUtil.or(CriteriaUtil.like("tel", result), CriteriaUtil.like("name", result), CriteriaUtil.like("serial", result));

            mActivity.enter(new CommonListFragment(mActivity, data -> {
                // Null arrives when the query fails, since that path reports null. The non-member
                // row reports its Integer string id, which asks whether to drop the current
                // member.
                if (data == null) {
                    ConfirmDialog.open(mActivity, "没有查询到相关会员", confirmed -> {

                    });
                } else if (data instanceof Customer) {
                    // When the member's phone differs from the typed one, the member is set
                    // whatever the answer, and tel and name are replaced only if the user
                    // confirms.
                    if (!Fusion.isEmpty(tel) && !tel.equals(((Customer) data).getTel())) {
                        ConfirmDialog.open(mActivity, "会员手机号与当前预留手机号不一致，是否替换为会员手机号？", confirmed -> {
                            mCustomer = (Customer) data;
                            if (confirmed) {
                                tel = mCustomer.getTel();
                                name = mCustomer.getName();
                            }
                        });
                    } else {
                        mCustomer = (Customer) data;
                        tel = mCustomer.getTel();
                        name = mCustomer.getName();
                    }
                } else if (data instanceof Integer) {
                    if (mCustomer != null) {
                        ConfirmDialog.open(mActivity, "确定将已选择的会员移除使用非会员吗？", confirmed -> {
                            if (confirmed) {
                                mCustomer = null;
                            }
                        });
                    }
                }
                refreshListView();
            }) {
                // Same lazy-load pattern as the phone lookup, but here the non-member row is
                // always added.
                List customerList;

                @Override
                public void fillListView(List<ListItem> data) {
                    if (customerList == null) {
                        syncItems();
                    } else if (!Fusion.isEmpty(customerList)) {
                        data.addAll(customerList);
                    }
                    data.add(new MmcListItem(R.string.reservation_nonmember, mActivity));
                }

                @Override
                public void onDataItemClicked(ListItem item) {
                    if (handler == null) {
                        return;
                    }

                    if (item instanceof Customer) {
                        mActivity.back();
                        handler.onRefreshRequest(item);
                    }
                }

                @Override
                public void onCmdItemClicked(CmdListItem item) {
                    if (handler == null) {
                        return;
                    }

                    if (item.cmdStrId == R.string.reservation_nonmember) {
                        mActivity.back();
                        handler.onRefreshRequest(item.cmdStrId);
                    }
                }

                private void syncItems() {
                    MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询相关会员");
                    dialog.setHeader("criteria", criteria);
                    dialog.setHeader("page", String.valueOf(-1));
                    dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", OrderPair.DESCENDING)));
                    dialog.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
                        private QueryResponse<Customer> response = null;

                        @Override
                        public boolean onSuccess() {
                            customerList = response.getItems();
                            refreshListView();
                            return true;
                        }

                        @Override
                        public boolean onFail() {
                            try {
                                if (response != null && response.getResult() != null) {
                                    MMCUtil.syncForcePrompt(response.getResult());
                                } else {
                                    return false;
                                }
                            } finally {
                                mActivity.back();
                                if (handler != null) {
                                    handler.onRefreshRequest(null);
                                }
                            }
                            return true;
                        }

                        @Override
                        public int handleResponse(String html) {
                            try {
                                response = JSON.parseObject(html, new TypeReference<QueryResponse<Customer>>() {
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

                @Override
                public String getPromptText() {
                    return "会员查询界面";
                }
            });
        });
    }

    /**
     * The picker intent is built first but used only when the simple-selector preference is off.
     * Both paths return through onActivityResult, under different request and result codes. The
     * parameter hides the field of the same name.
     */
    private void timeSelect(ListTouchFormActivity mActivity) {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);
        intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_SEC);
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_TIME, false, true, false, null);
        } else {
            mActivity.startActivityForResult(intent, StartActivityRequestCode.REQUESTCODE_TIMESELECT);
        }
    }

    /**
     * KEY_OPTION_NEXT is set only outside suggest mode, which is the mode where a time pick
     * follows the date pick.
     */
    private void dateSelect(ListTouchFormActivity mActivity) {
        Intent intent = new Intent(mActivity, TimePickerSelector.class);
        intent.putExtra("KEY_OPTION_TYPE", TimePickerSelector.SELECTOR_TYPE_DAY);
        if (!usedSuggestTime()) {
            intent.putExtra("KEY_OPTION_NEXT", true);
        }
        if (PreferenceCache.isSimpleTimeSelector(mActivity)) {
            MMCUtil.startSimpleTimeInputActivity(mActivity, StartActivityRequestCode.REQUEST_CODE_SIMPLE_DATE, false, false, true, null);
        } else {
            mActivity.startActivityForResult(intent, StartActivityRequestCode.REQUESTCODE_DATESELECT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == StartActivityRequestCode.REQUESTCODE_DATESELECT) {
                // SelectResult1 to 3 hold year, month and day, each defaulting to 0 if absent. The
                // month is 1-based, so a picked 3 becomes Calendar.MONTH 2.
                int year = data.getIntExtra("SelectResult1", 0);
                int month = data.getIntExtra("SelectResult2", 0);
                int day = data.getIntExtra("SelectResult3", 0);
                mCalendar.set(Calendar.YEAR, year);
                mCalendar.set(Calendar.MONTH, month - 1);
                mCalendar.set(Calendar.DATE, day);

                // Same follow-up as a quick date pick: query the suggestion in suggest mode,
                // otherwise move on to the time picker.
                if (usedSuggestTime()) {
                    selectedDate = true;
                    querySuggestTime();
                    updateCmdDesc(R.string.common_date, getSelectedDate());
                } else {
                    timeSelect(mActivity);
                }
            } else if (requestCode == StartActivityRequestCode.REQUESTCODE_TIMESELECT) {
                // Seconds are zeroed here, and milliseconds were zeroed when the calendar was
                // created, so vDate is exact to the minute.
                int hour = data.getIntExtra("SelectResult1", 0);
                int minute = data.getIntExtra("SelectResult2", 0);
                mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                mCalendar.set(Calendar.MINUTE, minute);
                mCalendar.set(Calendar.SECOND, 0);
                vDate = mCalendar.getTime();

                // In suggest mode the time is shown on its own row and completes isValidVisitTime;
                // otherwise the full date-time row is updated.
                if (usedSuggestTime()) {
                    selectedTime = true;
                    updateCmdDesc(R.string.common_time, getSelectedTime());
                } else {
                    updateCmdDesc(R.string.date, getVisitTime());
                }
            }
        } else if (resultCode == SimpleTimeInputActivity.RESPONSE_CODE_INPUT) {
            // The simple input reports either a time or a date. Each is handled the same way as
            // the matching picker result above.
            SimpleTimeInputActivity.parseIntent(data, new SimpleTimeInputActivity.DefaultParseDataCallback() {
                @Override
                public void onInputTime(int hour, int minute) {
                    mCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    mCalendar.set(Calendar.MINUTE, minute);
                    mCalendar.set(Calendar.SECOND, 0);
                    vDate = mCalendar.getTime();

                    if (usedSuggestTime()) {
                        selectedTime = true;
                        updateCmdDesc(R.string.common_time, getSelectedTime());
                    } else {
                        updateCmdDesc(R.string.date, getVisitTime());
                    }
                }

                @Override
                public void onInputDate(Date date) {
                    // setTime replaces the whole calendar, time of day included, with the entered
                    // date.
                    mCalendar.setTime(date);

                    if (usedSuggestTime()) {
                        selectedDate = true;
                        querySuggestTime();
                        updateCmdDesc(R.string.common_date, getSelectedDate());
                    } else {
                        timeSelect(mActivity);
                    }
                }
            });
        }
    }


    /**
     * Suggest mode needs both a date and a time pick; otherwise a calendar and a visit date must
     * both exist.
     */
    private boolean isValidVisitTime() {
        return usedSuggestTime() ? (selectedDate && selectedTime) : (mCalendar != null && vDate != null);
    }

    /**
     * A first attempt never sets the force flag.
     */
    private void addUpdateReservation(boolean isAdd) {
        addUpdateReservation(isAdd, false);
    }

    /**
     * force is sent as 1 only on the retry the user confirms after a 31102 or 31105 failure.
     */
    private void addUpdateReservation(final boolean isAdd, boolean force) {
        String title = isAdd ? "新建预约" : "修改预约";
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, title, true);

        dialog.setHeader("force", force ? "1" : "0");
        if (isAdd) {
            // A new Reservation is created only when none exists and takes vDate. Because of that,
            // the vdate header below is sent only when an existing object carries a different
            // date.
            if (reservation == null) {
                reservation = new Reservation();
                reservation.setVdate(vDate);
            }
            reservation.setTel(tel);
            reservation.setName(name);
            if (mCustomer != null) {
                reservation.setCustomerId(mCustomer.getId());
            }
            reservation.setRemark(remark);
            reservation.setTimes(times);
            if (!vDate.equals(reservation.getVdate())) {
                dialog.setHeader("vdate", String.valueOf(vDate.getTime()));
            }
            // New reservations are always sent as HANDLED, with TEL as the source when none is
            // set.
            reservation.setState(ReservState.HANDLED);
            if (reservation.getRs() == null) {
                reservation.setRs(ReservSrc.TEL);
            }
            // Services are attached only when there are some; the whole object then goes out as
            // JSON.
            if (reservationDataList.size() > 0) {
                reservation.setData(reservationDataList);
            }
            reservation.setCustomerCount(reservationVisitorCount);
            dialog.setHeader("reservation", JSON.toJSONString(reservation));
            dialog.setHeader("storeid", PreferenceCache.getCurrentStoreIdStr(mActivity));
        } else {
            // Update sends separate headers. The id is sent only if positive, the state only if
            // set, services only if non-empty and vdate only if set, while name, tel, remark and
            // count are always sent.
            if (reservation.getId() > 0) {
                dialog.setHeader("id", String.valueOf(reservation.getId()));
            }
            if (state != null) {
                dialog.setHeader("state", state.name());
            }
            if (reservationDataList.size() > 0) {
                dialog.setHeader("reservationdata", JSON.toJSONString(reservationDataList));
            }
            dialog.setHeader("count", String.valueOf(reservationVisitorCount));
            if (vDate != null) {
                dialog.setHeader("vdate", String.valueOf(vDate.getTime()));
            }
            dialog.setHeader("name", name);
            dialog.setHeader("tel", tel);
            dialog.setHeader("remark", remark);

            dialog.setHeader("storeid", reservation.getStoreId() + "");
        }

        dialog.request(MMCUtil.getUrl(isAdd ? "api/reservation/createbyjson.do" : "api/reservation/update.do"),
                new DefaultIAsyncPostTask(reservation, isAdd) {
                    @Override
                    public void onUpdate() {
                        if (reservation != null) {
                            reservation.setName(name);
                            reservation.setTel(tel);
                            reservation.setRemark(remark);
                            reservation.setTimes(times);
                            reservation.setVdate(vDate);
                            reservation.setState(state);
                            reservation.setData(reservationDataList);
                            reservation.setCustomerCount(reservationVisitorCount);

                            UmNotificationHandleService.addId(reservation.getId());
                        }

                        // Both calls let other parts of the app pick up the change.
                        HomeActivity.notifyReservationChange();
                        ReservationWarner.getInstance().change();

                        // Looks up a customer whose tel or serial equals the phone. When that
                        // lookup fails, a customer is created from the phone and name; success
                        // does nothing.
                        String criteria = CriteriaUtil.or(CriteriaUtil.eq("tel", tel), CriteriaUtil.eq("serial", tel));
                        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
                        dialog.setHeader("page", "-1");
                        dialog.setHeader("criteria", criteria);
                        dialog.request(MMCUtil.getUrl("api/customer/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {

                            @Override
                            public int handleResponse(String html) {
                                try {
                                    QueryResponse<Customer> response = JSON.parseObject(html, new TypeReference<QueryResponse<Customer>>() {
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
                                createCustomerByTel();
                                return true;
                            }

                            @Override
                            public boolean onSuccess() {
                                return true;
                            }
                        });

                        // The screen closes right after the lookup is started, without waiting for
                        // it to finish.
                        mActivity.back();
                    }

                    @Override
                    public boolean onFail() {
                        // For codes 31102 and 31105, the user may retry with force only when
                        // getMiniProgram() is not 1 and the CLIENT_FORCE_RESERVATION store option
                        // parses as true; otherwise the server message is just shown. Both paths
                        // return true.
                        if (response.getCode() == 31102
                                || response.getCode() == 31105) {
                            boolean forceReservation = MemCache.getMiniProgram() != 1 && Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.CLIENT_FORCE_RESERVATION));
                            if (forceReservation) {
                                ConfirmDialog.open(mActivity, response.getResult() + MessageFormat.format("\n是否仍然继续{0}预约？", isAdd ? "创建" : "修改"), result -> {
                                    if (result) {
                                        addUpdateReservation(isAdd, true);
                                    }
                                });
                            } else {
                                Log.d("DM_DEBUG", "add/modify reservation response result: " + response.getResult());
                                ConfirmDialog.open(mActivity, response.getResult(), null, result -> {
                                });
                            }
                            return true;
                        } else {
                            if (isAdd) {
                                // Dropping the object makes the next confirm build a fresh
                                // Reservation with the current vDate.
                                reservation = null;
                            }
                        }
                        return super.onFail();
                    }
                });
    }

    /**
     * Posts the phone and name to the create-by-phone endpoint. handleResponse returns 200 for any
     * body and ignores its content.
     */
    private void createCustomerByTel() {
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, "", "");
        dialog.setHeader("tel", tel);
        dialog.setHeader("name", name);
        dialog.request(MMCUtil.getUrl("api/customer/createcustomerbytel.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    @Override
                    public int handleResponse(String html) {
                        return 200;
                    }

                    @Override
                    public boolean onFail() {
                        return false;
                    }

                    @Override
                    public boolean onSuccess() {
                        return true;
                    }
                });
    }

    /**
     * Read from MemCache on every call, so a change takes effect at the next draw or click.
     */
    private boolean usedSuggestTime() {
        return MemCache.isNewWechatReservation();
    }

    /**
     * Uses the reservation's store when it has a non-zero id, otherwise the current store.
     */
    private int getReservationStoreId() {
        if (reservation != null && reservation.getStoreId() != 0) {
            return reservation.getStoreId();
        }
        return AsyncMemCacheUtils.getCurrentStore().getId();
    }

    /**
     * These three formatters fall back to the current moment when no calendar exists yet.
     */
    private String getVisitTime() {
        return displayFormat.format(mCalendar == null ? new Date() : mCalendar.getTime());
    }

    private String getSelectedDate() {
        return dateFormat.format(mCalendar == null ? new Date() : mCalendar.getTime());
    }

    private String getSelectedTime() {
        return timeFormat.format(mCalendar == null ? new Date() : mCalendar.getTime());
    }
}
