/*
 * Lets the set of services an employee can be booked for be toggled and saved. The first fill
 * loads the store's services from PreferenceCache, or syncs them over the network when the cache
 * is empty. An employee whose bound-services text is empty starts bound to every service. Each
 * service row shows whether its id is in the shared id set, and a tap toggles it. Confirm posts
 * the set as JSON to the employee update endpoint, then replaces the cached employee and passes it
 * to the handler.
 */
package com.dm.mmc.reservation.wechat;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * @description 技师可预约服务项目设置界面
 */
public class WeChatReservationEmployeeBindServiceFragment extends CommonListFragment {

    //技师的信息
    private final Employee employee;
    /**
     * Taps and the all-services default both mutate this set, and its JSON form is exactly what
     * confirm sends.
     */
    private final Set<Integer> employeeServiceIdSet;
    private final int storeId;
    /**
     * Null means not yet loaded. It is set to an empty list before loading starts, so
     * syncStoreServices loads only once per fragment.
     */
    private List<Service> serviceList = null;

    public WeChatReservationEmployeeBindServiceFragment(CommonListActivity mActivity, RefreshRequestHandler handler, Employee employee) {
        super(mActivity, handler);
        this.storeId = AsyncMemCacheUtils.getCurrentStore().getId();
        this.employee = employee;
        this.employeeServiceIdSet = employee.getBindServiceIdList();
    }

    /**
     * 检测服务项目是否加载完毕，未加载则执行网络加载请求
     */
    private boolean syncStoreServices() {
        // Returns true only while a network sync is pending, which tells fillListView to draw
        // nothing yet.
        if (this.serviceList != null) {
            //已加载过
            return false;
        }
        this.serviceList = new ArrayList<>();
        // Copies the cached services into serviceList. If the employee's bindServices text is
        // empty, every service id is added to the set. An empty service list shows a prompt and
        // leaves the screen.
        Runnable initRunnable = () -> {
            this.serviceList.addAll(PreferenceCache.getStoreServices(storeId));
            if (TextUtils.isEmpty(employee.getBindServices())) {
                //绑定的是全部服务
                for (Service serv : serviceList) {
                    this.employeeServiceIdSet.add(serv.getId());
                }
            }
            if (Fusion.isEmpty(this.serviceList)) {
                MMCUtil.syncPrompt("请添加服务项目后再试！");
                mActivity.back();
            }
        };
        // With an empty cache, the list is synced first, and the callback runs the init and then
        // redraws. Returning true leaves the current fill empty.
        if (Fusion.isEmpty(PreferenceCache.getStoreServices(storeId))) {
            MMCUtil.syncServiceList(WeChatReservationEmployeeBindServiceFragment.this, true, storeId,
                    object -> {
                        initRunnable.run();
                        refreshListView();
                    });
            return true;
        }
        initRunnable.run();
        return false;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (this.syncStoreServices()) {
            return;
        }
        // Rows are read from the cache rather than from serviceList. Each row's id is the service
        // id, which is what lets a tap toggle it.
        for (Service service : PreferenceCache.getStoreServices(storeId)) {
            listModel.add(new MmcListItem(service.getId(), service.getName(),
                    employeeServiceIdSet.contains(service.getId()) ? "可提供该服务" : "不提供该服务"));
        }
        listModel.add(new MmcListItem(R.string.confirm, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.confirm) {
            MmcAsyncPostDialog loadingDialog = new MmcAsyncPostDialog(mActivity, "", "");
            loadingDialog.setHeader("id", String.valueOf(employee.getId()));
            // The ids go out as a JSON array, for example [3,7].
            loadingDialog.setHeader("bindServiceIds", JSON.toJSONString(employeeServiceIdSet));
            loadingDialog.request(MMCUtil.getUrl("api/employee/update.do"), new AsyncPostDialog.IAsyncPostTask() {
                DataResponse<Employee> response = null;

                @Override
                public int handleResponse(String responseStr) {
                    // Returns the server's code, or HANDLE_EXCEPTION when parsing throws or yields
                    // null.
                    try {
                        response = JSON.parseObject(responseStr,
                                new TypeReference<DataResponse<Employee>>() {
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
                public boolean onSuccess() {
                    // Storing the same JSON makes bindServices non-empty, so later screens stop
                    // treating this employee as bound to all services.
                    employee.setBindServices(JSON.toJSONString(employeeServiceIdSet));
                    mActivity.back();
                    // Replaces the cached employee with a matching id at the same index, which
                    // keeps the list order.
                    for (int i = 0, size = PreferenceCache.getEmployeeList().size(); i < size; i++) {
                        if (PreferenceCache.getEmployeeList().get(i).getId() == employee.getId()) {
                            PreferenceCache.getEmployeeList().remove(i);
                            PreferenceCache.getEmployeeList().add(i, employee);
                        }
                    }
                    handler.onRefreshRequest(employee);
                    return true;
                }

                @Override
                public boolean onFail() {
                    return true;
                }
            });
        } else {
            // For service rows, cmdStrId is the service id. Membership and the row text are
            // flipped together, and then refreshModel redraws.
            if (employeeServiceIdSet.contains(item.cmdStrId)) {
                employeeServiceIdSet.remove(item.cmdStrId);
                item.cmdDes = "不提供该服务";
            } else {
                employeeServiceIdSet.add(item.cmdStrId);
                item.cmdDes = "可提供该服务";
            }
            refreshModel();
        }
    }

    @Override
    public String getPromptText() {
        return "技师可预约服务项目设置界面";
    }
}
