/*
 * Edits one reservation line item, either a service or a goods entry. The item, employee, assign
 * type and count are held in local fields copied from the given ReservationOrderDetail.
 * fillListView draws one row per field, and onCmdItemClicked sends a tapped row to a setter that
 * opens a DataSelectedFragment or an input dialog. Each setter's callback updates its field and
 * calls refreshListView to redraw. The passed detail is only read: confirm builds a fresh detail
 * from the fields and hands it to the handler, while delete hands the handler null.
 */
package com.dm.mmc.reservation.client;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.DataSelectedFragment;
import com.dm.mmc.reservation.ReservationOrderDetail;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Service;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.enumerate.AssignType;

import java.util.ArrayList;
import java.util.List;

/**
 * 预约项目编辑窗口
 *
 */

public class ReservationOrderDetailInfoFragment extends CommonListFragment {
    /**
     * Source line item, only read: for the service flag, the starting field values and the half
     * and once prices that submit copies over.
     */
    private final ReservationOrderDetail detail;
    private final boolean isServiceItem;
    private Service service;
    private SupplyGood good;
    private Employee employee;
    private AssignType assignType;
    /**
     * Count in 次 for services or 个 for goods; the preset choices step by halves for services and
     * by whole units for goods.
     */
    private float itemCount;
    /**
     * False from the four-argument constructor; it shows the delete row only when isCountsCard is
     * also false.
     */
    private final boolean canDelete;
    /**
     * When true, the item and count rows are still shown but ignore taps, and the delete row is
     * hidden.
     */
    private final boolean isCountsCard;

    /**
     * Copies the detail's current values into the editable fields and leaves the delete row
     * disabled.
     */
    public ReservationOrderDetailInfoFragment(CommonListActivity activity,
                                       RefreshRequestHandler handler, ReservationOrderDetail detail,
                                       boolean isCountsCard) {
        super(activity, handler);
        this.detail = detail;
        this.isServiceItem = detail.isServiceItem();
        this.service = detail.getService();
        this.good = detail.getGood();
        this.employee = detail.getEmployee();
        this.assignType = detail.getAssignType();
        this.itemCount = detail.getItemCount();
        this.canDelete = false;
        this.isCountsCard = isCountsCard;
    }

    /**
     * Same as the other constructor, except canDel decides whether the delete row may show.
     */
    public ReservationOrderDetailInfoFragment(CommonListActivity activity,
                                       RefreshRequestHandler handler, ReservationOrderDetail detail,
                                       boolean isCountsCard,
                                       boolean canDel) {
        super(activity, handler);
        this.detail = detail;
        this.isServiceItem = detail.isServiceItem();
        this.service = detail.getService();
        this.good = detail.getGood();
        this.employee = detail.getEmployee();
        this.assignType = detail.getAssignType();
        this.itemCount = detail.getItemCount();
        this.canDelete = canDel;
        this.isCountsCard = isCountsCard;
    }


