/*
 * Edits one per-grade value of a service's prices, chosen by updateFalg: points needed, half-time
 * price or half-time points. fillListView seeds pointsMap with each grade's points and
 * featureHashMap with each grade's HalfPriceFeature, creating an empty one tagged with the grade
 * id when the half price has none. It then adds a row per shown grade. Clicking a row opens a
 * numeric input whose value is written into the ServicePrice or the feature and into the matching
 * map. The confirm command hands pointsMap or featureHashMap to the refresh handler and goes back.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.HalfPrice;
import com.dm.mms.entity.HalfPriceFeature;
import com.dm.mms.entity.ServicePrice;
import com.dm.mms.enumerate.CardType;

import java.util.HashMap;
import java.util.List;

public class ServiceDetailListFragment extends CommonListFragment {
	
	public static final int UPDATE_HALF_POINT = 3;
	public static final int UPDATE_HALF_PRICE = 2;
	public static final int UPDATE_POINT = 1;
	
	/**
	 * Maps grade id to points. It is filled in fillListView and updated on each input, and it is
	 * what the handler receives in UPDATE_POINT mode.
	 */
	private final HashMap<Integer, Integer> pointsMap = new HashMap<Integer, Integer>();
	/**
	 * Maps grade id to the feature object that is also given to that grade's row, so edits to it
	 * show on the next refresh.
	 */
	private final HashMap<Integer, HalfPriceFeature> featureHashMap = new HashMap<Integer, HalfPriceFeature>();
	private final List<ServicePrice> servicePrices;
	private final InfoOperate op;
	private final int updateFalg;
	private final HalfPrice halfPrice;
	
	public ServiceDetailListFragment(CommonListActivity activity, List<ServicePrice> servicePrices,
			InfoOperate op, HalfPrice halfPrice, int updateFalg, RefreshRequestHandler handler) {
		super(activity, handler);
		this.servicePrices = servicePrices;
		this.op  = op;
		this.halfPrice = halfPrice;
		this.updateFalg = updateFalg;
	}
	
	/**
	 * Returns true only when the grade is cached and its card type is ONCE_CARD. An unknown grade
	 * gives false, so its row is shown.
	 */
	private boolean isCountsCard(int gradeId) {
		CustomerGrade card = PreferenceCache.getCustomerGrade(gradeId);
		if(card != null) {
			if(card.getCardType() == CardType.ONCE_CARD)
				return true;
		}
		return false;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		for(ServicePrice servicePrice : servicePrices) {
			if(servicePrice.getGrade().getReadonly() == 1) {
				// read-only grades are only listed when editing the half price
				if(updateFalg != UPDATE_HALF_PRICE) {
					// In UPDATE_HALF_POINT mode a read-only grade still enters both maps, so its
					// existing values reach the handler even though it gets no row. In
					// UPDATE_POINT mode it is skipped entirely and is absent from pointsMap.
					if(updateFalg == UPDATE_HALF_POINT) {
						pointsMap.put(servicePrice.getGrade().getId(), servicePrice.getPoints());
						HalfPriceFeature feature = MMCUtil.getHalfPriceFeatureByCardTypeId(halfPrice, servicePrice.getId(), servicePrice.getGrade().getId());
						if(feature == null) {
							feature = new HalfPriceFeature();
							feature.setMemberTypeId(servicePrice.getGrade().getId());
						}
						featureHashMap.put(servicePrice.getGrade().getId(), feature);
					}
					continue;
				}
			}
			// Both maps are keyed by grade id, so a later price for the same grade overwrites an
			// earlier one.
			pointsMap.put(servicePrice.getGrade().getId(), servicePrice.getPoints());
			HalfPriceFeature feature = MMCUtil.getHalfPriceFeatureByCardTypeId(halfPrice, servicePrice.getId(), servicePrice.getGrade().getId());
			if(feature == null) {
				feature = new HalfPriceFeature();
				feature.setMemberTypeId(servicePrice.getGrade().getId());
			}
			featureHashMap.put(servicePrice.getGrade().getId(), feature);
			// Once-card grades stay in the maps but get no row, so they cannot be edited here.
			if(!isCountsCard(servicePrice.getGrade().getId()))
				listModel.add(new ServiceDetailList(servicePrice, feature, updateFalg));
		}
		// Only ADD and UPDATE get a confirm command. With any other op nothing can be handed back.
		if(op == InfoOperate.ADD) {
			listModel.add(new CmdListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
		}else if(op == InfoOperate.UPDATE) {
			listModel.add(new CmdListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		// Without a handler, no command is processed, not even the default ones.
		if(handler == null) {
			return;
		}else {
			switch(cmdListItem.cmdStrId) {
			case R.string.confirmadd:
			case R.string.confirmupdate:
				// Both half modes send featureHashMap. Any other flag sends nothing but still goes
				// back.
				if(updateFalg == UPDATE_POINT)
					handler.onRefreshRequest(pointsMap);
				else if(updateFalg == UPDATE_HALF_PRICE)
					handler.onRefreshRequest(featureHashMap);
				else if(updateFalg == UPDATE_HALF_POINT)
					handler.onRefreshRequest(featureHashMap);
				mActivity.back();
				break;
			default:
				super.onCmdItemClicked(cmdListItem);
			}
		}
	}

	@Override
	public void onDataItemClicked(ListItem listItem) {
		final ServiceDetailList serviceDetailList = (ServiceDetailList)listItem;
		final ServicePrice servicePrice = serviceDetailList.getServicePrice();
		// Decimal input is allowed only for the half price. The two point modes accept whole
		// numbers only.
		MmcInputDialog.openInput(ServiceDetailListFragment.this, 
						updateFalg == UPDATE_POINT?"请输入对于该会员卡享受此服务所需的积分":
							(updateFalg == UPDATE_HALF_PRICE?"请输入对于该会员卡享受此服务半次所需的价格"
									:"请输入对于该会员卡享受此服务半次所需的积分"),
						null, 
						updateFalg == UPDATE_HALF_PRICE ? (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL) : InputType.TYPE_CLASS_NUMBER, 
						MMCUtil.getNumberInputValidator(), value -> {
								if(updateFalg == UPDATE_POINT) {
									int index = servicePrices.indexOf(servicePrice);
									servicePrice.setPoints(Integer.parseInt(value));
									servicePrices.set(index, servicePrice);
									// Keeps pointsMap in step with the edited price, so the
									// confirm command sends the new value.
									pointsMap.put(servicePrice.getGrade().getId(), servicePrice.getPoints());
								}else if(updateFalg == UPDATE_HALF_PRICE) {
									float price = Float.parseFloat(value);
									HalfPriceFeature feature = featureHashMap.get(servicePrice.getGrade().getId());
									// The map normally already holds a feature from fillListView.
									// A new one is attached to the row only when it is missing, so
									// the row has something to display.
									if(feature == null) {
										feature = new HalfPriceFeature();
										feature.setMemberTypeId(servicePrice.getGrade().getId());
										serviceDetailList.setServiceHalfPrice(feature);
									}
									feature.setMemberTypeId(servicePrice.getGrade().getId());
									feature.setHalfTimePrice(price);
									featureHashMap.put(servicePrice.getGrade().getId(), feature);
								}else if(updateFalg == UPDATE_HALF_POINT) {
									int point = Integer.parseInt(value);
									HalfPriceFeature feature = featureHashMap.get(servicePrice.getGrade().getId());
									if(feature == null) {
										feature = new HalfPriceFeature();
										feature.setMemberTypeId(servicePrice.getGrade().getId());
										serviceDetailList.setServiceHalfPrice(feature);
									}	
									feature.setMemberTypeId(servicePrice.getGrade().getId());
									feature.setIntegration(point);
									featureHashMap.put(servicePrice.getGrade().getId(), feature);
								}
								// Redraws the rows so the new value appears in the description.
								refreshModel();
		});
	}

	@Override
	public String getPromptText() {
		// For example, ADD with UPDATE_POINT gives "会员卡积分设置界面". Any op other than ADD reads as the
		// modify screen.
		String desc = op == InfoOperate.ADD?"设置界面":"修改界面";
		String fea = updateFalg == UPDATE_POINT?"会员卡积分":
			(updateFalg == UPDATE_HALF_PRICE?"会员卡半次服务价格":"会员卡半次服务积分");
		desc = fea + desc;
		return desc;
	}
	
	/**
	 * A list row for one grade's ServicePrice. It shows the points or the half-time feature,
	 * depending on the same flag as the fragment.
	 */
	static class ServiceDetailList extends ListItem {
		private ServicePrice servicePrice;
		private HalfPriceFeature servicePointsHalfPrice;
		private final int updateFalg;
		public ServiceDetailList(ServicePrice servicePrice,HalfPriceFeature servicePointsHalfPrice, int updateFalg) {
			super();
			this.servicePrice = servicePrice;
			this.updateFalg = updateFalg;
			this.servicePointsHalfPrice = servicePointsHalfPrice;
		}

		@Override
		protected String getDescription() {
			// In the half modes a null feature yields an empty description.
			if(updateFalg == UPDATE_POINT) {
				return "所需积分: " + servicePrice.getPoints();
			}else if(updateFalg == UPDATE_HALF_PRICE) {
				if(servicePointsHalfPrice != null)
					return "半次价格: " + MMCUtil.getFloatToStr(servicePointsHalfPrice.getHalfTimePrice()) + "元";
			}else if(updateFalg == UPDATE_HALF_POINT) {
				if(servicePointsHalfPrice != null)
					return "半次所需积分: " + servicePointsHalfPrice.getIntegration();
			}
			return "";
		}

		@Override
		protected String getItem() {
			// The shown name is the item text with every "价格" removed.
			return servicePrice.getItem().replace("价格", "");
		}
		
		@Override
		protected String getSpeakString() {
			// Speaks the name, plus a comma and the description only when the description is
			// non-empty.
			StringBuilder builder = new StringBuilder();
			builder.append(getItem());
			String desc = getDescription();
			if(!Fusion.isEmpty(desc)){
				builder.append(",");
				builder.append(desc);
			}
			return builder.toString();
		}

		public void setServiceHalfPrice(HalfPriceFeature servicePointsHalfPrice) {
			this.servicePointsHalfPrice = servicePointsHalfPrice;
		}

		public ServicePrice getServicePrice() {
			return servicePrice;
		}

		public void setServicePrice(ServicePrice servicePrice) {
			this.servicePrice = servicePrice;
		}
	}
}
