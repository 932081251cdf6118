/*
 * Shows an operations menu for one selected record and reports the chosen operation to the
 * caller's handler. fillListView builds the command rows for the ForSpecial mode, then strips
 * update and delete for a data manager. onCmdItemClicked maps the clicked command id to an
 * InfoOperate value. The handler decides what each operation does; CommoditySalesListFragment, for
 * example, closes this menu and then deletes or edits a sale line.
 */
package com.dm.mmc;

import android.os.Handler;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.enumerate.Role;

import java.util.List;

/**
 * 针对修改和删除的操作界面
 */
public class CommonOperateListFragment extends CommonListFragment {
    /**
     * Screen title, returned as-is by getPromptText.
     */
    private final String promt;
    private final ForSpecial special;
    /**
     * Read only in forReservation mode: it controls the generate-work-order row, and
     * reservationStateDesc is shown in the state row's label.
     */
    private boolean enableGeneratorOrder;
    private String reservationStateDesc;

    public CommonOperateListFragment(CommonListActivity mActivity, String promt, RefreshRequestHandler handler) {
        // Defaults to forNormal, which lists check, update and delete.
        this(mActivity, promt, handler, ForSpecial.forNormal);
    }

    public CommonOperateListFragment(CommonListActivity mActivity, String promt, RefreshRequestHandler handler,
                                     ForSpecial special) {
        super(mActivity, handler);
        this.promt = promt;
        this.special = special;
    }

    public CommonOperateListFragment(CommonListActivity mActivity, String promt, RefreshRequestHandler handler,
                                     ForSpecial special, boolean enableGeneratorOrder, String reservationState) {
        super(mActivity, handler);
        this.special = special;
        this.promt = promt;
        this.enableGeneratorOrder = enableGeneratorOrder;
        this.reservationStateDesc = reservationState;
    }

    /**
     * 针对特殊情况的枚举
     */
    public enum ForSpecial {
        /**
         * Each value selects a fixed set of command rows in fillListView; any value without its
         * own branch gets the forNormal rows.
         */
        forNormal, forAnnouncement, forDeductLadder, forNoUpdate, forReservation, forCancelReservation
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (special == ForSpecial.forDeductLadder) {
            listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete))); // 删除
            listModel.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update))); // 修改
        } else if (special == ForSpecial.forAnnouncement) {
            listModel.add(new CmdListItem(R.string.check, mActivity.getString(R.string.check)));
            listModel.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update)));// 修改
            listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
            listModel.add(new CmdListItem(R.string.deleteallannouncement,
                    mActivity.getString(R.string.deleteallannouncement))); //删除全部
        } else if (special == ForSpecial.forNoUpdate) {
            listModel.add(new CmdListItem(R.string.check, mActivity.getString(R.string.check)));
            listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete))); // 删除
        } else if (special == ForSpecial.forReservation) {
            listModel.add(new CmdListItem(R.string.check, mActivity.getString(R.string.check)));
            // The reservation edit rows need both a known role and a permission; the permission
            // key depends on whether the role is MANAGER.
            if (MemCache.getRole() != null &&
                    RolePermission.hasPermission(MemCache.getRole(),
                            MemCache.getRole() == Role.MANAGER ? "m_reservation_update" : "c_reservation_update")) {
                listModel.add(new CmdListItem(R.string.update, "修改预约信息"));
                listModel.add(new CmdListItem(R.string.handle, "修改预约状态，当前状态：" + reservationStateDesc));
                listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
            }

            if (enableGeneratorOrder) {
                listModel.add(new CmdListItem(R.string.reservation_to_work_order, "生成工单"));
            }

            // The call row appears for BOSS, or for any role when special mode is off.
            if (MemCache.getRole() == Role.BOSS || !MemCache.isSpecialMode())
                listModel.add(new MmcListItem(R.string.call_phone, mActivity));
        } else if (special == ForSpecial.forCancelReservation) {
            listModel.add(new CmdListItem(R.string.check, mActivity.getString(R.string.check)));
            if (MemCache.getRole() == Role.BOSS || !MemCache.isSpecialMode())
                listModel.add(new MmcListItem(R.string.call_phone, mActivity));

            listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
        } else {
            listModel.add(new CmdListItem(R.string.check, mActivity.getString(R.string.check)));
            listModel.add(new CmdListItem(R.string.update, mActivity.getString(R.string.update)));
            listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete))); // 删除
        }
        // 数据管理员不能修改和删除信息
        if (MemCache.isDataManager()) {
            // Decrementing i and s after each removal keeps the scan on the item that shifted into
            // place. Example: [check, update, delete]: removing update at i = 1 sets i to 0 and s
            // to 2, the next pass sees delete at 1 and removes it, leaving [check].
            for (int i = 0, s = listModel.size(); i < s; i++) {
                ListItem item = listModel.get(i);
                if (item instanceof CmdListItem) {
                    CmdListItem cmdItem = (CmdListItem) item;
                    if (cmdItem.cmdStrId == R.string.update ||
                            cmdItem.cmdStrId == R.string.delete) {
                        listModel.remove(i--);
                        s--;
                    }
                }
            }
            // When one row remains it is clicked automatically after 20 ms, so the user is not
            // stopped by a single-choice menu.
            if (listModel.size() == 1) {
                new Handler().postDelayed(() -> onCmdItemClicked((CmdListItem) listModel.get(0)), 20);
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // With no handler the click does nothing; commands without a mapping pass the item itself
        // to the handler.
        if (handler == null) return;
        switch (item.cmdStrId) {
            case R.string.call_phone:
                // The call-phone row is reported as InfoOperate.UP.
                handler.onRefreshRequest(InfoOperate.UP);
                break;
            case R.string.check:
                handler.onRefreshRequest(InfoOperate.CHECK);
                break;
            case R.string.delete:
                handler.onRefreshRequest(InfoOperate.DELETE);
                break;
            case R.string.deleteallannouncement:
                handler.onRefreshRequest(InfoOperate.DELETEALL);
                break;
            case R.string.handle:
                handler.onRefreshRequest(InfoOperate.HANDLE);
                break;
            case R.string.reservation_to_work_order:
                handler.onRefreshRequest(InfoOperate.SET);
                break;
            case R.string.update:
                handler.onRefreshRequest(InfoOperate.UPDATE);
                break;
            default:
                handler.onRefreshRequest(item);
        }
    }

    @Override
    public String getPromptText() {
        return promt;
    }
}
