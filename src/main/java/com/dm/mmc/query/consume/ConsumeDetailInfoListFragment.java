/*
 * Edits one service line of a card consumption: the service, how many times it is given (in half
 * steps), the employee and the assignment type, plus payable and paid amounts for cards that are
 * not count cards. In add mode on an ordinary card, picking a service leads through the count,
 * employee and assignment type screens and ends in confirmAdd. In update mode each row is changed
 * on its own and confirmupdate finishes. Both confirmAdd and confirmupdate call
 * setOrderDetailInfo, which copies the selections into the shared ConsumeDetail, returns any
 * counts it had already deducted to remainCountsMap and deducts the new ones, and then pass the
 * detail to the handler. Remaining counts are kept in tenths of a service, so 15 means 1.5 times.
 */
package com.dm.mmc.query.consume;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.AssignTypeManagerListFragment;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.WorkerStateListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.DataSelectedFragment;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.OnceCardInfo;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.ReservationData;
import com.dm.mms.entity.Service;
import com.dm.mms.enumerate.AssignType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 该类为会员卡扣费情况的显示界面中的添加（或者修改）具体消费项目界面。本类的主要功能：定义界面，以及对界面中的响应事件进行处理。
 */
public class ConsumeDetailInfoListFragment extends CommonInfoListFragment {

	/**
	 * Currently selected service; in add mode on a count card initialize sets it to the first
	 * service with a balance, otherwise it stays null until one is picked.
	 */
	private Service service = null;// 服务项目
	private Employee employee = null;// 服务人员
	private AssignType assignType = AssignType.QUEUE;

	/**
	 * The detail being built or edited; every step writes into this object and it is what the
	 * handler receives, and calculationServiceShouldPay also stores the once and half prices on it
	 * as a side effect.
	 */
	private ConsumeDetail updateConsumeDetail = null;// 消费明细（添加或修改）对象
	/**
	 * Last computed payable amount for the current service and count; in check mode it is read
	 * back from the stored detail instead.
	 */
	private float shouldPay;
	// 服务次数
	private float serviceCount = 1;
	
	/**
	 * Points paid on the whole consumption; a positive value locks the service and count rows and
	 * hides the paid amount row.
	 */
	private int pointConsumeValue = 0;

    // 是否使用次数抵扣
    private boolean offCount = false;
    /**
     * Service and deduction (in tenths) that the edited detail already used; getRemainCount adds
     * that deduction back for the same service so the user can reuse it, and setOrderDetailInfo
     * zeroes it once it has been returned to the map.
     */
    private int usedServiceId = 0;
    private int usedOffCounts = 0;
    
    // 是否为次卡
    private final boolean isCountsCard;
    private final int gradeId;
    /**
     * Remaining counts per service id, shared with the caller and changed in place by
     * setOrderDetailInfo.
     */
    private final Map<Integer, OnceCardInfo> remainCountsMap;
    private final Reservation reservation;

	/** 添加 */
	public ConsumeDetailInfoListFragment(CommonListActivity activity, RefreshRequestHandler handler, Reservation reservation, int gradeId, Map<Integer, OnceCardInfo> remainCountsMap, boolean isCountsCard) {
		super(activity, handler);
		
		this.reservation = reservation;
		this.gradeId = gradeId;
		this.remainCountsMap = remainCountsMap;
		this.isCountsCard = isCountsCard;

		// Add mode starts with an empty detail that the selection screens fill in.
		this.updateConsumeDetail = new ConsumeDetail();
	}

