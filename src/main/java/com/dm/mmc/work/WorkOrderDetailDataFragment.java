/*
 * Builds an editable form for one work-order detail: the service or services, count, duration,
 * employee, assignment type and room and bed. Each choice is a list row whose description shows
 * the current selection. Tapping a row opens a selector. The selector first fills its candidate
 * list from PreferenceCache. If that cache is null, it starts an async sync whose callback
 * re-enters the same select method, so the selection continues once data arrives. Store options
 * read in the constructor decide which rows are hidden and how employees are filtered. Each choice
 * is stored in a field and the list is refreshed; in selector mode, picking services chains
 * straight into the count selector.
 */
package com.dm.mmc.work;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.ActionOperate;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableListFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mmc.util.MultipleSelector;
import com.dm.mms.entity.Bed;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Room;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.Option;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkOrderDetailDataFragment extends TableListFragment {

    /**
     * Fixed at construction; each flag is true only when its store option is on and its gating
     * condition holds (see getStoreOption).
     */
    private final boolean isOrderProcess;
    private final boolean enableMultiSelect;
    private final boolean enableRoom;
    private final boolean enableBed;
    private final boolean enableAutoOff;
    private final boolean enableQueue;
    private final boolean enableIgnoreBusiedEmployee;
    private final boolean enableIgnoreNonQueue;
    private final boolean enableSpecial;

    private boolean cancel;

    /**
     * When true, the confirm-add row shows whatever operate is, and a completed service choice
     * jumps directly to the count selector.
     */
    private boolean selectorMode;

    /**
     * Single-select mode fills selectedService; multi-select fills selectedServices, which is
     * allocated only when enableMultiSelect is set and otherwise stays null.
     */
    private Service selectedService;
    private List<Service> selectedServices;

    private AssignType selectedAssignType = AssignType.QUEUE;

    /**
     * Set from the 0.5-step selector or by free decimal input.
     */
    private float serviceCount = 1F;

    /**
     * Minutes, shown with a 分钟 suffix.
     */
    private int duration = 60;

    private Room selectedRoom;
    private Bed selectedBed;

    private Employee selectedEmployee;

    private WorkOrderDetail originDetail;
    /**
     * CHECK makes every row inert; ADD and UPDATE decide which confirm row is visible.
     */
    private InfoOperate operate = InfoOperate.ADD;

    /**
     * Candidate lists stay null until first needed. Null means not yet requested, while an empty
     * list means loading was started or returned nothing.
     */
    private List<Service> aServices;
    private List<AssignType> aAssignTypes;
    private List<Float> aServiceCounts;
    private List<Room> aRooms;
    private List<Employee> aEmployees;
    /**
     * aEmployeesFull is the store roster and aEmployeeQueues the queue state; aEmployees is the
     * merged, filtered list offered for selection.
     */
    private List<Employee> aEmployeesFull;
    private List<Employee> aEmployeeQueues;

    public WorkOrderDetailDataFragment(CommonListActivity parent, CommonListFragment.RefreshRequestHandler rrHandler, boolean isOrderProcess) {
        super(parent, rrHandler);
        this.isOrderProcess = isOrderProcess;
        enableMultiSelect = PreferenceCache.isEnableMultipServicesForOrder(parent);
        enableRoom = getStoreOption(Option.ENABLE_ROOM, isOrderProcess);
        // Options chain: bed needs room, and room needs order processing, so enableBed implies
        // enableRoom.
        enableBed = getStoreOption(Option.ENABLE_BED, enableRoom);
        enableAutoOff = getStoreOption(Option.WORK_ORDER_AUTO_OFF, isOrderProcess);
        enableQueue = getStoreOption(Option.ENABLE_WORKQUEUESWITCH, true);
        enableIgnoreBusiedEmployee = getStoreOption(Option.ADD_SERVICE_VALID_EMPLOYEE, isOrderProcess);
        // Restricting to queued employees only applies when the queue is enabled and an order is
        // being processed.
        enableIgnoreNonQueue = getStoreOption(Option.ONLY_SELECT_QUEUE_EMPLOYEE, enableQueue && isOrderProcess);
        enableSpecial = MemCache.isSpecialMode() || MemCache.getMiniProgram() == 1;

        if (enableMultiSelect) {
            selectedServices = new ArrayList<>();
        }
    }

    /**
     * Example: ENABLE_BED is on but enableRoom is false, so the result is false.
     */
    private boolean getStoreOption(Option option, boolean condition) {
        return PreferenceCache.getBooleanStoreOption(option) && condition;
    }

    @Override
    protected int[] sectionIds(int section) {
        // The section argument is ignored; every row id is returned in display order and
        // sourceIsHide drops the ones that do not apply.
        return new int[]{
                R.string.service, R.string.servicecount, R.string.service_time, R.string.servicer,
                R.string.assigntype, R.string.roombed, R.string.confirmadd, R.string.confirmupdate
        };
    }

    @Override
    protected boolean sourceIsHide(int strId) {
        switch (strId) {
            case R.string.roombed:
                // Because enableBed implies enableRoom, this row effectively follows enableRoom
                // alone.
                return !enableRoom && !enableBed;
            case R.string.confirmadd:
                // Shown in ADD mode, or in any mode while selectorMode is true.
                return operate != InfoOperate.ADD && !selectorMode;
            case R.string.confirmupdate:
                return operate != InfoOperate.UPDATE;
            case R.string.service_time:
                // The duration row appears only in special mode or when work orders auto-finish.
                return !enableSpecial && !enableAutoOff;
        }
        return false;
    }

    @Override
    protected String sourceDesc(int strId) {
        switch (strId) {
            case R.string.servicer:
                return selectedEmployee == null ? "未选择" : selectedEmployee.getDisplayName();
            case R.string.servicecount:
                // For example, 1.5 is shown through getFloatToStr followed by 次.
                return MMCUtil.getFloatToStr(serviceCount) + "次";
            case R.string.service_time:
                return duration + "分钟";
            case R.string.assigntype:
                return selectedAssignType.getDescription();
            case R.string.roombed:
                return getSelectedRoomBedDisplay();
            case R.string.service:
                return getSelectedServiceDisplay();
            default:
                return super.sourceDesc(strId);
        }
    }

    private String getSelectedServiceDisplay() {
        // A single selected service takes priority over the multi-select list.
        if (selectedService != null) {
            return selectedService.getName();
        }
        if (!Fusion.isEmpty(selectedServices)) {
            StringBuilder builder = new StringBuilder();
            for (Service service : selectedServices) {
                // Names are joined with a full-width comma, e.g. A，B.
                if (builder.length() > 0) {
                    builder.append("，");
                }
                builder.append(service.getName());
            }
            return builder.toString();
        }
        return "未选择";
    }

    private String getSelectedRoomBedDisplay() {
        if (selectedRoom == null) {
            return "未选择";
        }
        if (selectedBed == null) {
            return selectedRoom.getName();
        }
        return selectedRoom.getName() + "，" + selectedBed.getName();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Read-only view: no row reacts to taps.
        if (operate == InfoOperate.CHECK) {
            return;
        }
        switch (item.cmdStrId) {
            case R.string.confirmadd:
                doConfirmAdd();
                break;
            case R.string.confirmupdate:
                doConfirmUpdate();
                break;
            case R.string.service:
                selectService();
                break;
            case R.string.servicer:
                selectEmployee();
                break;
            case R.string.servicecount:
                selectServiceCount();
                break;
            case R.string.service_time:
                inputDuration();
                break;
            case R.string.assigntype:
                selectAssignType();
                break;
            case R.string.roombed:
                selectRoom();
                break;
        }
    }

    private void selectService() {
        // True means an async load was started; its callback calls selectService again, so this
        // call stops here.
        if (doSyncServices()) {
            return;
        }
        // Reached with an empty list after loading, so the user is told there are no services and
        // the screen is left.
        if (Fusion.isEmpty(aServices)) {
            MMCUtil.syncPrompt("本店还没有服务项目！");
            mActivity.back();
            return;
        }

        // 选择完成后需要做的处理：返回、刷新、直接跳转下一级
        Runnable afterSelected = () -> {
            mActivity.back();
            refreshListView();
            if (selectorMode) {
                selectServiceCount();
            }
        };

        if (enableMultiSelect) {
            MultipleSelector.enter(mActivity, data -> {
                // The returned data replaces the previous selection entirely rather than adding to
                // it.
                selectedServices.clear();
                selectedServices.addAll(MMCUtil.parseListObject(data, Service.class));
                afterSelected.run();
            }, aServices, selectedServices, "服务项目选择");
            return;
        }

        // 单选情况下
        DataSelector.enter(mActivity, aServices, data -> {
            // A result that is not a Service leaves the selection unchanged but still closes the
            // selector.
            if (data instanceof Service) {
                selectedService = (Service) data;
            }
            afterSelected.run();
        });
    }

    private boolean doSyncServices() {
        if (aServices != null) {
            return false;
        }
        // Allocated before the async call so the re-entrant selectService sees a non-null list and
        // does not sync again, even if the cache is still null afterwards.
        aServices = new ArrayList<>();
        if (PreferenceCache.getStoreServices() == null) {
            MMCUtil.syncServiceList(this, false, AsyncMemCacheUtils.getCurrentStore().getId(), object -> {
                if (PreferenceCache.getStoreServices() != null) {
                    aServices.addAll(PreferenceCache.getStoreServices());
                }
                selectService();
            });
            return true;
        }
        aServices.addAll(PreferenceCache.getStoreServices());
        return false;
    }

    private void selectServiceCount() {
        if (aServiceCounts == null) {
            aServiceCounts = new ArrayList<>();
            // Eleven entries, 0, 0.5, … 5.0. The 0 entry is a sentinel row labelled for free
            // input, not a selectable count.
            for (int i = 0; i <= 10; i++) {
                aServiceCounts.add(i * (0.5F));
            }
        }
        DataSelector.enter(mActivity, aServiceCounts, data -> {
            float value = (Float) data;
            // Choosing 0 opens the input dialog instead, so the list never sets serviceCount to
            // zero.
            if (value == 0) {
                inputServiceCount();
            } else {
                mActivity.back();
                serviceCount = value;
                refreshListView();
            }
        }, data -> {
            if (data.floatValue() == 0) {
                return "输入服务项目次数";
            }
            return MMCUtil.getFloatToStr(data) + "次";
        });
    }

    private void inputServiceCount() {
        MmcInputDialog.openInput(this, "请输入服务项目次数", MMCUtil.getFloatToStr(serviceCount), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator, text -> {
            // Empty text leaves serviceCount unchanged and does not navigate back.
            if (TextUtils.isEmpty(text)) {
                return;
            }
            mActivity.back();
            serviceCount = Float.parseFloat(text);
            refreshListView();
        });
    }

    private void inputDuration() {
        // Whole minutes only: the input type has no decimal flag, and the text is parsed with
        // Integer.parseInt.
        MmcInputDialog.openInput(this, "请输入服务项目时长", String.valueOf(duration), InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, text -> {
            if (TextUtils.isEmpty(text)) {
                return;
            }
            mActivity.back();
            duration = Integer.parseInt(text);
            refreshListView();
        });
    }

    private void selectEmployee() {
        // True while the employee or queue data is still loading; the async callback re-enters
        // this method.
        if (syncEmployees()) {
            return;
        }
        List<Employee> list = new ArrayList<>();
        // Only employees whose bound services cover the current service choice are offered.
        for (Employee employee : aEmployees) {
            if (employeeCanProvideService(employee)) {
                list.add(employee);
            }
        }
        DataSelector.enter(mActivity, list, data -> {
            mActivity.back();
            selectedEmployee = (Employee) data;
            refreshListView();
        });
    }

    private boolean employeeCanProvideService(Employee employee) {
        // Employees with no bound-service text can serve anything, while bound text that yields an
        // empty id set allows nothing.
        if (TextUtils.isEmpty(employee.getBindServices())) {
            return true;
        }
        Set<Integer> bindServices = employee.getBindServiceIdList();
        if (bindServices.isEmpty()) {
            return false;
        }
        if (selectedService != null) {
            return bindServices.contains(selectedService.getId());
        }
        // In multi-select every chosen service must be bound; an empty multi list lets every bound
        // employee pass.
        if (selectedServices != null) {
            for (Service service : selectedServices) {
                if (!bindServices.contains(service.getId())) {
                    return false;
                }
            }
            return true;
        }
        // No service chosen and no multi-select list: employees with bindings are excluded.
        return false;
    }

    /**
     * Loads in stages: the full roster, then queue state when queue or special mode is on. Each
     * stage returns true while async, and its callback calls selectEmployee, which re-enters here
     * and moves to the next stage because that list is now non-null. aEmployees is built only once
     * both are loaded.
     */
    private boolean syncEmployees() {
        if (aEmployees != null) {
            return false;
        }

        if (syncEmployeesFull()) {
            return true;
        }
        if ((enableQueue || enableSpecial) && syncEmployeesQueue()) {
            return true;
        }

        // Queue entries stay first; roster members are appended only if their id is not already
        // present. For example, queue [3,1] and roster [1,2,3] give [3,1,2].
        Runnable mergeFullEmployees = () -> {
            if (Fusion.isEmpty(aEmployees)) {
                aEmployees.addAll(aEmployeesFull);
            } else {
                Set<Integer> processedIds = new HashSet<>();
                for (Employee employee : aEmployees) {
                    processedIds.add(employee.getId());
                }
                for (Employee employee : aEmployeesFull) {
                    if (!processedIds.contains(employee.getId())) {
                        aEmployees.add(employee);
                        processedIds.add(employee.getId());
                    }
                }
            }
        };

        Runnable doIgnoreIfBuiedEmployee = () -> {
            if (!enableIgnoreBusiedEmployee) {
                return;
            }
            for (int i = 0; i < aEmployees.size(); i++) {
                if (aEmployees.get(i).isBusy()) {
                    // Decrementing i re-checks the element that shifted into the removed slot.
                    aEmployees.remove(i);
                    i--;
                }
            }
        };

        aEmployees = new ArrayList<>();

        // In queue mode the list starts from queue state. With the only-queue option it stops
        // here, so roster members never get in.
        if (enableQueue || enableSpecial) {
            aEmployees.addAll(aEmployeeQueues);
            if (enableIgnoreNonQueue) {
                doIgnoreIfBuiedEmployee.run();
                return false;
            }
        }

        // With the queue off, aEmployees is still empty here, so the merge copies the whole
        // roster.
        mergeFullEmployees.run();
        doIgnoreIfBuiedEmployee.run();
        return false;
    }

    private boolean syncEmployeesFull() {
        if (aEmployeesFull != null) {
            return false;
        }
        Runnable copy = () -> {
            List<Employee> list = PreferenceCache.getEmployeeList();
            if (!Fusion.isEmpty(list)) {
                aEmployeesFull.addAll(list);
            }
        };
        // Allocated before the async call so the re-entrant selectEmployee does not trigger a
        // second sync.
        aEmployeesFull = new ArrayList<>();
        if (PreferenceCache.getEmployeeList() == null) {
            MMCUtil.syncEmployeeList(this, object -> {
                copy.run();
                selectEmployee();
            });
            return true;
        }
        copy.run();
        return false;
    }

    // return true: 发起轮牌请求
    private boolean syncEmployeesQueue() {
        if (aEmployeeQueues != null) {
            return false;
        }
        aEmployeeQueues = new ArrayList<>();
        AsyncMemCacheUtils.syncEmployeeState(mActivity, ActionOperate.MANAGER, new AsyncMemCacheUtils.AsyncPostCallback() {
            @Override
            public void asyncSuccess(Object... params) {
                // When params are missing or not an Employee[], the queue list stays empty and
                // selectEmployee is not called again.
                if (params.length == 0) {
                    return;
                }
                if (!(params[0] instanceof Employee[])) {
                    return;
                }
                aEmployeeQueues.addAll(new ArrayList<>(Arrays.asList((Employee[]) params[0])));
                selectEmployee();
            }

            @Override
            public void asyncFailed(Object... params) {
                // On failure the queue list stays empty, and selection continues using the roster
                // alone.
                selectEmployee();
            }
        });
        return true;
    }

    private void selectAssignType() {
        if (aAssignTypes == null) {
            aAssignTypes = new ArrayList<>();
            for (AssignType assignType : AssignType.values()) {
                // The ADD assignment type is offered only outside order processing.
                if (assignType != AssignType.ADD || !isOrderProcess) {
                    aAssignTypes.add(assignType);
                }
            }
        }
        DataSelector.enter(mActivity, aAssignTypes, data -> {
            mActivity.back();
            selectedAssignType = (AssignType) data;
            refreshListView();
        }, AssignType::getDescription);
    }

    private void selectRoom() {
        if (syncRoom()) {
            return;
        }
        DataSelector.enter(mActivity, aRooms, data -> {
            mActivity.back();
            selectedRoom = (Room) data;
            // The bed belonged to the previously chosen room, so it is cleared before the bed
            // selector opens.
            selectedBed = null;
            refreshListView();
            selectBed();
        });
    }

    private boolean syncRoom() {
        if (aRooms != null) {
            return false;
        }
        Runnable copy = () -> {
            List<Room> list = PreferenceCache.getRoomList();
            if (!Fusion.isEmpty(list)) {
                aRooms.addAll(list);
            }
        };
        aRooms = new ArrayList<>();
        if (PreferenceCache.getRoomList() == null) {
            // Either outcome re-enters selectRoom; after a failure the list stays empty, but it is
            // non-null, so no new sync starts.
            AsyncMemCacheUtils.syncRoom(new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    copy.run();
                    selectRoom();
                }

                @Override
                public void asyncFailed(Object... params) {
                    selectRoom();
                }
            });
            return true;
        }
        copy.run();
        return false;
    }

    private void selectBed() {
        // With no room or no beds, selectedBed stays null and only the room name is displayed.
        if (selectedRoom == null || Fusion.isEmpty(selectedRoom.getBedList())) {
            return;
        }
        DataSelector.enter(mActivity, selectedRoom.getBedList(), data -> {
            mActivity.back();
            selectedBed = (Bed) data;
            refreshListView();
        });
    }

    private void doConfirmAdd() {

    }

    private void doConfirmUpdate() {

    }

}
