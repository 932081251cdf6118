/*
 * Top menu of the eight add/minus categories (all staff or one person, every month or one month,
 * add or minus) plus help rows. A click maps the string id to a type and a sign and opens the
 * matching manager list; any other id is passed to the help handler.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.enumerate.AddMinusType;

import java.util.List;

public class AddMinusTypeListFragment extends CommonListFragment {

    public AddMinusTypeListFragment(CommonListActivity mActivity) {
        super(mActivity);
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The eight ids pair four AddMinusType values with add and minus, in the order the switch
        // below maps them.
        for (int strId : new int[]{R.string.everyone_everymonth_add, R.string.everyone_everymonth_minus, R.string.everyone_month_add, R.string.everyone_month_minus, R.string.someone_everymonth_add, R.string.someone_everymonth_minus, R.string.someone_month_add, R.string.someone_month_minus}) {
            listModel.add(new CmdListItem(strId, mActivity.getString(strId)) {
                @Override
                protected String getSpeakString() {
                    // The spoken prompt replaces 单 with 担.
                    return super.getSpeakString().replace("单", "担");
                }
            });
        }
        // Help rows are appended after the eight categories; their clicks reach the default
        // branch.
        UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        AddMinusType type;
        boolean isAdd;
        switch (item.cmdStrId) {
            case R.string.everyone_everymonth_add:
                type = AddMinusType.ALL_STUFF_PER_MONTH;
                isAdd = true;
                break;
            case R.string.everyone_everymonth_minus:
                type = AddMinusType.ALL_STUFF_PER_MONTH;
                isAdd = false;
                break;
            case R.string.everyone_month_add:
                type = AddMinusType.ALL_STUFF_CURRENT_MONTH;
                isAdd = true;
                break;
            case R.string.everyone_month_minus:
                type = AddMinusType.ALL_STUFF_CURRENT_MONTH;
                isAdd = false;
                break;
            case R.string.someone_everymonth_add:
                type = AddMinusType.SINGLE_STUFF_PER_MONTH;
                isAdd = true;
                break;
            case R.string.someone_everymonth_minus:
                type = AddMinusType.SINGLE_STUFF_PER_MONTH;
                isAdd = false;
                break;
            case R.string.someone_month_add:
                type = AddMinusType.SINGLE_STUFF_CURRENT_MONTH;
                isAdd = true;
                break;
            case R.string.someone_month_minus:
                type = AddMinusType.SINGLE_STUFF_CURRENT_MONTH;
                isAdd = false;
                break;
            default: // 使用说明
                // Any id outside the eight categories is treated as a help row and handled under
                // the H_ADDSUBMANAGER topic.
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_ADDSUBMANAGER");
                return;
        }

        // Reached only for the eight category ids, with type and isAdd set by the matching case.
        mActivity.enter(new AddMinusManagerListFragment(mActivity, type, isAdd));
    }

    @Override
    public String getPromptText() {
        return "加减项类型列表界面";
    }

}