	/**
	 * 更新或查看
	 */
	public ConsumeDetailInfoListFragment(CommonListActivity activity, ConsumeDetail updateConsumeDetail, Consume consume, Reservation reservation, RefreshRequestHandler handler, InfoOperate operate, Map<Integer, OnceCardInfo> remainCountsMap, boolean isCountsCard) {
		super(activity, handler, operate);
		
		this.reservation = reservation;
		this.updateConsumeDetail = updateConsumeDetail;
		this.pointConsumeValue = consume.getPointPaymentValue();
		// The stored selections are copied so the rows show them; service and employee are rebuilt
		// as bare objects holding only id and name.
		serviceCount = this.updateConsumeDetail.getServiceCount();
		assignType = this.updateConsumeDetail.getAssignType();
		gradeId = consume.getGradeId();

		service = new Service();
		service.setId(this.updateConsumeDetail.getServiceId());
		service.setName(this.updateConsumeDetail.getSname());
		
		employee = new Employee();
		employee.setId(this.updateConsumeDetail.getEmployeeId());
		employee.setName(this.updateConsumeDetail.getEname());

		usedServiceId = this.updateConsumeDetail.getServiceId();
		usedOffCounts = this.updateConsumeDetail.getOffCounts();
		// The deduction toggle starts on when the detail already used counts.
		offCount = usedOffCounts > 0;

		this.remainCountsMap = remainCountsMap;
		this.isCountsCard = isCountsCard;
	}

	@Override
	public String getPromptText() {
		if (operate == InfoOperate.ADD) {
			return "添加服务项目界面";
		}
		else if (operate == InfoOperate.UPDATE) {
			return "修改服务项目界面";
		}
		else if (operate == InfoOperate.CHECK) {
			return "服务项目查看界面";
		}
		
		return null;
	}

	/**
	 * Makes the count-card setup in initialize run only on the first fillListView, not on each
	 * refresh.
	 */
	private boolean needInitialize = true;

	private boolean initialize() {
		if (!needInitialize) { return false; }

		needInitialize = false;

		// A count card with no service left to deduct cannot add anything, so the screen prompts
		// and leaves after a short delay; returning true tells fillListView to add no rows.
		if (operate == InfoOperate.ADD && this.isCountsCard) {
			List<Service> list = getSafeService();
			if (Fusion.isEmpty(list)) {
				MMCUtil.syncPrompt("该会员无可核销的服务项目");
				new Handler().postDelayed(mActivity::back, 20);
				return true;
			}
			
			service = list.get(0);
		}
		
		return false;
	}
	
	@Override
	public void fillListView(List<ListItem> itemList) {
		if (initialize()) {
			return;
		}
		
		// With no cached grade prices in update mode the prices are fetched first and the list is
		// rebuilt in the callback, so shouldPay is only computed on that second pass.
		if (operate == InfoOperate.UPDATE && Fusion.isEmpty(PreferenceCache.getServicePrices(gradeId))) {
			MMCUtil.syncServicePrice(mActivity, gradeId, (res) -> refreshListView());
		}
		else if (operate == InfoOperate.UPDATE) {
			shouldPay = calculationServiceShouldPay(service.getId(), serviceCount);
		}
		else if (operate == InfoOperate.CHECK) {
			shouldPay = updateConsumeDetail.getShouldPay();
		}
		itemList.add(new MmcListItem(R.string.service, mActivity, service == null ? null : service.getName()));
		itemList.add(new MmcListItem(R.string.servicecount, "服务次数" + (isCountsCard ? ("，当前剩余" + this.getRemainDisplay()) : ""), MMCUtil.getFloatToStr(serviceCount) + "次"));
		itemList.add(new MmcListItem(R.string.servicer, mActivity, employee == null ? null : employee.getName()));
		itemList.add(new MmcListItem(R.string.assigntype, mActivity, assignType.getDescription()));
		if (!this.isCountsCard) {
			itemList.add(new MmcListItem(R.string.shouldpay, mActivity, MMCUtil.getFloatToStr(shouldPay) + "元"));
		    // The paid amount row is editable only when no points were used and the detail already
		    // exists.
		    if (pointConsumeValue <= 0 && operate != InfoOperate.ADD) {
				itemList.add(new MmcListItem(R.string.realpay, mActivity, MMCUtil.getFloatToStr(updateConsumeDetail.getRealPay()) + "元"));
		    }
		        
	        if (operate == InfoOperate.UPDATE) {
	            // The deduction toggle appears only while the selected service has a balance;
	            // otherwise the flag is turned off, so switching to a service without balance
	            // cannot keep a deduction on.
	            int remain = this.getRemainCount();
	            if (remain > 0) {
	                itemList.add(new MmcListItem(R.string.use_off_count, String.format(Locale.CHINA, "是否使用次数抵扣，当前剩余%s次", MMCUtil.getFloatToStr(remain / 10f)), offCount ? "使用" : "不使用"));
	            } else {
	                offCount = false;
	            }
	        }
		}

		if (operate == InfoOperate.ADD) {
			itemList.add(new MmcListItem(R.string.confirmadd, mActivity));
		}
		else if (operate == InfoOperate.UPDATE) {
			itemList.add(new MmcListItem(R.string.confirmupdate, mActivity));
		}
	}

