/*
 * Keeps the home screen's shared state: employee and work-order lists, a WeChat message count, two
 * change counters, the selected menu and an app-info switch. Each is LiveData that is created
 * lazily with a default on first access. Getters create the holder; reload and set methods push
 * new values, and some of them create the holder while others do nothing until the getter has run.
 * Every update uses setValue, so callers must be on the main thread. The counters go up by one on
 * each call, so that each call emits a new value to observers.
 */
package com.dm.ui.activity.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dm.mmc.R;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.WorkOrder;

import java.util.ArrayList;
import java.util.List;

public class HomeActivityViewModel extends ViewModel {
    private MutableLiveData<List<Employee>> employeeList;
    private MutableLiveData<List<WorkOrder>> orderList;
    private MutableLiveData<Integer> wxCustomMessageCount;
    private MutableLiveData<Integer> updateStoreNum;
    private MutableLiveData<Integer> selectedMenu;
    private MutableLiveData<Boolean> showAppInfo;
    private MutableLiveData<Integer> menuItemStatus;

    public int fragmentID; //当前Fragment ID

    /**
     * These are plain fields, not observable; needResetFocus starts as true.
     */
    public int focusResId;
    public boolean needResetFocus = true;

    public LiveData<List<Employee>> getEmployeeList() {
        if (employeeList == null) {
            employeeList = new MutableLiveData<>();
            employeeList.setValue(new ArrayList<>());
        }
        return employeeList;
    }

    /**
     * Creates the holder if needed, so this works even before getEmployeeList; the placeholder
     * empty list is replaced at once.
     */
    public void reloadEmployeeData(List<Employee> list) {
        if (employeeList == null) {
            employeeList = new MutableLiveData<>();
            employeeList.setValue(new ArrayList<>());
        }
        employeeList.setValue(list);
    }

    public LiveData<List<WorkOrder>> getOrderList() {
        if (orderList == null) {
            orderList = new MutableLiveData<>();
            orderList.setValue(new ArrayList<>());
        }
        return orderList;
    }

    public void reloadWorkOrderData(List<WorkOrder> list) {
        if (orderList == null) {
            orderList = new MutableLiveData<>();
            orderList.setValue(new ArrayList<>());
        }
        orderList.setValue(list);
    }

    public LiveData<Integer> getWxMessageCount() {
        if (wxCustomMessageCount == null) {
            wxCustomMessageCount = new MutableLiveData<>();
            wxCustomMessageCount.setValue(0);
        }
        return wxCustomMessageCount;
    }

    /**
     * Requires getWxMessageCount to have run first, because only that getter creates the holder.
     */
    public void reloadWxMessageCount(int count) {
        wxCustomMessageCount.setValue(count);
    }

    public LiveData<Integer> getUpdateStoreNum() {
        if (updateStoreNum == null) {
            updateStoreNum = new MutableLiveData<>();
            updateStoreNum.setValue(0);
        }
        return updateStoreNum;
    }

    /**
     * Starts at 0 if the holder is new, then adds one per call (0, 1, 2), so observers get a fresh
     * value each time.
     */
    public void reloadUpdateStoreNum() {
        if (updateStoreNum == null) {
            updateStoreNum = new MutableLiveData<>();
            updateStoreNum.setValue(0);
        }
        Integer value = updateStoreNum.getValue();
        updateStoreNum.setValue(value != null ? value + 1 : 0);
    }

    public LiveData<Integer> getSelectedMenu() {
        if (selectedMenu == null) {
            selectedMenu = new MutableLiveData<>();
            // R.id.menu_main stays selected until resetSelectedMenu is called.
            selectedMenu.setValue(R.id.menu_main);
        }
        return selectedMenu;
    }

    public void resetSelectedMenu(int id) {
        if (selectedMenu == null) {
            selectedMenu = new MutableLiveData<>();
            selectedMenu.setValue(R.id.menu_main);
        }
        selectedMenu.setValue(id);
    }

    public LiveData<Boolean> getShowAppInfo() {
        if (showAppInfo == null) {
            showAppInfo = new MutableLiveData<>();
            showAppInfo.setValue(false);
        }
        return showAppInfo;
    }

    /**
     * Ignored until getShowAppInfo has created the holder.
     */
    public void setShowAppInfo(boolean showAppInfo) {
        if (this.showAppInfo != null) {
            this.showAppInfo.setValue(showAppInfo);
        }
    }

    public LiveData<Integer> getMenuItemStatus() {
        if (menuItemStatus == null) {
            menuItemStatus = new MutableLiveData<>();
            menuItemStatus.setValue(0);
        }
        return menuItemStatus;
    }

    /**
     * Bumps the counter in the same way as reloadUpdateStoreNum, but does nothing before
     * getMenuItemStatus has run.
     */
    public void notifyMenuItemStatusChange() {
        if (menuItemStatus != null) {
            Integer value = menuItemStatus.getValue();
            menuItemStatus.setValue(value == null ? 0 : value + 1);
        }
    }
}
