/*
 * Lists the cached member card types (customer grades) for managing or for picking one, filtered
 * by the selectType bit mask and the current operate mode. The first fillListView call adds only
 * the command rows and hands off to initialize, which either calls MMCUtil.syncCustomerGrades and
 * stores an empty list, or builds safeCustomerGradeList and refreshes so later fills append it.
 * Command clicks open the add or reorder screens or pass a value to the handler. Grade clicks open
 * an edit/delete menu in MANAGER mode or pass the grade to the handler in SELECT mode. Deleting
 * posts to the server and, on success, removes the grade from the cache, the shown list and the
 * saved grade order.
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
import com.dm.bean.response.DataResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.PositionOrderAdjustmentFragment;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.StoreModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * safeCustomerGradeList is the filtered list shown under the command rows; every add, edit,
 * reorder or delete path rebuilds or edits it and then refreshes the view.
 */
public class CustomerGradeManagerLisFragment extends ManagerListFragment {

    // 1-显示“全部”选项
    // 2-忽略不可充值的会员卡类型
    // 4-忽略次卡
    // 8-忽略储值卡
    public static final int SELECT_TYPE_USE_NONE = 1;
    public static final int SELECT_TYPE_IGNORE_DISABLE_RECHARGE = 2;
    public static final int SELECT_TYPE_IGNORE_COUNTS_CARD = 4;
    public static final int SELECT_TYPE_IGNORE_STORED_CARD = 8;

    private final List<CustomerGrade> safeCustomerGradeList = new ArrayList<>();
    /**
     * Combination of the SELECT_TYPE_* bits, e.g. 1 | 8 = 9 shows the "all" row and hides NORMAL
     * grades; the two constructors without it use 0, so no grade is hidden by type and no "all"
     * row appears.
     */
    private final int selectType;

    /**
     * While false, each fillListView calls initialize instead of appending grades; it stays false
     * when the cache was still null, so the next fill tries again.
     */
    private boolean afterInitialize = false;

    public CustomerGradeManagerLisFragment(CommonListActivity mActivity) {
        super(mActivity);
        selectType = 0;
    }

    public CustomerGradeManagerLisFragment(CommonListActivity mActivity, RefreshRequestHandler handler) {
        super(mActivity, handler);
        selectType = 0;
    }

    public CustomerGradeManagerLisFragment(CommonListActivity mActivity, int selectType, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.selectType = selectType;
    }

    /**
     * Saving an empty list makes the next call find a non-null cache, so only one sync is started;
     * that path returns without refreshing. Otherwise the list is built, the flag set, and
     * refreshListView runs fillListView again, which now appends the grades.
     */
    private void initialize() {
        final List<CustomerGrade> customerGrades = PreferenceCache.getCustomerGradeList();
        // 用户数据尚未获取
        if (customerGrades == null) {
            MMCUtil.syncCustomerGrades(CustomerGradeManagerLisFragment.this);
            // 设置空集合 避免多次请求服务器获取用户会员卡信息
            PreferenceCache.saveCustomerGradeList(new ArrayList<>());
            return;
        }
        resetSafeGradeList();
        afterInitialize = true;
        refreshListView();
    }

    /**
     * Expects the cached grade list to be non-null; keeps only grades passing
     * checkGradeTypeEnable, in cache order.
     */
    private void resetSafeGradeList() {
        safeCustomerGradeList.clear();
        List<CustomerGrade> customerGrades = PreferenceCache.getCustomerGradeList();
        List<Integer> order = PreferenceCache.getGradeOrder();
        // All cached grades are looked at, whether or not a saved grade order exists.
        for (int i = 0; i < customerGrades.size(); i++) {
            CustomerGrade grade = customerGrades.get(i);
            if (checkGradeTypeEnable(grade)) {
                safeCustomerGradeList.add(MMCUtil.copyObject(grade, CustomerGrade.class));
            }
        }
    }