	private String getRemainDisplay() {
	    return MMCUtil.getFloatToStr(this.getRemainCount() / 10f) + "次";
	}

	/**
	 * Returns the balance in tenths for the current service: its map entry plus the deduction this
	 * detail already made when it is the same service. Example: entry holds 15, the detail had
	 * taken 10 from that service, result 25, shown as 2.5 times; a null map or service gives 0.
	 */
	private int getRemainCount() {
        int remain = 0;
        if (this.remainCountsMap != null && this.service != null) {
            int serviceId = this.service.getId();
            OnceCardInfo remainCards = this.remainCountsMap.get(serviceId);
            if (remainCards != null) {
                remain += remainCards.getCounts();
            }
            if (serviceId == this.usedServiceId) {
                remain += this.usedOffCounts;
            }
        }
		return remain;
	}

	@Override
	public void onCmdItemClicked(CmdListItem listItem) {
		// Check mode is read only, so every click is ignored.
		if (operate == InfoOperate.CHECK) { return; }

		switch (listItem.cmdStrId) {
			case R.string.assigntype:
	                mActivity.enter(new AssignTypeManagerListFragment(mActivity, (o)->{
	                    assignType = (AssignType) o;
                        mActivity.back();
	                }, true));
				break;
			case R.string.service:
				if (pointConsumeValue > 0) {
					MMCUtil.syncPrompt("积分消费不允许进行修改");
					return; 
				}
				setService();
				break;
			case R.string.servicecount:
				if (pointConsumeValue > 0) { 
					MMCUtil.syncPrompt("积分消费不允许进行修改");
					return; 
				}
				setServiceCount(listItem);
				break;
            case R.string.use_off_count:
                offCount = !offCount;
                refreshListView();
                break;
			case R.string.servicer:
				setEmployee();
				break;
			case R.string.confirmadd:
				if (service == null) {
					MMCUtil.syncForcePrompt("服务项目不能为空,请选择服务项目");
				}
				else if (serviceCount == 0) {
					MMCUtil.syncForcePrompt("服务次数不能为空,请输入服务次数");
				}
				else if (employee == null) {
					MMCUtil.syncForcePrompt("服务人员不能为空,请选择服务人员");
				}
				else {
					confirmAdd();
				}

				break;
			case R.string.confirmupdate:
			    // The current selections and deductions are written into the detail before it is
			    // handed back.
			    this.setOrderDetailInfo(updateConsumeDetail);
				handler.onRefreshRequest(updateConsumeDetail);

				break;
			case R.string.realpay:
				MmcInputDialog.openInput(this, "请输入实收金额", MMCUtil.getFloatStr(updateConsumeDetail.getRealPay()), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, MMCUtil.getNumberInputValidator(), (result) -> {
					this.setChanged(true);
					
					// Accepts only digits with an optional fractional part, so signs, a leading
					// dot or exponent forms are rejected before parseFloat.
					Pattern pattern = Pattern.compile("^\\d+$|^\\d+\\.\\d+$");
					if (!pattern.matcher(result).matches()) {
						MMCUtil.syncPrompt("输入格式有误，请检查");
						return;
					}

					float realPay = Float.parseFloat(result);
					updateConsumeDetail.setRealPay(realPay);
					listItem.cmdDes = MMCUtil.getFloatToStr(realPay) + "元";
					refreshModel();
					MMCUtil.syncPrompt(listItem.getCommonSpeakString(mActivity));
				});
				break;
			default:
				break;
		}
	}
	
