/*
 * Shows the store's work tokens fetched from the status-list endpoint, in one of two modes chosen
 * by the constructor. The one-argument constructor gives MANAGER mode, which lists every token and
 * ignores clicks. The constructor taking a handler gives SELECT mode, which lists only tokens that
 * are not busy and passes the clicked token to that handler. The first fillListView starts the
 * request, and its success callback stores the tokens and calls refreshListView. If the request
 * fails, or SELECT mode finds no free token, the user is prompted and the screen goes back.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.WorkToken;

import java.util.ArrayList;
import java.util.List;

//手牌状态列表操作界面
public class WorkTokenStateListFragment extends CommonListFragment {

    /**
     * Set only by the constructors and read by the click handler, the success callback and the
     * prompt text.
     */
    private ActionOperate operate = null;
    private List<WorkToken> workTokens = null;

    public WorkTokenStateListFragment(CommonListActivity activity) {
        super(activity);
        operate = ActionOperate.MANAGER;
    }

    public WorkTokenStateListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
        super(activity, handler);
        operate = ActionOperate.SELECT;
    }


    @Override
    public void fillListView(List<ListItem> model) {
        // A null list means nothing has been stored yet, so the request is started instead of
        // adding items.
        if (workTokens == null) {
            syncWorkTokens();
        } else {
            model.addAll(workTokens);
        }
    }

    @Override
    public void onDataItemClicked(ListItem dataItem) {
        if (dataItem instanceof WorkToken) {
            WorkToken workToken = (WorkToken) dataItem;
            switch (operate) {
                // Tokens in manager mode are shown for viewing only.
                case MANAGER:
					break;
                case SELECT:
                    // handler is the one given to the two-argument constructor.
                    handler.onRefreshRequest(workToken);
                    break;

            }
        }
    }


    /**
     * 加载所有手牌
     */
    private void syncWorkTokens() {
        MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity, null, "加载手牌列表");
        postDialog.setHeader("page", String.valueOf(-1));
        postDialog.request(MMCUtil.getUrl("api/token/querystatuslist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<WorkToken> response = null;

            @Override
            public boolean onSuccess() {
                if (operate == ActionOperate.MANAGER) {
                    //全部手牌列表
                    workTokens = response.getItems();
                    refreshListView();
                } else if (operate == ActionOperate.SELECT) {
                    //空闲手牌界面
                    for (WorkToken workToken : response.getItems()) {
                        //空闲状态
                        if (!workToken.isBusy()) {
                            // The list is created only when a free token turns up, so with no free
                            // token it stays null; for example, 3 tokens with 2 busy give a list
                            // of 1.
                            if (workTokens == null) {
                                workTokens = new ArrayList<>();
                            }
                            workTokens.add(workToken);
                        }
                    }
                    if (!Fusion.isEmpty(workTokens)) {
                        refreshListView();
                    } else {
                        MMCUtil.syncForcePrompt("已没有空闲手牌,请添加手牌后再试");
                        mActivity.back();
                    }
                }
                return true;
            }

            @Override
            public boolean onFail() {
                try {
                    // An empty-list code gets its result text replaced with a message telling the
                    // user to add tokens first.
                    if (MMCUtil.isListEmptyCode(response)) {
                        response.setResult("店内没有任何手牌,请添加手牌后再试");
                    }
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    } else {
                        return false;
                    }
                } finally {
                    // The finally block leaves the screen on every failure path, whether or not a
                    // message was shown.
                    mActivity.back();
                }
            }

            @Override
            public int handleResponse(String responseText) throws Exception {
                try {
                    // The parsed code is returned for the dialog to act on, and any parse problem
                    // returns HANDLE_EXCEPTION.
                    Log.d("----------WorkTokens response:" + responseText);
                    response = JSON.parseObject(responseText, new TypeReference<QueryResponse<WorkToken>>() {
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

    @Override
    public String getPromptText() {
        // The spoken screen name depends on the mode.
        if (operate == ActionOperate.MANAGER) {
            return "手牌状态界面";
        } else if (operate == ActionOperate.SELECT) {
            return "手牌选择界面";
        }
        return null;
    }
}
