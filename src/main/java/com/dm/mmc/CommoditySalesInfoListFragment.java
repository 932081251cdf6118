/*
 * Shows one sale record's good, count and salesperson, and lets them be edited unless the mode is
 * CHECK. Each edit writes straight into the SupplyExpense passed in: a good chosen from
 * CommodityInStoreManagerListFragment, a typed count, or an employee chosen from
 * EmployeeManagerListFragment. In UPDATE mode a confirm row returns the edited expense to the
 * handler.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;

import java.util.List;

/**
 * 销售记录的查看与修改界面
 *
 */
public class CommoditySalesInfoListFragment extends CommonInfoListFragment {

	/**
	 * Mutated in place by every edit, so the caller's object already holds the changes before
	 * confirm.
	 */
	private SupplyExpense expense = null;

	private SupplyGood supplyGood = null;
	private int goodCount;

	public CommoditySalesInfoListFragment(CommonListActivity mActivity,
			InfoOperate operate) {
		super(mActivity, operate);
	}

	public CommoditySalesInfoListFragment(CommonListActivity mActivity,
			SupplyExpense expense, CommonListFragment.RefreshRequestHandler handler,
			InfoOperate operate) {
		super(mActivity, handler, operate);
		this.expense = expense;
		this.supplyGood = expense.getGood();
		this.goodCount = expense.getGoodCount();
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// A record without a good shows an empty name.
		listModel.add(new CmdListItem(R.string.commodityname, mActivity
				.getString(R.string.commodityname), supplyGood == null ? null
				: supplyGood.getName()));
		listModel.add(new CmdListItem(R.string.commoditynumber, mActivity
				.getString(R.string.commoditynumber), String
				.valueOf(goodCount)));
		Log.e("Fusion.isEmpty(expense.getEname()) "+Fusion.isEmpty(expense.getEname()));
		// An empty salesperson name shows "不指定".
		listModel.add(new CmdListItem(R.string.saleman, mActivity
				.getString(R.string.saleman),Fusion.isEmpty(expense.getEname())?"不指定":
					expense.getEname()));
		if (operate == InfoOperate.UPDATE) {
			listModel.add(new CmdListItem(R.string.confirmupdate, mActivity
					.getString(R.string.confirmupdate)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		// In CHECK mode every click is ignored, so the screen is read-only.
		if (operate == InfoOperate.CHECK)
			return;
		switch (item.cmdStrId) {
		case R.string.commodityname:
			mActivity.enter(new CommodityInStoreManagerListFragment(
					mActivity, new CommonListFragment.RefreshRequestHandler() {

						@Override
						public void onRefreshRequest(Object obj) {
							// Copies the chosen good's object, id and name into the expense, then
							// leaves the picker.
							supplyGood = (SupplyGood) obj;
							expense.setGood(supplyGood);
							expense.setGoodId(supplyGood.getId());
							expense.setGname(supplyGood.getName());
							mActivity.back();
						}
					}));
			break;
		case R.string.commoditynumber:
			MmcInputDialog.openInput(this, "请输入商品数量", String.valueOf(goodCount),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
					new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							int count;
							try {
								// The dialog accepts decimals, but only whole numbers parse; "2.5"
								// is rejected with a prompt and the count stays unchanged.
								count = Integer.parseInt(input);
							} catch (NumberFormatException e) {
								MMCUtil.syncPrompt("请输入整数");
								return;
							}
							// Marks the record as changed before the new count is stored.
							setChanged(true);
							goodCount = count;
							expense.setGoodCount(goodCount);
							item.cmdDes = String.valueOf(goodCount);
							MMCUtil.syncPrompt(item
									.getCommonSpeakString(mActivity));
							refreshModel();
						}

					});
			break;
		case R.string.saleman:
			mActivity.enter(new EmployeeManagerListFragment(mActivity,true,new CommonListFragment.RefreshRequestHandler() {

				@Override
				public void onRefreshRequest(Object entity) {
					Employee employee = (Employee) entity;
					// A null selection clears the salesperson: id 0 and null operator and name, so
					// the row shows "不指定" again.
					if(employee != null) {
						expense.setEmployeeId(employee.getId());
						expense.setOperator(employee);
						expense.setEname(employee.getName());
					}else {
						expense.setEmployeeId(0);
						expense.setOperator(null);
						expense.setEname(null);
					}
					mActivity.back();
				}}));
			break;
		case R.string.confirmupdate:
			// This row exists only in UPDATE mode; the handler receives the same expense object
			// that was edited.
			handler.onRefreshRequest(expense);
			break;
		default:
			break;
		}
	}

	@Override
	public String getPromptText() {
		return operate == InfoOperate.CHECK ? "商品信息查看界面" : "商品信息修改界面";
	}

}
