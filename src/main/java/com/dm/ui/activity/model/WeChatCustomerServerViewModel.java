/*
 * Holds the WeChat customer-service state: pagination of the user list, the page number to sync
 * next, the selected user and the permission flag. Observers of getSyncPage receive the page
 * numbers to fetch, and needSyncUserList advances that number once the current page reports that
 * more pages exist.
 */
package com.dm.ui.activity.model;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.dm.bean.Pagination;
import com.dm.mms.entity.WxMpUser;

import java.util.List;

public class WeChatCustomerServerViewModel extends ViewModel {
    public Pagination page;
    private MutableLiveData<Integer> syncPage;
    private MutableLiveData<WxMpUser> selectedUser;
    public List<WxMpUser> allUserList;
    public WxMpUser curCustomer;
    public boolean hasPermission = false;

    public void resetSyncPage() {
        if (syncPage == null) {
            syncPage = new MutableLiveData<>();
        }
        syncPage.setValue(0);
    }

    /**
     * Every call pushes 0 again, so each call also re-emits 0 to any existing observers.
     */
    public LiveData<Integer> getSyncPage() {
        resetSyncPage();
        return syncPage;
    }

    /**
     * Requires syncPage to exist; for example, page 2 with a next page emits 3, while a null page
     * or the last page emits nothing.
     */
    public void needSyncUserList() {
        if (page != null && page.isHasNext()) {
            syncPage.setValue(page.getPage() + 1);
        }
    }

    public LiveData<WxMpUser> getSelectedUser() {
        if (selectedUser == null) {
            selectedUser = new MutableLiveData<>();
            selectedUser.setValue(null);
        }
        return selectedUser;
    }

    public void selectedUser(WxMpUser user) {
        if (selectedUser == null) {
            selectedUser = new MutableLiveData<>();
        }
        selectedUser.setValue(user);
    }
}
