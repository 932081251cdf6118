/*
 * Edits a payment method's name, discount ratio, remark and per-service custom prices as a list of
 * rows, then posts the result to the server as a create or an update request. The constructor
 * copies the Payment's fields into local state. fillListView renders that state as rows. The click
 * handlers open input dialogs or a price editor, which change the state and the changed flag. The
 * confirm command builds the request from that state. In CHECK mode every click is ignored, so the
 * screen is read-only.
 */
package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Payment;
import com.dm.mms.entity.PaymentPrice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PaymentInfoListFragment extends CommonInfoListFragment {

	private String name;
	private String remark;
	private Payment updatePayment = null;
	/**
	 * Percentage where 100 means no discount; it stays 100 when either of the first two
	 * constructors is used.
	 */
	private float ratio = 100;
	/**
	 * This fragment's own list of prices, which is also added straight into the list model as
	 * rows.
	 */
	private final List<PaymentPrice> prices = new ArrayList<PaymentPrice>();

	public PaymentInfoListFragment(CommonListActivity parent) {
		super(parent);
	}

	public PaymentInfoListFragment(CommonListActivity parent, CommonListFragment.RefreshRequestHandler handler) {
		super(parent, handler);
	}

	public PaymentInfoListFragment(CommonListActivity mActivity,
								   Payment payType, InfoOperate operate, CommonListFragment.RefreshRequestHandler handler) {
		super(mActivity, handler, operate);

		// A new payment, or one whose ratio is 0, starts at 100; this writes into the passed
		// Payment object itself.
		if(operate == InfoOperate.ADD || payType.getRatio() == 0)
			payType.setRatio(100);

		updatePayment = payType;
		name = payType.getName();
		remark = payType.getRemark();
		ratio = payType.getRatio();
		List<PaymentPrice> customPrices = payType.getCustomPrices();
		if (!Fusion.isEmpty(customPrices)) {
			// Copied into this fragment's list, so later adds and removals change only this list.
			prices.addAll(customPrices);
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.paytypename,
				mActivity.getString(R.string.paytypename), name));
		// For example, a ratio of 85.5 is shown as "85.50%".
		String s = String.format(Locale.CHINA, "%.2f%%", ratio);
		listModel.add(new MmcListItem(R.string.payratio,
				mActivity.getString(R.string.payratio), s));

		// The add-price row appears only in the editable modes, and the confirm rows below follow
		// the same rule.
		if (operate == InfoOperate.ADD || operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.payment_add_custom_price, mActivity));
		}
		if (!Fusion.isEmpty(prices)) {
			listModel.addAll(prices);
		}

		listModel.add(new MmcListItem(R.string.remark,
				mActivity.getString(R.string.remark), remark));

		if (operate == InfoOperate.ADD) {
			listModel.add(new CmdListItem(R.string.confirmadd, mActivity
					.getString(R.string.confirmadd)));
		} else if (operate == InfoOperate.UPDATE) {
			listModel.add(new CmdListItem(R.string.confirmupdate, mActivity
					.getString(R.string.confirmupdate)));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		if (operate == InfoOperate.CHECK) return;
		switch (item.cmdStrId) {
			case R.string.payment_add_custom_price:
				// A null price opens the editor for a new entry, and the set of service ids
				// already priced is passed along. Only a PaymentPrice result is added, but the
				// list is marked changed and the editor is closed either way.
				mActivity.enter(new PaymentPriceAddModifyFragment(mActivity, null, getUsedServicesId(), object -> {
					if (object instanceof PaymentPrice) {
						prices.add((PaymentPrice) object);
					}
					changed = true;
					mActivity.back();
					refreshListView();
				}));
				break;
			case R.string.confirmadd:
				if (Fusion.isEmpty(name)) {
					MMCUtil.syncForcePrompt("支付方式名称不能为空,请输入支付方式名称");
					return;
				}
				addPayment();
				break;
			case R.string.confirmupdate:
				// When nothing was edited, it reports success and leaves without sending a
				// request.
				if (!changed) {
					MMCUtil.syncForcePrompt("修改成功");
					mActivity.back();
					break;
				}
				updatePayment();
				break;
			case R.string.paytypename:
				MmcInputDialog.openInput(this, "请输入支付方式名称", name, InputType.TYPE_CLASS_TEXT,
						MmcInputDialog.DefaultValidator, text -> {
							setChanged(!text.equals(name));
							name = text;
							item.cmdDes = text;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						});
				break;
			case R.string.payratio:
				MmcInputDialog.openInput(this, "请输入支付折扣率，默认100，输入范围为1至100之间", String.valueOf(ratio), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator, text -> {
					// The % signs are stripped so that input such as "85%" parses as 85.
					float number = Float.parseFloat(text.replaceAll("%", ""));
					// Out-of-range input such as 0 or 150 is replaced by 100, and it counts as a
					// change only if the old ratio was not 100.
					if (number < 1 || number > 100) {
						MMCUtil.syncPrompt("折扣率必须是1至100之间，已将你输入的折扣率调整为100");
						setChanged(100 != ratio);
						ratio = 100;
						item.cmdDes = ratio + "%";
						refreshModel();
						return;
					}
					setChanged(number != ratio);
					ratio = number;
					item.cmdDes = ratio + "%";
					refreshModel();
					MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
				});
				break;
			case R.string.remark:
				// Unlike the name dialog, this one passes no validator.
				MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT,
						null, text -> {
							setChanged(!text.equals(remark));
							remark = text;
							item.cmdDes = text;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						});
				break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (operate == InfoOperate.CHECK) return;
		if (item instanceof PaymentPrice) {
			mActivity.enter(new PaymentPriceAddModifyFragment(mActivity, (PaymentPrice) item, getUsedServicesId(),
					object -> {
						// A null result removes the price. Any other PaymentPrice replaces the old
						// entry at the same index, which keeps the row order.
						if (object == null) {
							prices.remove(item);
						} else if (object instanceof PaymentPrice) {
							int index = prices.indexOf(item);
							prices.remove(item);
							prices.add(index, (PaymentPrice) object);
						}
						changed = true;
						mActivity.back();
						refreshListView();
					}));
		}
	}

	private Set<Integer> getUsedServicesId() {
		// Because this is a set, two prices for the same service give a single id.
		Set<Integer> set = new HashSet<>();
		if (!Fusion.isEmpty(prices)) {
			for (PaymentPrice price : prices) {
				set.add(price.getServiceId());
			}
		}
		return set;
	}

	@Override
	public String getPromptText() {
		if (operate == InfoOperate.ADD) {
			return "支付方式添加界面";
		} else if (operate == InfoOperate.UPDATE) {
			return "支付方式修改界面";
		} else if (operate == InfoOperate.CHECK) {
			return "支付方式查看界面";
		}
		// Any other operation gets no prompt text.
		return null;
	}

	private String getPricesJson() {
		// PaymentPrice.filter is applied while serializing the list.
		return JSON.toJSONString(prices, PaymentPrice.filter);
	}

	private void addPayment() {
		final Payment newPayment = new Payment();
		newPayment.setName(name);
		newPayment.setRatio(ratio);
		newPayment.setRemark(remark);
		newPayment.setPrices(getPricesJson());
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,
				"添加支付方式");
		dialog.setHeader("name", name);
		dialog.setHeader("remark", remark);
		dialog.setHeader("ratio", String.valueOf(ratio));
		// The prices go into the header as the same JSON string that is stored on newPayment.
		dialog.setHeader("prices", newPayment.getPrices());
		dialog.request(MMCUtil.getUrl("api/paytype/create.do"),
				new DefaultIAsyncPostTask(newPayment, true) {
					@Override
					public void onUpdate() {
						// Runs only after the server accepts the request: the payment is cached,
						// the handler is told, and the screen closes.
						PreferenceCache.addPayment(newPayment);
						if (handler != null) {
							handler.onRefreshRequest(newPayment);
						}
						mActivity.back();
					}
				});
	}

	private void updatePayment() {
		// Serialized once, so the exact JSON sent in the request is also the one stored on
		// updatePayment after success.
		final String prices = getPricesJson();
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null,
				"修改支付方式信息");
		// The id header is always set, and each edited field is passed through checkAndAdd
		// together with the original payment.
		dialog.setHeader("id", String.valueOf(updatePayment.getId()));
		MMCUtil.checkAndAdd(dialog, updatePayment, name, "name");
		MMCUtil.checkAndAdd(dialog, updatePayment, ratio, "ratio");
		MMCUtil.checkAndAdd(dialog, updatePayment, remark, "remark");
		MMCUtil.checkAndAdd(dialog, updatePayment, prices, "prices");
		dialog.request(MMCUtil.getUrl("api/paytype/update.do"),
				new DefaultIAsyncPostTask(updatePayment, false) {
					@Override
					public void onUpdate() {
						// The shared Payment object is changed only here, after the server accepts
						// the update, so a failed request leaves it as it was.
						updatePayment.setName(name);
						updatePayment.setRatio(ratio);
						updatePayment.setRemark(remark);
						updatePayment.setPrices(prices);
						if (handler != null) {
							handler.onRefreshRequest(updatePayment);
						}
						mActivity.back();
					}
				});
	}
}
