/*
 * Builds a checkout from service entries picked through WorkOrderDetailInfoListFragment. It lists
 * them with add-service and confirm-pay commands, then hands the converted ConsumeDetail list to a
 * CheckOutAction checked by CustomerManagerListFragment. On the first fill, adding a service opens
 * automatically after 200 ms through a main-looper Handler. Clicking an entry opens an operation
 * screen that can delete the entry after confirmation or reopen it with the chosen operation. The
 * static isRecharge is set to true when payment is confirmed.
 */
package com.dm.mmc.query.consume;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.CustomerManagerListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.action.CheckOutAction;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.work.WorkOrderDetailInfoListFragment;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Customer;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.WorkOrderDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ConsumeManagerListFragment extends CommonListFragment {
    /**
     * The only source of the listed entries; addService appends to it and the delete confirmation
     * removes from it.
     */
    private final List<WorkOrderDetail> serviceItems = new ArrayList<WorkOrderDetail>();
    public static boolean isRecharge = false;
    /**
     * One random serial per fragment instance, so every confirm-pay press from this screen reuses
     * the same serial.
     */
    private final String checkout_serial = UUID.randomUUID().toString();
    /**
     * Posts to the main looper, so addService always runs on the UI thread even when it is
     * scheduled with a delay.
     */
    private final Handler enterAddServiceHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            addService();
        }
    };

    private boolean isFirstEnter = true;

    /**
     * The flag makes only the first fillListView schedule the automatic add-service; later
     * refreshes do not reopen it.
     */
    private void firstEnter() {
        if (isFirstEnter) {
            //结账开始时打开“添加服务项目”对话框
            isFirstEnter = false;
            enterAddServiceHandler.sendEmptyMessageDelayed(0, 200);
        }
    }

    private final Customer customer;
    private final boolean isLinkageMode;

    public ConsumeManagerListFragment(CommonListActivity mActivity,
                                      Customer customer, boolean isLinkageMode) {
        super(mActivity);
        this.customer = customer;
        this.isLinkageMode = isLinkageMode;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Confirm-pay appears only once at least one entry exists; add-service is always shown.
        if (!Fusion.isEmpty(serviceItems)) {
            listModel.addAll(serviceItems);
        }

        listModel.add(new MmcListItem(R.string.addservice, mActivity
                .getString(R.string.addservice)));
        if (!Fusion.isEmpty(serviceItems)) {
            listModel.add(new MmcListItem(R.string.confirmpay, mActivity
                    .getString(R.string.confirmpay)));
        }

        firstEnter();
    }

    private void addService() {
        // In fast mode the picker screen is entered. Otherwise setService is called on the new
        // fragment without entering it.
        boolean isEnableFastAddService = PreferenceCache.isEnableFastAddService(mActivity);
        WorkOrderDetailInfoListFragment workOrderDetailInfoListFragment = new WorkOrderDetailInfoListFragment(
                mActivity, new RefreshRequestHandler() {
            @Override
            public void onRefreshRequest(Object object) {
                // The callback expects a List of WorkOrderDetail and appends it as given, with no
                // check for entries already present.
                @SuppressWarnings("unchecked")
                List<WorkOrderDetail> details = (List<WorkOrderDetail>) object;
                serviceItems.addAll(details);
                MMCUtil.syncForcePrompt("服务项目添加成功");
                if (!MMCUtil.isDMUser()) {
                    MMCUtil.cueTone(mActivity);
                }
                refreshListView();
            }
        }, false, false, isEnableFastAddService);
        if (isEnableFastAddService)
            mActivity.enter(workOrderDetailInfoListFragment);
        else {
            workOrderDetailInfoListFragment.setService();
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem clickItem) {
        // The superclass handles the command first, then this class checks for its own two
        // commands.
        super.onCmdItemClicked(clickItem);
        int cmdStrId = clickItem.cmdStrId;
        if (cmdStrId == R.string.addservice) {
            addService();
        } else if (cmdStrId == R.string.confirmpay) {
            List<ConsumeDetail> consumeDetailsList = setConsumeDetails();
            CheckOutAction action = new CheckOutAction(checkout_serial);
            action.setConsumeDetails(consumeDetailsList);
            action.setServiceItems(serviceItems);
            action.setCustomer(customer);
            action.setLinkageMode(isLinkageMode);
            // Set before the customer fragment is built and checked.
            isRecharge = true;
            final CustomerManagerListFragment fragment = new CustomerManagerListFragment(mActivity, action, true, customer);
            // checkExpired runs only after customer grades are cached, loading them first if they
            // are missing.
            if (PreferenceCache.getCustomerGradeList() != null) {
                fragment.checkExpired();
            } else {
                MMCUtil.syncCustomerGrades(this, model -> fragment.checkExpired());
            }
        }
    }

    /**
     * Maps each entry to a ConsumeDetail. Every entry needs a non-null service and employee, and
     * the cdate is filled in only in debug builds.
     */
    private List<ConsumeDetail> setConsumeDetails() {
        List<ConsumeDetail> consumeDetails = new ArrayList<ConsumeDetail>();
        for (WorkOrderDetail w : serviceItems) {
            ConsumeDetail consumeDetail = new ConsumeDetail();
            Service service = w.getService();
            consumeDetail.setServiceId(service.getId());
            consumeDetail.setSname(service.getName());
            consumeDetail.setEmployeeId(w.getEmployee().getId());
            consumeDetail.setServiceCount(w.getServiceCount());
            consumeDetail.setAssignType(w.getAssignType());
            if(MMCUtil.isDebug) {
                consumeDetail.setCdate(new Date());
            }
            consumeDetails.add(consumeDetail);
        }
        return consumeDetails;
    }

    @Override
    public void onDataItemClicked(ListItem clickItem) {
        if (clickItem instanceof WorkOrderDetail) {
            final WorkOrderDetail detail = (WorkOrderDetail) clickItem;
            // Receives the chosen InfoOperate; back() first closes the operation screen.
            RefreshRequestHandler requestHandler = new RefreshRequestHandler() {
                @Override
                public void onRefreshRequest(Object obj) {
                    mActivity.back();
                    InfoOperate operate = (InfoOperate) obj;
                    if (operate == InfoOperate.DELETE) {
                        ConfirmDialog.open(mActivity, "确定要删除该服务项目吗？",
                                isPositiveBtn -> {
                                    if (isPositiveBtn) {
                                        serviceItems.remove(detail);
                                        refreshListView();
                                        MMCUtil.syncPrompt("删除成功！");
                                    }
                                });
                    } else {
                        // For non-delete operations the detail screen just backs out when it
                        // finishes; the entry is edited in place.
                        RefreshRequestHandler requestHandler = new RefreshRequestHandler() {
                            @Override
                            public void onRefreshRequest(Object obj) {
                                mActivity.back();
                            }
                        };
                        mActivity
                                .enter(new WorkOrderDetailInfoListFragment(mActivity,
                                        detail, requestHandler, operate, false));
                    }
                }
            };
            mActivity.enter(new CommonOperateListFragment(mActivity, "服务项操作界面",
                    requestHandler));
        }
    }

    @Override
    public String getPromptText() {
        return "结账界面";
    }

}
