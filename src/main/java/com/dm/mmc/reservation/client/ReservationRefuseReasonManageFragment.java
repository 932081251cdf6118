/*
 * Manages the store's preset reasons for refusing a reservation, stored as a JSON array string in
 * the RESERVATION_REFUSE_REASON store option. fillListView parses the cached option into
 * arrReaItem and draws an add row plus one row per reason. Adding, editing or deleting changes
 * arrReaItem, then subOp writes the whole array back through MMCUtil.changeStoreOption and the
 * list is redrawn. arrReaItem is set only in fillListView, so the click handlers depend on it
 * having run first.
 */
package com.dm.mmc.reservation.client;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;

import java.util.List;

// 拒绝预约原因编辑窗口
public class ReservationRefuseReasonManageFragment extends CommonListFragment {
    /**
     * Working copy of the reasons; after each change, subOp sends the whole array so the stored
     * option matches it.
     */
    private JSONArray arrReaItem = null;

    public ReservationRefuseReasonManageFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void fillListView(List<ListItem> menuList) {
        String jsonstr = PreferenceCache.getStoreOption(Option.RESERVATION_REFUSE_REASON);
        menuList.add(new CmdListItem(R.string.add, mActivity.getString(R.string.add)));
        // Stored text equal to the word null yields two built-in reasons. These are not saved
        // until an add, edit or delete calls subOp.
        if ("null".equals(jsonstr)) {
            arrReaItem = new JSONArray();
            arrReaItem.add("预约的时间所有师傅都已有安排，请调整时间后再进行预约，请见谅");
            arrReaItem.add("预约指定的项目暂时无法安排，请见谅");
        } else {
            // An empty value stops after the add row, with arrReaItem set to an empty array.
            if (Fusion.isEmpty(jsonstr)) {
                arrReaItem = new JSONArray();
                return;
            }
            // Any other non-empty value is parsed as a JSON array, one reason per element.
            arrReaItem = JSON.parseArray(jsonstr);
        }
        for (int i = 0; i < arrReaItem.size(); i++) {
            // Elements are shown through toString, so each element's text becomes the row's bean
            // item and the key used later for edit and delete.
            String item = arrReaItem.get(i).toString();
            menuList.add(new BeanListItem(item));
        }

    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.add) {
            // Appends the entered text, saves the full array and redraws; input checks are left to
            // MmcInputDialog.DefaultValidator.
            MmcInputDialog.openInput(this, "请输入拒绝该预约的原因", "", InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, text -> {
                arrReaItem.add(text);
                subOp();
                refreshListView();
            });
        }
    }

    /**
     * Serialises the full current array into a StoreOption under the refuse-reason key and sends
     * it with a status text.
     */
    private void subOp() {
        StoreOption option = new StoreOption();
        option.setKey(Option.RESERVATION_REFUSE_REASON.getKey());
        option.setValue(arrReaItem.toJSONString());
        MMCUtil.changeStoreOption(this, "更新拒绝预约原因", option);
    }

    @Override
    public void onDataItemClicked(ListItem data) {
        if (data instanceof BeanListItem) {
            BeanListItem item = (BeanListItem) data;
            String reamodel = item.getItem();
            // Opens an operate menu for the tapped reason, matched later by its text rather than
            // its position.
            mActivity.enter(new CommonOperateListFragment(mActivity, "预约操作界面", object -> {
                mActivity.back();
                InfoOperate op = (InfoOperate) object;
                if (op == InfoOperate.DELETE) {
                    ConfirmDialog.open(mActivity, "确定要删除该原因吗?", result -> {
                        if (result) {
                            // Removes by value, so when texts are duplicated only the first equal
                            // entry is removed.
                            arrReaItem.remove(reamodel);
                            subOp();
                            refreshListView();
                        }
                    });
                } else if (op == InfoOperate.UPDATE) {
                    MmcInputDialog.openInput(this, "请输入拒绝该预约的原因", reamodel, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, ret -> {
                        // Replaces every entry equal to the old text, saving and redrawing after
                        // each replacement.
                        for (int i = 0; i < arrReaItem.size(); i++) {
                            if (arrReaItem.get(i).equals(reamodel)) {
                                arrReaItem.set(i, ret);
                                subOp();
                                refreshListView();
                            }
                        }
                    });
                }
            }, CommonOperateListFragment.ForSpecial.forDeductLadder));
        }
    }

    @Override
    public String getPromptText() {
        return "拒绝预约原因编辑界面";
    }
}
