/*
 * Collects one reservation's service, servicer and service count into a ReservationData and hands
 * it to the caller's RefreshRequestHandler on confirm. Each field is picked in a child fragment
 * whose result callback writes into reservationData, backs out and redraws this list. In flow
 * mode, the first fill chains the pickers: service, then count, then employee, then a simulated
 * confirm click, each step posted 200 ms later on a Handler. When MemCache reports a new WeChat
 * reservation, an extra row picks the customer number from 1 to maxCustomerCount.
 */
package com.dm.mmc.reservation.client;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.ServicesInStoreManagerListFragment;
import com.dm.mmc.WorkerStateListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.BeanListItem;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.ReservationData;
import com.dm.mms.entity.Service;

import java.util.List;

public class ReservationServiceFragment extends CommonListFragment {
	
	private Service service;
	
	private final ReservationData reservationData;
	
	/** 是否正在使用新建流程模式 */
	private boolean isFlowModel, isFirstEnter = true;

	private InfoOperate infoOperate;
	
	/** 当前预约对应的顾客序号 */
	private int customerIndex = 1;
	private final int maxCustomerCount;
	public ReservationServiceFragment(CommonListActivity activity, RefreshRequestHandler handler, int maxCustomerCount) {
		super(activity, handler);
		this.maxCustomerCount = maxCustomerCount;
		this.reservationData = new ReservationData();
		// Only this constructor reads the flow preference. The edit constructor leaves isFlowModel
		// false, so editing never chains the pickers automatically.
		isFlowModel = PreferenceCache.isEnableAddReservationDataFlow(activity);
	}
	
	public ReservationServiceFragment(CommonListActivity activity, ReservationData reservationData, RefreshRequestHandler handler, InfoOperate infoOperate, int maxCustomerCount) {
		super(activity, handler);
		this.maxCustomerCount = maxCustomerCount;
		if(reservationData != null) {
			this.reservationData = reservationData;
			// An existing reservation keeps its customer number, while a null one starts blank as
			// customer 1.
			this.customerIndex = reservationData.getCustomerIndex();
		} else {
			this.reservationData = new ReservationData();
		}
		this.infoOperate = infoOperate;
	}
	
	public ReservationServiceFragment(CommonListActivity activity,RefreshRequestHandler handler) {
		// Both short constructors pass maxCustomerCount 0, so the customer picker lists no
		// customers: the loop from 1 to 0 never runs.
		this(activity, handler, 0);
	}
	
	public ReservationServiceFragment(CommonListActivity activity, ReservationData reservationData, RefreshRequestHandler handler, InfoOperate infoOperate) {
		this(activity, reservationData, handler, infoOperate, 0);
	}

	@Override
	public void fillListView(List<ListItem> listItems) {
		if(MemCache.isNewWechatReservation()) {
			listItems.add(new MmcListItem(R.string.reservation_customer_index, customerIndex + "号顾客"));
		}
		listItems.add(new MmcListItem(R.string.service, mActivity.getString( R.string.service), Fusion.isEmpty(reservationData.getSname()) ? "未选择" : reservationData.getSname()));
		listItems.add(new MmcListItem(R.string.servicer, mActivity.getString( R.string.servicer), Fusion.isEmpty(reservationData.getEname()) ? "不指定" : reservationData.getEname()));
		// A count of 0 or less is displayed as "1次", which matches the default applied on confirm.
		listItems.add(new MmcListItem(R.string.servicecount, mActivity.getString( R.string.servicecount), reservationData.getCount() > 0 ? MMCUtil.getFloatToStr(reservationData.getCount()) + "次" : "1次"));

		// Only InfoOperate.UPDATE shows confirm-update. Both confirm ids run the same branch in
		// onCmdItemClicked.
		if(infoOperate == InfoOperate.UPDATE) {
			listItems.add(new CmdListItem(R.string.confirmupdate, mActivity.getString( R.string.confirmupdate)));	
		} else {
			listItems.add(new CmdListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));	
		}
		
