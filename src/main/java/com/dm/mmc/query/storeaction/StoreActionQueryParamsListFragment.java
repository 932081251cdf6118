/*
 * Collects the filters for a store log query and starts it. Five fields hold the chosen log kind,
 * the chosen entity action and the chosen operation type, each with its label, and -1 means no
 * filter. The two picker rows change these fields and refresh the list. The time row opens a date
 * picker, and its result is combined with the fields into a criteria string for
 * StoreActionListFragment. The type choices depend on the log kind, so changing the kind clears
 * the type filter.
 */
package com.dm.mmc.query.storeaction;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.P3A4DateListFragment;
import com.dm.mmc.R;
import com.dm.mmc.query.storeaction.entity.ActionLogType;
import com.dm.mmc.query.storeaction.entity.StoreActionEnum;
import com.dm.mmc.util.DataSelector;
import com.dm.support.CriteriaUtil;

import java.util.List;

public class StoreActionQueryParamsListFragment extends CommonListFragment {

    private ActionLogType actionLogType = ActionLogType.STORE_ACTION; // 要查询的操作日志类型
    private String actionName = "全部（不包含工单、排钟状态）";//展示类型的名字
    private String typeName = "全部"; //展示操作类型的名字
    /**
     * actionId holds a StoreActionEnum ordinal and matters only for STORE_ACTION; choosing any of
     * the three whole-log rows resets it to -1.
     */
    private int actionId = -1; //操作id，具体的实体操作，或者工单操作
    /**
     * typeId is an id from actionLogType.getTypesContent(), so it is an ordinal of that kind's
     * type enum or -1 for all.
     */
    private int typeId = -1;  //操作类型，比如创建、修改、删除、结账等

    public StoreActionQueryParamsListFragment(CommonListActivity mainActivity) {
        super(mainActivity);
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        listItems.add(new MmcListItem(R.string.store_action_enum, mActivity, actionName));
        listItems.add(new MmcListItem(R.string.store_action_type, mActivity, typeName));
        listItems.add(new MmcListItem(R.string.common_time, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.store_action_enum:
                selectStoreAction();
                break;
            case R.string.store_action_type:
                selectOptionType();
                break;
            case R.string.common_time:
                buildParamsAndEnterQuery();
                break;
        }
    }

    private void selectStoreAction() {
        // The callback gets either a StoreActionEnum, which selects that entity under
        // STORE_ACTION, or an Integer -1, -2 or -3 for the whole-log rows; previousLogType lets a
        // change of kind be detected.
        CommonListFragment actionEnumListFragment = new CommonListFragment(mActivity, result -> {
            ActionLogType previousLogType = actionLogType;
            if (result instanceof StoreActionEnum) {
                StoreActionEnum sae = (StoreActionEnum) result;
                // Example: picking ServiceEnum stores ordinal 13, which is later sent as action =
                // 13.
                actionId = sae.ordinal();
                actionName = sae.description;
                actionLogType = ActionLogType.STORE_ACTION;
            } else if (result instanceof Integer) {
                actionId = -1;
                switch (((int) result)) {
                    case -1:
                        //不能查询到除了排钟变化、工单操作之外的全部
                        actionLogType = ActionLogType.STORE_ACTION;
                        actionName = "全部（不包含工单、排钟状态）";
                        break;
                    case -2:
                        //固定为工单操作
                        actionLogType = ActionLogType.WORK_ORDER_LOG;
                        actionName = "工单操作日志";
                        break;
                    case -3:
                        //排钟状态变更
                        actionLogType = ActionLogType.QUEUE_CHANGE_LOG;
                        actionName = "排钟状态变更日志";
                        break;
                }
            }
            if (previousLogType != actionLogType) {
                // The type filter belongs to the previous log kind's type enum.
                typeId = -1;
                typeName = "全部";
            }
            mActivity.back();
            refreshListView();
        }) {
            @Override
            public void fillListView(List<ListItem> listItems) {
                // The three fixed rows use negative ids so they cannot collide with enum ordinals,
                // which start at 0.
                listItems.add(new MmcListItem(-1, "全部（不包含工单、排钟状态）"));
                listItems.add(new MmcListItem(-2, "工单操作日志"));
                listItems.add(new MmcListItem(-3, "排钟状态变更日志"));
                for (StoreActionEnum sae : StoreActionEnum.values()) {
                    if (sae != StoreActionEnum.SupplyVendorEnum) {//排除供应商
                        listItems.add(new MmcListItem(sae.ordinal(), sae.description));
                    }
                }
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmd) {
                // A negative id is handed on boxed as an Integer to reach the callback's Integer
                // branch; any other id is mapped back to the StoreActionEnum with that ordinal.
                if (cmd.cmdStrId < 0) {
                    handler.onRefreshRequest(cmd.cmdStrId);
                    return;
                }
                for (StoreActionEnum sae : StoreActionEnum.values()) {
                    if (sae.ordinal() == cmd.cmdStrId) {
                        handler.onRefreshRequest(sae);
                        break;
                    }
                }
            }

            @Override
            public String getPromptText() {
                return "店内操作日志类型选择";
            }
        };
        mActivity.enter(actionEnumListFragment);
    }

    /**
     * 直接弹出数据选择回调
     */
    private void selectOptionType() {
        DataSelector.enter(mActivity, actionLogType.getTypesContent(), object -> {
            mActivity.back();
            // Any other result leaves the type filter unchanged; picking the all row stores -1.
            if (object instanceof MmcListItem) {
                MmcListItem item = (MmcListItem) object;
                typeId = item.cmdStrId;
                typeName = item.cmdStr;
            }
            refreshListView();
        });
    }

    private void buildParamsAndEnterQuery() {
        mActivity.enter(new P3A4DateListFragment(mActivity, true, object -> {
            // A non-String result from the date picker falls back to empty text criteria.
            String textCriteria = "";
            if (object instanceof String) {
                textCriteria = (String) object;
            }
            String criteria = textCriteria;
            // Example: STORE_ACTION with actionId 13 and typeId 1 gives and(and(text, action =
            // 13), type = 1). Work order logs match the chosen type id against the action field,
            // and queue logs match it against the type field. With no filter, the date criteria is
            // sent alone.
            switch (actionLogType) {
                case STORE_ACTION:
                    if (actionId != -1) {
                        criteria = CriteriaUtil.and(textCriteria, CriteriaUtil.eq("action", actionId));
                    }
                    if (typeId != -1) {
                        criteria = CriteriaUtil.and(criteria, CriteriaUtil.eq("type", typeId));
                    }
                    break;
                case WORK_ORDER_LOG:
                    if (typeId != -1) {
                        criteria = CriteriaUtil.and(textCriteria, CriteriaUtil.eq("action", typeId));
                    }
                    break;
                case QUEUE_CHANGE_LOG:
                    if (typeId != -1) {
                        criteria = CriteriaUtil.and(textCriteria, CriteriaUtil.eq("type", typeId));
                    }
                    break;
            }
            mActivity.enter(new StoreActionListFragment(mActivity, criteria, actionLogType));
        }));
    }

    @Override
    public String getPromptText() {
        return "店内操作日志类型选择界面";
    }
}
