/*
 * Menu for an employee's WeChat profile: avatar, bookable services, tags and description. The
 * first three rows open child screens whose callbacks copy the changed value back onto this same
 * Employee. The description row opens a text dialog and posts the new note to the employee update
 * endpoint. On success it updates the employee, the cached employee list and this list.
 */
package com.dm.mmc.reservation.wechat;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.SimpleInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.WeChatEmployeeDetailOptionFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;

import java.util.List;

/**
 * @Description 技师微信设置详情
 */
public class WeChatReservationEmployeeDetailFragment extends CommonListFragment {

    private final Employee employee;

    public WeChatReservationEmployeeDetailFragment(CommonListActivity mActivity, Employee employee) {
        super(mActivity);
        this.employee = employee;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.add(new MmcListItem(R.string.wechat_employee_head, mActivity));
        listModel.add(new MmcListItem(R.string.wechat_employee_services, mActivity));
        // The tag and note appear as row descriptions and are read from the employee again on
        // every fill.
        listModel.add(new MmcListItem(R.string.wechat_employee_tags, mActivity, employee.getTag()));
        listModel.add(new MmcListItem(R.string.wechat_employee_remark, mActivity, employee.getNote()));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.wechat_employee_head:
                this.handleSelEmployeeHead();
                break;
            case R.string.wechat_employee_services:
                // The child reports an Employee back, and only its bound services are copied here.
                // Any other object is ignored.
                mActivity.enter(new WeChatReservationEmployeeBindServiceFragment(mActivity, object -> {
                    if (object instanceof Employee) {
                        Employee backObj = (Employee) object;
                        this.employee.setBindServices(backObj.getBindServices());
                    }
                }, employee));
                break;
            case R.string.wechat_employee_tags:
                // Same pattern as the services row, copying only the tag text.
                mActivity.enter(new WeChatReservationEmployeeTagFragment(mActivity, object -> {
                    if (object instanceof Employee) {
                        Employee backObj = (Employee) object;
                        this.employee.setTag(backObj.getTag());
                    }
                }, employee));
                break;
            case R.string.wechat_employee_remark:
                // The hint shows the current note. A null result stops before any request, and any
                // other text is posted.
                new SimpleInputDialog.Builder(mActivity)
                        .title("请输入技师微信描述")
                        .hint(employee.getNote())
                        .inputType(InputType.TYPE_CLASS_TEXT)
                        .resultCallBack(result -> {
                            if (result == null) {
                                return;
                            }
                            this.saveRemark(result);
                        })
                        .actionEnter(true)
                        .validator(new Validator() {
                            @Override
                            public String isValid(String input) {
                                // Input longer than 100 characters is rejected, and getMaxLength
                                // also caps typing at 100.
                                if (input.length() > 100) {
                                    return "描述内容不能超过100个字";
                                }
                                return null;
                            }

                            @Override
                            public String getLimitString() {
                                return null;
                            }

                            @Override
                            public int getMaxLength() {
                                return 100;
                            }

                            @Override
                            public boolean isMultiLine() {
                                return true;
                            }
                        })
                        .build().show();
                break;
            default:
                break;
        }
    }

    /**
     * 进入技师头像设置
     */
    private void handleSelEmployeeHead() {
        // The child reports the new avatar as a String, which becomes the icon URL. Any other type
        // leaves the icon unchanged.
        mActivity.enter(new WeChatEmployeeDetailOptionFragment(mActivity, (object -> {
            if (object instanceof String) {
                employee.setIconUrl((String) object);
            }
        }), employee));
    }

    /**
     * 服务端保存数据
     */
    private void saveRemark(final String note) {
        // Only the id and note headers are sent, so this update carries just the description.
        MmcAsyncPostDialog loadingDialog = new MmcAsyncPostDialog(mActivity, "", "");
        loadingDialog.setHeader("id", String.valueOf(employee.getId()));
        loadingDialog.setHeader("note", note);
        loadingDialog.request(MMCUtil.getUrl("api/employee/update.do"), new AsyncPostDialog.IAsyncPostTask() {
            DataResponse<Employee> response = null;

            @Override
            public int handleResponse(String responseStr) {
                // Returns the server's code, or HANDLE_EXCEPTION when parsing throws or yields
                // null.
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
                // The note is applied locally only after the server accepts it.
                employee.setNote(note);
                // Swaps the cached employee with the matching id in place, so the order is kept.
                for (int i = 0, size = PreferenceCache.getEmployeeList().size(); i < size; i++) {
                    if (PreferenceCache.getEmployeeList().get(i).getId() == employee.getId()) {
                        PreferenceCache.getEmployeeList().remove(i);
                        PreferenceCache.getEmployeeList().add(i, employee);
                    }
                }
                // This screen stays open, so redrawing makes the description row show the new
                // note.
                refreshListView();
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
        return "技师微信信息设置界面";
    }
}