    @Override
    public void fillListView(List<ListItem> mModel) {
        // Add, counts-card add and reorder rows are offered only when not selecting.
        if (operate != ActionOperate.SELECT) {
            mModel.add(new MmcListItem(R.string.grade_add, mActivity.getString(R.string.grade_add)));
            mModel.add(new MmcListItem(R.string.counts_card_add, mActivity.getString(R.string.counts_card_add)));
            mModel.add(new MmcListItem(R.string.position_adjustment_grade, mActivity));
        }
        if (isNeedAllGrade()) {
            mModel.add(new MmcListItem(R.string.all, mActivity));
        }

        // On the first fill the model holds only command rows; the grades arrive with the refresh
        // started by initialize.
        if (!afterInitialize) {
            initialize();
            return;
        }
        mModel.addAll(safeCustomerGradeList);
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        switch (item.cmdStrId) {
            // These types are passed to the handler as the clicked item itself.
            case R.string.customer_type_reservation:
            case R.string.customer_type_wechat:
            case R.string.customer_type_mini_program:
                if (handler != null) {
                    handler.onRefreshRequest(item);
                }
                break;
            // The "all" row reports null to the handler, meaning no single grade.
            case R.string.all:
                if (handler != null) {
                    handler.onRefreshRequest(null);
                }
                break;
            case R.string.grade_add:
                // After a grade is saved the shown list is rebuilt; in SELECT mode the new grade
                // is also passed to the handler.
                mActivity.enter(new CustomerGradeInfoListFragment(mActivity, object -> {
                    resetSafeGradeList();
                    if (operate == ActionOperate.SELECT) {
                        CustomerGrade grade = (CustomerGrade) object;
                        if (handler != null) {
                            handler.onRefreshRequest(grade);
                        }
                    }
                    refreshListView();
                }));
                break;
            case R.string.counts_card_add:
                // The counts-card screen is left with back() before the list refreshes.
                mActivity.enter(new CustomerGradeCountsCardInfoListFragment(mActivity, null, InfoOperate.ADD, o -> {
                    resetSafeGradeList();
                    mActivity.back();
                    refreshListView();
                }));
                break;
            case R.string.position_adjustment_grade:
                positionAdjustment();
                break;
            default:
                // Any other id is handled as a help item under the customer grade manager topic.
                UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_CUSTOMERGRADEMANAGER");
                break;
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        if (item instanceof CustomerGrade) {
            CustomerGrade customerGrade = (CustomerGrade) item;
            if (operate == ActionOperate.MANAGER) {
                // The operation menu calls this with the chosen InfoOperate; back() first closes
                // the menu before acting.
                RefreshRequestHandler operateHandler = object -> {
                    mActivity.back();
                    if (object instanceof InfoOperate) {
                        InfoOperate operate = (InfoOperate) object;
                        if (operate == InfoOperate.DELETE) {
                            // Readonly grades only get a notice; others need confirmation before
                            // deleteCustomerGrade runs.
                            if (customerGrade.getReadonly() == 1) {
                                ConfirmDialog.open(mActivity, "非会员卡类型无法删除！", "", result -> {
                                });
                                return;
                            }
                            ConfirmDialog.open(mActivity, "确定要删除该会员卡类型吗？", result -> {
                                if (result) {
                                    deleteCustomerGrade(customerGrade);
                                }
                            });
                        } else {
                            // Once cards are edited in the counts-card screen, all other card
                            // types in the general info screen.
                            if (customerGrade.getCardType() == CardType.ONCE_CARD) {
                                mActivity.enter(new CustomerGradeCountsCardInfoListFragment(mActivity, customerGrade, operate, o -> {
                                    resetSafeGradeList();
                                    mActivity.back();
                                }));
                            } else {
                                mActivity.enter(new CustomerGradeInfoListFragment(mActivity, customerGrade, operate));
                            }
                        }
                    }
                };

                mActivity.enter(new CommonOperateListFragment(mActivity, "会员卡类型操作界面", operateHandler) {
                    @Override
                    public void fillListView(List<ListItem> mModel) {
                        super.fillListView(mModel);
                        // 系统预设/外部导入的卡，不可删除
                        if (customerGrade.getReadonly() == 1 || customerGrade.getSourceType() != 0) {
                            int size = mModel.size();
                            for (int i = 0; i < size; i++) {
                                ListItem listItem = mModel.get(i);
                                if (listItem instanceof CmdListItem && ((CmdListItem) listItem).cmdStrId == R.string.delete) {
                                    mModel.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                });
            } else if (operate == ActionOperate.SELECT) {
                if (handler != null) {
                    handler.onRefreshRequest(customerGrade);
                }
            }
        }
    }

    private void deleteCustomerGrade(CustomerGrade customerGrade) {
        MmcAsyncPostDialog deleteUserGradeDialog = new MmcAsyncPostDialog(mActivity, null, "删除会员卡类型");
        // The grade id travels as a request header.
        deleteUserGradeDialog.setHeader("id", String.valueOf(customerGrade.getId()));
        deleteUserGradeDialog.request(MMCUtil.getUrl("api/grade/delete.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    // Kept so onFail can show the server's message from the parsed body.
                    DataResponse<CustomerGrade> response = null;

                    @Override
                    public boolean onSuccess() {
                        MMCUtil.syncForcePrompt("删除成功");
                        PreferenceCache.deleteCustomerGradeById(customerGrade);
                        safeCustomerGradeList.remove(customerGrade);
                        refreshListView();

                        // A deleted id is also dropped from the saved order, which is stored again
                        // as ORDER_GRADE_LIST with resortGrade run afterwards.
                        List<Integer> order = PreferenceCache.getGradeOrder();
                        int index = order.indexOf(customerGrade.getId());
                        if (index != -1) {
                            // index is an int, so this removes by position, not by value.
                            order.remove(index);
                            ApiModel.Builder.getInstance(StoreModel.class)
                                    .context(mActivity)
                                    .progress(false)
                                    .get()
                                    .setStoreOption(Option.ORDER_GRADE_LIST, JSON.toJSONString(order), PreferenceCache::resortGrade);
                        }
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        // Returns true after showing the server's result text; false when nothing
                        // was parsed, leaving the failure to the dialog.
                        if (response != null && response.getResult() != null) {
                            MMCUtil.syncForcePrompt(response.getResult());
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public int handleResponse(String result) {
                        try {
                            response = JSON.parseObject(result, new TypeReference<DataResponse<CustomerGrade>>() {
                            });
                            if (response != null) {
                                return response.getCode();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached when parsing throws or yields null.
                        return AsyncPostDialog.HANDLE_EXCEPTION;
                    }
                });
    }

    @Override
    public String getPromptText() {
        if (operate == ActionOperate.SELECT) {
            return "会员卡类型选择界面";
        } else {
            return "会员卡类型管理界面";
        }
    }

    /**
     * Readonly grades pass only outside SELECT mode. With selectType 2, a NORMAL grade with
     * rechargeable 0 is hidden, while a ONCE_CARD grade with repeat buying allowed stays; && binds
     * tighter than ||, so the counts and stored flags hide their type alone.
     */
    private boolean checkGradeTypeEnable(CustomerGrade grade) {
        // 非会员卡类型在选择模式下不显示
        if (grade.getReadonly() == 1) {
            return operate != ActionOperate.SELECT;
        }
        // Card types not listed here fall through and are shown.
        switch (grade.getCardType()) {
            case POINTS:
                if (isIgnoreNonRechargeable()) {
                    return false;
                }
                break;
            case ONCE_CARD:
                if (isIgnoreCountsCard() || isIgnoreNonRechargeable() && !grade.getOnceCardRepeatBuy()) {
                    return false;
                }
                break;
            case NORMAL:
                if (isIgnoreStoredCard() || isIgnoreNonRechargeable() && grade.getRechargeable() == 0) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Each of these helpers tests one bit of selectType.
     */
    private boolean isIgnoreNonRechargeable() {
        return (selectType & SELECT_TYPE_IGNORE_DISABLE_RECHARGE) > 0;
    }

    private boolean isIgnoreCountsCard() {
        return (selectType & SELECT_TYPE_IGNORE_COUNTS_CARD) > 0;
    }

    private boolean isIgnoreStoredCard() {
        return (selectType & SELECT_TYPE_IGNORE_STORED_CARD) > 0;
    }

    private boolean isNeedAllGrade() {
        return (selectType & SELECT_TYPE_USE_NONE) > 0;
    }

    /**
     * 位置调整
     */
    private void positionAdjustment() {
        // Readonly grades are passed as fixed ids so the reorder screen keeps their positions.
        List<CustomerGrade> customerGradeList = new ArrayList<>(PreferenceCache.getCustomerGradeList());
        Set<Integer> fixIdList = new HashSet<>();
        for (CustomerGrade grade : customerGradeList) {
            if (grade.getReadonly() == 1) {
                fixIdList.add(grade.getId());
            }
        }
        PositionOrderAdjustmentFragment.positionAdjustment(CustomerGrade.class, mActivity, customerGradeList,
                Option.ORDER_GRADE_LIST, () -> {
                    PreferenceCache.resortGrade();
                    resetSafeGradeList();
                    mActivity.back();
                    refreshListView();
                }, fixIdList, true);
    }

}
