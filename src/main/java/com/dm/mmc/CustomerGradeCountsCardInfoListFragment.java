/*
 * Edits a counts card, a CustomerGrade saved with card type ONCE_CARD, as list rows: name,
 * validity, price, commission, repeat-buy toggle, included services and remark. It then creates or
 * updates the card on the server. The constructor copies the model into local editable fields, and
 * initialize makes sure the service list is cached and, for an existing grade, its per-grade
 * service prices. Each async sync re-runs initialize; only then are the service rows shown. On
 * submit, getSafeGrade builds the outgoing object, which is sent with a price for every cached
 * service and zero points. Success refreshes the caches and notifies the handler.
 */
package com.dm.mmc;

import android.os.Message;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.CustomerGrade;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Service;
import com.dm.mms.enumerate.CardType;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.GradeModel;
import com.dm.support.okhttp.model.StoreModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CustomerGradeCountsCardInfoListFragment extends CommonInfoListFragment {

	/**
	 * The grade being edited; an empty one when no model is given, and an id above 0 marks an
	 * existing grade.
	 */
	private final CustomerGrade grade;
	
	//基础信息
	private String remark = "";
	private boolean repeatBuy = true;
	private String gradeName = "";
	private float fee = 0.0f;
	private float staffCommission = 0.0f;
	/**
	 * Built in a field initializer, which runs after super(...), so it uses the activity stored by
	 * the superclass constructor.
	 */
	private ValidityDateSeletor.ValidityDate validityDate = new ValidityDateSeletor.ValidityDate(mActivity);
	
	//包含内容
	private final List<OnceCardInfo> onceCardInfoList = new ArrayList<>();
	
	public CustomerGradeCountsCardInfoListFragment(CommonListActivity activity, CustomerGrade model, InfoOperate operateType, RefreshRequestHandler callback) {
		super(activity, callback);
		this.operate = operateType;
		if(model == null) {
			this.grade = new CustomerGrade();
		} else {
			this.grade = model;
			gradeName = model.getName();
			fee = model.getFee();
			staffCommission = model.getCountsCardCommission();
			repeatBuy = model.enableRecharge();
			remark = model.getRemark();
			validityDate.setCustomerTerm(model.getTermType());
			validityDate.setValue(model.getTerm());
			onceCardInfoList.addAll(model.getOnceCardInfoList());
		}
		initialize();
	}
	

	/**
	 * Stays false until the caches are ready; until then fillListView shows only the five basic
	 * rows.
	 */
	private boolean afterInitialize = false;
	
	private void initialize() {
		List<Service> serviceList = PreferenceCache.getServiceList();
		if(serviceList == null) {
			// Once the service list sync calls back, initialize runs again from the top.
			MMCUtil.syncServiceList(this, false, -1, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object msg) {
					initialize();
				}
			});
			// Storing an empty list makes the cache non-null, so an initialize call made before
			// the sync returns does not start a second sync.
			PreferenceCache.saveServiceList(new ArrayList<Service>());
			return;
		}
		
		if(grade.getId() > 0) {
			if(PreferenceCache.getServicePrices(grade.getId()) == null) {
				// Same pattern for per-grade prices: sync, store an empty placeholder, retry on
				// callback.
				MMCUtil.syncServicePrice(mActivity, grade.getId(), new RefreshRequestHandler() {
					
					@Override
					public void onRefreshRequest(Object msg) {
						initialize();
					}
				});
				PreferenceCache.saveServicePrices(grade.getId(), new ArrayList<>());
				return;
			}
			
			// Attaches this grade's cached price to each included service by service id.
			int size = onceCardInfoList.size();
			for(int i = 0; i < size; i++) {
				onceCardInfoList.get(i).setServicePrice(PreferenceCache.getServicePrice(grade.getId(), onceCardInfoList.get(i).getServiceId()));
			}
		}
		afterInitialize = true;
		refreshListView();
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.counts_card_name, mActivity, gradeName));
		listModel.add(new MmcListItem(R.string.counts_card_term_of_validity, mActivity, validityDate.getDescription()));
		listModel.add(new MmcListItem(R.string.price, mActivity, MMCUtil.getFloatToStr(fee) + "元"));
		listModel.add(new MmcListItem(R.string.counts_card_commission, mActivity, MMCUtil.getFloatToStr(staffCommission) + "元"));
		listModel.add(new MmcListItem(R.string.counts_card_repeat_buy, mActivity, getRechargeableDes()));
		
		if(!afterInitialize) {
			return;
		}
		
		// CHECK mode is read-only: no add row and no confirm rows, and clicks are ignored in both
		// click handlers.
		if(operate != InfoOperate.CHECK) {
			listModel.add(new MmcListItem(R.string.counts_card_service_add, mActivity));
		}
		// Included services are list items themselves, so clicks on them arrive in
		// onDataItemClicked.
		listModel.addAll(onceCardInfoList);
		listModel.add(new MmcListItem(R.string.counts_card_remark, mActivity, remark));
		
		if(operate == InfoOperate.ADD) {
			listModel.add(new MmcListItem(R.string.confirmadd, mActivity));
		} else if(operate == InfoOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate, mActivity));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		if(operate == InfoOperate.CHECK) return;
		switch(item.cmdStrId) {
		case R.string.counts_card_name:
			MmcInputDialog.openInput(mActivity, "请输入记次卡类型名称", null, gradeName, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				
				@Override
				public void onInput(String inputString) {
					gradeName = inputString;
					item.cmdDes = gradeName;
					refreshModel();
				}
			});
			break;
		case R.string.counts_card_term_of_validity:
			mActivity.enter(new ValidityDateSeletor(mActivity, ValidityDateSeletor.Usefor.SET, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					validityDate = (ValidityDateSeletor.ValidityDate) object;
					item.cmdDes = validityDate.getDescription();
					mActivity.back();
				}
			}));
			break;
		case R.string.price:
			// A zero fee pre-fills an empty box rather than "0".
			MmcInputDialog.openInput(mActivity, "请输入记次卡价格", null, fee != 0.0f ? MMCUtil.getFloatToStr(fee) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				
				@Override
				public void onInput(String inputString) {
					// Empty input leaves the fee unchanged.
					if (Fusion.isEmpty(inputString))
						return;
					fee = Float.parseFloat(inputString);
					item.cmdDes = (MMCUtil.getFloatToStr(fee) + "元");
					refreshModel();
				}
			});
			break;
		case R.string.counts_card_commission:
			MmcInputDialog.openInput(mActivity, "请输入记次卡员工推荐提成", null, staffCommission != 0.0f ? MMCUtil.getFloatToStr(staffCommission) : "", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {
				
				@Override
				public void onInput(String inputString) {
					if (Fusion.isEmpty(inputString))
						return;
					staffCommission = Float.parseFloat(inputString);
					item.cmdDes = (MMCUtil.getFloatToStr(staffCommission) + "元");
					refreshModel();
				}
			});
			break;
		case R.string.counts_card_repeat_buy:
			// Toggles only locally; the value is sent on submit through setOnceCardRepeatBuy.
			repeatBuy = !repeatBuy;
			item.cmdDes = getRechargeableDes();
			refreshListView();
			break;
		case R.string.counts_card_service_add:
			// Passes the ids already used and the remaining amount; only an OnceCardInfo result is
			// added, and any other result leaves the list unchanged.
			mActivity.enter(new CustomerGradeServiceAddModifyListFragment(mActivity, getUsedServiceId(), null, getRemainFee(), CustomerGradeServiceAddModifyListFragment.IGNORE_EFFECT, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					if(object instanceof OnceCardInfo) {
						onceCardInfoList.add((OnceCardInfo) object);
						mActivity.back();
					}
				}
			}));
			break;
		case R.string.confirmadd:
			if(checkSubmit()) {
				createGrade();
			}
			break;
		case R.string.confirmupdate:
			if(checkSubmit()) {
				updateGrade();
			}
			break;
		}
	}
	
	@Override
	public void onDataItemClicked(final ListItem item) {
		if(operate == InfoOperate.CHECK) return;
		if(item instanceof OnceCardInfo) {
			mActivity.enter(new CustomerGradeServiceAddModifyListFragment(mActivity, getUsedServiceId(), (OnceCardInfo) item, getRemainFee(), CustomerGradeServiceAddModifyListFragment.IGNORE_EFFECT, new RefreshRequestHandler() {
				
				@Override
				public void onRefreshRequest(Object object) {
					// The old entry is removed whatever comes back, so a result that is not an
					// OnceCardInfo deletes it.
					onceCardInfoList.remove(item);
					if(object instanceof OnceCardInfo) {
						onceCardInfoList.add((OnceCardInfo) object);
					} 
					mActivity.back();
				}
			}));
		}
	}
	
	private Set<Integer> getUsedServiceId() {
		Set<Integer> result = new HashSet<Integer>();
		for(OnceCardInfo info : onceCardInfoList) {
			result.add(info.getServiceId());
		}
		return result;
	}
	
	/**
	 * The fee is scaled by 100 and rounded, then each count × unit price is subtracted, rounded.
	 * For example, fee 12.5 gives 1250, and an entry with 2 × 300 subtracts 600, leaving 650. A
	 * negative result becomes 0.
	 */
	private int getRemainFee() {
		int result = (int)(fee * 100 + 0.5f);
		for(OnceCardInfo info : onceCardInfoList) {
			result -= (int)(info.getServiceCount() * info.getUnitPrice() + 0.5f);
		}
		return result > 0 ? result : 0;
	}
	
	/**
	 * Works on the result of MMCUtil.copyObject rather than grade, and fills it from the edited
	 * fields. Points and recharge are set to 0, and services are sent as a JSON string.
	 */
	private CustomerGrade getSafeGrade() {
		CustomerGrade result = MMCUtil.copyObject(grade, CustomerGrade.class);
		result.setName(gradeName);
		result.setCardType(CardType.ONCE_CARD);
		result.setFee(fee);
		result.setRemark(remark);
		result.setTermType(validityDate.getCustomerTerm());
		result.setTerm(validityDate.getValue());
		result.setPointable(0);
		result.setRechargeable(0);
		result.setOnceCardRepeatBuy(repeatBuy);
		result.setCountsCardCommission(staffCommission);
		result.setOnceCardInfos(OnceCardInfo.toListJsonString(onceCardInfoList));
		return result;
	}
	
	/**
	 * Keyed by service id; if two entries share an id, the later one wins.
	 */
	private Map<Integer, OnceCardInfo> getOnceCardMap() {
		Map<Integer, OnceCardInfo> result = new HashMap<Integer, OnceCardInfo>();
		for(OnceCardInfo onceCard : onceCardInfoList) {
			result.put(onceCard.getServiceId(), onceCard);
		}
		return result;
	}
	
	private float getSafePrice(OnceCardInfo info) {
		return info == null ? 0.0f : info.getServicePrice();
	}
	
	/**
	 * Gives a price for every cached service. An included service uses its own price, and any
	 * other service uses the cached price for this grade id, which is 0 for a new grade.
	 */
	private Map<Integer, Float> getFullServicePrice() {
		Map<Integer, Float> result = new HashMap<Integer, Float>();
		List<Service> serviceList = PreferenceCache.getServiceList();
		if(Fusion.isEmpty(serviceList)) return result;
		Map<Integer, OnceCardInfo> onceCardMap = getOnceCardMap();
		for(Service service : serviceList) {
			int id = service.getId();
			Log.d("DM_DEBUG", service.getName());
			result.put(id, onceCardMap.containsKey(id) ? 
					getSafePrice(onceCardMap.get(id)) : PreferenceCache.getServicePrice(this.grade == null ? 0 : grade.getId(), id));
		}
		return result;
	}
	
	/**
	 * Every cached service is sent with 0 points.
	 */
	private Map<Integer, Integer> getFullServicePoint() {
		Map<Integer, Integer> result = new HashMap<Integer, Integer>();
		List<Service> serviceList = PreferenceCache.getServiceList();
		if(Fusion.isEmpty(serviceList)) return result;
		for(Service service : serviceList) {
			result.put(service.getId(), 0);
		}
		return result;
	}

	private boolean checkSubmit() {
		if(Fusion.isEmpty(gradeName)) {
			ConfirmDialog.open(mActivity, "记次卡名称未填写", null);
			return false;
		}
		if(validityDate == null) {
			ConfirmDialog.open(mActivity, "记次卡有效期未选择", null);
			return false;
		}
		return true;
	}
	
	/**
	 * A non-OK response speaks the server message and keeps the screen. On success, the price
	 * cache for this grade is refreshed with an empty callback. The server's item and description
	 * are copied onto the submitted object, which is stored and the handler is notified with null.
	 */
	private void updateGrade() {
		final CustomerGrade submitObj = getSafeGrade();
		ApiModel
		.Builder
		.getInstance(GradeModel.class)
		.context(mActivity)
		.progress(true)
		.get()
		.update(submitObj, getFullServicePrice(), getFullServicePoint(), new DefaultApiCallback<DataResponse<CustomerGrade>>() {
			public void syncSuccess(DataResponse<CustomerGrade> result) {
				if(result.getCode() != IResponseCode.RC_OK) {
					MMCUtil.syncPrompt(result.getResult());
					return;
				}
				MMCUtil.syncServicePrice(mActivity, grade.getId(), new RefreshRequestHandler() {
					
					@Override
					public void onRefreshRequest(Object msg) {
						
					}
				});
				String item = result.getObject().getItem();
				String desctiption = result.getObject().getDescription();
				submitObj.setItem(item);
				submitObj.setDescription(desctiption);
				PreferenceCache.updateCustomerGrade(submitObj);
				handler.onRefreshRequest(null);
			}
		});
	}
	
	/**
	 * Unlike update, the object returned by the server, with its new id, is what gets cached and
	 * used for the price sync.
	 */
	private void createGrade() {
		final CustomerGrade submitObj = getSafeGrade();
		ApiModel
		.Builder
		.getInstance(GradeModel.class)
		.context(mActivity)
		.progress(true)
		.get()
		.create(submitObj, getFullServicePrice(), getFullServicePoint(), new DefaultApiCallback<DataResponse<CustomerGrade>>() {
			public void syncSuccess(DataResponse<CustomerGrade> result) {
				if(result.getCode() != IResponseCode.RC_OK) {
					MMCUtil.syncPrompt(result.getResult());
					return;
				}
				
				MMCUtil.syncServicePrice(mActivity, result.getObject().getId(), new RefreshRequestHandler() {
					
					@Override
					public void onRefreshRequest(Object msg) {
						
					}
				});
				PreferenceCache.updateCustomerGrade(result.getObject());
				if(handler != null) {
					handler.onRefreshRequest(null);
				}
				
				List<Integer> gradeIdList = PreferenceCache.getGradeOrder();
				// Only when a grade order exists is the new id put first and the order saved as a
				// store option; PreferenceCache::resortGrade runs as the callback.
				if(!Fusion.isEmpty(gradeIdList)) {
					gradeIdList.add(0, Integer.valueOf(result.getObject().getId()));
					ApiModel
					.Builder
					.getInstance(StoreModel.class)
					.context(mActivity)
					.progress(false)
					.get()
					.setStoreOption(Option.ORDER_GRADE_LIST, JSON.toJSONString(gradeIdList), PreferenceCache::resortGrade);
				}
			}
		});
	}
	
	private String getRechargeableDes() {
		return repeatBuy ? "允许" : "不允许";
	}
	
	@Override
	public String getPromptText() {
		return "记次卡添加修改窗口";
	}

}
