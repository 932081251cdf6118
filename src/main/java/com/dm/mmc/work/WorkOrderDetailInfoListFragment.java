/*
 * Drives a list screen for building or editing one work-order line: its service, service count,
 * duration, servicer, assign type and an optional room and bed. fillListView draws the current
 * field values as rows. When fast is set, it also fills in defaults once, after the services,
 * employees and rooms have loaded. onCmdItemClicked sends each row to an editor that writes back
 * into the fields. For an add outside fast mode, the count, duration and servicer editors lead on
 * to the next step, ending in confirmAdd. confirmAdd builds one WorkOrderDetail per selected
 * service, hands the list to the handler and backs out of the stacked screens. The employee and
 * room loaders return true, or simply return, when they start a request; the completion callback
 * then re-runs the caller so it can continue.
 */
package com.dm.mmc.work;

import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ActionOperate;
import com.dm.mmc.AssignTypeManagerListFragment;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.MultipleSelCommonListFragment;
import com.dm.mmc.R;
import com.dm.mmc.RoomBedStateListFragment;
import com.dm.mmc.ServicesInStoreManagerListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkOrderDetailInfoListFragment extends CommonInfoListFragment {

    /**
     * Currently chosen service. In the multi-select flow it holds the last service picked, while
     * servicesSeled holds all of them.
     */
    private Service service = null;
    /**
     * Service count in steps of 0.5 from the picker, or any positive value with up to three
     * decimals from manual input. Durations are derived by multiplying the service's duration by
     * this count.
     */
    private float servicecount = 1;
    /**
     * Service duration in minutes. It is recomputed from the service duration times servicecount
     * whenever the service or count changes, and can be overwritten by hand in setServiceDuration.
     */
    private int duration = 0;
    private Employee employee = null;
    private AssignType assignType = AssignType.QUEUE;
    /**
     * The detail being edited in update mode. When fast is set it is created empty and receives
     * the default choices, so it is non-null after the first fast fill.
     */
    private WorkOrderDetail updateWorkOrderDetail = null;
    /**
     * Value passed to the handler on confirm-update. It is -1 when no question was asked, and 1 or
     * 0 for the answer to the dialog shown after the servicer of a clocked-in, unfinished detail
     * is changed.
     */
    private int cancel = -1;
    private boolean hasServiceTime = true;
    private final boolean hasRoom;
    private Room room = null;
    private Bed bed = null;
    /**
     * Set only by the constructor that receives usedEmployeeIds. It makes the servicer picker show
     * only employees bound to the chosen service(s), and lets the fast defaults skip already used
     * employees.
     */
    private boolean inOrderCreate = false;
    /**
     * Controls whether AssignType.ADD is offered in the assign-type pickers. It is also forwarded
     * to AssignTypeManagerListFragment.
     */
    private boolean needAddClock = false;

    public void setNeedAddClock(boolean needAddClock) {
        this.needAddClock = needAddClock;
    }

    /**
     * Add-mode constructor. All choices start empty, except servicecount 1 and the QUEUE assign
     * type.
     */
    public WorkOrderDetailInfoListFragment(CommonListActivity mActivity, RefreshRequestHandler handler,
                                           boolean hasRoom, boolean hasServiceTime) {
        super(mActivity, handler);
        this.hasRoom = hasRoom;
        this.hasServiceTime = hasServiceTime;
    }

    /**
     * Update constructor: copies service, count, employee, duration and assign type from the
     * existing detail. The room is taken from the detail's bed, so a detail without a bed leaves
     * both room and bed null.
     */
    public WorkOrderDetailInfoListFragment(CommonListActivity mActivity, WorkOrderDetail workOrderDetail,
                                           RefreshRequestHandler handler,
                                           InfoOperate operate, boolean hasRoom) {
        super(mActivity, handler, operate);
        this.updateWorkOrderDetail = workOrderDetail;
        service = workOrderDetail.getService();
        servicecount = updateWorkOrderDetail.getServiceCount();
        employee = updateWorkOrderDetail.getEmployee();
        duration = updateWorkOrderDetail.getDuration();
        assignType = updateWorkOrderDetail.getAssignType();
        this.hasRoom = hasRoom;
        if (workOrderDetail.getBed() != null) {
            bed = workOrderDetail.getBed();
            room = bed.getRoom();
        }
    }

    /**
     * When true, the screen pre-fills defaults on its first fill, editors return to this screen
     * instead of chaining on, and a confirm-add row is shown whatever operate is.
     */
    private boolean fast;

    public WorkOrderDetailInfoListFragment(CommonListActivity mActivity, RefreshRequestHandler handler,
                                           boolean hasRoom, boolean hasServiceTime, boolean fast) {
        this(mActivity, handler, hasRoom, hasServiceTime);
        this.fast = fast;
    }

    /**
     * IDs of employees already placed on other lines of the order being created. The fast defaults
     * prefer the first employee not in this set.
     */
    private Set<Integer> usedEmployeeIds;

    public WorkOrderDetailInfoListFragment(CommonListActivity mActivity, RefreshRequestHandler handler,
                                           boolean hasRoom, boolean hasServiceTime, boolean fast, Set<Integer> usedEmployeeIds) {
        this(mActivity, handler, hasRoom, hasServiceTime);
        this.fast = fast;
        this.inOrderCreate = true;
        this.usedEmployeeIds = usedEmployeeIds;
    }

    public WorkOrderDetailInfoListFragment(CommonListActivity mActivity, WorkOrderDetail workOrderDetail,
                                           RefreshRequestHandler handler, InfoOperate operate, boolean hasRoom, boolean hasServiceTime) {
        this(mActivity, workOrderDetail, handler, operate, hasRoom);
        this.hasServiceTime = hasServiceTime;
    }

    /**
     * Service list backing this screen. It starts as the cached global list and is replaced on
     * every fill by the current store's services.
     */
    private List<Service> mSlist = null;

    /**
     * Linear search by ID in mSlist. It returns null if the list is not loaded yet or holds no
     * match.
     */
    private Service findService(int id) {
        if (mSlist == null) {
            return null;
        }
        for (Service service : mSlist) {
            if (service.getId() == id) {
                return service;
            }
        }
        return null;
    }

    @Override
    public void fillListView(List<ListItem> tList) {
        // The first fill checks the global service cache. If it is empty, one sync is started
        // (needUpdateAllService stops repeats) and the fill ends; the sync callback calls
        // refreshListView to come back here.
        if (mSlist == null) {
            mSlist = PreferenceCache.getServiceList();
            if (Fusion.isEmpty(mSlist) && needUpdateAllService) {
                needUpdateAllService = false;
                MMCUtil.syncServiceList(this, true, -1,
                        response -> refreshListView());
                return;
            }
        }

        int storeId = PreferenceCache.getCurrentStoreId(mActivity);
        // Store services are re-read on every fill, so later lookups always match the current
        // store.
        mSlist = PreferenceCache.getStoreServices(storeId);

        // Same one-shot pattern for the store's own services. If the list is still empty after the
        // one sync, the next branch leaves the screen.
        if (Fusion.isEmpty(mSlist) && needUpdateStoreService) {
            needUpdateStoreService = false;
            MMCUtil.syncServiceList(this, true, storeId, response -> refreshListView());
            return;
        }

        if (Fusion.isEmpty(mSlist)) {
            // The back navigation is posted 20 ms later rather than run inside the fill in
            // progress.
            new Handler().postDelayed(() -> {
                mActivity.back();
            }, 20);
            return;
        }

        if (fast && service == null) {
            this.service = mSlist.get(0);
        } else {
            Service s = findService(service.getId());
            if (s != null) this.service = s;
        }

        String sEnableRoom = PreferenceCache.getStoreOption(Option.ENABLE_ROOM);
        // One-time default fill for fast mode. Each early return below waits for an async load
        // whose callback refreshes the list; the block then runs again from the top until
        // initializeOver is set at its end.
        if (fast && !initializeOver) {
            if (updateWorkOrderDetail == null) {
                updateWorkOrderDetail = new WorkOrderDetail();
            }
            // Returns true when an employee or queue request was started. refreshListView will be
            // called when it finishes, re-entering this block.
            if (syncEmployees(this::refreshListView)) {
                return;
            }
            // Defaults to the first store service with count 1 and that service's own duration.
            // The mirrored fields go into updateWorkOrderDetail so it matches the rows shown.
            servicesSeled = new ArrayList<>();
            if (mSlist.size() > 0) {
                this.service = mSlist.get(0);
                servicecount = 1;
                updateWorkOrderDetail.setService(service);
                updateWorkOrderDetail.setServiceCount(servicecount);
                duration = service.getDuration();
                updateWorkOrderDetail.setDuration(duration);
                servicesSeled.add(service);
            }

            // The label lets the second loop leave the whole employee-picking block once a match
            // is found.
            pick:
            if (!Fusion.isEmpty(aEmployees)) {
                // When creating inside an order, the first employee whose ID is not yet used is
                // taken. Only if every employee is used does the capability search below choose
                // one.
                if (inOrderCreate && !Fusion.isEmpty(usedEmployeeIds)) {
                    for (Employee e : aEmployees) {
                        if (usedEmployeeIds.contains(e.getId())) {
                            continue;
                        }
                        this.employee = e;
                        updateWorkOrderDetail.setEmployee(employee);
                        break;
                    }
                }
                // Falls back to the first employee bound to the chosen service, as decided by
                // employeeCanProvideService. If no one qualifies, employee stays null.
                if (this.employee == null) {
                    for (Employee e : aEmployees) {
                        if (employeeCanProvideService(e)) {
                            this.employee = e;
                            updateWorkOrderDetail.setEmployee(employee);
                            break pick;
                        }
                    }
                }

            }

            // Rooms load once. syncRooms always sets rooms, to an empty list on failure, before
            // refreshing, so this branch cannot loop.
            if (hasRoom && rooms == null) {
                syncRooms();
                return;
            }

            assignType = AssignType.QUEUE;
            updateWorkOrderDetail.setAssignType(assignType);

            // The default room is the first listed room, and the bed the first bed in that room.
            // The bed is linked back to its room so the detail carries both.
            if (hasRoom && Boolean.parseBoolean(sEnableRoom) && rooms.size() > 0) {
                room = rooms.get(0);
                List<Bed> bedList = room.getBedList();
                if (bedList != null && bedList.size() > 0) {
                    bed = bedList.get(0);
                    bed.setRoom(room);
                    updateWorkOrderDetail.setBed(bed);
                }
            }

            initializeOver = true;
        }

        String str_service = mActivity.getString(R.string.service);
        tList.add(new MmcListItem(R.string.service, str_service,
                service == null ? null : service.getName()));

        String str_servicecount = MMCUtil.getFloatStr(servicecount);
        String str_servicecountTmp = mActivity.getString(R.string.servicecount);
        // Count is shown via getFloatStr with the 次 unit, e.g. 1.5 becomes a string followed by 次.
        tList.add(new MmcListItem(R.string.servicecount, str_servicecountTmp,
                str_servicecount == null ? null : str_servicecount + "次"));

        if (hasServiceTime) {
            String str_service_time = mActivity.getString(R.string.service_time);
            tList.add(new MmcListItem(R.string.service_time, str_service_time,
                    duration + "分钟"));
        }

        String str_servicer = mActivity.getString(R.string.servicer);
        tList.add(new MmcListItem(R.string.servicer, str_servicer, employee == null ? null
                : employee.getName()));

        String str_assigntype = mActivity.getString(R.string.assigntype);
        tList.add(new MmcListItem(R.string.assigntype, str_assigntype, assignType
                .getDescription()));

        // The room/bed row appears only when the screen was built with hasRoom and the store
        // option ENABLE_ROOM parses as true. An unset option parses as false.
        if (hasRoom && Boolean.parseBoolean(sEnableRoom)) {
            String str_roombed = mActivity.getString(R.string.roombed);
            String roombedId = null;
            if (this.bed != null && room != null) {
                // Shows room and bed names separated by a space. The value stays null until both
                // are chosen.
                roombedId = MessageFormat.format("{0} {1}", room.getName(), this.bed.getName());
            }
            tList.add(new MmcListItem(R.string.roombed, str_roombed, roombedId));
        }

        // Fast screens always show confirm-add, even when operate is UPDATE.
        if (operate == InfoOperate.ADD || fast) {
            String str_confirmadd = mActivity.getString(R.string.confirmadd);
            tList.add(new MmcListItem(R.string.confirmadd, str_confirmadd));
        } else if (operate == InfoOperate.UPDATE) {
            String str_confirmupdate = mActivity.getString(R.string.confirmupdate);
            tList.add(new MmcListItem(R.string.confirmupdate, str_confirmupdate));
        }
    }

    /**
     * One-shot flags that allow a single sync attempt each for the global and the store service
     * lists.
     */
    boolean needUpdateAllService = true;
    boolean needUpdateStoreService = true;

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // Read-only view: every row click is ignored.
        if (operate == InfoOperate.CHECK) {
            return;
        }
        switch (item.cmdStrId) {
            case R.string.roombed:
                setRoomBed();
                break;
            case R.string.assigntype:
                // Opens the assign-type manager preselected with the current type. On a returned
                // AssignType it closes that screen, updates this row's text and refreshes the
                // model. The prompt is spoken even for other returned values.
                AssignTypeManagerListFragment fragment = new AssignTypeManagerListFragment(mActivity,
                        true, assignType, object -> {
                    if (object instanceof AssignType) {
                        assignType = (AssignType) object;
                        mActivity.back();
                        item.cmdDes = assignType.getDescription();
                    }
                    MMCUtil.syncForcePrompt("切换为:" + assignType.getDescription());
                    refreshModel();
                });
                fragment.needAddClock = needAddClock;
                mActivity.enter(fragment);
                break;
            case R.string.service:
                mActivity.enter(new ServicesInStoreManagerListFragment(mActivity, object -> {
                    mActivity.back();
                    service = (Service) object;
                    // A count of 0.5 is reset to 1 when the service changes; any other count is
                    // kept. Example: count 1.5 with a 60-minute service gives duration 90
                    // (truncated to int).
                    this.servicecount = this.servicecount == 0.5 ? 1 : this.servicecount;
                    duration = (int) (service.getDuration() * servicecount);
                    // In fast mode the selection list is replaced by the single new service, so
                    // confirmAdd creates exactly one line.
                    if (fast) {
                        servicesSeled.clear();
                        servicesSeled.add(service);
                    }
                    refreshListView();
                }));
                break;
            case R.string.servicer:
                setServicer();
                break;
            case R.string.service_time:
                if (hasServiceTime) {
                    setServiceDuration(item);
                }
                break;
            case R.string.servicecount:
                setServiceCount(item);
                break;
            case R.string.confirmadd:
                // Checks service, then count, then employee, speaking the first missing one.
                // confirmAdd also iterates servicesSeled, which is set only by the service pickers
                // or the fast defaults.
                if (service == null) {
                    MMCUtil.syncForcePrompt("服务项目不能为空,请选择服务项目");
                } else if (servicecount == 0f) {
                    MMCUtil.syncForcePrompt("服务次数不能为空,请输入服务次数");
                } else if (employee == null) {
                    MMCUtil.syncForcePrompt("服务人员不能为空,请选择服务人员");
                } else {
                    confirmAdd();
                }
                break;
            case R.string.confirmupdate:
                // Writes the current choices into the edited detail, then reports the cancel flag
                // set by the servicer change dialog.
                setOrderDetailInfo(updateWorkOrderDetail, service);
                handler.onRefreshRequest(cancel);
                break;
        }
    }

    //项目选择
    public void setService() {
        // Entry point of the add chain. It uses multi-select when the store allows several
        // services per order; otherwise it uses a single pick that becomes the only entry of
        // servicesSeled. Both continue into the count picker.
        if (PreferenceCache.isEnableMultipServicesForOrder(mActivity)) {
            setServices();
        } else {
            mActivity.enter(new ServicesInStoreManagerListFragment(mActivity, object -> {
                WorkOrderDetailInfoListFragment.this.service = (Service) object;
                servicesSeled = new ArrayList<>();
                servicesSeled.add(service);
                setServiceCount(null);
            }));
        }
    }

    /**
     * Services to create lines for in confirmAdd, one WorkOrderDetail each. It is also used by
     * employeeCanProvideService when no single service is set.
     */
    private List<Service> servicesSeled;

    public void setServices() {
        int storeId = PreferenceCache.getCurrentStoreId(mActivity);
        List<Service> services = PreferenceCache.getStoreServices(storeId);
        // A null store list triggers a fetch; the parsed result feeds the same selection step.
        if (services == null) {
            MMCUtil.syncServiceList(this, false, storeId, o -> {
                List<Service> list = MMCUtil.parseListObject(o, Service.class);
                servicesSel(list);
            });
        } else {
            servicesSel(services);
        }
    }

    private void servicesSel(List<Service> sources) {
        // A JSON round trip makes new Service objects, so selection on the multi-select screen
        // does not touch the instances held in the cache.
        List<Service> servicesInStore = JSON.parseObject(JSON.toJSONString(sources, false), new TypeReference<List<Service>>() {
        });
        mActivity.enter(new MultipleSelCommonListFragment(mActivity, null, true) {
            @Override
            protected List<BeanListItem> getListItems() {
                return new ArrayList<>(servicesInStore);
            }

            @Override
            protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
                // Keeps only Service items in selection order. service ends as the last one
                // picked; with an empty selection, servicesSeled is empty and service keeps its
                // previous value.
                servicesSeled = new ArrayList<>();
                for (BeanListItem item : itemsSelected) {
                    if (item instanceof Service) {
                        service = (Service) item;
                        servicesSeled.add(service);
                    }
                }
                setServiceCount(null);
            }

            @Override
            public String getPromptText() {
                return "服务项目选择界面";
            }
        });
    }

    private void setServiceCount(final CmdListItem item) {
        // The callback receives an Integer row ID from the preset rows or a String from manual
        // input. Example: row 3 gives 0.5 × 3 = 1.5; input "2.25" gives 2.25.
        mActivity.enter(new CommonListFragment(mActivity, object -> {
            if (object instanceof Integer) {
                servicecount = 0.5f * ((Integer) object).intValue();
            } else if (object instanceof String) {
                servicecount = Float.parseFloat((String) object);
            }
            if (service != null) {
                duration = (int) (service.getDuration() * servicecount);
            }

            // Fast returns to this screen. ADD continues to the servicer picker without going
            // back, leaving the count screen on the stack for confirmAdd's multi-level back.
            // Update mode writes the row text only when a row was given.
            if (fast) {
                mActivity.back();
                refreshListView();
            } else if (operate == InfoOperate.ADD) {
                setServicer();
            } else if (item != null) {
                item.cmdDes = MMCUtil.getFloatToStr(servicecount) + "次";
                mActivity.back();
                refreshListView();
            }
        }) {
            @Override
            public void fillListView(List<ListItem> tList) {
                String str_servicecountinput = mActivity.getString(R.string.servicecountinput);
                tList.add(new CmdListItem(0, str_servicecountinput));
                // Row 0 opens manual input; rows 1..20 are presets from 0.5 to 10 in steps of 0.5.
                for (int i = 1; i <= 20; i++) {
                    String str_servicecount = 0.5 * i + "次";
                    tList.add(new CmdListItem(i, str_servicecount));
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem item) {
                if (item.cmdStrId == 0) {
                    // The base validator runs first and its message wins. The added checks then
                    // limit input to three decimals and a positive value.
                    InputValidator inputValidator = new InputValidator(1, 7, false) {
                        @Override
                        public String isValid(String value) {
                            String s = super.isValid(value);
                            if (!Fusion.isEmpty(s)) {
                                return s;
                            }
                            float v = Float.parseFloat(value);
                            int i = value.indexOf('.');
                            // Length minus dot position is the decimal count plus one. For
                            // example, "1.234" gives 5 − 1 = 4 and is accepted, while "1.2345"
                            // gives 6 − 1 = 5 and is rejected.
                            if (i != -1 && value.length() - i > 4) {
                                return "数字只能精确到小数点后三位";
                            }
                            if (v <= 0) {
                                return "服务次数必须大于0";
                            }
                            return null;
                        }
                    };
                    // Inside this anonymous list, handler is the callback given to its
                    // constructor, so the typed string reaches the same String branch as a preset
                    // row's Integer.
                    MmcInputDialog.openInput(this, "请输入服务次数",
                            MMCUtil.getFloatStr(servicecount), true,
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, inputValidator, handler::onRefreshRequest);
                } else {
                    handler.onRefreshRequest(item.cmdStrId);
                }
            }

            @Override
            public String getPromptText() {
                return "服务次数选择界面";
            }
        });
    }

    private void setServiceDuration(final CmdListItem item) {
        if (service != null) {
            // The suggested duration is rounded to the nearest minute. For example, 45 minutes ×
            // 1.5 = 67.5, and adding 0.5 then truncating gives 68.
            duration = (int) (service.getDuration() * servicecount + 0.5d);
        }
        MmcInputDialog.openInput(this, "请输入服务时长，当前默认时长为" + duration + "分钟",
                String.valueOf(duration), InputType.TYPE_CLASS_NUMBER, null, sDuration -> {
                    // Empty input is stored as 0 minutes.
                    duration = Integer.parseInt(Fusion.isEmpty(sDuration) ? "0" : sDuration);
                    if (fast) {
                        // In fast mode item is dereferenced without a check; it is always the
                        // clicked row there, because only onCmdItemClicked calls this method.
                        item.cmdDes = duration + "分钟";
                        refreshListView();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    } else if (operate == InfoOperate.ADD) {
                        setServicer();
                    } else if (item != null) {
                        item.cmdDes = duration + "分钟";
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                });
    }

    private void setServicer() {
        // If employees still need loading, this method re-runs itself from the load callback.
        if (syncEmployees(this::setServicer)) {
            return;
        }

        List<Employee> aEmployees_copy = new ArrayList<>();
        // Within order creation the picker lists only employees bound to the chosen service(s);
        // otherwise every loaded employee is offered.
        if (inOrderCreate) {
            for (Employee e : aEmployees) {
                if (employeeCanProvideService(e)) {
                    aEmployees_copy.add(e);
                }
            }
        } else {
            aEmployees_copy.addAll(aEmployees);
        }

        if (Fusion.isEmpty(aEmployees_copy)) {
            MMCUtil.syncForcePrompt("没有可选择的员工！");
            return;
        }

        // Selection callback. Fast returns to this screen, ADD continues to the assign type, and
        // update mode also decides the cancel value reported on confirm-update.
        RefreshRequestHandler handler = object -> {
            employee = (Employee) object;
            if (fast) {
                mActivity.back();
                refreshListView();
            } else if (operate == InfoOperate.ADD) {
                setAssignType();
            } else {
                mActivity.back();
                // 比较修改后以及修改前员工是不是同一个人,且未完成打钟
                if (updateWorkOrderDetail != null && updateWorkOrderDetail.getEmployee().getId() !=
                        employee.getId() && updateWorkOrderDetail.getCdate() != null && updateWorkOrderDetail.getFdate() == null) {
                    ConfirmDialog.open(mActivity, MessageFormat.format("需要将员工{0}放到排钟列表原来位置吗？",
                                    updateWorkOrderDetail.getEmployee().getName()),
                            flag -> cancel = flag ? 1 : 0);
                } else {
                    cancel = -1;
                }
            }
        };

        // Each entry is labelled with display name, busy or idle state, and turn count if
        // positive. For example, an idle employee with 2 turns gets the name followed by "，空闲，2轮".
        DataSelector.enter(mActivity, aEmployees_copy, handler, employee -> {
            String tag = employee.getDisplayName();
            tag += employee.isBusy() ? "，正在服务" : "，空闲";
            if (employee.getTurnCount() > 0) {
                tag += "，" + employee.getTurnCount() + "轮";
            }
            return tag;
        });

        boolean lockAssignSetting = PreferenceCache.getBooleanStoreOption(Option.LOCK_ASSIGN_SETTING_KEY);
        // With the assign setting locked and only one candidate, that employee is chosen at once,
        // after the picker has been entered.
        if (lockAssignSetting) {
            if (aEmployees_copy.size() == 1) {
                handler.onRefreshRequest(aEmployees_copy.get(0));
            }
        }
    }

    /**
     * An employee with no bound-services string can serve anything. One with bindings but an empty
     * ID set can serve nothing. Otherwise the current service is checked, or every entry of
     * servicesSeled when no single service is set.
     */
    private boolean employeeCanProvideService(Employee e) {
        if (TextUtils.isEmpty(e.getBindServices())) {
            return true;
        }
        Set<Integer> servicesIdCanProven = e.getBindServiceIdList();
        if (servicesIdCanProven.isEmpty()) {
            return false;
        }
        // When service is set, only it is tested, even if servicesSeled holds more.
        if (service != null) {
            return servicesIdCanProven.contains(service.getId());
        }
        if (servicesSeled != null) {
            for (Service service : servicesSeled) {
                if (!servicesIdCanProven.contains(service.getId())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds aEmployees once. It returns true if a full-list or queue request was started, and the
     * runnable later re-enters this method; it returns false when aEmployees is ready to use now.
     */
    private boolean syncEmployees(final Runnable runnable) {
        if (aEmployees != null) {
            return false;
        }
        boolean enableWQS = PreferenceCache.getBooleanStoreOption(Option.ENABLE_WORKQUEUESWITCH);
        boolean onlyValid = PreferenceCache.getBooleanStoreOption(Option.ADD_SERVICE_VALID_EMPLOYEE);
        boolean isMiniCall = MemCache.isSpecialMode() || MemCache.getMiniProgram() == 1;
        boolean omlyQueue = PreferenceCache.getBooleanStoreOption(Option.ONLY_SELECT_QUEUE_EMPLOYEE);
        // Each loader marks its list non-null before fetching, so on re-entry it returns false and
        // this method moves to the next step.
        if (syncEmployeesFull(runnable)) {
            return true;
        }
        if (enableWQS || isMiniCall) {
            if (syncEmployeesQueue(runnable)) {
                return true;
            }
        }
        // Full-list employees are indexed by ID so queue entries can be matched to them.
        final SparseArray<Employee> eSparseArray = new SparseArray<>();
        for (Employee e : aEmployeesFull) {
            eSparseArray.append(e.getId(), e);
        }
        // Appends full-list employees not already present, keeping queue order first and dropping
        // duplicate IDs.
        Runnable mergeFull = () -> {
            if (Fusion.isEmpty(aEmployees)) {
                aEmployees.addAll(aEmployeesFull);
            } else {
                Set<Integer> ids = new HashSet<>();
                for (Employee e : aEmployees) {
                    ids.add(e.getId());
                }
                for (Employee e : aEmployeesFull) {
                    if (ids.contains(e.getId())) {
                        continue;
                    }
                    aEmployees.add(e);
                    ids.add(e.getId());
                }
            }
        };
        // With the valid-employee option on, removes busy employees in place. The i-- keeps the
        // next element from being skipped after a removal: for [busy A, busy B, C], both A and B
        // are removed and C stays.
        Runnable filterNowUsed = () -> {
            if (!onlyValid) {
                return;
            }
            for (int i = 0; i < aEmployees.size(); i++) {
                Employee e = aEmployees.get(i);
                if (e.isBusy()) {
                    aEmployees.remove(i--);
                }
            }
        };
        aEmployees = new ArrayList<>();
        if (enableWQS || isMiniCall) {
            // Queue entries are copied onto the matching full-list objects: turn count, item, busy
            // and leaved state. Queue employees missing from the full list are dropped.
            for (Employee emp : aEmployeeQueues) {
                Employee employee = eSparseArray.get(emp.getId());
                if (employee != null) {
                    employee.setTurnCount(emp.getTurnCount());
                    employee.setItem(emp.getItem());
                    employee.setBusy(emp.isBusy());
                    employee.setLeaved(emp.isLeaved());
                    aEmployees.add(employee);
                }
            }
            // With the queue-only option, the list stays limited to queue employees and no
            // full-list merge happens.
            if (omlyQueue) {
                filterNowUsed.run();
                return false;
            }
        }
        mergeFull.run();
        filterNowUsed.run();
        return false;
    }

    /**
     * Fetches queue state once, returning true when the request starts. Failure still runs the
     * runnable, so the caller continues with an empty queue list.
     */
    private boolean syncEmployeesQueue(final Runnable runnable) {
        if (aEmployeeQueues != null) {
            return false;
        }
        aEmployeeQueues = new ArrayList<>();
        AsyncMemCacheUtils.AsyncPostCallback callback = new AsyncMemCacheUtils.AsyncPostCallback() {

            @Override
            public void asyncSuccess(Object... object) {
                if (object.length == 0) {
                    return;
                }
                Object o = object[0];
                // The runnable runs only when the first result is an Employee array.
                if (o instanceof Employee[]) {
                    Employee[] result = (Employee[]) o;
                    aEmployeeQueues.addAll(new ArrayList<Employee>(Arrays.asList(result)));
                    runnable.run();
                }
            }

            @Override
            public void asyncFailed(Object... params) {
                runnable.run();
            }
        };
        AsyncMemCacheUtils.syncEmployeeState(mActivity, ActionOperate.MANAGER, callback);
        return true;
    }

    private List<Employee> aEmployees, aEmployeesFull, aEmployeeQueues;
    private List<Room> rooms;

    /**
     * Loads the full employee list once. A cached list is copied right away and false is returned.
     * With no cache, a sync runs, the list is copied in its callback, then the runnable runs, and
     * true is returned.
     */
    private boolean syncEmployeesFull(final Runnable runnable) {
        if (aEmployeesFull != null) {
            return false;
        }
        Runnable runnable_trance = () -> {
            List<Employee> employeeList = PreferenceCache.getEmployeeList();
            if (!Fusion.isEmpty(employeeList)) {
                aEmployeesFull.addAll(employeeList);
            }
        };
        // Made non-null before the fetch so that re-entry through the runnable does not start a
        // second fetch.
        aEmployeesFull = new ArrayList<>();
        if (PreferenceCache.getEmployeeList() == null) {
            MMCUtil.syncEmployeeList(this, o -> {
                runnable_trance.run();
                runnable.run();
            });
            return true;
        }
        runnable_trance.run();
        return false;
    }

    //排钟方式选择
    private void setAssignType() {
        // A locked assign setting forces QUEUE and skips the picker, going straight to room/bed or
        // confirmation.
        boolean lock = PreferenceCache.getLockAssignSetting(mActivity);
        if (lock) {
            assignType = AssignType.QUEUE;
            if (hasRoom) {
                setRoomBed();
            } else {
                confirmAdd();
            }
        } else {
            mActivity.enter(new CommonListFragment(mActivity) {

                @Override
                public void fillListView(List<ListItem> tList) {
                    AssignType[] values = AssignType.values();
                    // Row IDs are ordinal indices into AssignType.values(), so the click handler
                    // maps them back directly. ADD is left out unless needAddClock is set.
                    for (int i = 0; i < values.length; i++) {
                        if (!needAddClock && values[i] == AssignType.ADD) {
                        } else {
                            tList.add(new MmcListItem(i, values[i].getDescription()));
                        }
                    }
                }

                @Override
                public void onCmdItemClicked(CmdListItem cmdLItem) {
                    AssignType[] values = AssignType.values();
                    assignType = values[cmdLItem.cmdStrId];
                    if (hasRoom) {
                        setRoomBed();
                    } else {
                        confirmAdd();
                    }
                }

                @Override
                public String getPromptText() {
                    return "排钟方式选择界面";
                }
            });
        }
    }

    //房间
    private void setRoomBed() {
        // A picked Room ends the step only when beds are not in use, that is, in the mini-program
        // mode or when ENABLE_BED is not true. Otherwise the method waits for a Bed pick. A Bed
        // ends it with two levels back (room and bed screens) or confirmation.
        mActivity.enter(new RoomBedStateListFragment(mActivity, object -> {
            if (object instanceof Room) {
                room = (Room) object;
                if (MemCache.getMiniProgram() != 1 &&
                        Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_BED))) {
                } else {
                    if (this.fast) {
                        mActivity.notifyBackToPreviousLevel(mActivity, 1);
                    } else {
                        if (operate == InfoOperate.ADD) {
                            confirmAdd();
                        } else {
                            mActivity.notifyBackToPreviousLevel(mActivity, 1);
                        }
                    }
                }
            } else if (object instanceof Bed) {
                bed = (Bed) object;
                if (this.fast) {
                    mActivity.notifyBackToPreviousLevel(mActivity, 2);
                } else {
                    if (operate == InfoOperate.ADD) {
                        confirmAdd();
                    } else {
                        mActivity.notifyBackToPreviousLevel(mActivity, 2);
                    }
                }
            }
        }));
    }

    private void confirmAdd() {
        List<WorkOrderDetail> workOrderDetails = new ArrayList<>();
        // One detail is made per selected service, all sharing employee, count, assign type, room
        // and bed.
        for (Service selService : servicesSeled) {
            WorkOrderDetail workOrderDetail = new WorkOrderDetail();
            setOrderDetailInfo(workOrderDetail, selService);

            workOrderDetails.add(workOrderDetail);
        }
        handler.onRefreshRequest(workOrderDetails);

        if (this.fast) {
            mActivity.back();
        } else {
            // Number of screens to pop. Without rooms it is 4; with rooms it is 5, or 6 when beds
            // are in use. A locked assign setting subtracts 2 and adds one extra back after 200
            // ms. For example, with beds in use and the setting locked, it pops 4 levels and then
            // 1 more.
            int backLevel = 0;
            if (PreferenceCache.getLockAssignSetting(mActivity)) {
                backLevel = 2;
            }
            if (hasRoom) {
                int level = 5;
                if (MemCache.getMiniProgram() != 1 &&
                        Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_BED))) {
                    level = 6;
                }
                mActivity.notifyBackToPreviousLevel(mActivity, level - backLevel);
            } else {
                mActivity.notifyBackToPreviousLevel(mActivity, 4 - backLevel);
            }

            if (backLevel > 0) {
                new Handler().postDelayed(mActivity::back, 200);
            }
        }
    }

    private void setOrderDetailInfo(WorkOrderDetail workOrderDetail, Service service) {
        workOrderDetail.setService(service);
        workOrderDetail.setEmployee(employee);
        workOrderDetail.setServiceCount(servicecount);
        // With multiple services per order, each line uses its own service duration times the
        // count, e.g. 40 × 1.5 = 60. Otherwise the shared, possibly hand-edited duration field is
        // used.
        if (PreferenceCache.isEnableMultipServicesForOrder(mActivity)) {
            workOrderDetail.setDuration((int) (service.getDuration() * servicecount));
        } else {
            workOrderDetail.setDuration(duration);
        }
        // The bed is linked to the current room before being stored. The bed is written even when
        // null, but room only when set, so a previous room on the detail is kept.
        if (bed != null) {
            bed.setRoom(room);
        }
        workOrderDetail.setBed(bed);
        if (room != null) {
            workOrderDetail.setRoom(room);
        }
        workOrderDetail.setAssignType(assignType);
        // Requires non-null service and employee. The speak string joins item and description,
        // e.g. the service and servicer names, then "1.5次，60分钟，" followed by the assign type
        // description.
        workOrderDetail.setItem(service.getName() + "，上钟人员：" + employee.getName());

        workOrderDetail.setDescription(MMCUtil.getFloatToStr(servicecount) + "次，"
                + workOrderDetail.getDuration() + "分钟，"
                + assignType.getDescription());
        workOrderDetail.setSpeakString(workOrderDetail.getItem() + "," + workOrderDetail.getDescription());
    }

    private void syncRooms() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,
                null, "加载房间列表");
        // Sends page -1 with the room status query.
        postDialog.setHeader("page", String.valueOf(-1));
        postDialog.request(MMCUtil.getUrl("api/room/querystatuslist.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    QueryResponse<Room> response = null;

                    @Override
                    public boolean onSuccess() {
                        // Success stores the rooms and refreshes, which re-runs the fast default
                        // block now that rooms is non-null.
                        rooms = response.getItems();
                        refreshListView();
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        boolean flag = false;
                        try {
                            // An empty-list response code is replaced by a message that the store
                            // has no rooms. Any non-null result text is then spoken and reported
                            // as handled.
                            if (MMCUtil.isListEmptyCode(response)) {
                                response.setResult("店内没有任何房间,请添加房间后再试");
                            }

                            if (response != null && response.getResult() != null) {
                                MMCUtil.syncForcePrompt(response.getResult());
                                flag = true;
                            }
                        } finally {
                            // Rooms are set to an empty list on every failure, so fillListView
                            // stops requesting them and skips the room defaults.
                            rooms = new ArrayList<>();
                            refreshListView();
                        }
                        return flag;
                    }

                    @Override
                    public int handleResponse(String result) {
                        // Parses the body into a room query response and returns its code. A parse
                        // error or a null response gives HANDLE_EXCEPTION, which leads to the
                        // failure path.
                        try {
                            Log.d("----------Rooms response:" + result);
                            response = JSON.parseObject(result,
                                    new TypeReference<QueryResponse<Room>>() {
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
        // Returns the screen name spoken for ADD, UPDATE or CHECK, and null for any other operate
        // value.
        String promptText = null;
        if (operate == InfoOperate.ADD) {
            promptText = "添加服务项目界面";
        } else if (operate == InfoOperate.UPDATE) {
            promptText = "修改服务项目界面";
        } else if (operate == InfoOperate.CHECK) {
            promptText = "服务项目查看界面";
        }
        return promptText;
    }

    /**
     * Set once the fast defaults are complete, so later fills keep the user's edits instead of
     * resetting them.
     */
    private boolean initializeOver = false;
}
