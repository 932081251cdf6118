/*
 * Builds the purchase screen for one supply good and posts the purchase to the server. The
 * three-argument constructor picks a default payment from the cached payment list, syncing that
 * list first when the cache is empty. In ADD mode the rows show count, total price and payment,
 * and their input dialogs and selector write into this object's fields. On confirm, a count above
 * zero is required; then count, payment id and price are serialized into a SupplyExpense and sent
 * as request headers to the expense-create endpoint. On success the refresh handler is notified
 * and the screen goes back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.entity.SupplyGood;
import com.dm.mms.enumerate.PaymentType;

import java.util.ArrayList;
import java.util.List;

/**
 * 商品进货的代码，用到的具体方法都写在这里
 *
 */
public class CommodityOperateListFragment extends CommonInfoListFragment {

	/**
	 * Set only by the three-argument constructor; fillListView reads its name and
	 * purchaseCommodity sends its id.
	 */
	private SupplyGood supplyGood = null;
	private int goodCount;
	private float price;
	/**
	 * Stays -1 with the label below until the constructor's default payment or a selection
	 * replaces both.
	 */
	private int paymentId = -1;
	private String paymentName = "现金";
	/**
	 * Lets selectPayment trigger at most one list sync; after that it goes straight to the
	 * selector even if the cache is still null.
	 */
	private boolean syncedPayments = false;

	public CommodityOperateListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	public CommodityOperateListFragment(CommonListActivity mActivity,
			SupplyGood supplyGood, CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler);
		this.supplyGood = supplyGood;

