/*
 * Edits a single goods expense as a sectioned command list: the good, its count and an optional
 * employee. The result goes to the RefreshRequestHandler. A null expense means create mode with a
 * new record set to good 0 and count 1; otherwise the fragment edits the object returned by
 * MMCUtil.copyObject. doPreFillList syncs the store's goods and then the employee list when they
 * aren't cached. It returns true right after starting a sync, and each sync's callback refreshes
 * the list so the method runs again. Confirm works out the commission from the chosen good and
 * hands the expense to the handler, while delete hands over null.
 */
package com.dm.mmc.query.commodity;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableEnumInterface;
import com.dm.mmc.common.TableEnumSectionFragment;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GoodsModel;

import java.util.ArrayList;
import java.util.List;

public class GoodSellDetailInfoFragment extends TableEnumSectionFragment<GoodSellDetailInfoFragment.SectionEnum> {

    private final SupplyExpense expense;
    private final boolean createMode;

    /**
     * One-shot flags, so each cache sync starts at most once even if it fails or leaves the cache
     * empty; later passes go on with whatever is cached.
     */
    private boolean syncGoods = true, syncEmployee = true;
    private List<Employee> employeeList;
    private List<SupplyGood> goodsList;

    public GoodSellDetailInfoFragment(CommonListActivity activity, SupplyExpense expense,
                                      CommonListFragment.RefreshRequestHandler handler) {
        super(activity, handler);

        if (expense == null) {
            this.createMode = true;
            this.expense = new SupplyExpense();
            this.expense.setGoodId(0);
            this.expense.setGoodCount(1);
        } else {
            this.createMode = false;
            this.expense = MMCUtil.copyObject(expense, SupplyExpense.class);
        }
    }

