/*
 * Shows what a goods sale held by a GoodSaleAction costs and drives its checkout. Supply expenses
 * are grouped by good id into one row per good, followed by due and paid amounts (or points due
 * for a points exchange), a remark and a confirm row. Confirm either hands a RealPay to the
 * handler, for a VIP major payment when a handler exists, or runs the action's checkout prompt,
 * whose callback stores amount and subject and starts the QR scan activity. The scan result
 * reaches sqb_pay through onActivityResult; it pays via SQBProxy and polls while the outcome is
 * pending, and check_sqb_response finishes the sale by giving the action the order serial and
 * calling doAction. The amount and subject fields link the prompt callback to that later payment.
 */
package com.dm.mmc;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.common.Util;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.sqb.SQBProxy;
import com.dm.common.sqb.entity.SQBResponse;
import com.dm.common.sqb.ui.SQBScanQrCodeActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.action.GoodSaleAction;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.SupplyExpense;
import com.dm.mms.enumerate.PaymentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 商品应收金额显示界面
 *
 */
public class CommodityRealPayListFragment extends CommonInfoListFragment {

	private List<SupplyExpense> supplyExpenses = null;
	private float shouldPay;
	private float realPay;
	private GoodSaleAction saleAction = null;
	private String remark;
	/**
	 * Set by the checkout prompt callback and sent to SQBProxy as text; the success prompt divides
	 * it by 100, so 1250 is announced as 12.5元.
	 */
	private int amount;
	private String subject;
	/**
	 * Cleared and rebuilt on every fill, so edits to supplyExpenses show on the next redraw.
	 */
	private HashMap<Integer, List<SupplyExpense>> expensesByGoodId = new HashMap<Integer, List<SupplyExpense>>();

	public CommodityRealPayListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	public CommodityRealPayListFragment(CommonListActivity mActivity,
			GoodSaleAction saleAction) {
		super(mActivity);
		this.saleAction = saleAction;
		// Unlike the handler constructor, this one also writes shouldPay back into the supply.
		this.supplyExpenses = saleAction.getSupply().getSupplyExpenses();
		this.shouldPay = saleAction.getShouldPay();
		saleAction.getSupply().setShouldPay(shouldPay);
		this.realPay = saleAction.getRealPay();
	}

