/*
 * Edits an employee's tag list and saves it to the server. Rows are numbered by list index,
 * followed by an add row (-1) shown while fewer than four tags exist and a save row (-2). Tapping
 * a tag opens a small modify/delete screen, whose choice comes back through its handler. Saving
 * joins the tags with commas and posts them to the employee update endpoint. It then updates the
 * employee, the cached list and the parent handler.
 */
package com.dm.mmc.reservation.wechat;

import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;

import java.util.List;

/**
 * @description 技师标签设置界面,保存操作会上报到服务器
 */
public class WeChatReservationEmployeeTagFragment extends CommonListFragment {

    //被编辑标签的技师
    private final Employee employee;
    /**
     * Add, modify and delete change this list in place, and nothing reaches the server until save.
     */
    private final List<String> tags;

    public WeChatReservationEmployeeTagFragment(CommonListActivity mActivity, RefreshRequestHandler handler, Employee employee) {
        super(mActivity, handler);
        this.employee = employee;
        this.tags = employee.getTagList();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Each row's id equals its list index, which modify and delete rely on.
        for (int i = 0, size = this.tags.size(); i < size; i++) {
            listModel.add(new MmcListItem(i, this.tags.get(i)));
        }
        // Three tags show the add row, and four hide it.
        if (this.tags.size() < 4) {
            listModel.add(new MmcListItem(-1, "添加"));
        }
        listModel.add(new MmcListItem(-2, "保存"));
    }

    /**
     * 添加新标签或修改已有标签
     */
    private void input(CmdListItem item) {
        new SimpleInputDialog.Builder(mActivity)
                .title("请输入员工tag")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .numberIsFirst(false)
                .resultCallBack(result -> {
                    // An empty result changes nothing.
                    if (Fusion.isEmpty(result)) {
                        return;
                    }
                    // Id -1 appends. Any other id is an index, so remove then insert at that index
                    // replaces the tag; for example, id 1 replaces the second tag.
                    if (item.cmdStrId == -1) {
                        //添加
                        tags.add(result);
                    } else {
                        tags.remove(item.cmdStrId);
                        tags.add(item.cmdStrId, result);
                    }
                    refreshListView();
                }).actionEnter(true)
                .validator(new Validator() {
                    @Override
                    public String isValid(String input) {
                        if (TextUtils.isEmpty(input)) {
                            return "输入的内容不能为空！";
                        }
                        //数据传输模式为","逗号分隔，因此输入的值不可以包含此类字符
                        if (input.contains(",")) {
                            return "不允许输入非法字符！";
                        }
                        // Input longer than 10 characters is rejected, matching the length cap
                        // below.
                        if (input.length() > 10) {
                            return "内容不能超过10个字！";
                        }
                        return null;
                    }

                    @Override
                    public String getLimitString() {
                        return null;
                    }

                    @Override
                    public int getMaxLength() {
                        return 10;
                    }

                    @Override
                    public boolean isMultiLine() {
                        return false;
                    }
                }).build().show();
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        if (item.cmdStrId == -2) {
            this.confirm();
        } else if (item.cmdStrId == -1) {
            this.input(item);
        } else {
            // The child's handler receives 0 for modify or 1 for delete. It goes back first, then
            // either opens the input dialog for this tag or removes it by index.
            mActivity.enter(new CommonListFragment(mActivity, object -> {
                if (object instanceof Integer) {
                    mActivity.back();
                    if ((Integer) object == 0) {
                        //修改数据
                        input(item);
                    } else {
                        //删除该标签
                        this.tags.remove(item.cmdStrId);
                    }
                }
                // Redraws whatever the child reported.
                refreshListView();
            }) {
                @Override
                public void fillListView(List<ListItem> listModel) {
                    listModel.add(new MmcListItem(0, "修改"));
                    listModel.add(new MmcListItem(1, "删除"));
                }

                @Override
                public void onCmdItemClicked(CmdListItem item) {
                    // Passes the chosen row id to the lambda given to this child's constructor.
                    handler.onRefreshRequest(item.cmdStrId);
                }

                @Override
                public String getPromptText() {
                    return null;
                }
            });
        }
    }

    private void confirm() {
        // Joins with commas, so ["a","b"] becomes "a,b" and an empty list sends an empty string.
        StringBuilder builder = new StringBuilder();
        for (String tag : this.tags) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(tag);
        }
        final String tags = builder.toString();
        MmcAsyncPostDialog loadingDialog = new MmcAsyncPostDialog(mActivity, "", "");
        loadingDialog.setHeader("id", String.valueOf(employee.getId()));
        loadingDialog.setHeader("tags", tags);
        loadingDialog.request(MMCUtil.getUrl("api/employee/update.do"), new AsyncPostDialog.IAsyncPostTask() {
            // Returns the server's code, or HANDLE_EXCEPTION when parsing throws or yields null.
            DataResponse<Employee> response = null;

            @Override
            public int handleResponse(String responseStr) {
                try {
                    response = JSON.parseObject(responseStr,
                            new TypeReference<DataResponse<Employee>>() {
                            });
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                // Here tags is the joined string from confirm, not the list field.
                employee.setTag(tags);
                mActivity.back();
                // Swaps the cached employee with the matching id at the same index.
                for (int i = 0, size = PreferenceCache.getEmployeeList().size(); i < size; i++) {
                    if (PreferenceCache.getEmployeeList().get(i).getId() == employee.getId()) {
                        PreferenceCache.getEmployeeList().remove(i);
                        PreferenceCache.getEmployeeList().add(i, employee);
                    }
                }
                // Hands the updated employee to the parent screen so it can copy the new tag text.
                handler.onRefreshRequest(employee);
                return true;
            }

            @Override
            public boolean onFail() {
                return true;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "技师标签设置界面";
    }
}