		if(isFirstEnter && isFlowModel) {
			isFirstEnter = false;
			new Handler().postDelayed(()->{
				setService(true);
			}, 200L);
			
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdItem) {
		// Without a handler there is nowhere to send the result, so every row does nothing.
		if(handler == null) {
			return;
		}
		switch (cmdItem.cmdStrId) {
		case R.string.service:
			setService(false);
			break;
		case R.string.servicer:
			setEmployee(false);
			break;
		case R.string.servicecount:
			setServiceCount(false);
			break;
		case R.string.confirmupdate:
		case R.string.confirmadd:
			// Confirm requires both a service name and a positive service id. A count of exactly 0
			// is raised to 1 before initItem runs and the data goes to the handler.
			if(Fusion.isEmpty(reservationData.getSname()) || reservationData.getServiceId() <= 0) {
				MMCUtil.syncPrompt("服务项目不可为空！");
				return;
			}
			if(reservationData.getCount()==0){
				reservationData.setCount(1);
			}
			reservationData.initItem();
			handler.onRefreshRequest(reservationData);
			break;
		case R.string.reservation_customer_index:
			// The child fragment's own handler is this lambda. Its rows use ids
			// 1..maxCustomerCount, and clicking one sends that id back boxed, which is why the
			// result is checked as an Integer.
			CommonListFragment fragment = new CommonListFragment(mActivity, result->{
				mActivity.back();
				if(result instanceof Integer) {
					customerIndex = (Integer) result;
					reservationData.setCustomerIndex(customerIndex);
					refreshListView();
				}
			}) {
				@Override
				public void fillListView(List<ListItem> list) {
					for(int i = 1; i <= ReservationServiceFragment.this.maxCustomerCount; i ++) {
						list.add(new MmcListItem(i, i + "号顾客"));
					}
				}
				
				@Override
				public void onCmdItemClicked(CmdListItem cmdItem) {
					handler.onRefreshRequest(cmdItem.cmdStrId);
				}
				
				@Override
				public String getPromptText() {
					return "顾客选择界面";
				}
			};
			mActivity.enter(fragment);
			break;
		}
	}

	private void setService(boolean isFlow) {
		mActivity.enter(new ServicesInStoreManagerListFragment(mActivity, result->{
			// Picking a service resets the count to 1, discarding any count chosen earlier.
			service = (Service) result;
			reservationData.setServiceId(service.getId());
			reservationData.setSname(service.getItem());
			reservationData.setCount(1);
			mActivity.back();
			refreshListView();
			// In flow mode the next picker is posted 200 ms later, after back() has returned to
			// this list.
			if(isFlow) {
				new Handler().postDelayed(()->{
					setServiceCount(true);
				}, 200L);
			}
			
		}));
		
	}

	private void setServiceCount(boolean isFlow) {
		CommonListFragment fragment = new CommonListFragment(mActivity, result -> {
			if(result instanceof String) {
				float count = Float.parseFloat((String) result);
				reservationData.setCount(count);
				mActivity.back();
				refreshListView();
				
				if(isFlow) {
					new Handler().postDelayed(()->{
						setEmployee(true);
					}, 200L);
				}
			}
		}) {
			@Override
			public void fillListView(List<ListItem> listItems) {
				listItems.add(new CmdListItem(R.string.servicecountinput, mActivity.getString(R.string.servicecountinput)));
				// Offers 20 preset counts from 0.5 to 10 in steps of 0.5. A float represents these
				// steps exactly, so no rounding drift skips the 10.0 entry. Each preset is passed
				// on as its string, for example "1.5".
				for (float i = 0.5f; i <= 10; i += 0.5f) {
					listItems.add(new BeanListItem(String.valueOf(i)));
				}
			}

			@Override
			public void onCmdItemClicked(CmdListItem cmdItem) {
				if(handler == null) {
					return;
				}
				switch(cmdItem.cmdStrId) {
				case R.string.servicecountinput:
					InputValidator validator = new InputValidator(1, 7, false) {
						
						@Override
						public String isValid(String s) {
							String msg = super.isValid(s);
							if(!Fusion.isEmpty(msg)) {
								return msg;
							}
							float count = Float.parseFloat(s);
							int idx = s.indexOf('.');
							// Limits input to three decimal places. For "1.234" the length minus
							// the dot index is 4 and passes, while "1.2345" gives 5 and is
							// rejected.
							if(idx != -1 && (s.length() - idx) > 4) {
								return "数字只能精确到小数点后三位";
							}
							if(count <= 0f) {
								return "服务次数必须大于0";
							}
							return null;
						}
					};
					// Typed text goes to the same handler as a preset row and is parsed there with
					// Float.parseFloat.
					MmcInputDialog.openInput(this, "请输入服务次数", MMCUtil.getFloatStr(1.0f), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, validator,  s->{
						handler.onRefreshRequest(s);
					});
					break;
				}
			}
			
			@Override
			public void onDataItemClicked(ListItem item) {
				if(handler == null) {
					return;
				}
				if(item instanceof BeanListItem) {
					BeanListItem itemBean = (BeanListItem) item;
					handler.onRefreshRequest(itemBean.getItem());
				}
			}

			@Override
			public String getPromptText() {
				return "服务次数选择界面";
			}
		};
		mActivity.enter(fragment);
	}

	private void setEmployee(boolean isFlow) {
		mActivity.enter(new WorkerStateListFragment(mActivity, result->{
			Employee employee = (Employee) result;
			reservationData.setEname(employee.getName());
			reservationData.setEmployeeId(employee.getId());
			mActivity.back();
			refreshListView();
			if(isFlow) {
				new Handler().postDelayed(()->{
					// Ends the flow by feeding a confirm-update item through onCmdItemClicked. The
					// same service check and count default therefore apply whether the reservation
					// is being added or updated.
					onCmdItemClicked(new MmcListItem(R.string.confirmupdate, mActivity));
				}, 200L);
			}
		}, false, true));
	}
	
	@Override
	public String getPromptText() {
		return "服务项目选择界面";
	}
}
