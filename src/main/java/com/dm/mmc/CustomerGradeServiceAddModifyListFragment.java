/*
 * Edits one entry of a counted service card, either a new one or the OnceCardInfo passed in, and
 * hands the result back through the RefreshRequestHandler given to the constructor. Each row opens
 * a picker or input dialog that writes into the fields below and redraws the list. Counts are kept
 * in tenths of a use and prices in hundredths of the currency unit, and the display helpers
 * convert them back. When money is shown and remainMoney is positive, choosing a count recomputes
 * the unit price from it. Confirm passes a filled OnceCardInfo to the handler and delete passes
 * null.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.cache.model.ServiceMemcache;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 添加/修改会员等级，会员次卡服务项目时打开的界面
 */
public class CustomerGradeServiceAddModifyListFragment extends CommonInfoListFragment {
	/**
	 * Bit flags combined into modelMask; each one hides a row or switches price entry from unit
	 * price to total price.
	 */
	public static final int IGNORE_MONEY = 1;
	public static final int IGNORE_EFFECT = 2;
	public static final int USE_TOTAL_VALUE = 4;

	/**
	 * Ids already used by other entries; the picker hides them except the one this entry already
	 * holds.
	 */
	private final Set<Integer> usedServiceIds = new HashSet<>();

	private final int modelMask;
	private final boolean isModifyModel;
	private int serviceId = 0;
	/**
	 * Count in tenths of a use: the default 10 is one use and 25 is 2.5 uses.
	 */
	private int serviceNum = 10;
	/**
	 * Unit price in hundredths; in total-value mode the entered total is converted to this unit
	 * price before it is stored.
	 */
	private int serviceFee = 0;
	/**
	 * Zero shows as "same validity as the membership"; any other value shows as expiring after
	 * that many days.
	 */
	private int effectiveDay = 0;
	private String serviceName = "未选择";
	/**
	 * When positive and prices are per unit, a chosen count sets serviceFee to this amount split
	 * across the uses.
	 */
	private final int remainMoney;

	public CustomerGradeServiceAddModifyListFragment(CommonListActivity activity, Set<Integer> usedServiceIds,
			OnceCardInfo info, int remainMoney, int modelMask, RefreshRequestHandler refreshRequestHandler) {
		super(activity, refreshRequestHandler);
		this.usedServiceIds.addAll(usedServiceIds);
		// A non-null info means the screen edits an existing entry, which adds the delete row and
		// changes the confirm label.
		isModifyModel = info != null;
		this.remainMoney = remainMoney;
		this.modelMask = modelMask;

		if (info != null) {
			serviceId = info.getServiceId();
			serviceNum = info.getCounts();
			serviceFee = info.getUnitPrice();
			serviceName = info.getServiceName();
			effectiveDay = info.getEffectiveDay();
		}
	}

	/**
	 * Rows are added in display order; the price and effective-day rows are skipped when their
	 * mask bits are set.
	 */
	@Override public void fillListView(List<ListItem> listItems) {
		listItems.add(new MmcListItem(R.string.counts_card_service, mActivity,
										serviceName));
		listItems.add(new MmcListItem(R.string.counts_card_service_count, mActivity,
										getCountDisplay()));
		if (!isIgnoreMoney()) {
			listItems.add(new MmcListItem(R.string.counts_card_service_price,
							isTotalValueModel() ? "项目总价" : "项目单价", getMoneyDisplay()));
		}

		if (!isIgnoreEffect()) {
			listItems.add(new MmcListItem(R.string.counts_card_effective_day, mActivity,
											getEffectiveDayDisplay()));
		}
	
		if (isModifyModel) {
			listItems.add(new MmcListItem(R.string.delete, mActivity));
			listItems.add(new MmcListItem(R.string.counts_card_confirm_update, mActivity));
		} else {
			listItems.add(new MmcListItem(R.string.counts_card_confirm_add, mActivity));
		}
	}

	@Override public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.counts_card_service :
			selectService();
			break;

		case R.string.counts_card_service_count :
			selectServiceNum();
			break;

		case R.string.counts_card_service_price :
			inputServiceFee();
			break;

