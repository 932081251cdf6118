/*
 * Shows employees in their rotation queue, each with a live work-status line, and lets staff pick
 * one, reorder the queue or change an employee's state. fillListView loads in stages: it fetches
 * missing data, returns, and runs again when the asynchronous callback calls refreshListView. The
 * stages are the store employee list (select mode only), then the queue in `employees`, then the
 * open work orders in `workOrders`. Later edits change the shared `employees` list in place.
 * submitQueue then sends the new id order, and a successful submit may resync the queue through
 * syncEmployeeStates.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.HomeActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkerStateListFragment extends CommonListFragment {
	/**
	 * Queue order as last synced or locally edited; null means the queue has not been fetched yet,
	 * which makes fillListView start the fetch.
	 */
	private List<Employee> employees = null;
	/**
	 * When false, an Employee returned by the state sync is not forwarded to the handler.
	 */
	private boolean needQueryBack = true;
	private ActionOperate operate;
	/**
	 * Null until syncWorkOrders runs; an empty list means no open orders, or a failed fetch.
	 */
	private List<WorkOrder> workOrders;
	private InfoOperate infoOperate;
	private boolean faster;
	public WorkerStateListFragment(CommonListActivity activity) {
		super(activity);
		operate = null;
	}

	/**
	 * Any constructor chained through this one, including the InfoOperate variants, ends up in
	 * SELECT mode.
	 */
	public WorkerStateListFragment(CommonListActivity act, 
			RefreshRequestHandler handler) {
		super(act, handler);
		operate = ActionOperate.SELECT;
		
	}

	public WorkerStateListFragment(CommonListActivity activity,
			ActionOperate operate) {
		super(activity);
		this.operate = operate;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		List<Employee> storeEmployees = PreferenceCache.getEmployeeList();
		// Only select mode needs the store list, because it appends store employees who are not
		// queued; other modes never read storeEmployees past this guard.
		if(operate == ActionOperate.SELECT && storeEmployees == null) {
			MMCUtil.syncEmployeeList(this, (object) -> {
				if(Fusion.isEmpty(object)){
					MMCUtil.syncForcePrompt("店内没有任何员工，请添加员工后再试");
					mActivity.back();
				}
				else{
					refreshListView();
				}
			});
			return;
		}
		if(employees == null){			
			// Each fetch returns at once; its callback refreshes, and this method then passes the
			// filled guard and moves on to the next stage.
			syncEmployeeStates(false);
			return;
		}
		if(workOrders == null){
			syncWorkOrders();
			return;
		}
		if(needEmpty){
			// Placeholder entry with id 0 for "not specified"; it takes no sequence number.
			Employee nullEmployee = new Employee();
			nullEmployee.setName("不指定");
			nullEmployee.setId(0);
			nullEmployee.setItem("不指定");
			listModel.add(nullEmployee);
		}
		// employees already used in the order are listed after the others
		List<Employee> usedEmployees = new ArrayList<>();
		// seq counts only real entries and is shared across all three groups, so numbers run on
		// without gaps, e.g. queue A,B,C with B already used gives A=1, C=2, B=3.
		int seq = 0;
		for(int i = 0; i < employees.size(); i++){
			Employee model = employees.get(i);
			if(inOrderCreate) {
				// In order creation, busy employees are hidden when the store option is on.
				if(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ADD_SERVICE_VALID_EMPLOYEE))) {
					if(model.isBusy())
						continue;
				}
				if(!Fusion.isEmpty(usedEmployeeIds) && 
						usedEmployeeIds.contains(model.getId())){
					usedEmployees.add(model);
					continue;
				}
			}
			String listItem = getEmployeeDescription(seq, model);
			model.setDescription(listItem);
			model.setSpeakString(null);
			listModel.add(model);
			seq++;
		}
		if(!Fusion.isEmpty(usedEmployees))
		{
			for(Employee model : usedEmployees) {
				String listItem = getEmployeeDescription(seq, model);
				model.setDescription(listItem);
				model.setSpeakString(null);
				listModel.add(model);
				seq++;
			}
		}
		
		// Unless the store restricts selection to queued employees, select mode also lists store
		// employees who are absent from the queue, numbered after the queued ones.
		boolean onlySelectQueueEmployees = Boolean.parseBoolean(PreferenceCache.
						getStoreOption(Option.ONLY_SELECT_QUEUE_EMPLOYEE));
		if(operate == ActionOperate.SELECT && !onlySelectQueueEmployees)
		{
			for(Employee model : storeEmployees){
				if(!isEmployeeInQueue(model)){
					String listItem = getEmployeeDescription(seq, model);
					model.setDescription(listItem);
					model.setSpeakString(null);
					listModel.add(model);
					seq++;
				}
			}
		}
		// Manager mode edits the queue locally; the confirm command is what sends the new order.
		if (operate == ActionOperate.MANAGER) {
			listModel.add(new MmcListItem(R.string.addemployee,
					mActivity.getString(R.string.addemployee)));
			listModel.add(new MmcListItem(R.string.comfirmsubmit,
					mActivity.getString(R.string.comfirmsubmit)));
		}
	}
	
	private void syncWorkOrders() {
		// Assigned before the request so a failed fetch still leaves a non-null list, and
		// fillListView does not fetch again.
		workOrders = new ArrayList<>();
		AsyncMemCacheUtils.syncWorkOrder(new AsyncMemCacheUtils.
				AsyncPostCallback(){
			@Override
			public void asyncSuccess(Object... object) {
				if(object.length > 0){
					Object workOrderObject = object[0];
					if(workOrderObject instanceof WorkOrder[]){
						List<WorkOrder> workOrderList = new ArrayList<>(
								Arrays.asList((WorkOrder[])workOrderObject));
						workOrders.addAll(workOrderList);
					}
				}
				refreshListView();
			}

			@Override
			public void asyncFailed(Object... object) {
				refreshListView();
			}
		});
	}

	/**
	 * Describes the employee's current unfinished service from the open work orders, or returns
	 * the idle text when none is found.
	 */
	private String getEmployeeWorkInfo(int employeeId){
		if(Fusion.isEmpty(workOrders))
			return "空闲";
		StringBuilder builder = new StringBuilder();
		for(WorkOrder workOrder : workOrders) {
			List<WorkOrderDetail> details = workOrder.getOrderDetail();
			if(Fusion.isEmpty(details)) {
				continue;
			}
			Map<Integer, List<WorkOrderDetail>> detailsMap = 
					new HashMap<>();
			for(WorkOrderDetail detail : details) {
				// Keeps only this employee's details that have a service and no finish date.
				if(detail.getEmployee() == null ||
						detail.getService() == null ||
						detail.getFdate() != null ||
						detail.getEmployee().getId() != employeeId)
					continue;
				int serviceId = detail.getService().getId();
				if(detailsMap.get(serviceId) != null) {
					detailsMap.get(serviceId).add(detail);
				}
				else {
					List<WorkOrderDetail> priceDetails = 
							new ArrayList<>(Collections.
									singletonList(detail));
					detailsMap.put(serviceId, priceDetails);
				}
			}
			if(detailsMap.isEmpty())
				continue;
			for(List<WorkOrderDetail> detailsValue : detailsMap.values()) {
				for(WorkOrderDetail detail: detailsValue) {
					// Details with a positive detailId belong to a parent detail; they count only
					// through the parent's totals below.
					if(detail.getDetailId() > 0)
						continue;
					float serviceCount = 0;
					int duration = 0;
					// Sums the add-on count and minutes of every detail in the whole order that
					// points at this parent, not only this employee's details.
					for(WorkOrderDetail value : details) {
						if(value.getDetailId() != detail.getId())
							continue;	
						serviceCount += value.getServiceCount();
						duration +=value.getDuration();
					}
					// The builder is reset for each parent, so a waiting description can be
					// replaced by a later one; an in-progress parent returns at once.
					builder.setLength(0);
					if(detail.getCdate() == null) {
						builder.append("等待上钟：");
					}
					else{
						builder.append("正在上钟：");
					}
					builder.append(detail.getService().getName()).append("，");
					builder.append(MMCUtil.getFloatStr(detail.getServiceCount())).
							append("次").
						append(detail.getAssignType().getDescription());
					if(serviceCount > 0) {
						builder.append("，加钟").append(MMCUtil.getFloatToStr(serviceCount)).
								append("次");
					}
					// Total minutes include the parent's own duration, e.g. 60 own plus 30 add-on
					// gives 90.
					duration += detail.getDuration();
					builder = builder.append("，服务时长：").append(duration).append("分钟");
					if(detail.getCdate() != null){
						// Elapsed time is truncated to whole minutes; with 90 minutes planned and
						// 100 elapsed, remainMinutes is -10 and the text ends with overtime of 10
						// minutes. Zero also counts as overtime.
						int totalMinutes = 
								(int)((System.currentTimeMillis() - detail.getCdate().getTime()) / 1000) / 60;
						int remainMinutes = duration - totalMinutes;
						return builder.append("，已上钟").append(totalMinutes).
								append("分钟").append(remainMinutes > 0 ? "，剩余" : "，已超时").
								append(Math.abs(remainMinutes)).append("分钟").toString();
					}
				}
			}
		}
		return builder.length() == 0 ? "空闲" : builder.toString();
	}
	
	
	/**
	 * Adds the one-based sequence tag and the suspended tag to the work info, e.g. seq 0, idle and
	 * leaved gives "空闲，序号1，停排".
	 */
	private String getEmployeeDescription(int seq, Employee model) {
		
		String listItem = getEmployeeWorkInfo(model.getId());
		if(listItem.contains("，序号")){
			// Renumbers an existing tag rather than adding a second one.
			listItem = listItem.replaceAll("，序号\\d+", MessageFormat.format("，序号{0}", seq + 1));
		}else{
			listItem = MessageFormat.format("{0}{1}", listItem,MessageFormat.format("，序号{0}", seq + 1));
		}
		// The suspended tag follows isLeaved in both directions: it is removed for active
		// employees and added for leaved ones.
		if(listItem.contains("，停排")){
			if(!model.isLeaved() ) {
				listItem = listItem.replaceAll("，停排", "");
			}
		} else {
			if(model.isLeaved()){
				listItem = MessageFormat.format("{0}{1}", listItem,"，停排");
			}
		}
		return listItem;
	}

	private boolean inOrderCreate;
	/**
	 * Ids already used in the order being created; those employees are moved to the end of the
	 * list rather than hidden.
	 */
	private Set<Integer> usedEmployeeIds;

	private boolean needEmpty;
	
	public WorkerStateListFragment(CommonListActivity act, 
			RefreshRequestHandler handler, boolean needQueryBack) {
		this(act, handler);
		this.operate = ActionOperate.SELECT;
		this.needQueryBack = needQueryBack;
	}
	
	public WorkerStateListFragment(CommonListActivity act, 
			RefreshRequestHandler handler, boolean needQueryBack, 
			boolean needEmpty) {
		this(act, handler);
		this.operate = ActionOperate.SELECT;
		this.needQueryBack = needQueryBack;
		this.needEmpty = needEmpty;
	}
	
	/**
	 * Matches by id, not by object identity, because store employees and queued employees are
	 * separate objects.
	 */
	private boolean isEmployeeInQueue(Employee employee) {
		for(Employee item: employees) {
			if(item.getId() == employee.getId())
				return true;
		}
		return false;
	}
	
	public WorkerStateListFragment(CommonListActivity act, 
			RefreshRequestHandler handler, 
			InfoOperate operate,boolean faster) {
		this(act, handler);
		this.infoOperate = operate;
		this.faster = faster;
	}
	
	/**
	 * Order-creation mode: enables the busy filter and puts used employees last.
	 */
	public WorkerStateListFragment(CommonListActivity act, 
			RefreshRequestHandler handler, 
			InfoOperate operate, boolean faster, 
			Set<Integer> employeeIds) {
		this(act, handler);
		this.infoOperate = operate;
		this.faster = faster;
		this.inOrderCreate = true;
		this.usedEmployeeIds = employeeIds;
	}
	
	@Override
	public void onCmdItemClicked(CmdListItem listItem) {
		int id = listItem.cmdStrId;
		switch (id) {
		case R.string.addemployee: {
			new MultipleSelEmployeeListFragment(mActivity, employees).enterSelEmployee(this);
			break;
		}
		case R.string.comfirmsubmit: {
			// A null handler makes submitQueue only go back after success, without resyncing.
			submitQueue(null);
			break;
		}
		}
	}

	@Override
	public void onDataItemClicked(ListItem obj) {
		if (!(obj instanceof Employee)) {
			return;
		}
		final Employee employee = (Employee) obj;
		if (operate == ActionOperate.MANAGER) {
			// Move options are computed once, when the submenu opens, from the position at that
			// moment.
			final boolean canMoveup = employees.indexOf(employee) > 0; 
			final boolean canMovedown = employees.indexOf(employee) < employees.size() - 1;
			mActivity.enter(new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					if (canMoveup) {
						listModel.add(new MmcListItem(R.string.moveup,
								mActivity.getString(R.string.moveup)));
					}
					if (canMovedown) {
						listModel.add(new MmcListItem(R.string.movedown,
								mActivity.getString(R.string.movedown)));
					}
					listModel.add(new MmcListItem(R.string.remove,
							mActivity.getString(R.string.remove)));
				}

				@Override
				public void onCmdItemClicked(CmdListItem listItem) {
					int id = listItem.cmdStrId;
					int index = employees.indexOf(employee);
					switch (id) {
					case R.string.moveup: {
						// Changes only the local list; nothing is sent until the confirm command
						// runs submitQueue.
						employees.remove(index);
						employees.add(index -1, employee);
						MMCUtil.syncForcePrompt("上移成功");
						break;
					}
					case R.string.movedown: {
						employees.remove(index);
						employees.add(index + 1, employee);
						MMCUtil.syncForcePrompt("下移成功");
						break;
					}
					case R.string.remove: {
						employees.remove(index);
						MMCUtil.syncForcePrompt("移除成功");
						break;
					}
					}
					mActivity.back();
				}
				
				@Override
				public String getPromptText() {
					return "员工操作界面";
				} 
			});
		}
		else if(operate == ActionOperate.SELECT){
			// Select mode hands the picked employee to the caller and does nothing else.
			if(handler != null){
				handler.onRefreshRequest(employee);
			}
		}
		else if(MemCache.getRole() != Role.EMPLOYEE){
			enterOperationMenu(employee, (o) -> {
				mActivity.back();
				refreshListView();
			});
		}
	}

	/**
	 * Opens a submenu for one queued employee; each move is submitted to the server at once.
	 */
	private void enterOperationMenu(final Employee employee, 
			final RefreshRequestHandler mHandler) {
		final boolean canMoveup = employees.indexOf(employee) > 0;
		final boolean canMovedown = employees.indexOf(employee) < 
				employees.size() - 1;
		final boolean isLeaved = employee.isLeaved();
		mActivity.enter(new CommonListFragment(mActivity, handler) {
			@Override
			public void fillListView(List<ListItem> listModel) {
				listModel.add(new MmcListItem(R.string.update_worker_count, 
						mActivity.getString(R.string.update_worker_count)));
				// Suspended employees cannot be moved up or down, but can still be placed after a
				// chosen employee.
				if(canMoveup && !isLeaved){
					listModel.add(new MmcListItem(R.string.move_top, mActivity));
					listModel.add(new MmcListItem(R.string.moveup, 
							mActivity.getString(R.string.moveup)));
				}
				if(canMovedown && !isLeaved) {
					listModel.add(new MmcListItem(R.string.movedown, 
							mActivity.getString(R.string.movedown)));	
					listModel.add(new MmcListItem(R.string.move_bottom,mActivity));
				}
				listModel.add(new MmcListItem(R.string.move_current, mActivity));
				if(employee.isLeaved()) {					
					listModel.add(new MmcListItem(R.string.worker_resume,
							mActivity.getString(R.string.worker_resume)));
				} else {
					listModel.add(new MmcListItem(R.string.worker_stop,
							mActivity.getString(R.string.worker_stop)));
				}
			}
			
			@Override 
			public void onCmdItemClicked(CmdListItem listItem) {
				int id = listItem.cmdStrId;
				// Resolved again at click time, because the list may have changed since the menu
				// opened.
				int index = employees.indexOf(employee);
				switch (id) {
				case R.string.moveup: {
					employees.remove(index);
					employees.add(index -1, employee);
					MMCUtil.syncForcePrompt("上移成功");
					submitQueue(mHandler);
					break;
				}
				case R.string.movedown: {
					employees.remove(index);
					employees.add(index + 1, employee);
					MMCUtil.syncForcePrompt("下移成功");
					submitQueue(mHandler);
					break;
				}
				case R.string.move_top: {
					employees.remove(index);
					employees.add(0, employee);
					MMCUtil.syncForcePrompt("移到最前成功");
					submitQueue(mHandler);
					break;
				}
				case R.string.move_bottom: {
					employees.remove(index);
					employees.add(employee);
					MMCUtil.syncForcePrompt("移到最后成功");
					submitQueue(mHandler);
					break;
				}
				case R.string.move_current: {
					// As on the queue tab: the employee goes directly below the one picked next.
					mActivity.enter(new CommonListFragment(mActivity) {
						@Override
						public void fillListView(List<ListItem> listModel) {
							for (Employee item : employees) {
								if (item != employee) {
									listModel.add(item);
								}
							}
						}

						@Override
						public void onDataItemClicked(ListItem item) {
							mActivity.back();
							// Removes first, then inserts after the picked item's new index, e.g.
							// [A,B,C,D], moving A after C: removal gives [B,C,D], C is at 1, and A
							// goes to 2, giving [B,C,A,D].
							employees.remove(employee);
							employees.add(employees.indexOf(item) + 1, employee);
							MMCUtil.syncForcePrompt("移动成功");
							submitQueue(mHandler);
						}

						@Override
						public String getPromptText() {
							return "员工选择界面";
						}
					});
					break;
				}
				case R.string.update_worker_count: {
					// Cashiers and other roles are checked against different permission keys;
					// without the permission the command does nothing.
					String permission = MemCache.getRole() == 
							Role.CASHIER ? "c_fr" : "m_fr";
					if(RolePermission.getInstance().
							isAuthorized(permission)) {						
						MmcInputDialog.openInput(this, "请输入员工轮钟圈数", 
								null, InputType.TYPE_CLASS_NUMBER, 
								MMCUtil.getNumberInputValidator(), 
								new InputDialog.IInputHandler() {
									@Override
									public void onInput(String text) {
										mActivity.back();
										// The input validator is expected to allow only numbers
										// here, since Integer.valueOf fails on other text.
										queueAdjust(employee, 
												Integer.valueOf(text));
									}
								});
					}
					break;
				}
				case R.string.worker_stop: {
					settingEmplyeeStates("设置为停排", employee, mHandler);
					break;
				}
				case R.string.worker_resume: {
					settingEmplyeeStates("设置为复排", employee, mHandler);
					break;
				}
				}
			}

			@Override
			public String getPromptText() {
				return "员工排钟操作界面";
			}
		});		
	}
	
	private void settingEmplyeeStates(final String prompts, 
			final Employee employee, 
			final RefreshRequestHandler mHandler) {
		// Sends the employee's leave state; on success it goes back and reloads the queue so the
		// suspended tag and move options change. Failure is silent.
		AsyncMemCacheUtils.submitEmployeeLeaveState(mActivity, employee,
				new AsyncMemCacheUtils.AsyncPostCallback() {
					@Override
					public void asyncSuccess(Object... object) {
						mActivity.back();
						syncEmployeeStates(true);
					}
					
					@Override
					public void asyncFailed(Object... object) {}
		});
	}

	private void syncEmployeeStates(boolean noSpeak) {
		AsyncMemCacheUtils.syncEmployeeState(mActivity, operate,
				new AsyncMemCacheUtils.AsyncPostCallback(){
			
			@Override
			public void asyncSuccess(Object... object) {
				// An empty result closes the screen instead of showing an empty queue.
				if(object == null || object.length == 0){
					mActivity.back();
					return;
				}
				for(Object obj : object){
					// A single Employee result goes to the handler only when it exists, the quick
					// mode is off, the info operation is not UPDATE and needQueryBack is set;
					// without a handler it is ignored.
					if(obj instanceof Employee && handler != null){
						if(!faster && 
								infoOperate != InfoOperate.UPDATE && 
								needQueryBack)
							handler.onRefreshRequest(obj);
					}
					else if(obj instanceof Employee[]){
						Employee[] employeeArr = (Employee[]) obj;
						// An array or a list result replaces the whole queue, dropping any unsent
						// local reordering.
						employees = new ArrayList<Employee>(
								Arrays.asList(employeeArr));
					}
					else if(obj instanceof List<?>){
						employees = MMCUtil.parseListObject(obj, Employee.class);
					}
				}
				
				refreshListView();
			}

			@Override
			public void asyncFailed(Object... object) {
				mActivity.back();
			}
		});
	}
	
	/**
	 * Sends the ids in the current list order as the new queue.
	 */
	private void submitQueue(final RefreshRequestHandler mHandler) {
		List<Integer> employeeIds = new ArrayList<Integer>();
		for (Employee employee : employees) {
			employeeIds.add(employee.getId());
		}
		AsyncMemCacheUtils.submitEmployeeStateQueue(mActivity, employeeIds, new 
				AsyncMemCacheUtils.AsyncPostCallback() {

					@Override
					public void asyncSuccess(Object... object) {
						// With a handler, it goes back and resyncs the queue from the server;
						// without one, it only goes back.
						if(mHandler != null)
						{
							mActivity.back();	
							syncEmployeeStates(true);
						}
						else{
							mActivity.back();
						}
					}

					@Override
					public void asyncFailed(Object... object) {
					}
				});
	}

	private void queueAdjust(final Employee employee, 
			final int turncount) {
		// Submits the new round count; on success it rebuilds the employee's label locally instead
		// of resyncing.
		AsyncMemCacheUtils.submitEmployeeTurnCount(mActivity, employee, turncount,
				new AsyncMemCacheUtils.AsyncPostCallback() {

					@Override
					public void asyncSuccess(Object... object) {
						HomeActivity.notifyEmployeeChange();
						MMCUtil.syncForcePrompt("调整成功");
						StringBuilder builder = new StringBuilder();
						String sn = employee.getSn();
						if(!Fusion.isEmpty(sn)){
							builder.append(sn).append("号");
						}
						builder.append(employee.getName());
						// The label shows rounds only when the count is positive, e.g. sn "5",
						// name X, 3 gives "5号X，3轮"; 0 gives "5号X".
						if(turncount > 0){
							builder.append("，").append(turncount).append("轮");
						}
						employee.setItem(builder.toString());
						employee.setSpeakString(null);
						refreshModel();
					}

					@Override
					public void asyncFailed(Object... object) {
					}
				});
	}

	@Override
	public String getPromptText() {
		// The prompt text follows the mode: manager, select, or the status view used by all other
		// modes.
		if(operate == ActionOperate.MANAGER){
			return "排钟顺序临时调整界面";
		}
		else if(operate == ActionOperate.SELECT){
			return "员工选择界面";
		}
		return "员工状态列表界面";
	}
}
