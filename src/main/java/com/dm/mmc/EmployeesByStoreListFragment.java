/*
 * Lists the employees of another store so one can be added to the current store, then collects a
 * number and a title for the chosen employee and sends the dispatch request. fillListView triggers
 * syncEmployees on first display. Its success callback removes employees already represented in
 * the cached employee list and refreshes, or backs out when none remain. Picking an employee
 * enters an inline info screen whose fields hold the typed sn and the chosen Title until the
 * confirm row posts them with the employee id.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.Title;

import java.util.Iterator;
import java.util.List;

public class EmployeesByStoreListFragment extends CommonListFragment {
    private final Store store;
    /**
     * Null until the store query succeeds; afterwards holds the filtered list that fillListView
     * shows.
     */
    private List<Employee> employees;

    public EmployeesByStoreListFragment(CommonListActivity parent, Store store) {
        super(parent);
        this.store = store;
    }

    private void syncEmployees() {
        MmcAsyncPostDialog urlRequest = new MmcAsyncPostDialog(mActivity, null, "加载员工列表");
        // The page header is fixed at -1, and targetstoreid names the store whose employees are
        // queried.
        urlRequest.setHeader("page", String.valueOf(-1));
        urlRequest.setHeader("targetstoreid", String.valueOf(store.getId()));

        urlRequest.request(MMCUtil.getUrl("api/employee/querylistbystore.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<Employee> response = null;

            @Override
            public boolean onSuccess() {
                employees = response.getItems();

                // Drop employees that are already in this store
                List<Employee> employeeList = PreferenceCache.getEmployeeList();
                // A cached employee whose refId equals a fetched employee's id marks that employee
                // as already here, and an empty cache keeps every fetched employee. For example,
                // fetched ids 4 and 9 with a cached refId 9 leave only 4.
                if (!Fusion.isEmpty(employeeList)) {
                    Iterator<Employee> iterator = employees.iterator();
                    while (iterator.hasNext()) {
                        Employee employee = iterator.next();
                        int id = employee.getId();
                        for (Employee item : employeeList) {
                            if (item.getRefId() == id) {
                                // Removing through the iterator keeps the outer loop valid; break
                                // stops scanning the cache once a match is found.
                                iterator.remove();
                                break;
                            }
                        }
                    }
                }
                // The list is refreshed only when something is left; otherwise the screen says
                // nothing can be added and closes.
                if (employees.size() > 0) {
                    refreshListView();
                } else {
                    MMCUtil.syncForcePrompt("店内没有可添加的员工！");
                    mActivity.back();
                }
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    if (response == null || response.getResult() == null) {
                        return false;
                    } else {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                } finally {
                    // Any failure to load closes the list, after speaking the server's result when
                    // present.
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String json) throws Exception {
                try {
                    Log.d("employee query response:" + json);
                    response = JSON.parseObject(json, new TypeReference<QueryResponse<Employee>>() {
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
    public void fillListView(List<ListItem> listModel) {
        // The first call starts the load; the success callback's refreshListView brings control
        // back here with employees set.
        if (employees == null) {
            syncEmployees();
        } else {
            listModel.addAll(employees);
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Only Employee rows open the info screen, which captures the clicked employee for the
        // dispatch request.
        if (item instanceof Employee) {

            final Employee employee = (Employee) item;
            enterEmployeeInfoListFragment(employee);
        }
    }


    private void enterEmployeeInfoListFragment(final Employee employee) {
        mActivity.enter(new CommonInfoListFragment(mActivity) {
            // Info screen state: both start null and are filled by the sn input and the title
            // picker.
            private Title title;
            private String sn;

            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(0, employee.getItem()));
                listModel.add(new MmcListItem(R.string.employeesn, mActivity, sn));
                // The rows show the current sn and title name, passing null while they are unset.
                listModel.add(new MmcListItem(R.string.employeetitle, mActivity, title == null ? null : title.getName()));
                listModel.add(new MmcListItem(R.string.confirmadd, mActivity));
            }

            @Override
            public void onCmdItemClicked(final CmdListItem item) {
                switch (item.cmdStrId) {
                    case R.string.employeesn:
                        MmcInputDialog.openInput(this, "请输入员工工号", sn, InputType.TYPE_CLASS_NUMBER, null, new InputDialog.IInputHandler() {
                            @Override
                            public void onInput(String input) {
                                // The input is stored both on the clicked row and in sn, then the
                                // model is refreshed and the row's text is spoken back.
                                item.cmdDes = input;
                                setChanged(true);
                                sn = input;
                                refreshModel();
                                MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                            }
                        });
                        break;
                    case R.string.employeetitle:
                        mActivity.enter(new EmployeeTitleManagerListFragment(mActivity, new CommonListFragment.RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object obj) {
                                Title newTitle = ((Title) obj);
                                // A title counts as a change only when none was set or its id
                                // differs; mActivity.back() is then called either way.
                                if (title == null || title.getId() != newTitle.getId()) {
                                    setChanged(true);
                                    title = newTitle;
                                }
                                mActivity.back();
                            }
                        }));
                        break;
                    case R.string.confirmadd:
                        // Only the title is checked before sending; sn goes as it stands.
                        if (Fusion.isEmpty(title)) {
                            MMCUtil.syncPrompt("员工职位不能为空,请输入员工职位");
                        } else {
                            addEmployee();
                        }
                        break;
                    default:
                        break;
                }
            }

            private void addEmployee() {
                MmcAsyncPostDialog urlRequest = new MmcAsyncPostDialog(mActivity, null, "添加员工");
                urlRequest.setHeader("titleid", String.valueOf(title.getId()));
                urlRequest.setHeader("sn", sn);
                urlRequest.setHeader("id", String.valueOf(employee.getId()));
                urlRequest.request(MMCUtil.getUrl("api/employee/dispatch.do"), new AsyncPostDialog.IAsyncPostTask() {
                    DataResponse<Employee> response = null;

                    @Override
                    public boolean onSuccess() {
                        Employee dispatchedEmployee = response.getObject();
                        // The returned employee is added to PreferenceCache before
                        // notifyBackToPreviousLevel runs.
                        PreferenceCache.addEmployee(dispatchedEmployee);
                        mActivity.notifyBackToPreviousLevel(mActivity, 3);
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        // Unlike the list load, a failed dispatch does not leave the screen, so
                        // the entered sn and title stay for another try.
                        if (response == null || response.getResult() == null) {
                            return false;
                        } else {
                            MMCUtil.syncForcePrompt(response.getResult());
                            return true;
                        }
                    }

                    @Override
                    public int handleResponse(String json) throws Exception {
                        try {
                            Log.d("----------employee dispatch response:" + json);
                            response = JSON.parseObject(json, new TypeReference<DataResponse<Employee>>() {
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
                return "员工工号和职位设置界面";
            }
        });
    }

    @Override
    public String getPromptText() {
        return "店内员工列表界面";
    }
}
