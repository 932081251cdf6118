/*
 * Shows and edits one employee title as a list of rows: name, salary, accumulation mode,
 * commission scheme and, for ratio schemes, the price basis and a debt option. The update
 * constructor copies the title into local fields and parses its JSON data into a Deduct. Each edit
 * changes those fields and refreshes the list, and every change to the Deduct is serialized back
 * into data. Confirm rows run checkInput and then post either a create request carrying the whole
 * title or an update request carrying the id and fields. In CHECK mode only the commission row
 * responds, opening a per-service detail screen for some scheme types.
 */
package com.dm.mmc;

import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Deduct;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Title;
import com.dm.mms.enumerate.DeductType;

import java.text.MessageFormat;
import java.util.List;

public class EmployeeTitleInfoListFragment extends CommonInfoListFragment {

	/**
	 * Used for adding: every field starts unset except accumulation 1, and deductType stays null,
	 * so checkInput blocks confirming until a scheme is chosen.
	 */
	public EmployeeTitleInfoListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		super(activity, handler);
	}

	private DeductType deductType;
	private Title updateTitle = null;
	/**
	 * A value of 1 means base salary plus commission; the toggle flips it to 0, where the salary
	 * acts as a floor for the commission (see getAccumulationDes).
	 */
	private int accumulation = 1;
	/**
	 * Parsed form of data; each handler that changes it serializes it back into data so both stay
	 * in step.
	 */
	private Deduct deduct = null;
	private String name;
	private String data;
	/**
	 * Salary as text without a unit; null in add mode until entered, which the salary row shows as
	 * an empty value.
	 */
	private String salary;

	public EmployeeTitleInfoListFragment(CommonListActivity activity, Title updateTitle, InfoOperate operate) {
		super(activity, operate);
		this.updateTitle = updateTitle;
		this.name = updateTitle.getName();
		// Turned into text so it can be shown, edited and compared against typed input like the
		// name.
		this.salary = String.valueOf(updateTitle.getSalary());
		this.accumulation = updateTitle.getAccumulation();
		this.deductType = updateTitle.getDeduct();
		this.data = updateTitle.getData();
		// A title with no data leaves deduct null.
		if (this.data != null) {
			deduct = JSON.parseObject(this.data, Deduct.class);
		}
	}

	@Override
	public void fillListView(List<ListItem> list) {
		list.add(new MmcListItem(R.string.titlename, mActivity.getString(R.string.titlename), name));
		list.add(new MmcListItem(R.string.salary, mActivity.getString(R.string.salary), salary != null ? salary + "元" : null));
		list.add(new MmcListItem(R.string.accumulation, mActivity, getAccumulationDes(accumulation)));
		String deductTypeDesc = deductType != null ? deductType.getDescription() : null;
		
		// Missing selected-clock and unscheduled-clock amounts fall back to the rotation-clock
		// amount; for example rotation 20 with both unset shows 20 for each. These setters change
		// deduct itself, not just the text.
		if (deductType == DeductType.FIXED_DEDUCT_PER_HOUR) {
			if (deduct.getAllHourFixedDeductCond() == null) {
				deduct.setAllHourFixedDeductCond(deduct.getAllHourFixedDeduct());
			}
			if (deduct.getAllHourFixedDeductTemp() == null) {
				deduct.setAllHourFixedDeductTemp(deduct.getAllHourFixedDeduct());
			}
			list.add(new MmcListItem(R.string.deduct, mActivity.getString(R.string.deduct), MessageFormat.format("{0}，轮钟每钟提成{1}元，点钟每钟提成{2}元，选钟每钟提成{3}元，不排钟每钟提成{4}元，加班钟每钟提成{5}元，加钟每钟提成{6}元",
					deductTypeDesc, deduct.getAllHourFixedDeduct(), deduct.getAllHourFixedDeductEx(), deduct.getAllHourFixedDeductCond(),deduct.getAllHourFixedDeductTemp(),
					deduct.getAllHourFixedDeductAddWork(), deduct.getAllHourFixedDeductAdd())));
		} else if (deductType == DeductType.RATIO_DEDUCT_FOR_PRICE) {
			// Same fallback for percentages: an unset selected or unscheduled ratio takes the
			// rotation ratio, written into deduct.
			if (deduct.getAllPriceRatioDeductCond() == null) {
				deduct.setAllPriceRatioDeductCond(deduct.getAllPriceRatioDeduct());
			}
			if (deduct.getAllPriceRatioDeductTemp() == null) {
				deduct.setAllPriceRatioDeductTemp(deduct.getAllPriceRatioDeduct());
			}
			list.add(new MmcListItem(R.string.deduct, mActivity.getString(R.string.deduct), MessageFormat.format("{0}，轮钟提成比例{1}%，点钟提成比例{2}%，选钟提成比例{3}%，不排钟提成比例{4}%，加班钟每钟提成{5}%，加钟每钟提成{6}%",
					deductTypeDesc, deduct.getAllPriceRatioDeduct(), deduct.getAllPriceRatioDeductEx(), deduct.getAllPriceRatioDeductCond(), 
					deduct.getAllPriceRatioDeductTemp(), deduct.getAllPriceRatioDeductAddWork(), deduct.getAllPriceRatioDeductAdd())));
		} else if (deductType == DeductType.LADDER_DEDUCT_FOR_HOURS) {
			// Ladder schemes show the description followed by the ladder object's own string form.
			list.add(new MmcListItem(R.string.deduct, mActivity.getString(R.string.deduct), MessageFormat.format("{0}，{1}", deductTypeDesc, deduct.getAllHourLadderDeduct()
					.toString())));
		} else {
			// All other schemes show only their description, or nothing when no scheme has been
			// chosen.
			list.add(new MmcListItem(R.string.deduct, mActivity.getString(R.string.deduct), deductTypeDesc));
		}

		// The three ratio schemes get a row naming the price the ratio applies to; the debt row is
		// added only when that basis is real money.
		if (deductType == DeductType.RATIO_DEDUCT_FOR_PRICE || deductType == DeductType.RATIO_DEDUCT_PER_SERVICE || deductType==DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
			list.add(new MmcListItem(R.string.ratiodeducttype, mActivity.getString(R.string.ratiodeducttype), getDeductPriceBy(deduct)));
			if(deduct.isRatioOnRealMoney()){
				list.add(new MmcListItem(R.string.debt_commission_config, mActivity, mActivity.getString(deduct.isRatioOnRealPayEx()?R.string.debt_commission_repay:R.string.debt_commission_default)));
			}
		}
		// The confirm row matches the mode; CHECK mode gets none.
		if (operate == InfoOperate.ADD) {
			list.add(new MmcListItem(R.string.confirmadd, mActivity.getString(R.string.confirmadd)));
		} else if (operate == InfoOperate.UPDATE) {
			list.add(new MmcListItem(R.string.confirmupdate, mActivity.getString(R.string.confirmupdate)));
		}
	}

	/**
	 * Real money takes precedence over real pay; with neither flag set the label is the should-pay
	 * basis.
	 */
	private String getDeductPriceBy(Deduct deduct) {
		if (deduct == null) {
			return null;
		}
		return mActivity.getString(deduct.isRatioOnRealMoney() ? R.string.ratiobyrealmoney : (deduct.isRatioOnRealPay() ? R.string.ratiobyrealpay : R.string.ratiobyshouldpay));
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		int cmdId = item.cmdStrId;
		if (operate == InfoOperate.CHECK) {
			if (cmdId == R.string.deduct) {				
				if (deductType != null) {
					// Fixed-per-service, ratio-per-service and ratio-pair schemes share one detail
					// screen, ladder-per-service has its own, and other scheme types do nothing
					// here.
					if (deductType == DeductType.FIXED_DEDUCT_PER_SERVICE || deductType == DeductType.RATIO_DEDUCT_PER_SERVICE || deductType==DeductType.RATIO_PAIR_DEDUCT_FOR_PRICE) {
						mActivity.enter(new FixedDeductPerServiceListFragment(mActivity, deduct));
					} else if (deductType == DeductType.LADDER_DEDUCT_PER_SERVICE) {
						mActivity.enter(new LadderDeductPerServiceListFragment(mActivity, deduct));
					}
				}
			}
		} else {
			switch (cmdId) {
			case R.string.deduct:
				// Takes the Deduct returned by the selection screen as the new scheme; its type
				// becomes deductType and data is rebuilt, so a later update sends both.
				RefreshRequestHandler deductHandler = new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object ret) {
						setChanged(true);
						deduct = (Deduct) ret;
                        deductType = deduct.getType();
                        data = JSON.toJSONString(deduct, false);
					}
				};

				// Current data is passed so the selection screen can start from the existing
				// scheme.
				mActivity.enter(new DeductSelectListFragment(mActivity, data, deductHandler));
				break;
			case R.string.salary:
				MmcInputDialog.openInput(this, "请输入保底金额", salary, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
						MMCUtil.getNumberInputValidator(), text -> {
							item.cmdDes = text + "元";
							// The changed flag is set only when the text differs, but the field,
							// row text and spoken prompt are updated either way.
							if (!text.equals(salary)) {
								setChanged(true);
							}
							salary = text;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						});
				break;
			case R.string.confirmadd:
				if (checkInput()) {
					addTitle();
				}
				break;
			case R.string.confirmupdate:
				if (checkInput()) {
					updateTitle();
				}
				break;
			case R.string.titlename:
				MmcInputDialog.openInput(this, "请输入员工职位名称", name, InputType.TYPE_CLASS_TEXT,
						MmcInputDialog.DefaultValidator, text -> {
							item.cmdDes = text;
							if (!text.equals(name)) {
								setChanged(true);
							}
							name = text;
							refreshModel();
							MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
						});
				break;
				
			case R.string.accumulation:
				// Flips between the two modes: 1 becomes 0 and 0 becomes 1.
				final int newVal = 1 - accumulation;
				ConfirmDialog.open(mActivity, MessageFormat.format("确定要将提成方式切换为{0}吗？", getAccumulationDes(newVal)),
						result -> {
							// Cancelling leaves the mode and the row as they were.
							if (result) {
								setChanged(true);
								accumulation = newVal;
								item.cmdDes = getAccumulationDes(newVal);
								refreshModel();
							}
						});
				break;
			case R.string.ratiodeducttype:
				RefreshRequestHandler deductPriceBy = new RefreshRequestHandler() {
					@Override
					public void onRefreshRequest(Object ret) {
						// The result is the string id of the chosen row; both flags are cleared
						// first so at most one is set, and choosing should-pay leaves both false.
						if(ret instanceof Integer){
							deduct.setRatioOnRealMoney(false);
							deduct.setRatioOnRealPay(false);
							switch ((Integer) ret) {
							case R.string.ratiobyrealmoney:
								deduct.setRatioOnRealMoney(true);
								break;
							case R.string.ratiobyrealpay:
								deduct.setRatioOnRealPay(true);
								break;
							}
						}
						data = JSON.toJSONString(deduct, false);
						// The chooser screen is closed before this list is redrawn.
						mActivity.back();
						refreshListView();
					}
				};
				mActivity.enter(new CommonListFragment(mActivity, deductPriceBy) {
					@Override
					public void fillListView(List<ListItem> list) {
						list.add(new MmcListItem(R.string.ratiobyshouldpay, mActivity));
						list.add(new MmcListItem(R.string.ratiobyrealpay, mActivity));
						list.add(new MmcListItem(R.string.ratiobyrealmoney, mActivity));
					}

					@Override
					public void onCmdItemClicked(CmdListItem item) {
						// Hands the tapped row's string id to the deductPriceBy callback.
						handler.onRefreshRequest(item.cmdStrId);
					}

					@Override
					public String getPromptText() {
						return "提成比例计算方案选择";
					}
				});
				break;
			case R.string.debt_commission_config:
				// Flips the debt option and reserializes so the new value is in data.
				deduct.setRatioOnRealPayEx(!deduct.isRatioOnRealPayEx());
				data = JSON.toJSONString(deduct, false);
				refreshListView();
				break;
			}
		}
	}

	@Override
	public String getPromptText() {
		if (operate == InfoOperate.ADD) {
			return "员工职位添加界面";
		} else if (operate == InfoOperate.CHECK) {
			return "员工职位信息查看界面";
		} else if (operate == InfoOperate.UPDATE) {
			return "员工职位信息修改界面";
		} else {
			return null;
		}
	}

	/**
	 * Requires a name and a scheme; salary may be left empty.
	 */
	private boolean checkInput() {
		if (TextUtils.isEmpty(name)) {
			MMCUtil.syncForcePrompt("员工职位名称不能为空,请输入员工职位名称！");
			return false;
		}
		if (deductType == null) {
			MMCUtil.syncForcePrompt("提成方案不能为空,请设置提成方案！");
			return false;
		}
		return true;
	}

	// 添加员工职位
	private void addTitle() {
		final Title newTitle = new Title();
		newTitle.setName(name);
		// An empty salary leaves the new Title's salary untouched.
		if (!Fusion.isEmpty(salary)) {
			newTitle.setSalary(Float.parseFloat(salary));
		}
		newTitle.setDeduct(deductType);		
		newTitle.setData(data);
		newTitle.setAccumulation(accumulation);

		MmcAsyncPostDialog postAsyncTask = new MmcAsyncPostDialog(mActivity, null, "添加员工职位");
		// The whole title goes as JSON in a request header.
		postAsyncTask.setHeader("title", newTitle.toJSONString());
		postAsyncTask.request(MMCUtil.getUrl("api/title/create.do"), new DefaultIAsyncPostTask(newTitle, true) {
			@Override
			public void onUpdate() {
				// After the create request completes, the cached list gets the new title, this
				// screen closes and the caller's handler receives the title.
				PreferenceCache.addTitle(newTitle);
				mActivity.back();
				if (handler != null) {
					handler.onRefreshRequest(newTitle);
				}
			}
		});
	}

	// 更新员工职位
	private void updateTitle() {
		MmcAsyncPostDialog postAsyncTask = new MmcAsyncPostDialog(mActivity, null, "修改员工职位信息");
		// The id is always sent; the deduct header is added only when the scheme type changed.
		postAsyncTask.setHeader("id", String.valueOf(updateTitle.getId()));
		if(deductType!=updateTitle.getDeduct()){
			postAsyncTask.setHeader("deduct", deductType.name());
		}
		Log.d("DM_DEBUG", String.valueOf(data));
		// Each field goes to MMCUtil.checkAndAdd together with the existing title and its key.
		MMCUtil.checkAndAdd(postAsyncTask, updateTitle, name, "name");
		MMCUtil.checkAndAdd(postAsyncTask, updateTitle, data, "data");
		MMCUtil.checkAndAdd(postAsyncTask, updateTitle, salary, "salary");
		MMCUtil.checkAndAdd(postAsyncTask, updateTitle, this.accumulation, "accumulation");
		postAsyncTask.request(MMCUtil.getUrl("api/title/update.do"), new DefaultIAsyncPostTask(updateTitle, false) {
			@Override
			public void onUpdate() {
				List<Employee> employees = PreferenceCache.getEmployeeList();
				// On a rename, cached employees holding this title id get the new name as
				// description and in the speak string; item "A" and name "B" give "A,B".
				if(employees!=null&&!TextUtils.isEmpty(name)&&!name.equals(updateTitle.getName())){
					for(Employee e:employees){
						Title title = e.getTitle();
						if(title!=null&&title.getId()==updateTitle.getId()){
							e.setDescription(name);
							e.setSpeakString(e.getItem()+","+name);
						}
					}
				}
				// The local title takes the edited values only inside the request's update
				// callback.
				updateTitle.setName(name);
				updateTitle.setDeduct(deductType);
				updateTitle.setData(data);
				updateTitle.setSalary(Float.parseFloat(salary));
				updateTitle.setAccumulation(accumulation);
				mActivity.back();
			}
		});
	}

	/**
	 * Text for the accumulation mode: 1 is base plus commission, any other value is the floor
	 * rule.
	 */
	private String getAccumulationDes(int value) {
		return (value == 1) ? "底薪加提成" : "提成小于保底时取保底，否则取提成";
	}
}
