/*
 * Shows one employee's work summary per service for the date range from P3A4DateListFragment,
 * optionally with main and deputy totals, and leads on to detailed records. fillListView runs in
 * stages. It first makes sure the store's service list is cached, then fetches the summary into
 * beanListItems, and each finished load calls refreshListView so fillListView runs again with the
 * next stage ready. Clicking a summary row opens EmployeeWorkLogListFragment filtered by that
 * service, and the command row opens a paged list of the employee's consumes that is built in
 * place.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.statistics.AuditEmployee;
import com.dm.mms.enumerate.Option;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class EmployeeWorkSummaryListFragment extends CommonListFragment {
    private String criteria;
    private int employeeId;
    private int storeId;
    /**
     * Null until the summary request succeeds; nothing resets it, so later refreshes rebuild the
     * list without another request.
     */
    private List<ConsumeDetail> beanListItems = null;

    public EmployeeWorkSummaryListFragment(CommonListActivity parent, String criteria, AuditEmployee auditEmployee) {
        super(parent);
        this.criteria = criteria;
        // Both ids come from the audited employee; storeId is later compared to the current store
        // to choose cross-shop queries.
        this.employeeId = auditEmployee.getEmployeeId();
        this.storeId = auditEmployee.getStoreId();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        //服务列表
        List<Service> services = PreferenceCache.getStoreServices(MemCache.getCloudId());
        // Without cached services the main/deputy split can't be made, so the list is left empty,
        // the services are synced, and the callback refreshes to re-enter this method.
        if (services == null) {
            MMCUtil.syncServiceList(this, false, MemCache.getCloudId(), object -> {
                refreshListView();
            });
            return;
        }

        // Second stage: fetch once; the success callback stores the items and refreshes, which
        // lands in the else branch.
        if (beanListItems == null) {
            MmcAsyncPostDialog urlRequest = new MmcAsyncPostDialog(mActivity, null, "获取服务列表");
            urlRequest.setHeader("employeeid", String.valueOf(this.employeeId));
            urlRequest.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
            urlRequest.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
            if (MemCache.isSpecialMode()) {
                // This header is added only in special mode, always with the value 1.
                urlRequest.setHeader("liliang", String.valueOf(1));
            }
            urlRequest.request(MMCUtil.getUrl("api/query/queryworksummarylist.do"), new AsyncPostDialog.IAsyncPostTask() {
                QueryResponse<ConsumeDetail> response = null;

                public boolean onSuccess() {
                    beanListItems = response.getItems();
                    refreshListView();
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
                        // Any failure leaves the summary screen, after speaking the server's
                        // message when there is one.
                        mActivity.back();
                    }
                }

                @Override
                public int handleResponse(String json) {
                    try {
                        Log.d("employee query response:" + json);
                        response = JSON.parseObject(json, new TypeReference<QueryResponse<ConsumeDetail>>() {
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
        } else {
            for (ConsumeDetail consumeDetail : beanListItems) {
                // Summary rows are initialised and added first; the totals rows and the command
                // row follow after them.
                consumeDetail.initItem();
                listModel.add(consumeDetail);
            }
            // The option is read as a string, so anything other than "true" in any letter case
            // leaves out both totals rows.
            if (Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ENABLE_SERVICE_FLAG))) {
                float mainServiceCount = 0;
                float mainHours = 0;
                float mainCommission = 0;
                float deputyServiceCount = 0;
                float deputyHours = 0;
                float deputyCommission = 0;
                for (ConsumeDetail consumeDetail : beanListItems) {
                    // Each row's id is treated as a service id. For example, rows (main, 2 times,
                    // 1.5 hours, 30 commission) and (main, 1, 1, 20) give main totals 3, 2.5 and
                    // 50, and a row whose service isn't found also lands in the main totals.
                    if (isMainService(consumeDetail.getId(), services)) {
                        mainServiceCount += consumeDetail.getServiceCount();
                        mainHours += consumeDetail.getHours();
                        mainCommission += consumeDetail.getFixDeduct();
                    } else {
                        deputyServiceCount += consumeDetail.getServiceCount();
                        deputyHours += consumeDetail.getHours();
                        deputyCommission += consumeDetail.getFixDeduct();
                    }
                }
                listModel.add(new CmdListItem(R.string.total_main, getCmdStr(0, mainServiceCount, mainHours, mainCommission)));
                listModel.add(new CmdListItem(R.string.total_deputy, getCmdStr(1, deputyServiceCount, deputyHours, deputyCommission)));
            }
            listModel.add(new MmcListItem(R.string.consumedetailbyemployee, mActivity));
        }
    }

    // Services missing from the list count as main services
    private boolean isMainService(int id, List<Service> services) {
        for (Service service : services) {
            // The first service with a matching id decides: flag 0 means main, any other flag
            // means deputy.
            if (service.getId() == id){
                return service.getFlag() == 0;
            }
        }
        return true;
    }

    /**
     * Builds a totals label: flag 0 gives the main label and any other value the deputy label,
     * with the count and hours parts the same in both branches. For flag 0, count 3, hours 2.5 and
     * commission 50 it yields 主项总计：3次2.5钟, followed by ，提成50元 only when getLookPermission is true,
     * with numbers as getFloatToStr formats them.
     */
    public String getCmdStr(int flag, float serviceCount, float hours, float commission) {
        StringBuilder text = new StringBuilder();
        if (flag == 0) {
            text.append("主项总计：");
            text.append(MMCUtil.getFloatToStr(serviceCount));
            text.append("次");
            text.append(MMCUtil.getFloatToStr(hours));
            text.append("钟");
        } else {
            text.append("副项总计：");
            text.append(MMCUtil.getFloatToStr(serviceCount));
            text.append("次");
            text.append(MMCUtil.getFloatToStr(hours));
            text.append("钟");
        }
        if (MMCUtil.getLookPermission()) {
            text.append("，提成");
            text.append(MMCUtil.getFloatToStr(commission));
            text.append("元");
        }

        return text.toString();
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof BeanListItem) {
            BeanListItem beanListItem = (BeanListItem) item;
            // Narrows the incoming criteria to the clicked row's service id.
            String newCriteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("serviceid", beanListItem.getId()));
            // A summary from a store other than the current one makes the log list use the
            // cross-shop endpoint; for example storeId 5 while the current store is 7 gives
            // isTransfer true.
            boolean isTransfer = storeId != Integer.parseInt(PreferenceCache.getCurrentStoreIdStr(getActivity().getBaseContext()));
            mActivity.enter(new EmployeeWorkLogListFragment(mActivity, newCriteria, this.employeeId, isTransfer));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Only the consume-detail command is handled; clicking a totals row does nothing.
        if (item.cmdStrId == R.string.consumedetailbyemployee) {
            enterConsumeListFragment();
            return;
        }
    }

    private void enterConsumeListFragment() {
        // Anonymous paged list whose syncItems sends no criteria header, only the employee id,
        // date range, page and order.
        CommonPageListFragment pageListFragment = new CommonPageListFragment(mActivity) {
            @Override
            protected void syncItems(int page) {
                MmcAsyncPostDialog urlRequest = new MmcAsyncPostDialog(mActivity, null, "加载消费记录列表");
                urlRequest.setHeader("employeeid", String.valueOf(employeeId));
                urlRequest.setHeader("start", String.valueOf(P3A4DateListFragment.getStartTimeMillis()));
                urlRequest.setHeader("end", String.valueOf(P3A4DateListFragment.getEndTimeMillis()));
                urlRequest.setHeader("page", String.valueOf(page));
                urlRequest.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1)));

                urlRequest.request(MMCUtil.getUrl("api/consume/querylistbyemployee.do"), new AsyncPostDialog.IAsyncPostTask() {
                    QueryResponse<Consume> response = null;

                    @Override
                    public boolean onSuccess() {
                        // Consume items go to setItems without an initItem step, unlike the
                        // service record list.
                        List<Consume> list = response.getItems();
                        Pagination page = response.getPage();
                        setItems(list, page);
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        try {
                            if (MMCUtil.isListEmptyCode(response)) {
                                response.setResult("没有相关的消费记录");
                            }
                            if (response == null || response.getResult() == null) {
                                return false;
                            } else {
                                MMCUtil.syncForcePrompt(response.getResult());
                                return true;
                            }
                        } finally {
                            // As in the service record list, backing out happens only while
                            // currentPagination is null.
                            if (currentPagination == null) {
                                mActivity.back();
                            }
                        }
                    }

                    @Override
                    public int handleResponse(String json) {
                        try {
                            Log.d("consume querylist response:" + json);
                            response = JSON.parseObject(json, new TypeReference<QueryResponse<Consume>>() {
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
                return "消费记录明细列表界面";
            }
        };
        mActivity.enter(pageListFragment);
    }

    @Override
    public String getPromptText() {
        return "服务列表界面";
    }
}
