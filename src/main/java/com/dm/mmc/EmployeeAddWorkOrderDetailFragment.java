/*
 * Builds the screen where a work order line is added or edited: the service, the service count and
 * the assignment type, with a confirm row. Rows are filled from the current store's cached service
 * list, and the list is synced from the network once if it is not cached. Each row opens a child
 * fragment whose callback writes the chosen value back into this fragment's fields and refreshes
 * the list. Confirming fills either the passed-in detail or a new one and hands it to the request
 * handler.
 */
package com.dm.mmc;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;

import java.util.List;
import java.util.Locale;

public class EmployeeAddWorkOrderDetailFragment extends CommonListFragment {
    /**
     * Allows only one network sync of the service list per fragment; a second null cache result
     * leaves the screen instead of syncing again.
     */
    private boolean firstEnter = true;
    private WorkOrderDetail detail;
    private Service curService;
    private AssignType assignType;   //指定方式
    private float serviceCount;

    public EmployeeAddWorkOrderDetailFragment(CommonListActivity activity,
                                              RefreshRequestHandler handler) {
        super(activity, handler);
        assignType = AssignType.QUEUE; //默认排钟
        serviceCount = 1;  //默认1次
    }

    /**
     * Edit mode: all fields start from the given detail, so detail must be non-null here.
     */
    public EmployeeAddWorkOrderDetailFragment(CommonListActivity activity, RefreshRequestHandler handler, WorkOrderDetail detail) {
        super(activity, handler);
        this.detail = detail;
        this.curService = this.detail.getService();
        this.assignType = this.detail.getAssignType();
        this.serviceCount = this.detail.getServiceCount();
    }