		case R.string.counts_card_effective_day :
			inputEffectiveDay();
			break;

		case R.string.delete :
			// A null result tells the caller to remove the entry, unlike submit, which passes a
			// filled OnceCardInfo.
			handler.onRefreshRequest(null);
			break;
		
		case R.string.counts_card_confirm_add:
		case R.string.counts_card_confirm_update :
			submit();
			break;
		}
	}

	private void selectService() {//选择服务项目

		// When the cache is stale, it reloads and then calls this method again, so the list is
		// built only from fresh data.
		if (ServiceMemcache.getInstance().needToUpdateData()) {//更新缓存中的数据
			ServiceMemcache.getInstance().reloadServices(() -> selectService());//选择服务项目
		} else {
			List<Service> serviceList = new ArrayList<>();
			for (Service service : PreferenceCache.getServiceList()) {
				// The current service stays selectable even though its id may be in
				// usedServiceIds.
				if (service.getId() == serviceId || !usedServiceIds.contains(service.getId())) {
					serviceList.add(service);
				}
			}

			enterSelectFragment(serviceList, result -> {
				if (result instanceof Service) {
					final Service service = (Service) result;

					serviceId = service.getId();
					serviceName = service.getName();

					mActivity.back();
					refreshListView();
				}
			});
		}
	}

	/**
	 * Offers preset counts plus a custom-entry row; the custom row carries -1 as its id so it
	 * cannot collide with a count.
	 */
	private void selectServiceNum() {
		int[] counts = { 6, 8, 10, 18, 20, 22, 24, 26, 30 };

		List<MmcListItem> list = new ArrayList<>();
		list.add(new MmcListItem(-1, "输入服务项目次数")); 

		for (int i = 0; i < counts.length; i++) {
			int count = counts[i];
			list.add(new MmcListItem(count, String.valueOf(count)));
		}

		enterSelectFragment(list, result -> {
					if (result instanceof MmcListItem) {
						final MmcListItem item = (MmcListItem) result;

						if (item.cmdStrId == -1) {
							inputServiceNum();
						} else {
							// The item id holds the whole count, so picking 8 stores 80 tenths.
							serviceNum = item.cmdStrId * 10;
							if (remainMoney > 0 && !isTotalValueModel()) {
								// Example: remainMoney 1000 over 8 uses gives 1000 / 8.0 + 0.5 =
								// 125.5, truncated to 125.
								serviceFee = (int) (remainMoney / (serviceNum / 10f) + 0.5f);
							}
							mActivity.back();
						}
					}
				});
	}

	private void inputServiceNum() {
		MmcInputDialog.openInput(mActivity, "请输入项目次数", null,
					serviceNum == 0 ? "" : MMCUtil.getFloatToStr(serviceNum / 10f), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
					MmcInputDialog.DefaultValidator,
					content -> {
						if (Fusion.isEmpty(content)) {
							return;
						}
		
						// Rounds the decimal entry to tenths: "2.5" gives 25.5, truncated to 25.
						serviceNum = (int) (Float.parseFloat(content)* 10 + 0.5f);
						if (!isTotalValueModel()) {
							if (remainMoney > 0) {
								serviceFee = (int) (remainMoney / (serviceNum / 10f) + 0.5f);
							} else if (serviceFee == 0) { // 价格为0时，取非会员等级的项目价格
							
								// Takes the service price for the non-member grade, converted to
								// hundredths and rounded.
								serviceFee = (int) (PreferenceCache.getServicePrice(
											PreferenceCache.findNoMemberGradeId(), serviceId) *
											100 + 0.5f);
							}
						}
						
						mActivity.back();
					});
	}

	/**
	 * Shows models in a one-off list whose data and command clicks both go straight to the given
	 * handler; that handler decides whether to go back.
	 */
	private <T extends ListItem> void enterSelectFragment(final List<T> models, RefreshRequestHandler
			handler) {
		
		mActivity.enter(new CommonInfoListFragment(mActivity,handler) {
			@Override public String getPromptText() {
				return null;
			}

			@Override public void fillListView(List<ListItem> listModel) {
				listModel.addAll(models);
			}

			@Override public void onDataItemClicked(ListItem item) {
				this.handler.onRefreshRequest(item);
			}

			@Override public void onCmdItemClicked(CmdListItem item) {
				this.handler.onRefreshRequest(item);
			}
		});
	}

	private void inputServiceFee() {
		MmcInputDialog.openInput(mActivity,
					new StringBuilder().append("请输入服务项目价值").append(isTotalValueModel() ? "（总价）" :
							"（单价）").toString(), null,
					MMCUtil.getFloatToStr(getMoney()),InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator,
					content -> {
						if (Fusion.isEmpty(content)) {
							return;
						}

						// Converts the entry to hundredths with rounding: "12.345" gives 1234.5 +
						// 0.5, truncated to 1235.
						int fee = (int) (Float.parseFloat(content) * 100 + 0.5f);

						if(isTotalValueModel()) { //总价模式下换算为单价
							// Example: a total of 37.50 (3750) over 30 tenths gives 3750 / 3.0 +
							// 0.5, truncated to 1250 per use.
							serviceFee = (int) (fee/(serviceNum / 10f) + 0.5f);
						} else {
							serviceFee = fee;
						}

						refreshListView();
					});
	}

	//生效天数
	private void inputEffectiveDay() {
		MmcInputDialog.openInput(mActivity, "请输入有效天数", null, String.valueOf(effectiveDay),
					InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator,
			content -> {
				if (Fusion.isEmpty(content)) {
					return;
				}
				effectiveDay = Integer.parseInt(content);
				refreshListView();
			});
	}

	private void submit() {
		// Nothing is sent to the handler unless every check passes.
		if (!checkSubmit()) {
			return ;
		}

		final OnceCardInfo info = new OnceCardInfo();
		info.setCounts(serviceNum);
		info.setServiceId(serviceId);
		info.setUnitPrice(serviceFee);
		info.setServiceName(serviceName);
		info.setEffectiveDay(effectiveDay);
		handler.onRefreshRequest(info);
	}

	private boolean checkSubmit() {
		if (serviceId == 0) {
			ConfirmDialog.open(mActivity, "服务项目必须选择", null);
			return false;
		}

		// Fewer than 10 tenths means less than one whole use.
		if (serviceNum < 10) {
			ConfirmDialog.open(mActivity,"服务次数必须大于等于1次", null);
			return false;
		}

		// The price check is skipped when money is hidden or remainMoney is negative.
		if (!isIgnoreMoney() && ((remainMoney >= 0 && serviceFee < 0))) {
			ConfirmDialog.open(mActivity, "服务价值不能小于0元", null);
			return false;
		}

		return true;
	}

	@Override public String getPromptText() {
		return "次卡服务项目添加、修改窗口";
	}

	private boolean isIgnoreMoney() {
		return (modelMask & IGNORE_MONEY) > 0;
	}

	private boolean isIgnoreEffect() {
		return (modelMask & IGNORE_EFFECT) > 0;
	}

	private boolean isTotalValueModel() {
		return (modelMask & USE_TOTAL_VALUE) > 0;
	}

	/**
	 * Converts stored tenths back to uses for display and for totals.
	 */
	private float getCount() {
		return serviceNum / 10f;
	}

	private float getMoney() {
		if (isTotalValueModel()) {
			// The total is rounded to the nearest cent: a unit price of 1250 cents times 3 uses
			// gives 37.5.
			return (int)(serviceFee * getCount() + 0.5f) / 100f;
		} else {
			return serviceFee / 100f;
		}
	}

	private String getMoneyDisplay() {
		return MMCUtil.getFloatToStr(getMoney()) + "元";
	}

	private String getCountDisplay() {
		return MMCUtil.getFloatToStr(getCount()) + "次";
	}

	private String getEffectiveDayDisplay() {
		// Zero selects the membership-validity wording; any other value selects the auto-clear
		// wording.
		return new StringBuilder().append(effectiveDay).append("天，").append(effectiveDay == 0 ? "和会员" +
				"有效期一致" : "到期后自动清除").toString();
	}
}
