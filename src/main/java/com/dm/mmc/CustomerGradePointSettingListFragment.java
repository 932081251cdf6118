/*
 * Shows how many points each member card type needs for a service, backed by pointsMap, which maps
 * grade id to points and is handed to the handler on confirm. fillListView fills missing ids with
 * 0 and lists non-readonly grades except once cards, and a click opens an input dialog that
 * updates the map and the row.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CardType;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CustomerGradePointSettingListFragment extends CommonListFragment {

    /**
     * Keyed by grade id; the caller's map is used and changed in place.
     */
    private HashMap<Integer, Integer> pointsMap = null;
    private InfoOperate operate = null;

    public CustomerGradePointSettingListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    public CustomerGradePointSettingListFragment(CommonListActivity mActivity, InfoOperate mOperate,
                                                 HashMap<Integer, Integer> initPointsMap, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.operate = mOperate;
        this.pointsMap = initPointsMap;
    }

    @Override
    public void fillListView(List<ListItem> mModel) {
        List<CustomerGrade> customerGrades = PreferenceCache.getCustomerGradeList();
        if (customerGrades == null) {
            MMCUtil.syncCustomerGrades(this);
        } else {
            // Only ADD creates a map when none was given; other modes use the one passed in.
            if (operate == InfoOperate.ADD && pointsMap == null) {
                pointsMap = new HashMap<>();
            }
            for (CustomerGrade grade : customerGrades) {
                // 忽略系统内置的预设等级
                if (grade.getReadonly() == 1) {
                    continue;
                }
                int point = 0;
                // Missing ids get 0, so the map returned on confirm holds every non-readonly
                // grade, once cards included though they are not listed.
                if (pointsMap.get(grade.getId()) == null) {
                    pointsMap.put(grade.getId(), 0);
                } else {
                    point = pointsMap.get(grade.getId());
                }
                Log.e("value " + point);
                grade.initItem(point);
                if (grade.getCardType() != CardType.ONCE_CARD) {
                    mModel.add(grade);
                }
            }
        }
        // CHECK mode gets no confirm row.
        if (operate == InfoOperate.ADD) {
            mModel.add(new CmdListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
        } else if (operate == InfoOperate.UPDATE) {
            mModel.add(new CmdListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.confirmadd:
                // Both confirm rows return the same map to the handler.
                handler.onRefreshRequest(pointsMap);
                break;
            case R.string.confirmupdate:
                handler.onRefreshRequest(pointsMap);
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        CustomerGrade customerGrade = (CustomerGrade) item;
        // The current points, formatted by getFloatStr, prefill the input.
        String value = MMCUtil.getFloatStr(pointsMap.get(customerGrade.getId()));

        if (operate != InfoOperate.CHECK && item instanceof CustomerGrade) {
            MmcInputDialog.openInput(this, "请输入对于该会员卡享受此服务所需的积分", null, value, 2,
                    MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {
                        @Override
                        public void onInput(String text) {
                            // Accepts digits or digits.digits, e.g. "12.7" passes while "-3" and
                            // ".5" are rejected.
                            if (!Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(text).matches()) {
                                MMCUtil.syncPrompt("输入格式有误，请检查");
                                return;
                            }

                            // The cast truncates, so "12.7" is stored as 12.
                            int point = (int) Double.parseDouble(text);
                            pointsMap.put(customerGrade.getId(), point);
                            customerGrade.initItem(pointsMap.get(customerGrade.getId()));
                            // The row is redrawn with the new value before its speech text is
                            // prompted.
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        }
                    });
        }
    }

    @Override
    public String getPromptText() {
        return "会员卡积分设置界面";
    }
}