    @Override
    public void fillListView(final List<com.elvator.common.ListItem> listModel) {
        //先取出当前门店
        Store currentStore = AsyncMemCacheUtils.getCurrentStore();
        // May be null when nothing is cached for this store.
        List<Service> serviceList = PreferenceCache.getStoreServices(currentStore.getId());
        //第一次进入立即检测是否有数据，如果没有数据则从网络上同步数据
        if (serviceList == null && firstEnter) {
            firstEnter = false;
            // The callback refreshes the list, which runs this method again with the now-synced
            // cache and firstEnter already false.
            MMCUtil.syncServiceList(this, false, currentStore.getId(), e -> refreshListView());
            return;
        }

        if (serviceList == null) {
            // The delay posts the back navigation to a later turn of the handler's loop instead of
            // leaving while the list is still being built.
            new Handler().postDelayed(mActivity::back, 200);
            return;
        }

        if (curService == null) {
            // Defaults to the first cached service; with none cached, leave after 200 ms.
            if (serviceList.isEmpty()) {
                new Handler().postDelayed(mActivity::back, 200);
                return;
            }
            curService = serviceList.get(0);
        }

        listModel.add(new MmcListItem(R.string.service, mActivity, curService.getName()));
        // One decimal place is shown, so a typed count such as 1.25 is displayed rounded to one
        // place.
        listModel.add(new MmcListItem(R.string.servicecount, mActivity, String.format(Locale.CHINA, "%.1f次", serviceCount)));

        //小程序模式下编辑已有服务时不显示指定方式
        if (MemCache.getMiniProgram() != 1 || detail == null) {
            listModel.add(new MmcListItem(R.string.assigntype, mActivity, assignType.getDescription()));
        }
        listModel.add(new MmcListItem(R.string.ok, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {

        switch (cmdListItem.cmdStrId) {
            case R.string.service: {
                CommonListFragment serviceFragment = new ServicesInStoreManagerListFragment(mActivity, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object data) {
                        mActivity.back();
                        //设置数据
                        curService = (Service) data;
                        // Picking a service turns a half count into one; any other count is kept,
                        // e.g. 2.0 stays 2.0.
                        serviceCount = serviceCount == 0.5f ? 1.0f : serviceCount;
                        refreshListView();
                    }
                });
                mActivity.enter(serviceFragment);
            }
            break;
            case R.string.servicecount: {
                // The result arrives as a String, either a preset value or the typed input, and is
                // parsed as a float.
                CommonListFragment countFragment = new CommonListFragment(mActivity, data -> {
                    if (data instanceof String) {
                        serviceCount = Float.parseFloat((String) data);
                        mActivity.back();
                        refreshListView();
                    }
                }) {
                    @Override
                    public void fillListView(List<com.elvator.common.ListItem> listModel) {
                        listModel.add(new CmdListItem(R.string.servicecountinput, mActivity.getString(R.string.servicecountinput)));
                        // Offers 20 preset counts from 0.5 to 10 in steps of 0.5; these steps are
                        // exact in binary floating point, so the loop ends at 10 without drift.
                        for (float i = 0.5f; i <= 10; i += 0.5f) {
                            BeanListItem listItem = new BeanListItem(String.valueOf(i));
                            listModel.add(listItem);
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem cmdListItem) {
                        if (handler == null)
                            return;
                        switch (cmdListItem.cmdStrId) {
                            case R.string.servicecountinput: {
                                InputValidator validator = new InputValidator(1, 7, false) {
                                    @Override
                                    public String isValid(String input) {
                                        String errorInfo = super.isValid(input);
                                        if (!Fusion.isEmpty(errorInfo))
                                            return errorInfo;
                                        float newVal = Float.parseFloat(input);
                                        int pot = input.indexOf('.');
                                        // Rejects more than three digits after the decimal point,
                                        // e.g. "1.2345" has length 6 and point index 1, and 6 - 1
                                        // = 5 > 4.
                                        if (pot != -1 && input.length() - pot > 4)
                                            return "数字只能精确到小数点后三位";
                                        if (newVal <= 0)
                                            return "服务次数必须大于0";
                                        return null;
                                    }
                                };

                                // The validated text is passed unchanged to the same handler that
                                // receives preset values.
                                MmcInputDialog.openInput(this, "请输入服务次数", MMCUtil.getFloatStr(1.0f), true,
                                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, validator,
                                        handler::onRefreshRequest);
                            }
                            break;
                        }
                    }

                    @Override
                    public void onDataItemClicked(ListItem listItem) {
                        if (handler == null)
                            return;

                        if (listItem instanceof BeanListItem) {
                            BeanListItem item = (BeanListItem) listItem;
                            // The preset's text, e.g. "0.5", is forwarded to the handler.
                            handler.onRefreshRequest(item.getItem());
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "服务次数选择界面";
                    }
                };
                mActivity.enter(countFragment);
            }
            break;
            case R.string.assigntype: {
                mActivity.enter(new AssignTypeManagerListFragment(mActivity, true, assignType, data -> {
                    assignType = (AssignType) data;
                    mActivity.back();
                    //便于进入刷新
                    cmdListItem.cmdDes = assignType.getDescription();
                    MMCUtil.syncForcePrompt("切换为:" + assignType.getDescription());
                    // Uses refreshModel here, not the refreshListView call the other rows make
                    // after a choice.
                    refreshModel();
                }));
            }
            break;
            case R.string.ok: {

                WorkOrderDetail workOrderDetail;
                // A new detail is built when adding; when editing, the passed-in detail is changed
                // in place.
                if (detail == null) {
                    workOrderDetail = new WorkOrderDetail();
                } else {
                    workOrderDetail = detail;
                }
                workOrderDetail.setService(curService);
                workOrderDetail.setServiceCount(serviceCount);
                // Duration is the service duration times the count, truncated toward zero, e.g. 45
                // × 1.5 = 67.5 becomes 67.
                workOrderDetail.setDuration((int) ((curService.getDuration() * serviceCount)));
                workOrderDetail.setAssignType(assignType);
                handler.onRefreshRequest(workOrderDetail);
            }
            break;
        }
    }

    @Override
    public String getPromptText() {
        return "添加服务";
    }
}