	/**
	 * Lists the services that may be picked: every store service for ordinary cards; for count
	 * cards only those whose entry has a non-zero balance, plus in update mode the service the
	 * detail already uses even without balance. An empty cache or an empty map gives an empty
	 * list.
	 */
	private List<Service> getSafeService() {
		List<Service> prev = new ArrayList<>();
        List<Service> list = PreferenceCache.getStoreServices();
        if (Fusion.isEmpty(list)) { return prev; }
        
        if (!isCountsCard) {
	        return list;
        }
        
        if (remainCountsMap.isEmpty()) { return prev; }
        
        for (Service ser : list) {
        	if (operate == InfoOperate.UPDATE && updateConsumeDetail.getServiceId() == ser.getId()) {
        		prev.add(ser);
        		continue;
        	}
        	
        	OnceCardInfo onceCardInfo = remainCountsMap.get(ser.getId());
        	if (onceCardInfo == null || onceCardInfo.getCounts() == 0) { continue; }
        	
        	prev.add(ser);
        }
        
        return prev;
	}
	
	/**
	 * 设置服务项目
	 */
	public void setService() {
		// Ordinary-card add mode goes on to the count screen as the next wizard step; the other
		// modes recompute the payable, reset the paid amount to it and return to this screen.
		mActivity.enter(new DataSelectedFragment(mActivity, (o) -> {
			service = (Service) o;
            if (operate != InfoOperate.ADD || this.isCountsCard) {
                shouldPay = calculationServiceShouldPay(service.getId(), serviceCount);
                updateConsumeDetail.setShouldPay(shouldPay);
                updateConsumeDetail.setRealPay(shouldPay);
                mActivity.back();
                this.refreshModel();
            }
            else {
                setServiceCount(null);
            }
		}, "服务项目选择窗口", this.getSafeService()));

	}
	
	private void setServiceCount(CmdListItem listItem) {
		// The list reports either an Integer row id or the String typed in the input dialog.
		mActivity.enter(new CommonListFragment(mActivity, (result)-> {
		    if (result instanceof Integer) {
                // Row ids count half steps, so id 3 gives 1.5 times.
                serviceCount = 0.5f * (Integer) result;
		    } else if (result instanceof String) {
                serviceCount = Float.parseFloat((String)result);
            }
            if (this.isCountsCard) {
                // The count is rounded to tenths before comparing. Example: with 15 remaining,
                // choosing 2 times gives 20 > 15, so the user is told and the count is cut to 1.5.
                if ((int)((serviceCount * 10) + 0.5f) > this.getRemainCount()) {
                    MMCUtil.syncPrompt("余额仅剩" + this.getRemainDisplay());
                    serviceCount = this.getRemainCount() / 10f;
                }
            }

            // Outside the ordinary-card add wizard the new count also updates the payable and paid
            // amounts; inside it the wizard moves on to the employee.
            if (operate != InfoOperate.ADD || this.isCountsCard) {
				if (listItem != null) { 
					listItem.cmdDes = MMCUtil.getFloatToStr(serviceCount)+"次";
					shouldPay = calculationServiceShouldPay(service.getId(), serviceCount);
					updateConsumeDetail.setShouldPay(shouldPay);
					updateConsumeDetail.setRealPay(shouldPay);
	    			mActivity.back();
	    			this.refreshModel();
	    			MMCUtil.syncPrompt(listItem.getCommonSpeakString(mActivity));
				} 
			} else {
                setEmployee();
            }
		}) {
			@Override
			public void fillListView(List<ListItem> list) {
				list.add(new CmdListItem(0, mActivity.getString(R.string.servicecountinput)));
				// 服务次数以半次为步长，从0.5次到10次
				for (float i = 0.5f, j = 1; i <= 10; i += 0.5f, j++) {
					// Row id j runs 1 to 20 and maps back to i through the half step in the result
					// handler; labels come from float concatenation, such as 1.0次.
					list.add(new CmdListItem((int)j, i+"次"));
				}
			}
			@Override
			public void onCmdItemClicked(CmdListItem listItem) { 
				if (listItem.cmdStrId == 0) {
					InputValidator inputValidator = new InputValidator(1, 7, false) {
						@Override
						public String isValid(String str) {
							String tips = super.isValid(str);
							if (!Fusion.isEmpty(tips)) {
								return tips;
							}
							
							// 还得判断一下该数字是否是有效数值号码
							float serviceCount = Float.parseFloat(str); 
							int pos = str.indexOf('.');
							// Counts the digits after the point; 1.2345 has four and is rejected.
							if (pos != -1 && str.length() - 1 - pos > 3) {
								return "数字只能精确到小数点后三位";
							}
							
							if (serviceCount <= 0) {
								return "服务次数必须大于0";
							}
							
							return null;
						}
					};
					// The typed text goes to the outer handler as a String, a list row as its
					// Integer id.
					MmcInputDialog.openInput(this, "请输入服务次数", MMCUtil.getFloatStr(serviceCount), true, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, inputValidator, handler::onRefreshRequest);
				}
				else {
					handler.onRefreshRequest(listItem.cmdStrId);
				}
			}
			@Override
			public String getPromptText() {
				return "服务次数选择界面";
			}
		});
	}
	
