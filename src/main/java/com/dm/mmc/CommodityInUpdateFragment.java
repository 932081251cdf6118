/*
 * Edit form for one purchase expense record: count, total price, payment method and remark, with
 * the name shown read-only. The chosen payment is held in paymentId and copied into the record
 * only when the update is sent. Each edit updates a changed flag. Confirming posts the whole
 * record to api/expense/update.do only if something changed, then calls the caller's handler and
 * goes back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.SupplyExpense;

import java.util.ArrayList;
import java.util.List;

public class CommodityInUpdateFragment extends CommonInfoListFragment {
	/**
	 * Local copy of all payments with invalid ids removed; built on first draw and used both for
	 * the name lookup and for the selector.
	 */
	private List<Payment> fullPayments;
	private SupplyExpense supplyExpense;
	/**
	 * Pending payment choice; it reaches the record only in updateSupplyExpense.
	 */
	private int paymentId;

	public CommodityInUpdateFragment(CommonListActivity mActivity, SupplyExpense supplyExpense,
			CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler);
		this.supplyExpense = supplyExpense;
		// A null record is replaced by an empty one, so later getters never see null.
		if (supplyExpense == null) {
			this.supplyExpense = new SupplyExpense();
		}
		this.paymentId = this.supplyExpense.getPaymentId();
	}

	@Override
	public void fillListView(List<ListItem> li) {
		if (fullPayments == null) {
			fullPayments = new ArrayList<>(PreferenceCache.getSafeAllPaymentsList());
			removeInvalidPayment();
			// If payments are not cached yet, they are synced and this pass adds no rows; the
			// callback rebuilds the list and redraws.
			if (PreferenceCache.getPaymentList() == null) {
				MMCUtil.syncPayMentList(mActivity, o -> {
					fullPayments.clear();
					fullPayments.addAll(PreferenceCache.getSafeAllPaymentsList());
					removeInvalidPayment();
					refreshListView();
				});
				return;
			}
		}
		li.add(new MmcListItem(R.string.commodityname, mActivity.getString(R.string.commodityname), supplyExpense.getGname()));
		li.add(new MmcListItem(R.string.purchasenumber, mActivity.getString(R.string.purchasenumber), supplyExpense.getGoodCount() + "件"));
		li.add(new MmcListItem(R.string.purchaseprice, mActivity.getString(R.string.purchaseprice), supplyExpense.getPrice() + "元"));
		li.add(new MmcListItem(R.string.paytype, mActivity, getPaymentName()));
		li.add(new MmcListItem(R.string.remark, mActivity.getString(R.string.remark), supplyExpense.getRemark()));
		li.add(new CmdListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
	}

	private void removeInvalidPayment() {
		// Drops negative ids except -1, stepping i back so the element shifted into slot i is also
		// checked. For [-2, -1, 3], -2 goes and -1 and 3 stay.
		for (int i = 0; i < fullPayments.size(); i++) {
			int id = fullPayments.get(i).getId();
			if (id < 0 && id != -1) {
				fullPayments.remove(i);
				i--;
			}
		}
	}

	private String getPaymentName() {
		for (Payment payment : fullPayments) {
			if (payment.getId() == paymentId) {
				return payment.getName();
			}
		}
		// An id missing from the list falls back to -1 with the cash label, and that -1 is what
		// gets saved if the user confirms.
		paymentId = -1;
	    return "现金";
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {

		switch (item.cmdStrId) {

		case R.string.commodityname:
			MMCUtil.syncPrompt("商品名称不可修改！");
			break;

		case R.string.purchasenumber:
			MmcInputDialog.openInput(this, "请输入采购数量", String.valueOf(supplyExpense.getGoodCount()), InputType.TYPE_CLASS_NUMBER,
					null, new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							int number;
							try {
								// Non-integer input is rejected with a prompt and nothing changes.
								number = Integer.valueOf(input);
							} catch (NumberFormatException e) {
								MMCUtil.syncPrompt("请输入正确的采购数量");
								return;
							}
							setChanged(supplyExpense.getGoodCount() != number);
							supplyExpense.setGoodCount(number);
							// Updating cmdDes keeps the spoken text in step with the new value.
							item.cmdDes = number + "件";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;

		case R.string.purchaseprice:
			MmcInputDialog.openInput(this, "请输入采购总价", MMCUtil.getFloatToStr(supplyExpense.getPrice()),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							float number = Float.valueOf(input);
							setChanged(supplyExpense.getPrice() != number);
							supplyExpense.setPrice(number);
							item.cmdDes = number + "元";
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});

			break;

		case R.string.paytype:
			selectPayment();
			break;

		case R.string.remark:
			MmcInputDialog.openInput(this, "请输入备注", supplyExpense.getRemark(), InputType.TYPE_CLASS_TEXT,
					null, new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							// An empty old remark counts as changed only for non-empty input;
							// otherwise the strings are compared.
							setChanged(Fusion.isEmpty(supplyExpense.getRemark()) ? !Fusion.isEmpty(input) : !input.equals(supplyExpense.getRemark()));
							supplyExpense.setRemark(input);
							item.cmdDes = input;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.confirmupdate:
			// Without changes, confirm just reports success and leaves, with no request.
			if (changed && supplyExpense != null) {
				updateSupplyExpense();
			} else {
				MMCUtil.syncForcePrompt("修改成功");
				mActivity.back();
			}
			break;

		}

	}

	private void selectPayment() {
		DataSelector.enter(mActivity, fullPayments, o -> {
			// The selector is closed first; only a Payment result updates paymentId, but the list
			// is redrawn either way.
			mActivity.back();
			if (o instanceof Payment) {
				int id = ((Payment) o).getId();
				setChanged(paymentId != id);
				paymentId = id;
			}
			refreshListView();
		});
	}

	private void updateSupplyExpense() {
		// The pending payment is written into the record before it is serialised.
		supplyExpense.setPaymentId(paymentId);
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "修改商品采购记录");
		dialog.setHeader("id", String.valueOf(supplyExpense.getId()));
		dialog.setHeader("expense", JSON.toJSONString(supplyExpense));
		dialog.request(MMCUtil.getUrl("api/expense/update.do"), new ApiResponseIAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				// The record is re-initialised so its display text matches the saved values,
				// before the caller's handler is told.
				supplyExpense.initItem();
				handler.onRefreshRequest(supplyExpense);
				mActivity.back();
				return true;
			}

		});

	}
	
	@Override
	public String getPromptText() {
		return "商品采购记录编辑界面";
	}
}