    @Override
    public void fillListView(List<ListItem> items) {
        items.add(new MmcListItem(R.string.item, getItemDisplay(), isServiceItem ? "服务项目" : "商品项目"));
        items.add(new MmcListItem(R.string.employee, getEmployeeDisplay(), isServiceItem ? "服务人员" : "销售人员"));
        // Only service items get an assign-type row, so for goods setAssignType cannot be reached
        // from the list.
        if (detail.isServiceItem())
            items.add(new MmcListItem(R.string.assigntype, assignType.getDescription(), mActivity.getString(R.string.assigntype)));
        items.add(new MmcListItem(R.string.count, getItemCountDisplay(), mActivity.getString(R.string.count)));
        if (canDelete && !isCountsCard) {
            items.add(new MmcListItem(R.string.delete, mActivity));
        }
        items.add(new MmcListItem(R.string.confirm, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Each row's command id is its label's string id, so a tap maps straight to the setter for
        // that field.
        switch (item.cmdStrId) {
            case R.string.item:
                // Counts-card items keep their item fixed, so the tap returns without opening a
                // picker.
                if (isCountsCard) {
                    return;
                }
                if (isServiceItem) {
                    setService();
                } else {
                    setGood();
                }
                break;
            case R.string.delete:
                // Reports null to the handler instead of a detail, which is how delete differs
                // from confirm, which passes a filled detail.
                handler.onRefreshRequest(null);
                break;
            case R.string.assigntype:
                setAssignType();
                break;
            case R.string.count:
                if (isCountsCard) {
                    return;
                }
                setItemCount();
                break;
            case R.string.employee:
                setEmployee();
                break;
            case R.string.confirm:
                submit();
                break;
        }
    }

    /**
     * Reads only the field that matches isServiceItem and falls back to a not-specified text when
     * that field is null.
     */
    private String getItemDisplay() {
        String result;
        if (isServiceItem) {
            result = service == null ? "服务项目未指定" : service.getName();
        } else {
            result = good == null ? "商品项目未指定" : good.getName();
        }
        return result;
    }

    /**
     * The fallback text names a technician for services and a staff member for goods.
     */
    private String getEmployeeDisplay() {
        if (employee == null) {
            return isServiceItem ? "技师未指定" : "员工未指定";
        }

        return employee.getItem();
    }

    /**
     * Appends 次 for services or 个 for goods to the text MMCUtil.getFloatStr makes of the count.
     */
    private String getItemCountDisplay() {
        return MMCUtil.getFloatStr(itemCount) + (isServiceItem ? "次" : "个");
    }

    /**
     * If the cached store service list is empty, it first syncs that list for the current store,
     * then calls itself again on success to open the picker. On failure it prompts that the store
     * has no services.
     */
    private void setService() {
        if (Fusion.isEmpty(PreferenceCache.getStoreServices())) {
            AsyncMemCacheUtils.syncServiceList(AsyncMemCacheUtils.getCurrentStore().getId(), false, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    setService();
                }

                @Override
                public void asyncFailed(Object... params) {
                    MMCUtil.syncPrompt("当前店铺未添加任何服务项目");
                }
            });
        } else {
            // The picker is closed first, and only a Service result replaces the field, so any
            // other result leaves the current service.
            mActivity.enter(new DataSelectedFragment(mActivity, selectedObject -> {
                mActivity.back();
                if (selectedObject instanceof Service) {
                    service = (Service) selectedObject;
                    refreshListView();
                }
            }, "服务项目选择窗口", PreferenceCache.getStoreServices()));
        }
    }