	private void setEmployee() {
	    mActivity.enter(new WorkerStateListFragment(mActivity, (o)->{
            employee = (Employee) o;
            // Outside the ordinary-card add wizard picking an employee just returns to this
            // screen.
            if (operate != InfoOperate.ADD || this.isCountsCard) {
                mActivity.back();
            }
            else {
                setAssignType();
            }
        }));
	}

	private void setAssignType() {
    	// With the assignment setting locked the type is forced to queue and no list is shown,
    	// which is why confirmAdd then goes back one level fewer.
    	if (PreferenceCache.getLockAssignSetting(mActivity)) {
			assignType = AssignType.QUEUE;
    		confirmAdd();
    	}
    	else {
			mActivity.enter(new CommonListFragment(mActivity) {
	    		@Override
	    		public void fillListView(List<ListItem> listModel) {
	    			AssignType[] array = AssignType.values();
	    			for (int i = 0; i < array.length; ++i) {
	    				listModel.add(new MmcListItem(i, array[i].getDescription()));
	    			}
	    		}
	    		@Override
	    		public void onCmdItemClicked(CmdListItem listItem) {
	    			AssignType[] assignArray = AssignType.values();
	    			// Row ids are the enum ordinals set in fillListView.
	    			assignType = assignArray[listItem.cmdStrId];
	    			confirmAdd();
	    		}
	    		@Override
	    		public String getPromptText() {
	    			return "轮钟点钟选择界面";
	    		}
	    	});
    	}
	}
	
	private void confirmAdd() {
	    this.confirmAdd(true);
	}
	
