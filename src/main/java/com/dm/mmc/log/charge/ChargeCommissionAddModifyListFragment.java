package com.dm.mmc.log.charge;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.WorkerStateListFragment;
import com.dm.mms.entity.Commission;
import com.dm.mms.entity.Employee;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.CommissionModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds, changes and removes the commissions of one recharge record. The current commissions are
 * loaded first; the whole edited list is sent back on confirm, and the handler is told once the
 * server has accepted it.
 */
public class ChargeCommissionAddModifyListFragment extends CommonInfoListFragment {

    private final int secureId;

    private final CommissionModel commissionModel;

    /**
     * The commissions being edited, one employee and amount each. Null until the recharge's
     * commissions have been loaded.
     */
    private List<Employee> refers;
    private List<Float> amounts;

    public ChargeCommissionAddModifyListFragment(CommonListActivity activity, RefreshRequestHandler handler, int secureId) {
        super(activity, handler, InfoOperate.UPDATE);
        this.secureId = secureId;
        commissionModel = ApiModel.Builder.getInstance(CommissionModel.class)
                .context(activity)
                .progress(true)
                .get();
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        if (refers == null) {
            refers = new ArrayList<>();
            amounts = new ArrayList<>();
            commissionModel.queryCommissionByChargeLogId(secureId, new DefaultApiCallback<QueryResponse<Commission>>() {
                @Override
                public void syncSuccess(QueryResponse<Commission> response) {
                    List<Commission> commissions = response.getItems();
                    if (commissions != null) {
                        for (Commission commission : commissions) {
                            Employee refer = commission.getRefer();
                            if (refer != null) {
                                refers.add(refer);
                                amounts.add(commission.getMoney());
                            }
                        }
                    }
                    refreshListView();
                }
            });
            return;
        }
        // Each row's id is its index in the lists, so a click finds its commission again.
        for (int i = 0; i < refers.size(); i++) {
            listModel.add(new MmcListItem(i, refers.get(i).getName(), MMCUtil.getFloatToStr(amounts.get(i)) + "元"));
        }
        listModel.add(new MmcListItem(R.string.add, mActivity));
        listModel.add(new MmcListItem(R.string.confirm, mActivity));
    }

    @Override
    public void onCmdItemClicked(final CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.add:
                selectEmployee(employee -> inputMoney(0, money -> {
                    setChanged(true);
                    refers.add(employee);
                    amounts.add(money);
                    refreshListView();
                }));
                break;
            case R.string.confirm:
                submit();
                break;
            default:
                if (item.cmdStrId >= 0 && item.cmdStrId < refers.size()) {
                    modify(item.cmdStrId);
                }
                break;
        }
    }

    /**
     * An existing commission can have its amount changed or be removed.
     */
    private void modify(final int index) {
        mActivity.enter(new CommonInfoListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> listModel) {
                listModel.add(new MmcListItem(R.string.update, mActivity));
                listModel.add(new MmcListItem(R.string.delete, mActivity));
            }

            @Override
            public void onCmdItemClicked(CmdListItem cmdItem) {
                mActivity.back();
                if (cmdItem.cmdStrId == R.string.update) {
                    inputMoney(amounts.get(index), money -> {
                        ChargeCommissionAddModifyListFragment.this.setChanged(true);
                        amounts.set(index, money);
                        ChargeCommissionAddModifyListFragment.this.refreshListView();
                    });
                } else if (cmdItem.cmdStrId == R.string.delete) {
                    ChargeCommissionAddModifyListFragment.this.setChanged(true);
                    refers.remove(index);
                    amounts.remove(index);
                    ChargeCommissionAddModifyListFragment.this.refreshListView();
                }
            }

            @Override
            public String getPromptText() {
                return refers.get(index).getName() + "的提成";
            }
        });
    }

    private void selectEmployee(final EmployeeReceiver receiver) {
        mActivity.enter(new WorkerStateListFragment(mActivity, object -> {
            mActivity.back();
            if (object instanceof Employee) {
                receiver.onEmployee((Employee) object);
            }
        }));
    }

    private void inputMoney(float money, final MoneyReceiver receiver) {
        MmcInputDialog.openInput(this, "请输入提成金额", money > 0 ? MMCUtil.getFloatStr(money) : "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
                MMCUtil.getNumberInputValidator(), value -> receiver.onMoney(Float.parseFloat(value)));
    }

    private void submit() {
        ConfirmDialog.open(mActivity, "确定要保存这条充值记录的提成吗？", result -> {
            if (!result) {
                return;
            }
            final List<ChargeCommissionItem> items = new ArrayList<>();
            for (int i = 0; i < refers.size(); i++) {
                ChargeCommissionItem item = new ChargeCommissionItem();
                item.setReferId(refers.get(i).getId());
                item.setMoney(amounts.get(i));
                items.add(item);
            }
            commissionModel.updateChargeCommission(secureId, items, new DefaultApiCallback<ApiResponse>() {
                @Override
                public void syncSuccess(ApiResponse response) {
                    MMCUtil.syncPrompt(response.getResult());
                    if (response.getCode() == IResponseCode.RC_OK && handler != null) {
                        handler.onRefreshRequest(items);
                    }
                }
            });
        });
    }

    private interface EmployeeReceiver {
        void onEmployee(Employee employee);
    }

    private interface MoneyReceiver {
        void onMoney(float money);
    }

    @Override
    public String getPromptText() {
        return "充值提成修改界面";
    }
}
