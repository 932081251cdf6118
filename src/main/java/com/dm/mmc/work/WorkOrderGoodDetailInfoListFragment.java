/*
 * Edits a single goods line of a work order, covering the goods, a whole-number quantity and a
 * salesman, and hands the filled WorkOrderDetail to the caller's handler when the confirm row is
 * tapped. For an ADD operation, or when no detail is passed, the constructor creates a fresh
 * detail. It then chains two async syncs, one for the store's goods and one for their expense
 * records, and preselects the first in-store goods with a positive count. For other operations the
 * fields are seeded from the passed detail and no sync runs. Row clicks open a goods picker, an
 * employee picker or a quantity dialog, and each writes back into the fields and refreshes the
 * list.
 */
package com.dm.mmc.work;

import android.text.InputType;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CommodityInStoreManagerListFragment;
import com.dm.mmc.EmployeeManagerListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.ui.activity.DMFragmentActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkOrderGoodDetailInfoListFragment extends CommonListFragment {

    /**
     * Null means no goods chosen, and confirm refuses while it is null; the async preselection
     * only fills it if it is still null, so a choice made earlier in the picker is kept.
     */
    private SupplyGood goods;
    private Employee saleMan;
    /**
     * Quantity as an int, so any fractional count is cut off, for example a stored 2.5 becomes 2.
     */
    private int num = 1;
    /**
     * The entity handed to the handler on confirm; in add mode it is a new, empty detail.
     */
    private WorkOrderDetail detail;
    private InfoOperate operate;

    public WorkOrderGoodDetailInfoListFragment(CommonListActivity mActivityPar, WorkOrderDetail detailPar, InfoOperate operatePar, RefreshRequestHandler handler) {
        super(mActivityPar, handler);
        this.detail = detailPar;
        this.operate = operatePar;

        boolean syncGoods = true;
        // A non-ADD operation with a null detail also takes the else branch, so it gets a fresh
        // detail and the goods preselection.
        if (operate != InfoOperate.ADD && this.detail != null) {
            syncGoods = false;
            goods = new SupplyGood();
            goods.setId(detailPar.getGoodId());
            goods.setName(detailPar.getGname());
            saleMan = detailPar.getEmployee();
            num = (int) detailPar.getServiceCount();
        } else {
            detail = new WorkOrderDetail();
            goods = null;
            saleMan = null;
            num = 1;
        }

        // Preselect the first goods of the current store that is still in stock
        if (syncGoods) {
            final int storeId = AsyncMemCacheUtils.getCurrentStore().getId();
            AsyncMemCacheUtils.syncGoods(storeId, new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
                @Override
                public void asyncSuccess(Object... objects) {
                    // Reads the store's goods from the preference cache after the sync; an empty
                    // list leaves goods unset.
                    List<SupplyGood> goodsStoreList = PreferenceCache.getSupplyGoodByStoreId(storeId);
                    if (Fusion.isEmpty(goodsStoreList)) {
                        return;
                    }

                    // Ids of the goods that belong to the store, so each expense record is checked
                    // by set lookup.
                    final Set<Integer> supplyInStoreIds = new HashSet<Integer>();
                    for (SupplyGood el : goodsStoreList) {
                        supplyInStoreIds.add(el.getId());
                    }

                    AsyncMemCacheUtils.syncGoodsExpense(storeId, new AsyncMemCacheUtils.DefaultAsyncPostCallback() {
                        @Override
                        public void asyncSuccess(Object... object) {
                            // The callback gets varargs, and only entries that are SupplyExpense
                            // arrays are looked at.
                            if (Fusion.isEmpty(object)) return;
                            for (Object objs : object) {
                                if (objs instanceof SupplyExpense[]) {
                                    for (SupplyExpense el : (SupplyExpense[]) objs) {
                                        if (supplyInStoreIds.contains(el.getGoodId())) {
                                            if (el.getGoodCount() > 0 && goods == null) {
                                                goods= new SupplyGood();
                                                goods.setId(el.getGoodId());
                                                goods.setName(el.getGname());
                                                // The list is refreshed only when the activity
                                                // reports this fragment class as on top; otherwise
                                                // the new name shows the next time the list is
                                                // filled.
                                                if(mActivity instanceof DMFragmentActivity) {
                                                    if(((DMFragmentActivity) mActivity).isTop(WorkOrderGoodDetailInfoListFragment.class)) {
                                                        refreshListView();
                                                    }
                                                }
                                                // Stops at the first expense that is in the store
                                                // and has stock, so later records never replace it.
                                                return;
                                            }
                                        }
                                    }
                                    // only the first expense array is examined
                                    return;
                                }
                            }
                        }
                    });
                }
            });
        }

    }


    private String getGoodsName() {
        if (goods == null) {
            return "未选择";
        }
        return goods.getName();
    }

    private String getSaleManName() {
        if (saleMan == null) {
            return "未指定";
        }
        return saleMan.getName();
    }

    @Override
    public String getPromptText() {
        return "商品详情界面";
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Three value rows, then a confirm row labelled by the operation; operations other than
        // UPDATE and ADD get no confirm row.
        listModel.add(new MmcListItem(R.string.commodityname, mActivity, getGoodsName()));
        listModel.add(new MmcListItem(R.string.commoditynumber, mActivity, MMCUtil.getFloatToStr(num)));
        listModel.add(new MmcListItem(R.string.saleman, mActivity, getSaleManName()));
        if (operate == InfoOperate.UPDATE) {
            listModel.add(new MmcListItem(R.string.comfirmsubmit, mActivity));
        } else if (operate == InfoOperate.ADD) {
            listModel.add(new MmcListItem(R.string.confirmadd, mActivity));
        }
    }


    /**
     * The base validator runs first, then three checks in order. The regex needs digits with an
     * optional fractional part, so "12" and "1.5" pass while ".5" and "1." fail. Then at most
     * three decimals are allowed: "1.2345" gives length 6 minus dot index 1 = 5 > 4 and is
     * rejected, while "1.234" gives 4 and passes. Last, the value must be above 0, so "0.000" is
     * rejected.
     */
    private InputValidator numberValidator = new InputValidator(1, 7, false) {
        @Override
        public String isValid(String number) {
            String validator = super.isValid(number);
            if (!Fusion.isEmpty(validator)) {
                return validator;
            }

            Matcher matcher = Pattern.compile("^\\d+$|^\\d+\\.\\d+$").matcher(number);
            if (!matcher.matches()) {
                MMCUtil.syncPrompt("输入格式有误，请检查");
                return "输入格式有误，请检查";
            }

            // Parsing after the regex match means it cannot throw on malformed text.
            float goodCount = Float.parseFloat(number);

            int dotIndex = number.indexOf('.');
            if (dotIndex != -1 && number.length() - dotIndex > 4) {
                return "数字只能精确到小数点后三位";
            }

            if (goodCount <= 0) {
                return "商品数必须大于0";
            }
            return null;
        }
    };

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        // Only ADD and UPDATE react to clicks, so other modes are read-only.
        if (operate != InfoOperate.ADD && operate != InfoOperate.UPDATE) {
            return;
        }

        switch (item.cmdStrId) {
            case R.string.commodityname:
                mActivity.enter(new CommodityInStoreManagerListFragment(mActivity, new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object object) {
                        SupplyGood good = (SupplyGood) object;
                        WorkOrderGoodDetailInfoListFragment.this.goods = good;

                        // Pops the picker screen before refreshing this list with the chosen
                        // goods.
                        mActivity.back();

                        refreshListView();
                    }
                }));
                break;
            case R.string.saleman:
                CommonListFragment.RefreshRequestHandler handler = new RefreshRequestHandler() {
                    @Override
                    public void onRefreshRequest(Object object) {
                        Employee employee = (Employee) object;
                        WorkOrderGoodDetailInfoListFragment.this.saleMan = employee;
                        mActivity.back();
                        refreshListView();
                    }
                };
                mActivity.enter(new EmployeeManagerListFragment(mActivity, true, handler));
                break;
            case R.string.commoditynumber:
                // The dialog is prefilled from the detail's service count, not from num. The
                // lambda's goods is the entered text, not the goods field. Empty input resets the
                // quantity to 1, and "2.5" is stored as 2.
                MmcInputDialog.openInput(WorkOrderGoodDetailInfoListFragment.this, "请输入商品数量", MMCUtil.getFloatStr(detail.getServiceCount()), true, InputType.TYPE_CLASS_NUMBER, numberValidator, goods -> {
                    if (Fusion.isEmpty(goods)) {
                        num = 1;
                    } else {
                        num = (int) Float.parseFloat(goods);
                    }
                    // Updates the clicked row's description directly before the model refresh.
                    item.cmdDes = (MMCUtil.getFloatToStr(num));
                    refreshModel();
                });
                break;
            case R.string.confirmadd:
            case R.string.comfirmsubmit:
                // Goods are required but the salesman may stay null and is copied as is.
                if (goods == null) {
                    Toast.makeText(mActivity, "商品不能为空！", Toast.LENGTH_SHORT).show();
                } else {
                    detail.setGoodId(goods.getId());
                    detail.setGname(goods.getName());
                    detail.setServiceCount(num);
                    detail.setEmployee(saleMan);
                    this.handler.onRefreshRequest(detail);
                }
                break;
        }
    }

}