	private void confirmAdd(boolean isQuestion) {
		if (updateConsumeDetail == null) {
			updateConsumeDetail = new ConsumeDetail();
		}
		// For an ordinary card with a balance the user is asked first; the answer sets offCount
		// and confirmAdd runs again with isQuestion false so the question is not repeated. Count
		// cards always deduct.
		if (!isCountsCard && isQuestion && this.getRemainCount() > 0) {
			ConfirmDialog.open(mActivity, "存在可抵扣次数" + MMCUtil.getFloatToStr(this.getRemainCount() / 10f) + "次，是否使用？", res -> {
				offCount = res;
				confirmAdd(false);
			});
			return;
        }
        if (isCountsCard) {
            offCount = true;
        }
			
		this.setOrderDetailInfo(updateConsumeDetail);

		if (!isCountsCard) {
			shouldPay = calculationServiceShouldPay(service.getId(), serviceCount);
			updateConsumeDetail.setShouldPay(shouldPay);
			
			// The tenths not covered by the deduction decide the paid amount. Example: 1.5 times
			// with 10 deducted leaves 5, and since more than half a service was booked the price
			// is half the one-time price; 3 times with 10 deducted leaves 20 and the price of 2
			// times; nothing left costs 0.
			int realCount = (int) (serviceCount * 10 + 0.5f) - updateConsumeDetail.getOffCounts();
			if (realCount == 0) {
			    updateConsumeDetail.setRealPay(0f);
            }
			else if (realCount == 5 && serviceCount > 0.5f) {
			    float prevPrice = this.calculationServiceShouldPay(service.getId(), 1f);
			    updateConsumeDetail.setRealPay(prevPrice / 2);
            }
			else {
                float value = this.calculationServiceShouldPay(service.getId(), realCount / 10f);
                updateConsumeDetail.setRealPay(value);
            }
		}
		
		handler.onRefreshRequest(updateConsumeDetail);
		if (this.isCountsCard) {
			mActivity.back();
        } else {
            // Ordinary-card add pops back over the wizard screens: four, or three when the
            // assignment type list was skipped.
            int backCount = PreferenceCache.getLockAssignSetting(mActivity)?3:4;
			mActivity.notifyBackToPreviousLevel(mActivity, backCount);
        }
	}

	/**
	 * Returns the payable amount for the service and count. A usable reservation entry comes
	 * first: its once and half prices are stored on the detail, and a half service costs the half
	 * price, anything else the once price times count. Otherwise the stored prices are reset to 0
	 * and the grade price times count is used, except that a half service of a service allowing
	 * half price costs its grade half price when that is positive.
	 */
	private float calculationServiceShouldPay(int service, float count) {
	    // 优先使用预约中的价格
	    ReservationData reservationPrice = getReservationPrice(service);
	    if (reservationPrice != null) {
            updateConsumeDetail.setOncePrice(reservationPrice.getOncePrice());
            updateConsumeDetail.setHalfPrice(reservationPrice.getHalfPrice());
	        // get100Integer(count) equal to 50 is treated as the half-service case here and below.
	        return MMCUtil.get100Integer(count) == 50 ? reservationPrice.getHalfPrice() : reservationPrice.getOncePrice() * count;
    }
		
		updateConsumeDetail.setOncePrice(0f);
		updateConsumeDetail.setHalfPrice(0f);
		
		float single = PreferenceCache.getServicePrice(this.gradeId, service);
		
		float cost = single * count;
        if (MMCUtil.get100Integer(count) != 50) { return cost; }

        // 未找到服务项目时按原价计算
        Service ser = PreferenceCache.getServiceById(service);
        if (ser == null) { return cost; }

        if (ser.getIsAllowHalfPrice()) {
            float halfPrice = MMCUtil.getHalfPrice(ser).getServicePrice(this.gradeId);
            if (halfPrice > 0) { return halfPrice; }
        }
		
		return cost;
	}

    /**
     * Returns the first reservation entry for the service whose once and half prices are both
     * non-zero; entries missing either price are skipped.
     */
    private ReservationData getReservationPrice(int serviceId) {
	    if (reservation == null) { return null; }

        if (Fusion.isEmpty(reservation.getData())) {
	        return null;
        }

        for (ReservationData data : reservation.getData()) {
            if (data.getOncePrice() == 0 || data.getHalfPrice() == 0) { continue; }

            if (data.getServiceId() == serviceId) {
                return data;
            }
        }

        return null;
    }