    @Override
    protected boolean doPreFillList() {
        // Goods are synced first; a non-OK reply caches an empty list, so this null check won't
        // fire for that reason again.
        if (PreferenceCache.getCurrentStoreSupplyGood(mActivity) == null && syncGoods) {
            syncGoods = false;
            ApiModel.Builder.newInstance(GoodsModel.class, mActivity).listGoods(new DefaultApiCallback<QueryResponse<SupplyGood>>() {
                @Override
                public void syncSuccess(QueryResponse<SupplyGood> result) {
                    if (result.getCode() == IResponseCode.RC_OK) {
                        PreferenceCache.saveCurrentStoreSupplyGood(mActivity, result.getItems());
                    } else {
                        PreferenceCache.saveCurrentStoreSupplyGood(mActivity, new ArrayList<>());
                    }
                    refreshListView();
                }
            });
            return true;
        } else if (PreferenceCache.getEmployeeList() == null && syncEmployee) {
            syncEmployee = false;
            AsyncMemCacheUtils.syncEmployeeList(mActivity, new AsyncMemCacheUtils.AsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... params) {
                    refreshListView();
                }

                @Override
                public void asyncFailed(Object... params) {
                    refreshListView();
                }
            });
            return true;
        }

        // Built only once per fragment, so later refreshes keep the same selectable list.
        if (employeeList == null) {
            employeeList = new ArrayList<>();

            // Id 0 stands for no employee, and doConfirm computes a commission only when
            // employeeId is above 0.
            Employee noEmployee = new Employee();
            noEmployee.setId(0);
            noEmployee.setName("不指定");
            noEmployee.setItem("不指定");
            employeeList.add(noEmployee);
            List<Employee> list = PreferenceCache.getEmployeeList();
            if (!Fusion.isEmpty(list)) { employeeList.addAll(list); }
        }

        if (goodsList == null) {
            goodsList = PreferenceCache.getCurrentStoreSupplyGood(mActivity);
        }

        // With no goods the list becomes an empty one; create mode can't continue and leaves,
        // while edit mode stays to show the existing record.
        if (Fusion.isEmpty(goodsList)) {
            goodsList = new ArrayList<>();
            MMCUtil.syncForcePrompt("没有找到可用的商品");
            if (createMode) { mActivity.back(); }
        } else if (createMode && expense.getGoodId() == 0) {
            // In create mode the first good is preselected until a good is chosen.
            SupplyGood good = goodsList.get(0);
            expense.setGood(good);
            expense.setGoodId(good.getId());
            expense.setGname(good.getName());
        }

        return false;
    }

    @Override
    protected boolean sourceIsHide(int cmdStrId) {
        switch (cmdStrId) {
            case R.string.delete: return createMode;
        }
        return false;
    }

    @Override
    protected String sourceDesc(int cmdStrId) {
        switch (cmdStrId) {
            case R.string.commodityname:
                return TextUtils.isEmpty(expense.getGname()) ? "无" : expense.getGname();
            case R.string.commoditynumber:
                return formatFloat(expense.getGoodCount());
            case R.string.employee:
                return TextUtils.isEmpty(expense.getEname()) ? "不指定" : expense.getEname();
        }
        return null;
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        switch (cmdItem.cmdStrId) {
            case R.string.commodityname: selectCommodity(); break;
            case R.string.commoditynumber: selectNumber(); break;
            case R.string.employee: selectEmployee(); break;
            case R.string.confirm: doConfirm(); break;
            case R.string.delete: doDelete(); break;
        }
    }

    private void selectCommodity() {
        if (Fusion.isEmpty(goodsList)) {
            MMCUtil.syncForcePrompt("没有可用的商品！");
            return;
        }
        DataSelector.enter(mActivity, goodsList, object -> {
            if (object instanceof SupplyGood) {
                SupplyGood good = (SupplyGood) object;
                expense.setGood(good);
                expense.setGoodId(good.getId());
                expense.setGname(good.getName());
                mActivity.back();

                refreshListView();
            }
        });
    }

    private void selectNumber() {
        // Offers 0 to 10, where 0 is labelled as manual input rather than used as a count.
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i <= 10; i++) { items.add(i); }
        DataSelector.enter(mActivity, items, object -> {
            int number = (int) object;
            // 0 opens manual input of the quantity
            if (number == 0) {
                MmcInputDialog.openInput(this, "请输入商品数量", String.valueOf(expense.getGoodCount()),
                        InputType.TYPE_CLASS_NUMBER, input -> {
                    // Returning null accepts the input and any other string is shown as the error;
                    // zero is rejected so the count stays at least 1.
                    if (TextUtils.isEmpty(input)) {
                        return "输入的内容不能为空！";
                    } else if (Integer.parseInt(input) <= 0) {
                        return "输入的数量不能小于1！";
                    } else {
                        return null;
                    }
                }, input -> {
                    // Parsed again here because the validator only checks the text and doesn't
                    // store the value.
                    expense.setGoodCount(Integer.parseInt(input));
                    mActivity.back();

                    refreshListView();
                });
            } else {
                expense.setGoodCount(number);
                mActivity.back();

                refreshListView();
            }
        }, number -> number == 0 ? "输入数量" : String.valueOf(number));
    }

    private void selectEmployee() {
        if (Fusion.isEmpty(employeeList)) {
            MMCUtil.syncForcePrompt("没有可用的员工！");
            return;
        }
        DataSelector.enter(mActivity, employeeList, object -> {
            if (object instanceof Employee) {
                Employee item = (Employee) object;
                expense.setEmployeeId(item.getId());
                expense.setEname(item.getName());
                mActivity.back();

                refreshListView();
            }
        });
    }

    private void doConfirm() {
        // Good id 0 means nothing has been chosen; create mode sets it by preselection unless no
        // goods were found.
        if (expense.getGoodId() == 0) {
            MMCUtil.syncForcePrompt("你还没有选择一个商品！");
            return;
        }
        // Reset first, so a missing employee or an unmatched good leaves the commission at 0
        // rather than an old value.
        expense.setCommission(0.0F);

        if (expense.getEmployeeId() > 0 && !Fusion.isEmpty(goodsList)) {
            for (SupplyGood good : goodsList) {
                if (good.getId() != expense.getGoodId()) { continue; }
                // Per-unit commission times count, e.g. 5 × 3 = 15, which becomes 15 / 100 = 0.15
                // for type 1 and stays 15 for any other type.
                float amount = good.getCommission() * expense.getGoodCount();
                // commission type 1 is a percentage
                if (good.getCommType() == 1) {
                    expense.setCommission(amount / 100.0F);
                    break;
                }

                expense.setCommission(amount);
                break;
            }
        }

        // The handler gets the edited expense, while doDelete sends null to signal removal.
        handler.onRefreshRequest(expense);
    }

    private void doDelete() { handler.onRefreshRequest(null); }

    /**
     * DETAIL holds the editable fields and OPTION the actions; each section returns the command
     * string ids it shows, in display order.
     */
    enum SectionEnum implements TableEnumInterface<SectionEnum> {
        DETAIL, OPTION;

        @Override
        public int[] idsOfSection() {
            switch (this) {
                case DETAIL:
                    return new int[] { R.string.commodityname,
                            R.string.commoditynumber, R.string.employee };
                case OPTION:
                    return new int[] { R.string.confirm, R.string.delete };
            }
            return null;
        }
    }

}