    /**
     * Same sync-then-retry pattern as setService, but a failed goods sync does nothing.
     */
    private void setGood() {
        if (Fusion.isEmpty(PreferenceCache.getCurrentStoreSupplyGood(mActivity))) {
            AsyncMemCacheUtils.syncGoods(AsyncMemCacheUtils.getCurrentStore().getId(), new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    setGood();
                }

                @Override
                public void asyncFailed(Object... params) {
                }
            });
        } else {
            // The cached list is read once and that same list is handed to the picker.
            List<SupplyGood> pro = PreferenceCache.getCurrentStoreSupplyGood(mActivity);
            mActivity.enter(new DataSelectedFragment(mActivity, selectedObject -> {
                mActivity.back();
                if (selectedObject instanceof SupplyGood) {
                    good = (SupplyGood) selectedObject;
                    refreshListView();
                }
            }, "商品项目选择窗口", pro));
        }
    }

    /**
     * Offers five assign types, each row id being the enum's ordinal, so the chosen Integer maps
     * back through AssignType.values().
     */
    private void setAssignType() {
        List<ListItem> types = new ArrayList<>();
        types.add(new MmcListItem(AssignType.QUEUE.ordinal(), AssignType.QUEUE.getDescription()));
        types.add(new MmcListItem(AssignType.APPOINT.ordinal(), AssignType.APPOINT.getDescription()));
        types.add(new MmcListItem(AssignType.TEMP.ordinal(), AssignType.TEMP.getDescription()));
        types.add(new MmcListItem(AssignType.CONDITION.ordinal(), AssignType.CONDITION.getDescription()));
        types.add(new MmcListItem(AssignType.ADDWORK.ordinal(), AssignType.ADDWORK.getDescription()));

        mActivity.enter(new DataSelectedFragment(mActivity, selectedObject -> {
            mActivity.back();
            if (selectedObject instanceof Integer) {
                // Picking APPOINT returns APPOINT.ordinal(), and values() at that index is APPOINT
                // again. This holds only while the row ids stay ordinals.
                assignType = AssignType.values()[(Integer) selectedObject];
                refreshListView();
            }
        }, "排钟方式选择窗口", types));
    }

    /**
     * Same sync-then-retry pattern on the employee list; a failed sync does nothing. The picker
     * title names technicians for services and salespeople for goods.
     */
    private void setEmployee() {
        if (Fusion.isEmpty(PreferenceCache.getEmployeeList())) {
            AsyncMemCacheUtils.syncEmployeeList(mActivity, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    setEmployee();
                }

                @Override
                public void asyncFailed(Object... params) {
                }
            });
        } else {
            mActivity.enter(new DataSelectedFragment(mActivity, selectedObject -> {
                mActivity.back();
                if (selectedObject instanceof Employee) {
                    employee = (Employee) selectedObject;
                    refreshListView();
                }
            }, isServiceItem ? "技师选择窗口" : "销售员选择窗口", PreferenceCache.getEmployeeList()));
        }
    }

    /**
     * Builds a count picker. Row -1 opens free input, and rows 1 to 8 are presets of i times 0.5
     * for services (0.5 to 4 次) or i times 1 for goods (1 to 8 个).
     */
    private void setItemCount() {
        List<ListItem> numbers = new ArrayList<>();
        numbers.add(new MmcListItem(-1, isServiceItem ? "输入次数" : "输入数量"));
        for (int i = 1; i <= 8; i++) {
            float num = i * (isServiceItem ? 0.5f : 1f);
            String numStr = MMCUtil.getFloatStr(num) + (isServiceItem ? "次" : "个");
            numbers.add(new MmcListItem(i, numStr));
        }

        mActivity.enter(new DataSelectedFragment(mActivity, selectedObject -> {
            // Only Integer results are handled. A preset closes the picker at once, but free input
            // closes it only after a value has been accepted.
            if (selectedObject instanceof Integer) {
                int index = (int) selectedObject;
                if (index == -1) {
                    if (isServiceItem) {
                        // InputValidator's own checks run first. Then the text is parsed, limited
                        // to three decimal places, and required to be above zero.
                        InputValidator validator = new InputValidator(1, 7, false) {
                            @Override
                            public String isValid(String content) {
                                String standardVerify = super.isValid(content);
                                if (!Fusion.isEmpty(standardVerify))
                                    return standardVerify;

                                float value = Float.parseFloat(content);
                                int dotIndex = content.indexOf('.');
                                // For 1.234 the length is 5 and the dot is at 1, so 5 - 1 = 4
                                // passes; 1.2345 gives 6 - 1 = 5 and is rejected.
                                if (dotIndex != -1 && content.length() - dotIndex > 4)
                                    return "数字只能精确到小数点后三位";

                                if (value <= 0) return "服务次数必须大于0";

                                return null;
                            }
                        };
                        // Service counts get a decimal keyboard, and the field starts with the
                        // current count.
                        MmcInputDialog.openInput(this, "请输入服务次数", MMCUtil.getFloatStr(itemCount), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, validator, content -> {
                            itemCount = Float.parseFloat(content);
                            mActivity.back();
                            refreshListView();
                        });
                    } else {
                        // Goods counts use a number keyboard without the decimal flag and
                        // MMCUtil's number validator.
                        MmcInputDialog.openInput(this, "请输入商品数量", MMCUtil.getFloatStr(itemCount), true, InputType.TYPE_CLASS_NUMBER, MMCUtil.getNumberInputValidator(), content -> {
                            itemCount = Float.parseFloat(content);
                            mActivity.back();
                            refreshListView();
                        });
                    }
                } else {
                    mActivity.back();
                    // Turns the preset row id back into its value: id 3 gives 1.5 for a service
                    // and 3 for goods, matching the labels built above.
                    itemCount = index * (isServiceItem ? 0.5f : 1);
                    refreshListView();
                }
            }
        }, isServiceItem ? "服务项目次数" : "商品数量", numbers));
    }

    /**
     * Builds a new detail instead of changing the passed one. It carries over the original half
     * and once prices, which this screen does not edit, then passes the detail to the handler.
     */
    private void submit() {
        ReservationOrderDetail detail = new ReservationOrderDetail(isServiceItem);
        detail.setService(service);
        detail.setGood(good);
        detail.setAssignType(assignType);
        detail.setItemCount(itemCount);
        detail.setEmployee(employee);
        detail.setHalfPrice(this.detail.getHalfPrice());
        detail.setOncePrice(this.detail.getOncePrice());

        handler.onRefreshRequest(detail);
    }

    @Override
    public String getPromptText() {
        return "预约项目窗口";
    }
}