    private void setOrderDetailInfo(ConsumeDetail updateConsumeDetail) {
		// Counts the detail already took are first given back to the entry of its previous service
		// id, which is still in the detail because the new id is written only further down; a
		// missing entry is created at 0. usedOffCounts is then zeroed so getRemainCount does not
		// add them a second time.
		if (this.remainCountsMap != null && updateConsumeDetail.isUsedOffCounts()) {
			OnceCardInfo remainCounts = this.remainCountsMap.get(updateConsumeDetail.getServiceId());
			if (remainCounts == null) {
				remainCounts = new OnceCardInfo();
				remainCounts.setServiceId(updateConsumeDetail.getServiceId());
				remainCounts.setExpiredTime(updateConsumeDetail.getOffCountsExpiredTime());
			    remainCounts.setCounts(0);
                this.remainCountsMap.put(updateConsumeDetail.getServiceId(), remainCounts);
            }
            if (Fusion.isEmpty(updateConsumeDetail.getOffCountsDetail())) {
                remainCounts.setCounts(remainCounts.getCounts() + updateConsumeDetail.getOffCounts());
            }
            else {
                remainCounts.appendDetails(updateConsumeDetail.getOffCountsDetail());
            }
            this.usedOffCounts = 0;

        }

		updateConsumeDetail.setServiceId(service.getId());
		updateConsumeDetail.setSname(service.getName());
		updateConsumeDetail.setEmployeeId(employee.getId());
		updateConsumeDetail.setEname(employee.getName());
		updateConsumeDetail.setServiceCount(serviceCount);
		updateConsumeDetail.setAssignType(assignType);
		// Ordinary cards with deduction off clear it; count cards always deduct.
		if (!offCount && !this.isCountsCard) {
		    updateConsumeDetail.setOffCounts(0);
		    updateConsumeDetail.setOffCountsExpiredTime(0);
        } else {
		    // 使用次数抵扣
            int remain = Math.min(this.getRemainCount(), (int) (serviceCount * 10 + 0.5f));
		    updateConsumeDetail.setOffCounts(remain);

		    // 需要重新计算应付价格
            int totalPrice = 0;
            if (this.remainCountsMap != null) {
                OnceCardInfo remainCounts = this.remainCountsMap.get(updateConsumeDetail.getServiceId());
                if (remainCounts != null) {
                    remainCounts.setCounts(remainCounts.getCounts() - updateConsumeDetail.getOffCounts());
                    // With batch details the batches are used in order, skipping empty ones, and
                    // each portion taken is copied with its own count and priced by its unit
                    // price. Example: batches of 10 and 20 with 15 to deduct take 10 and then 5,
                    // total u1*10 + u2*5.
                    if (remainCounts.details != null) {
                        List<OnceCardInfo> details = new ArrayList<>();
                        for (OnceCardInfo detail : remainCounts.details) {
                            if (detail.getCounts() == 0) {
                                continue;
                            }
                            int use = Math.min(remain, detail.getCounts());
                            OnceCardInfo copied = MMCUtil.copyObject(detail, OnceCardInfo.class);
                            copied.setCounts(use);
                            details.add(copied);

                            totalPrice += copied.getUnitPrice() * copied.getCounts();

                            detail.setCounts(detail.getCounts() - use);
                            remain -= use;
                            if (remain == 0) {
                                break;
                            }
                        }
                        updateConsumeDetail.setOffCountsDetail(OnceCardInfo.toListJsonString(details));
                    }
                    else {
                        OnceCardInfo copied = MMCUtil.copyObject(remainCounts, OnceCardInfo.class);
                        copied.setCounts(remain);
                        totalPrice = copied.getUnitPrice() * copied.getCounts();
                        updateConsumeDetail.setOffCountsDetail(String.format(Locale.CHINA, "[%s]", copied.toJSONString()));
                    }
                    // For count cards the payable and paid amounts come from the consumed batches,
                    // with totalPrice divided by 1000; a zero total leaves them unchanged.
                    if (this.isCountsCard && totalPrice > 0) {
                        float realPay = totalPrice / 1000f;
                        updateConsumeDetail.setShouldPay(realPay);
                        updateConsumeDetail.setRealPay(realPay);
                    }
                }
            }
        }

	}

}
