/*
 * Builds a two-row query screen, one row for time and one for remark, and turns the chosen filters
 * into a single criteria string for the caller's handler. Choosing remark goes through
 * CriteriaRemarkFragment and then straight into a date list. Choosing time opens the date list
 * alone. Both paths end in onHandleBegin, which requires a time criterion and ANDs in the remark
 * when one is set. The criteria fields hold query fragments, while the show fields hold the
 * readable text displayed on the rows.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.support.CriteriaUtil;

import java.util.List;

/**
 * Mmc查询条件选择
 * 按 时间 和 备注 查询
 */
public class CriteriaByRemarkFragment extends CommonListFragment {

    public CriteriaByRemarkFragment(CommonListActivity activity) {
        super(activity);
    }

    public CriteriaByRemarkFragment(CommonListActivity activity, RefreshRequestHandler callback) {
        super(activity, callback);
    }

    /**
     * The criteria fields hold the query fragments combined in onHandleBegin; the show fields hold
     * the readable text for each row, and null shows as "未选择".
     */
    private String criteriaTime = null;
    private String criteriaRemark = null;
    private String showTime = null;
    private String showRemark = null;
    /**
     * Field initializers run after the super(...) call, so these rows are built with the activity
     * the superclass constructor stored.
     */
    private CmdListItem timeItem = new CmdListItem(R.string.criteria_by_time, mActivity.getString(R.string.criteria_by_time));
    private CmdListItem remarkItem = new CmdListItem(R.string.criteria_by_remark, mActivity.getString(R.string.criteria_by_remark));

    @Override
    public void fillListView(List<ListItem> listModel) {
        // The same two item objects are added on every fill, so descriptions set by the callbacks
        // stay on the rows across refreshes.
        timeItem.cmdDes = showTime == null ? "未选择" : showTime;
        remarkItem.cmdDes = showRemark == null ? "未选择" : showRemark;
        listModel.add(timeItem);
        listModel.add(remarkItem);
    }

    /**
     * Receives the remark query, then chains into time selection, so one remark pick leads to a
     * finished query once a date is chosen.
     */
    private RefreshRequestHandler remarkHandle = new RefreshRequestHandler() {

        @Override
        public void onRefreshRequest(Object criteriaRemark) {
            mActivity.back();
            CriteriaByRemarkFragment.this.criteriaRemark = (String) criteriaRemark;

            // 进入时间条件选择
            mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {

                @Override
                public void onRefreshRequest(Object object) {
                    mActivity.back();
                    // Picking a date completes the flow at once; the remark stored just before is
                    // combined in onHandleBegin.
                    criteriaTime = (String) object;
                    onHandleBegin();
                }
            }, new OnReceiveCriteriaInterface() {

                @Override
                public void getCriteria(String criteriaStr) {
                    // An empty description is ignored, so the row keeps its earlier text.
                    if (Fusion.isEmpty(criteriaStr)) return;
                    showTime = criteriaStr;
                    timeItem.cmdDes = criteriaStr;
                    refreshModel();
                    MMCUtil.syncPrompt(timeItem.getCommonSpeakString(mActivity));
                }

            }));
        }
    };

    private void onHandleBegin() {
        Util.Log("Criteria", "this final criteriaTime is:" + criteriaTime);
        // Time is mandatory: without it a forced prompt is spoken and the handler is never called.
        if (Fusion.isEmpty(criteriaTime)) {
            MMCUtil.syncForcePrompt("请选择时间查询条件，不可为空！");
            return;
        }


        Util.Log("Criteria", "this final criteriaRemark is:" + criteriaRemark);
        String criteria;
        // The "no remark" option sends an empty string, so the result is the time criterion alone;
        // otherwise both are joined with CriteriaUtil.and.
        if (Fusion.isEmpty(criteriaRemark)) {
            criteria = criteriaTime;
        } else {
            criteria = CriteriaUtil.and(criteriaTime, criteriaRemark);
        }
        Util.Log("Criteria", "this final criteria is:" + criteria);
        handler.onRefreshRequest(criteria);
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.criteria_begin:
                onHandleBegin();
                break;
            case R.string.criteria_by_remark:
                // Here item is the clicked remark row, so the description callback updates that
                // row directly.
                mActivity.enter(new CriteriaRemarkFragment(mActivity, remarkHandle, new OnReceiveCriteriaInterface() {

                    @Override
                    public void getCriteria(String criteriaStr) {
                        if (Fusion.isEmpty(criteriaStr)) return;
                        showRemark = criteriaStr;
                        item.cmdDes = criteriaStr;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }
                }));
                break;
            case R.string.criteria_by_time:
                // Time-only path: any remark stored by an earlier remark selection is still
                // combined when this finishes.
                mActivity.enter(new P3A4DateListFragment(mActivity, true, new RefreshRequestHandler() {

                    @Override
                    public void onRefreshRequest(Object object) {
                        mActivity.back();
                        criteriaTime = (String) object;
                        onHandleBegin();
                    }
                }, new OnReceiveCriteriaInterface() {

                    @Override
                    public void getCriteria(String criteriaStr) {
                        if (Fusion.isEmpty(criteriaStr)) return;
                        showTime = criteriaStr;
                        item.cmdDes = criteriaStr;
                        refreshModel();
                        MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                    }

                }));
        }
    }

    /**
     * Delivers the human-readable text of a chosen criterion, separately from the query string
     * sent through RefreshRequestHandler.
     */
    public interface OnReceiveCriteriaInterface {
        void getCriteria(String criteria);
    }

    @Override
    public String getPromptText() {
        return "查询条件选择界面";
    }
}