	public CommodityRealPayListFragment(CommonListActivity mActivity,
			GoodSaleAction saleAction, CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler);
        this.saleAction = saleAction;
        this.supplyExpenses = saleAction.getSupply().getSupplyExpenses();
		this.shouldPay = saleAction.getShouldPay();
        this.realPay = saleAction.getRealPay();
    }

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (!Fusion.isEmpty(supplyExpenses)) {
			expensesByGoodId.clear();
			for (SupplyExpense supplyExpense : supplyExpenses) {
				int goodId = supplyExpense.getGoodId();
				if (expensesByGoodId.get(goodId) == null) {
					List<SupplyExpense> group = new ArrayList<SupplyExpense>();
					group.add(supplyExpense);
					expensesByGoodId.put(goodId, group);
				} else {
					expensesByGoodId.get(goodId).add(supplyExpense);
				}
			}
			// HashMap key order is not fixed, so the good rows may appear in any order.
			if (!expensesByGoodId.isEmpty()) 
                for (int key : expensesByGoodId.keySet()) {
                    List<SupplyExpense> group = expensesByGoodId.get(key);
                    if (!group.isEmpty()) {
                        // The first expense of each group aggregates the whole group through
                        // initPayItem and is the only one added, giving one row per good id.
                        SupplyExpense supplyExpense = group.get(0);
                        supplyExpense.initPayItem(group, saleAction.isPointExchange());
                        listModel.add(group.get(0));
                    }
                }
        }
		// A points exchange shows only the points due and no paid row, so the paid-amount input
		// cannot be reached then.
		if (saleAction.isPointExchange()) {
			listModel.add(new MmcListItem(R.string.shouldpointspay, mActivity.getString(R.string.shouldpointspay)
					, String.valueOf(saleAction.getShouldPayPointValue())));
		} else {
            listModel.add(new MmcListItem(R.string.shouldpay, mActivity
                    .getString(R.string.shouldpay), MMCUtil
                    .getFloatToStr(shouldPay)
                    + "元"));
    		listModel.add(new MmcListItem(R.string.realpay, mActivity
    				.getString(R.string.realpay), MMCUtil.getFloatToStr(realPay)
    				+ "元"));
        }

        listModel.add(new MmcListItem(R.string.remark,
				mActivity.getString(R.string.remark), remark));
		// The confirm label depends on whether the checkout confirm dialog is enabled.
		listModel
				.add(new MmcListItem(R.string.confirm,
						PreferenceCache.isEnableCheckoutConfirmDialog(mActivity) ?
						mActivity.getString(R.string.confirm) : "确认结账"));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {

		switch (item.cmdStrId) {
			case R.string.confirm:
				// With a VIP major payment and a handler, the amounts and remark are returned to
				// the caller without any SQB payment; without a handler it takes the same
				// prompt-and-scan path as other payments.
				if (saleAction.getSupply().getMajorPaymentId()
						== PaymentType.VIP.getId()) {
					if (handler != null) {
						RealPayListFragment.RealPay retValue = new RealPayListFragment.RealPay();
						retValue.setShouldPay(shouldPay);
						retValue.setRealPay(realPay);
						retValue.setRemark(remark);
						handler.onRefreshRequest(retValue);
					} else {
						Util.Log("MMC", "Enter inot onCmdItemClicked and this handler is null:");
						saleAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
							this.amount = amount;
							this.subject = subject;
							Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
							mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
						});
					}
				} else {
					saleAction.confirmCheckoutPrompt(mActivity, (amount, subject) -> {
						this.amount = amount;
						this.subject = subject;
						Intent intent = new Intent(mActivity, SQBScanQrCodeActivity.class);
						mActivity.startActivityForResult(intent, SQB_QR_CODE_SCAN_REQUEST_CODE);
					});
				}
				break;
			case R.string.realpay:
				MmcInputDialog.openInput(this, "请输入实收金额",
						MMCUtil.getFloatStr(realPay), InputType.TYPE_CLASS_NUMBER
								| InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), new InputDialog.IInputHandler() {

							@Override
							public void onInput(String input) {
								// This screen's value and row always change; for a VIP major
								// payment the sale action keeps its own paid amount.
								realPay = Float.parseFloat(input);
								//会员卡消费的时候不允许自定义实付金额
								if (saleAction.getSupply().getMajorPaymentId()
										!= PaymentType.VIP.getId()) {
									saleAction.setRealPay(realPay);
								}
								item.cmdDes = MMCUtil.getFloatToStr(realPay) + "元";
								refreshModel();
								MMCUtil.syncPrompt(item
										.getCommonSpeakString(mActivity));
							}
						});
				break;
			case R.string.remark:
				MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null, new InputDialog.IInputHandler() {

					@Override
					public void onInput(String input) {
						remark = input;
						saleAction.setRemark(remark);
						item.cmdDes = input;
						refreshModel();
						MMCUtil.syncPrompt(item
								.getCommonSpeakString(mActivity));
					}
				});
				break;
			default:
				break;
		}
	}

	/**
	 * Matched in onActivityResult to recognise the scan started from the checkout prompt.
	 */
	private final int SQB_QR_CODE_SCAN_REQUEST_CODE = 0x88;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code is ignored; an empty scan result only prompts a retry.
		if (requestCode == SQB_QR_CODE_SCAN_REQUEST_CODE
				&& resultCode == SQBScanQrCodeActivity.RESULT_CODE_SCAN) {
			String qr_scan_result = data
					.getStringExtra("qr_scan_result");
			if (TextUtils.isEmpty(qr_scan_result)) {
				MMCUtil.syncPrompt("二维码无效！请重试！");
			} else sqb_pay(qr_scan_result);
		}
	}

	/**
	 * 收钱吧支付
	 */
	private void sqb_pay(String dynamic_id) {
		SQBProxy.getInstance().pay(mActivity, String.valueOf(amount), subject,
				dynamic_id, sqbResponse -> {
			// A missing biz response means the call itself failed, so its error message, or a
			// generic failure text, is spoken.
			if (sqbResponse.getBiz_response() != null) {
				// A still-pending result is polled by order serial, and the final response goes to
				// the same check as an immediate one.
				if (SQBProxy.check_query_in_progress(sqbResponse.getBiz_response()
						.getResult_code())) {
					/** 未确定结果 */
					SQBProxy.getInstance().polling_query_paid(mActivity, sqbResponse
									.getBiz_response().getData().getSn(),
							CommodityRealPayListFragment.this::check_sqb_response);
				} else check_sqb_response(sqbResponse);
			} else {
				if (!TextUtils.isEmpty(sqbResponse.getError_message())) {
					MMCUtil.syncPrompt(sqbResponse.getError_message());
				} else {
					MMCUtil.syncPrompt("支付失败！请重试！");
				}
			}
		});
	}

	/**
	 * 处理收钱吧响应
	 */
	private void check_sqb_response(SQBResponse sqbResponse) {

		// The sale completes only when the response passes check_result and the order status
		// counts as paid.
		if (SQBProxy.check_result(sqbResponse)
				&& SQBProxy.check_paid(sqbResponse.getBiz_response()
				.getData().getOrder_status())) {
			MMCUtil.syncPrompt(
					String.format(Locale.CHINA, "收钱吧到账%s元", MMCUtil.getFloatStr(amount / 100f)));
			String order_sn = sqbResponse.getBiz_response().getData().getSn();
			// Without a sale action the payment is announced but nothing is recorded.
			if (saleAction != null) {
				saleAction.setSqbOrderSn(order_sn);
				saleAction.doAction(mActivity);
			}
		} else {
			if (!TextUtils.isEmpty(sqbResponse.getError_message())) {
				MMCUtil.syncPrompt(sqbResponse.getError_message());
			} else {
				MMCUtil.syncPrompt("支付失败！请重试！");
			}
		}
	}

	@Override
	public String getPromptText() {
		return "商品应收金额确认界面";
	}

}