		// Takes the first entry of getSafeAllPaymentsList called with the VIP, POINTS, SQB and
		// MULTI types, so that list must not be empty here.
		Runnable onSuccess = () -> {
			Payment p = PreferenceCache
					.getSafeAllPaymentsList(
							PaymentType.VIP, PaymentType.POINTS, PaymentType.SQB, PaymentType.MULTI)
					.get(0);
			paymentId = p.getId();
			paymentName = p.getName();
		};
		// With an empty cache the default is applied only after the async sync, and
		// refreshListView redraws the payment row; otherwise it is set before the first fill.
		if (PreferenceCache.getPaymentList() == null) {
			MMCUtil.syncPayMentList(mActivity, o -> {
				onSuccess.run();
				refreshListView();
			});
		} else {
			onSuccess.run();
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {

		listModel.add(new CmdListItem(R.string.commodityname, mActivity
				.getString(R.string.commodityname), supplyGood.getName()));
		// The count, price, payment and confirm rows appear only when adding, so other modes show
		// just the name.
		if (operate == InfoOperate.ADD) {
			listModel.add(new CmdListItem(R.string.purchasenumber, mActivity
					.getString(R.string.purchasenumber), MMCUtil
					.getFloatStr(goodCount)));
			listModel.add(new CmdListItem(R.string.purchaseprice, mActivity
					.getString(R.string.purchaseprice), MMCUtil
					.getFloatStr(price)));
			listModel.add(new MmcListItem(R.string.paytype, mActivity,
					paymentName));
			listModel.add(new CmdListItem(R.string.confirmadd, mActivity
					.getString(R.string.confirmadd)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {

		switch (item.cmdStrId) {
		case R.string.purchasenumber:
			MmcInputDialog.openInput(mActivity, "请输入采购数量", null,
					MMCUtil.getFloatToStr(goodCount),
					InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(),
							new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							// Parsed as a float and truncated toward zero, so "3.7" stores 3.
							int count = (int) Float.valueOf(input).floatValue();
							item.cmdDes = String.valueOf(count);
							goodCount = count;
							CommodityOperateListFragment.this.refreshModel();
							MMCUtil.syncPrompt(item
									.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.paytype:
			selectPayment();
			break;
		case R.string.purchaseprice:
			MmcInputDialog.openInput(mActivity, "请输入采购总价", null,
					MMCUtil.getFloatStr(price), InputType.TYPE_CLASS_NUMBER
							| InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

						@Override
						public void onInput(String input) {
							// Kept as the total price for the whole purchase, not a unit price.
							float floatValue = Float.valueOf(input).floatValue();
							item.cmdDes = MMCUtil.getFloatToStr(floatValue);
							price = floatValue;
							CommodityOperateListFragment.this.refreshModel();
							MMCUtil.syncPrompt(item
									.getCommonSpeakString(mActivity));
						}
					});
			break;
		case R.string.confirmadd:
			// Only the count is checked; a price of 0 is still posted.
			if (isLegalPurchaseInfo()) {
				purchaseCommodity();
			}
			break;
		default:
			break;
		}
	}

	private boolean isLegalPurchaseInfo() {
		if (goodCount <= 0) {
			MMCUtil.syncForcePrompt("采购数量需大于0");
			return false;
		}
		return true;
	}

	private void selectPayment() {
		// On the first call with no cached list, the sync callback re-enters this method; the flag
		// set here sends that second pass to the selector.
		if (!syncedPayments && PreferenceCache.getPaymentList() == null) {
			syncedPayments = true;
			MMCUtil.syncPayMentList(mActivity, o -> {
				selectPayment();
			});
		} else {
			//去掉id为负数的支付方式（-1除外）
			List<Payment> list = new ArrayList<>(PreferenceCache.getSafeAllPaymentsList());
			// Drops negative ids other than -1; i-- re-checks the element that shifted into slot
			// i, so ids [1, -2, -3, -1] become [1, -1].
			for (int i = 0; i < list.size(); i++) {
				int id = list.get(i).getId();
				if (id < 0 && id != -1) {
					list.remove(i);
					i--;
				}
			}

			// The selector screen is closed first; a non-Payment result keeps the previous choice,
			// and the list is redrawn either way.
			DataSelector.enter(mActivity, list, o -> {
				mActivity.back();
				if (o instanceof Payment) {
					Payment payment = (Payment) o;
					paymentId = payment.getId();
					paymentName = payment.getName();
				}
				refreshListView();
			});
		}
	}

	private void purchaseCommodity() {
		MmcAsyncPostDialog postDialog = new MmcAsyncPostDialog(mActivity,
				null, "采购商品");
		SupplyExpense expense = new SupplyExpense();
		expense.setGoodCount(goodCount);
		expense.setPaymentId(paymentId);
		expense.setPrice(price);
		// The expense travels as a JSON header rather than a body, together with the good id and a
		// fixed cash value of 0.
		postDialog.setHeader("expense", JSON.toJSONString(expense));
		postDialog.setHeader("goodid", String.valueOf(supplyGood.getId()));
		postDialog.setHeader("cash", String.valueOf(0));

		postDialog.request(MMCUtil.getUrl("api/expense/create.do"),
				new AsyncPostDialog.IAsyncPostTask() {

					// Filled by handleResponse and read later by onFail, so it carries the parsed
					// reply between the two callbacks.
					DataResponse<SupplyGood> response = null;

					@Override
					public boolean onSuccess() {
						MMCUtil.syncForcePrompt("商品采购成功!");
						if (handler != null) {
							handler.onRefreshRequest(null);
						}
						mActivity.back();
						return true;
					}

					@Override
					public boolean onFail() {
						// A list-empty code counts as handled, with no prompt and no back
						// navigation.
						if (MMCUtil.isListEmptyCode(response)) {
							return true;
						}
						// The finally block leaves the screen even when the else branch returns
						// false because there is no result text.
						try {
							if (response != null && response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
							} else {
								return false;
							}
						} finally {
							mActivity.back();
						}

						return true;
					}

					@Override
					public int handleResponse(String content) throws Exception {
						try {
							response = JSON
									.parseObject(
											content,
											new TypeReference<DataResponse<SupplyGood>>() {
											});
							// Returns the server code, or HANDLE_EXCEPTION when parsing yields
							// null or throws.
							return response != null ? response.getCode() : AsyncPostDialog.HANDLE_EXCEPTION;
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}

	@Override
	public String getPromptText() {
		return "商品操作界面";
	}

}
