/*
 * Lists the add or minus items of one type and one sign, fetching them from the server the first
 * time the list is filled and always ending with an add row. The add row opens the edit screen,
 * with an employee picker first for single-staff types; its handler reloads the list and leaves
 * the edit screen. Tapping an item opens an operation menu, whose choice either confirms and
 * deletes the item or opens the edit screen in that mode. currentAddMinusItem remembers the tapped
 * item for the delete request and its local removal.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mms.entity.AddMinusItem;
import com.dm.mms.entity.Employee;
import com.dm.mms.enumerate.AddMinusType;
import com.dm.support.CriteriaUtil;

import java.text.MessageFormat;
import java.util.List;

public class AddMinusManagerListFragment extends CommonListFragment {

    private final AddMinusType addMinusType;
    private final boolean isAdd;
    /**
     * Null means not loaded yet; fillListView starts a load in that state.
     */
    private List<AddMinusItem> addMinusItems = null;
    private AddMinusItem currentAddMinusItem = null;

    public AddMinusManagerListFragment(CommonListActivity mActivity, AddMinusType addMinusType, boolean isAdd) {
        super(mActivity);
        this.addMinusType = addMinusType;
        this.isAdd = isAdd;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Until the load finishes only the add row is shown; onSuccess refreshes the list once
        // items arrive.
        if (addMinusItems == null) {
            syncAddMinusItems();
        } else {
            for (AddMinusItem item : addMinusItems) {
                item.initItem();
                listModel.add(item);
            }
        }
        listModel.add(new MmcListItem(R.string.add, mActivity.getString(R.string.add) + getAddMinusTypeName()) {
            @Override
            protected String getSpeakString() {
                // The spoken prompt replaces 单 with 担.
                return super.getSpeakString().replace("单", "担");
            }
        });
    }

    /*
     * 加载加减项列表
     */
    private void syncAddMinusItems() {
        MmcAsyncPostDialog addMinusItemsDialog = new MmcAsyncPostDialog(mActivity, null, MessageFormat.format("加载{0}列表", getAddMinusTypeName()));
        // Filters on the type's ordinal and on the sign, value > 0 for add screens and value < 0
        // for minus screens, so each screen shows one direction only.
        addMinusItemsDialog.setHeader("criteria",
                CriteriaUtil.and(CriteriaUtil.eq("type", addMinusType.ordinal()),
                        isAdd ? CriteriaUtil.gt("value", 0) : CriteriaUtil.lt("value", 0)));
        addMinusItemsDialog.setHeader("order", JSON.toJSONString(new OrderPair("udate", 1 )));
        addMinusItemsDialog.setHeader("page", String.valueOf(-1));
        addMinusItemsDialog.request(MMCUtil.getUrl("api/addminus/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
            QueryResponse<AddMinusItem> response = null;

            @Override
            public boolean onSuccess() {
                // response was set by handleResponse; the loaded items replace the list and
                // trigger a redraw.
                addMinusItems = response.getItems();
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail() {
                // An empty-list code counts as handled and keeps the screen open; any other
                // failure leaves it through the finally block, after showing the server message
                // when there is one.
                if (MMCUtil.isListEmptyCode(response)) {
                    return true;
                }
                try {
                    if (response != null && response.getResult() != null) {
                        MMCUtil.syncForcePrompt(response.getResult());
                        return true;
                    }
                } finally {
                    mActivity.back();
                }
                return false;
            }

            @Override
            public int handleResponse(String content) {
                try {
                    // A parse exception and a null parse both map to HANDLE_EXCEPTION; otherwise
                    // the server's code decides success or failure.
                    response = JSON.parseObject(content, new TypeReference<QueryResponse<AddMinusItem>>() {});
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

    /*
     * 删除操作
     */
    private void deleteAddMinusItem() {
        MmcAsyncPostDialog deleteAddMinusItemDialog = new MmcAsyncPostDialog(mActivity, null, MessageFormat.format("删除{0}", getAddMinusTypeName()));
        deleteAddMinusItemDialog.setHeader("id", String.valueOf(currentAddMinusItem.getId()));
        deleteAddMinusItemDialog.request(MMCUtil.getUrl("api/addminus/delete.do"), new ApiResponseIAsyncPostTask() {
            @Override
            public boolean onSuccess() {
                MMCUtil.syncForcePrompt("删除成功");
                // Removes the local copy so the list updates without reloading; this relies on
                // currentAddMinusItem still holding the tapped item.
                addMinusItems.remove(currentAddMinusItem);
                refreshListView();
                return true;
            }
        });
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == R.string.add) {
            // Passed to the edit screen: after a successful add the list is reloaded and the edit
            // screen closed.
            RefreshRequestHandler handler = o -> {
                syncAddMinusItems();
                mActivity.back();
            };

            if (addMinusType == AddMinusType.SINGLE_STUFF_CURRENT_MONTH || addMinusType == AddMinusType.SINGLE_STUFF_PER_MONTH) {
                RefreshRequestHandler refreshRequestHandler = o -> {
                    // The employee picker hands back an Employee, whose id binds the new item to
                    // that person.
                    int employeeId = ((Employee) o).getId();
                    // 这里只有单个员工的加单时执行
                    mActivity.enter(
                        new AddMinusItemInfoListFragment(
                                mActivity, addMinusType, isAdd, employeeId, handler));
                };
                mActivity.enter(new EmployeeManagerListFragment(mActivity, refreshRequestHandler, false, true));
            } else {
                mActivity.enter(new AddMinusItemInfoListFragment(mActivity, addMinusType, isAdd, handler));
            }
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof AddMinusItem) {
            currentAddMinusItem = (AddMinusItem) item;
            RefreshRequestHandler handler = o -> {
                // Leaves the operation menu first, so the confirm dialog or edit screen opens over
                // this list.
                mActivity.back();
                InfoOperate operate = (InfoOperate) o;
                if (operate == InfoOperate.DELETE) {
                    ConfirmDialog.open(mActivity, MessageFormat.format("确定要删除该{0}吗?", getAddMinusTypeName()), isConfirmed -> {
                        if (isConfirmed) {
                            deleteAddMinusItem();
                        }
                    });
                } else {
                    mActivity.enter(new AddMinusItemInfoListFragment(mActivity, currentAddMinusItem, operate));
                }
            };
            mActivity.enter(new CommonOperateListFragment(mActivity, getAddMinusTypeName() + "操作界面", handler));
        }
    }

    @Override
    public String getPromptText() {
        return getAddMinusTypeName().replace("单", "担") + "列表界面";
    }

    private String getAddMinusTypeName() {
        // Removes 减 for add screens and 加 for minus screens from the type description.
        return addMinusType.getDescription().replace(isAdd ? "减" : "加", "");
    }
}
