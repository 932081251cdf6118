/*
 * Shows charge activities in one of two modes, chosen by the inherited operate field. In
 * management mode it offers add, merge and help rows and lets each activity be edited, deleted or
 * moved up and down. In selection mode it filters activities for a customer grade and passes the
 * chosen one, or a direct recharge result, to the caller's handler. The list is fetched once
 * through MMCUtil.syncChargeActivitys and later read from PreferenceCache, except while hasMove
 * marks a reordering that has not been saved. The delete and sort requests keep the cache in step
 * with the local list, so the next fillListView shows the same data.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.recharge.DirectRechargeContentBuilderFragment;
import com.dm.mms.entity.ChargeActivity;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CardType;

import java.util.ArrayList;
import java.util.List;

public class ChargeActivityManagerListFragment extends ManagerListFragment {
    /**
     * Null until the first fetch finishes, which is what makes fillListView start that fetch.
     * After the fetch it is not null, because it falls back to an empty list.
     */
    private List<ChargeActivity> chargeActivityList;
    /**
     * The activity last tapped; deleteChargeActivity and the move handlers act on it.
     */
    private ChargeActivity currentChargeActivity = null;
    /**
     * True after an up or down move until the order is saved. While it is set, the save-order row
     * is shown and the cached list does not overwrite the reordered one.
     */
    private boolean hasMove = false;
    /**
     * Customer grade used to filter activities in selection mode. It is null after the
     * one-argument constructor; then no filtering happens and the direct recharge row does
     * nothing.
     */
    private final CustomerGrade grade;

    public ChargeActivityManagerListFragment(CommonListActivity mActivity) {
        super(mActivity);
        grade = null;
    }

    public ChargeActivityManagerListFragment(CommonListActivity mActivity, CommonListFragment.RefreshRequestHandler handler, CustomerGrade grade) {
        super(mActivity, handler);
        this.grade = grade;
    }

    @Override
    public String getPromptText() {
        // 管理具有操作属性
        if (operate == ActionOperate.MANAGER) {
            return "充值活动管理界面";
        } else {
            return "充值活动选择界面";
        }
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (operate == ActionOperate.MANAGER) {
            /************************************* 管理 ******************************************/
            listModel.add(new MmcListItem(R.string.addchargeactivity, mActivity.getString(R.string.addchargeactivity))); // 添加充值活动
            listModel.add(new MmcListItem(R.string.add_counts_activity, mActivity)); // 添加充次卡专属活动
            MergeAction.CHARGEACTIVITY_MERGE.addMergeItem(listModel, mActivity);
        }
        if (chargeActivityList == null) {
            // The callback stores the parsed list, or an empty one, and asks for a refresh.
            // Because the list is then non-null, the next fill goes past this branch. Until then
            // only the management rows are listed.
            MMCUtil.syncChargeActivitys(this, object -> {
                if (object != null) {
                    chargeActivityList = MMCUtil.parseListObject(object, ChargeActivity.class);
                }
                if (chargeActivityList == null) {
                    chargeActivityList = new ArrayList<>();
                }
                refreshListView();
            });
            return;
        }
        // From then on the cached list replaces the local one whenever the cache has one, unless
        // an unsaved move is pending.
        List<ChargeActivity> activities = PreferenceCache.getChargeActivityList();
        if (activities != null && !hasMove) {
            chargeActivityList = activities;
        }
        // 选择模式下按等级和卡类型过滤
        if (operate == ActionOperate.SELECT && grade != null) {
            List<ChargeActivity> list = new ArrayList<>();
            // 增加次卡充值活动
            if (grade.hasServiceCounts()) {
                list.add(grade.getCountsRechargeActivity());
            }
            for (ChargeActivity chargeActivity : chargeActivityList) {
                // An activity is skipped when it is tied to another grade (a grade id above 0 that
                // differs) or when its counts-recharge flag does not match whether the grade's
                // card is ONCE_CARD. Example: for grade 5 with a ONCE_CARD card, a counts activity
                // with grade id 0 or 5 is kept, a counts activity with grade id 7 is skipped, and
                // a non-counts activity is skipped.
                if ((chargeActivity.getGradeId() > 0 && chargeActivity.getGradeId() != grade.getId())
                        || chargeActivity.isCountsRecharge() != (grade.getCardType() == CardType.ONCE_CARD)) {
                    continue;
                }
                list.add(chargeActivity);
            }
            listModel.addAll(list);
        } else {
            listModel.addAll(chargeActivityList);
        }
        if (hasMove) {
            listModel.add(new MmcListItem(R.string.recharge_activity_sort, mActivity)); // 保存充值活动排序
        }
        if (operate == ActionOperate.SELECT) {
            listModel.add(new CmdListItem(R.string.directrecharge, mActivity.getString(R.string.directrecharge))); // 添加客户直充
        } else {
            UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel); // 使用说明
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.addchargeactivity: {
                mActivity.enter(new ChargeActivityInfoListFragment(mActivity));
                break;
            }
            case R.string.add_counts_activity: {
                mActivity.enter(new ChargeActivityInfoListFragment(mActivity, true));
                break;
            }
            case R.string.directrecharge: {
                // Without a grade there is no card type to pass, so the row does nothing.
                if (grade == null) {
                    return;
                }
                // The result of the direct recharge screen is forwarded to the caller's handler
                // after that screen is popped. The last argument tells the builder whether the
                // grade's card is ONCE_CARD.
                mActivity.enter(new DirectRechargeContentBuilderFragment(mActivity, object -> {
                    mActivity.back();
                    if (handler != null) {
                        handler.onRefreshRequest(object);
                    }
                }, grade.getCardType() == CardType.ONCE_CARD));
                break;
            }
            case R.string.recharge_activity_sort: {
                ConfirmDialog.open(mActivity, "是否要保存当前排序？", result -> {
                    if (result) {
                        saveChargeActivitySort();
                    }
                });
                break;
            }
            default:
                // Every other command id is offered to both the merge action and the help item
                // handler.
                MergeAction.CHARGEACTIVITY_MERGE.onMergeItemClick(item.cmdStrId, this);
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_CHARGEACTIVITYMANAGER");
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof ChargeActivity) {
            currentChargeActivity = (ChargeActivity) item;

            if (operate == ActionOperate.MANAGER) {// 管理具有操作属性
                // noFirst and noLast decide whether the up and down rows appear. In a list of
                // three, index 0 offers only down and index 2 only up.
                final int index = chargeActivityList.indexOf(currentChargeActivity);
                final boolean noFirst = index > 0;
                final boolean noLast = index < chargeActivityList.size() - 1;
                mActivity.enter(new CommonOperateListFragment(mActivity, "", object -> {
                    mActivity.back();
                    if (object instanceof InfoOperate) {
                        InfoOperate operate = (InfoOperate) object;

                        if (operate == InfoOperate.DELETE) {
                            ConfirmDialog.open(mActivity, "确定要删除该充值活动吗?", result -> {
                                if (result) {
                                    deleteChargeActivity();
                                }
                            });
                        } else if (operate == InfoOperate.UP) { // 上移
                            // A move up is a remove followed by an insert. For [A, B, C] with B at
                            // 1, removing gives [A, C] and inserting at 0 gives [B, A, C]. The
                            // change stays local until it is saved.
                            chargeActivityList.remove(index);
                            chargeActivityList.add(index - 1, currentChargeActivity);
                            hasMove = true;
                            refreshListView();
                        } else if (operate == InfoOperate.DOWN) { // 下移
                            // The mirror of the up case: for [A, B, C] with B at 1 the result is
                            // [A, C, B].
                            chargeActivityList.remove(index);
                            chargeActivityList.add(index + 1, currentChargeActivity);
                            hasMove = true;
                            refreshListView();
                        } else {
                            // Any other operation opens the info screen for the current activity
                            // with that operation. A returned activity replaces
                            // currentChargeActivity before that screen is popped.
                            mActivity.enter(new ChargeActivityInfoListFragment(mActivity, result -> {
                                if (result instanceof ChargeActivity) { // 返回充值活动
                                    currentChargeActivity = (ChargeActivity) result;
                                    mActivity.back();
                                }
                            }, currentChargeActivity, operate));
                        }
                    }
                }) {

                    @Override
                    public void fillListView(List<ListItem> listModel) {
                        super.fillListView(listModel);
                        // An index of -1 means the tapped item is not in chargeActivityList. The
                        // guard matters because -1 would still pass the noLast test for a
                        // non-empty list and offer a down move.
                        if (index != -1) {
                            if (noFirst) {
                                listModel.add(new MmcListItem(R.string.up, mActivity));
                            }
                            if (noLast) {
                                listModel.add(new MmcListItem(R.string.dwon, mActivity));
                            }
                        }
                    }

                    @Override
                    public void onCmdItemClicked(CmdListItem item) {
                        switch (item.cmdStrId) {
                            case R.string.up:
                                // The up and down rows go through the same handler as the built-in
                                // operations, so the outer callback pops this screen and then
                                // performs the move.
                                handler.onRefreshRequest(InfoOperate.UP);
                                break;
                            case R.string.dwon:
                                handler.onRefreshRequest(InfoOperate.DOWN);
                                break;
                            default:
                                super.onCmdItemClicked(item);
                                break;
                        }
                    }
                });
            } else if (handler != null) {
                // In selection mode the tapped activity goes straight to the caller's handler.
                handler.onRefreshRequest(currentChargeActivity);
            }
        }
    }

    /**
     * API: 充值活动删除
     */
    private void deleteChargeActivity() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "删除充值活动");
        postDialog.setHeader("id", String.valueOf(currentChargeActivity.getId()));

        postDialog.request(MMCUtil.getUrl("api/chargeactivity/delete.do"), new AsyncPostDialog.IAsyncPostTask() {
            private DataResponse<ChargeActivity> response = null;

            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("删除成功");
                // The entry is removed from the cache as well as from the local list. fillListView
                // replaces the local list with the cached one when no move is pending, so an entry
                // left in the cache would come back on refresh.
                PreferenceCache.deleteChargeActivity(currentChargeActivity);
                chargeActivityList.remove(currentChargeActivity);
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // Shows the server's message when there is one; otherwise returns false to the
                // dialog.
                if (response != null && response.getResult() != null) {
                    MMCUtil.syncForcePrompt(response.getResult());
                    return true;
                }
                return false;
            }

            @Override
            public int handleResponse(String httpResult) {
                try {
                    response = JSON.parseObject(httpResult, new TypeReference<DataResponse<ChargeActivity>>() {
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

    /**
     * API: 充值活动排序
     */
    public void saveChargeActivitySort() {
        // The ids are sent in the current display order as a JSON array; for example, activities
        // with ids 7, 3 and 9 give [7,3,9].
        List<Integer> ids = new ArrayList<>();
        for (ChargeActivity ca : chargeActivityList) {
            ids.add(ca.getId());
        }
        String jsonString = JSON.toJSONString(ids);
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "");
        postDialog.setHeader("ids", jsonString);

        postDialog.request(MMCUtil.getUrl("api/chargeactivity/sort.do"), new AsyncPostDialog.IAsyncPostTask() {
            private JSONObject object;

            @Override
            public int handleResponse(String httpResult) {
                try {
                    object = JSON.parseObject(httpResult);
                    // When the body has no code, or parsing throws, HANDLE_EXCEPTION is returned.
                    if (object != null && object.getInteger("code") != null) {
                        return object.getInteger("code");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                if (object != null) {
                    MMCUtil.syncPrompt(object.getString("result"));
                }
                // Clearing hasMove removes the save-order entry on refresh; the cache takes the
                // saved order so the refresh keeps it.
                PreferenceCache.saveChargeActivityList(chargeActivityList);
                hasMove = false;
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // Shows the server message if there is one and returns true either way. hasMove
                // stays set, so the save row remains for another try.
                if (object != null) {
                    MMCUtil.syncPrompt(object.getString("result"));
                }
                return true;
            }
        });

    }
}
