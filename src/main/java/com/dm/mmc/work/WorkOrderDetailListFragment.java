/*
 * Shows and edits the service and goods lines of a work order, in one of five modes chosen at
 * construction: create, update, start service, end service or read-only check. The editable list
 * orderDetails is the single source: resetDetailItems turns it into rows, fillListView builds the
 * screen from those rows and the store options, and item and command clicks change the list before
 * calling refreshListView. Create and update post the whole order, while start and end post a
 * single line through the static workOrderAssignOff. The settled dialogs hand the server's order
 * back through the handler or merge it into the caller's order.
 */
package com.dm.mmc.work;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.CommonInfoListFragment;
import com.dm.mmc.CommonOperateListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.UseInstructionsListFragment;
import com.dm.mmc.WorkTokenStateListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.work.WorkOrderListFragment.WorkOrderOperate;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.entity.WorkToken;
import com.dm.mms.enumerate.AssignType;
import com.dm.mms.enumerate.Option;
import com.dm.ui.activity.HomeActivity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class WorkOrderDetailListFragment extends CommonInfoListFragment {

	/**
	 * Display rows built from orderDetails, one for each line that is not an attached ADD line;
	 * rebuilt by resetDetailItems.
	 */
	private final List<OrderDetailItem> detailItemList;
	/**
	 * Working copy of the order lines; every add, delete and replace made on this screen goes
	 * here, and it is what gets posted.
	 */
	private final List<WorkOrderDetail> orderDetails;
	private boolean useRoom;
	private WorkToken workToken = null;
	private String remark = null;
	private final WorkOrder workOrder;
	private final WorkOrderOperate operate;
	/**
	 * Value handed back by the line-edit screen; sent as the cancel header on update only when it
	 * is no longer -1.
	 */
	private int cancel = -1;

	@Override
	public String getPromptText() {
		if (operate == WorkOrderOperate.UPDATE)
			return "工单修改界面";
		else if (operate == WorkOrderOperate.CREATE)
			return "开单界面";
		else if (operate == WorkOrderOperate.ASSIGN)
			return "上钟服务项目选择界面";
		else if (operate == WorkOrderOperate.OFF)
			return "下钟服务项目选择界面";
		else if (operate == WorkOrderOperate.CHECK) {
			return "工单查看界面";
		} else
			return null;
	}

	public WorkOrderDetailListFragment(CommonListActivity activity,
			RefreshRequestHandler handler) {
		super(activity, handler);
		operate = WorkOrderOperate.CREATE;
		// A new order starts with no lines, so the first refresh shows only the command rows.
		orderDetails = new ArrayList<>();
		workOrder = new WorkOrder();
		detailItemList = new ArrayList<>();
		resetDetailItems();
	}
	
	public WorkOrderDetailListFragment(CommonListActivity activity,
			WorkOrder workOrder, RefreshRequestHandler handler,
			WorkOrderOperate workOrderOperate) {
		super(activity, handler);
		operate = workOrderOperate;
		this.workOrder = workOrder;
		// The lines go through a JSON round trip, which builds new objects, so edits here do not
		// touch the lines held by the passed workOrder until update succeeds.
		orderDetails = JSON.parseObject(
				JSON.toJSONString(workOrder.getOrderDetail(), false),
				new TypeReference<List<WorkOrderDetail>>() {
				});
		// 以为再次修改，所以需要获取原来的备注信息
		remark = workOrder.getRemark();

		detailItemList = new ArrayList<>();
		resetDetailItems();
	}

	private void resetDetailItems() {

		detailItemList.clear();
		if (Fusion.isEmpty(orderDetails)) {
			return;
		}
		
		for (WorkOrderDetail detail : orderDetails) {
			if (detail.getAssignType() == AssignType.ADD
					&& detail.getDetailId() > 0) {
				continue;//不展示钟，点钟和附加项目又ID的就不展示
			}
			
			OrderDetailItem item = new OrderDetailItem(detail);
			
			// Scans the whole list for each kept line, so the cost grows with the square of the
			// line count.
			for(WorkOrderDetail d: orderDetails) {
				if(d.getAssignType() == AssignType.ADD
						&& d.getDetailId() == detail.getId()) {
					item.addClock(d);
				}
			}
			
			detailItemList.add(item);
		}
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// Read on every fill, so changing the store's room option takes effect at the next refresh
		// and is passed to the line-edit screens.
		useRoom = Boolean.parseBoolean(PreferenceCache
				.getStoreOption(Option.ENABLE_ROOM));

		final boolean enableToken = Boolean.parseBoolean(PreferenceCache
				.getStoreOption(Option.ENABLE_TOKEN));
		
		// The token row is only offered when creating; in update mode the token already stored on
		// the order is kept.
		if (operate == WorkOrderOperate.CREATE && enableToken) {
			listModel.add(new MmcListItem(R.string.worktoken,
					mActivity.getString(R.string.worktoken), 
					workToken == null? null : workToken.getName()));
		}

		// 上钟和下钟
		if (operate == WorkOrderOperate.ASSIGN
				|| operate == WorkOrderOperate.OFF) {
			
			for (OrderDetailItem item : detailItemList) {
				
				// Goods lines and lines without a service cannot be started or ended, so they are
				// left out of both modes.
				if(item.detail.getService() == null ||item.detail.getGoodId() > 0) {//商品不能上钟或下钟
					continue;
				}
				
				WorkOrderDetail detail = item.getDetail();

				// Start mode lists lines that have not started (no cdate); end mode lists lines
				// that have started but not finished (cdate set, fdate empty).
				if (operate == WorkOrderOperate.ASSIGN && detail.getCdate() == null) {
					listModel.add(item);
				} 
				else if (operate == WorkOrderOperate.OFF
						&& detail.getCdate() != null && detail.getFdate() == null) {
					listModel.add(item);
				}
			}
			// With exactly one candidate the confirm opens at once, in single-line mode. With
			// none, the screen closes itself after 200 ms.
			if (listModel.size() == 1) {
				assignOffConfirm(((OrderDetailItem)listModel.get(0)).getDetail(), true);				
			} else if (listModel.size() == 0) {
				new Handler().postDelayed(() -> mActivity.back(), 200);
			}
			
		} else {
			// Other modes rebuild the rows first so that lines added or removed since the last
			// fill show up.
			resetDetailItems();
			listModel.addAll(detailItemList);
		}
		
		if (operate == WorkOrderOperate.UPDATE
				|| operate == WorkOrderOperate.CREATE) {

			listModel.add(new MmcListItem(R.string.addservice,
					mActivity.getString(R.string.addservice)));
			
			// The goods command appears only when the store option is on and the current store has
			// supply goods.
			if(Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.ORDER_CHECKOUT_WITH_GOODS))
					&& !Fusion.isEmpty(PreferenceCache.getSupplyGoodByStoreId(AsyncMemCacheUtils.getCurrentStore().getId()))) {
				listModel.add(new MmcListItem(R.string.add_commodity, mActivity));
			}
			
			listModel.add(new MmcListItem(R.string.remark, mActivity
					.getString(R.string.remark), this.remark));
		}

		if (operate == WorkOrderOperate.CREATE) {
			listModel.add(new MmcListItem(R.string.confirmopenworkorder,
					mActivity.getString(R.string.confirmopenworkorder)));
			
			// Runs only once per fragment, so a new order opens the add-service flow on first
			// display but not on later refreshes.
			firstEnterSelService();

			UseInstructionsListFragment.getInstance(mActivity)
					.addHelpItem(listModel);
		} else if (operate == WorkOrderOperate.UPDATE) {
			listModel.add(new MmcListItem(R.string.confirmupdate,
					mActivity.getString(R.string.confirmupdate)));
		}
	}
	
	private boolean isFirstEnter = true;
	
	private void firstEnterSelService() {
		if(isFirstEnter) {
			isFirstEnter = false;
			
			// The 200 ms delay lets the first fill finish before the add-service flow starts.
			firstEnterHandler.sendEmptyMessageDelayed(0, 200);
		}
	}
	
	/**
	 * Bound to the main looper, so addService runs on the UI thread whichever thread sent the
	 * message.
	 */
	private final Handler firstEnterHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			addService();
		};
	};

	@Override
	public void onDataItemClicked(ListItem model) {

		// Check mode is read-only, so clicks on rows do nothing.
		if (operate == WorkOrderOperate.CHECK) {
			return;
		}

		if (!(model instanceof OrderDetailItem)) {
			return;
		}

		final WorkOrderDetail detail = ((OrderDetailItem)model).getDetail();
		if (operate == WorkOrderOperate.UPDATE
				|| operate == WorkOrderOperate.CREATE) {
			// The operation menu hands back an InfoOperate. Inside this lambda, operate is that
			// local value and not the fragment's mode, and that value is what the line screens
			// receive.
			RefreshRequestHandler handler = object -> {
                mActivity.back();
                InfoOperate operate = (InfoOperate) object;
                if (operate == InfoOperate.DELETE) {
                    ConfirmDialog.open(
                            mActivity,
                            "确定要删除该项服务项目吗？",
                            result -> {
                                if (result) {
                                    setChanged(true);
                                    MMCUtil.syncForcePrompt("删除成功");
                                    // Only the clicked line is removed; refreshListView then
                                    // rebuilds the rows from the shorter list.
                                    orderDetails.remove(detail);
                                    refreshListView();
                                }
                            });

                } else {
                	// Service lines and goods lines open different edit screens; a line with a
                	// goodId other than 0 counts as goods.
                	if(detail.getService() != null && detail.getGoodId() == 0) {
                		mActivity.enter(new WorkOrderDetailInfoListFragment(mActivity, detail, value -> {
                            setChanged(true);
                            // The edit screen returns an Integer, which is kept so it can go out
                            // with the next update.
                            cancel = (Integer) value;
                            mActivity.back();
                        }, operate, useRoom));
                	} else {
                		mActivity.enter(new WorkOrderGoodDetailInfoListFragment(mActivity, 
                				detail, operate, (object1) -> {
									if(object1 instanceof WorkOrderDetail) {
										setChanged(true);
										WorkOrderDetail ret = (WorkOrderDetail)object1;
										int size = orderDetails.size();
										// The match is by object identity, and the returned line
										// goes back into the same index, so the rest of the list
										// keeps its order.
										for(int i = 0; i < size; i++ ) {
											// Replaces this same detail object in place,
											// so the list order is kept.
											if(detail == orderDetails.get(i)) {
												orderDetails.remove(i);
												orderDetails.add(i, ret);
												break;
											}
										}
										mActivity.back();
									}
						}));
                	}
                }
            };
			mActivity.enter(new CommonOperateListFragment(mActivity, "服务项目操作界面",
					handler) {
				@Override
				public void fillListView(List<ListItem> listModel) {
					// When updating an order that has exactly one line, only the check and update
					// commands are offered instead of the default menu.
					if (WorkOrderDetailListFragment.this.operate == WorkOrderOperate.UPDATE
							&& WorkOrderDetailListFragment.this.orderDetails.size() == 1) {
						listModel.add(new CmdListItem(R.string.check, mActivity
								.getString(R.string.check)));
						listModel.add(new CmdListItem(R.string.update, mActivity
								.getString(R.string.update)));
					} else {
						super.fillListView(listModel);
					}
				}
			});
		} else if (operate == WorkOrderOperate.ASSIGN
				|| operate == WorkOrderOperate.OFF) {
			assignOffConfirm(detail, false);
		}
	}

	/**
	 * Builds the confirm text from the service and employee names, so both must be set on the
	 * line. In single-line mode the text is also spoken with swipe directions, and the screen
	 * closes after the dialog whatever the answer.
	 */
	private void assignOffConfirm(final WorkOrderDetail orderDetail, final boolean onlyOneService) {

		String warnStr = MessageFormat.format("确定要让 {0} {1} {2}吗？",
				orderDetail.getService().getName(), orderDetail
						.getEmployee().getName(),
				(operate == WorkOrderOperate.ASSIGN ? "上钟" : "下钟"));
		if (onlyOneService) {
			MMCUtil.syncForcePrompt(warnStr + "右滑确定，左滑取消");
		}
		ConfirmDialog.open(mActivity, warnStr, result -> {
                if (result) {
                    // onlyOneService is passed on as fromCreateOrder, so a single-line confirm
                    // refreshes in place instead of going back inside the request.
                    workOrderAssignOff(this, workOrder, orderDetail, onlyOneService);
                }
                if (onlyOneService) {
                    mActivity.back();
                }
            });
	}

	private void addService() {
		
		// Employees already on the order are collected and passed on to the add screen.
		Set<Integer> selectedEmployeeIds = new HashSet<Integer>();

		if (!Fusion.isEmpty(orderDetails)) {
			for (WorkOrderDetail detail : orderDetails) {
				if(detail.getEmployee() != null) {
					selectedEmployeeIds.add(detail.getEmployee().getId());
				}
			}
		}

		boolean enableFastAddService = PreferenceCache
				.isEnableFastAddService(mActivity);

		WorkOrderDetailInfoListFragment fragment = new WorkOrderDetailInfoListFragment(
				mActivity, object -> {

                    setChanged(true);
                    // The callback may return several lines. They are appended in order and marked
                    // as changed, and the cue tone only plays for users for whom isDMUser is
                    // false.
                    List<WorkOrderDetail> details = MMCUtil.parseListObject(
                            object, WorkOrderDetail.class);
                    orderDetails.addAll(details);

                    MMCUtil.syncForcePrompt("服务项目添加成功");
                    
                    if(!MMCUtil.isDMUser()) {
                    	MMCUtil.cueTone(mActivity);
                    }

                    refreshListView();
                }, useRoom,
				true, enableFastAddService, selectedEmployeeIds);

		// With fast add on, the add screen is opened. Otherwise setService is called on it
		// directly without showing it.
		if (enableFastAddService) {
			mActivity.enter(fragment);
		} else {
			fragment.setService();
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem model) {

		switch (model.cmdStrId) {
		case R.string.addservice: {
			addService();
		}
			break;
		case R.string.add_commodity: {
				mActivity.enter(new WorkOrderGoodDetailInfoListFragment(mActivity, 
							null, InfoOperate.ADD, (object) -> {
								if(object instanceof WorkOrderDetail) {
										setChanged(true);
										orderDetails.add((WorkOrderDetail)object);
										MMCUtil.syncForcePrompt("商品添加成功");
			                            
			                            if(!MMCUtil.isDMUser()) {
			                            	MMCUtil.cueTone(mActivity);
			                            }
										
										mActivity.back();
										
										refreshListView();
								}
					}));
				}
			break;
		case R.string.remark: {
			MmcInputDialog.openInput(this, "请输入备注", remark, InputType.TYPE_CLASS_TEXT, null,
					str -> {
                        setChanged(true);
                        // The new text is stored on the row, the field and the order, so it shows
                        // now and is also in the JSON copy made by updateWorkOrder.
                        model.cmdDes = str;
                        remark = str;
                        workOrder.setRemark(str);
                        refreshModel();
                        MMCUtil.syncPrompt(model.getCommonSpeakString(mActivity));
                    });
		}
			break;
		case R.string.worktoken: {
			mActivity.enter(new WorkTokenStateListFragment(mActivity, object -> {
                        // The chosen token is only kept; it is read when the order is created.
                        workToken = (WorkToken) object;
                        mActivity.back();
            }));
		}
			break;
		case R.string.confirmopenworkorder: {
			// Creating or updating an order with no lines is refused with a spoken prompt, and no
			// request is sent.
			if (Fusion.isEmpty(orderDetails)) {
				MMCUtil.syncForcePrompt("您还没有添加任何服务项目，请添加服务项目");
				return;
			}
			openWorkOrder();
		}
			break;
		case R.string.confirmupdate: {
			if (Fusion.isEmpty(orderDetails)) {
				MMCUtil.syncForcePrompt("您还没有添加任何服务项目，请添加服务项目");
				return;
			}
			// If nothing changed, no request is sent; success is still spoken and the screen
			// closes.
			if (changed) {
				updateWorkOrder();
			} else {
				MMCUtil.syncForcePrompt("修改成功");
				mActivity.back();
			}
		}
			break;
		default: {
			UseInstructionsListFragment
					.getInstance(mActivity)
					.helpItemOnClick(mActivity, model.cmdStrId,
							"H_OPENWORKORDER");
		}
			break;
		}
	}

	private void openWorkOrder() {

		{
			// A fresh order is built here and shadows the field, so only token, remark and lines
			// are sent, and the field order stays untouched.
			WorkOrder workOrder = new WorkOrder();
			workOrder.setToken(workToken);
			workOrder.setRemark(remark);
			workOrder.setOrderDetail(orderDetails);

			MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null,
					"开单");
			request.setHeader("workorder", workOrder.toJSONString());
			// The knPhone header is added only when getMiniProgram returns 1.
			if(MemCache.getMiniProgram() == 1) {
				request.setHeader("knPhone", "1");
			}

			request.request(MMCUtil.getUrl("api/order/create.do"),
					new AsyncPostDialog.IAsyncPostTask() {

						DataResponse<WorkOrder> response = null;

						@Override
						public boolean onSuccess() {
							HomeActivity.notifyEmployeeChange();

							// Server ids are copied back by position: the i-th returned line's id
							// goes to the i-th local line, so the response must keep the request's
							// order.
							WorkOrder o = response.getObject();
							workOrder.setId(o.getId());
							List<WorkOrderDetail> detilos = o
									.getOrderDetail();

							for (int i = 0; i < detilos.size(); i++) {
								orderDetails.get(i).setId(
										detilos.get(i).getId());
							}
							// The caller gets the locally built order, now holding the server's
							// order id and line ids.
							handler.onRefreshRequest(workOrder);
							HomeActivity.notifyOrderChange();
							return true;
						}

						@Override
						public boolean onFail() {
							// A server message is spoken and true is returned; without one, false
							// is returned and the dialog's own handling applies.
							if (response != null
									&& response.getResult() != null) {
								MMCUtil.syncForcePrompt(response
										.getResult());
								return true;
							}
							return false;
						}

						@SuppressWarnings("unchecked")
						@Override
						public int handleResponse(String responseStr) {
							try {
								com.elvator.support.Log.d("-----------create response:"
										+ responseStr);
								response = JSON
										.parseObject(
												responseStr,
												new TypeReference<DataResponse<WorkOrder>>() {
												});
								if (response != null) {
									return response.getCode();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							return AsyncPostDialog.HANDLE_EXCEPTION;
						}
					});
		}
	}

	private void updateWorkOrder() {
		// 用fastjson复制一份工单
		WorkOrder o = JSON.parseObject(
				JSON.toJSONString(workOrder, false), WorkOrder.class);
		// 保存详细的orderdetails
		o.setOrderDetail(orderDetails);
		MmcAsyncPostDialog request = new MmcAsyncPostDialog(mActivity, null,
				"修改工单");
		request.setHeader("id", String.valueOf(o.getId()));
		request.setHeader("workorder", o.toJSONString());
		if (cancel != -1) {
			request.setHeader("cancel", String.valueOf(cancel));
		}
		if(MemCache.getMiniProgram() == 1) {
			request.setHeader("knPhone", "1");
		}

		request.request(MMCUtil.getUrl("api/order/update.do"),
				new AsyncPostDialog.IAsyncPostTask() {
					DataResponse<WorkOrder> response = null;

					@Override
					public boolean onSuccess() {
						HomeActivity.notifyEmployeeChange();
						MMCUtil.syncForcePrompt("修改成功");
						// On success the caller gets the server's version of the order, not the
						// local copy.
						WorkOrder o = response.getObject();
						handler.onRefreshRequest(o);
						HomeActivity.notifyOrderChange();
						return true;
					}

					@Override
					public boolean onFail() {
						if (response != null
								&& response.getResult() != null) {
							MMCUtil.syncForcePrompt(response.getResult());
							return true;
						}
						return false;
					}

					@SuppressWarnings("unchecked")
					@Override
					public int handleResponse(String responseStr) {
						try {
							com.elvator.support.Log.d("update worktoken response:" + responseStr);
							response = JSON
									.parseObject(
											responseStr,
											new TypeReference<DataResponse<WorkOrder>>() {
											});
							if (response != null) {
								return response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}

	/**
	 * Static, so other list screens can start or end a line. A line with no cdate is started and
	 * sends the employee id; a line with a cdate is ended.
	 */
	public static void workOrderAssignOff(final CommonListFragment commonListFragment, 
			final WorkOrder workOrder, final WorkOrderDetail workOrderDetail, final boolean fromCreateOrder) {
		final CommonListActivity mActivity = commonListFragment.getActivity();
		MmcAsyncPostDialog request = new MmcAsyncPostDialog(
				mActivity, null, null);
		String url = null;
		final String warnStr;
		if (workOrderDetail.getCdate() == null) {
			request.setHeader("detailid",
					String.valueOf(workOrderDetail.getId()));
			request.setHeader("id", String.valueOf(workOrder.getId()));
			request.setHeader("employeeid",
					String.valueOf(workOrderDetail.getEmployee().getId()));
			url = "api/order/assign.do";
			warnStr = "上钟";
		} else {
			request.setHeader("id", String.valueOf(workOrder.getId()));
			request.setHeader("detailid",
					String.valueOf(workOrderDetail.getId()));
			url = "api/order/off.do";
			warnStr = "下钟";
		}

		// The same start or end word serves as the dialog content and as the success prompt.
		request.setContent(warnStr);
		
		request.request(MMCUtil.getUrl(url),
				new AsyncPostDialog.IAsyncPostTask() {
					DataResponse<WorkOrder> response = null;

					@Override
					public boolean onSuccess() {
						HomeActivity.notifyEmployeeChange();
						MMCUtil.syncForcePrompt(warnStr + "成功");
						WorkOrder o = response.getObject();
						// The result is merged into the caller's order in place: the order's text
						// fields, then only the line with the same id. Its item, description and
						// start and end dates are copied from the server.
						workOrder.setItem(o.getItem());
						workOrder.setDescription(o.getDescription());
						workOrder.setSpeakString(o.getSpeakString());
						for(WorkOrderDetail detail: o.getOrderDetail()) {
							if(detail.getId() != workOrderDetail.getId()) {
								continue;
							}
							// Assumes the caller's order holds a line with that id, since the
							// result is used at once.
							WorkOrderDetail d = workOrder.getDetail(detail.getId());
							d.setItem(detail.getItem());
							d.setDescription(detail.getDescription());
							d.setCdate(detail.getCdate());
							d.setFdate(detail.getFdate());
							break;
						}
						// A normal call closes the screen. A single-line call only refreshes the
						// screen's model, because the confirm callback already goes back.
						if (!fromCreateOrder) {
							mActivity.back();
						} else {
							commonListFragment.refreshModel();
						}
						HomeActivity.notifyOrderChange();
						return true;
					}

					@Override
					public boolean onFail() {
						if (response != null
								&& response.getResult() != null) {
							MMCUtil.syncForcePrompt(response.getResult());
							return true;
						}
						return false;
					}

					@SuppressWarnings("unchecked")
					@Override
					public int handleResponse(String responseStr) {
						try {
							com.elvator.support.Log.d("------assign response:"
									+ responseStr);
							response = JSON
									.parseObject(
											responseStr,
											new TypeReference<DataResponse<WorkOrder>>() {
											});
							if (response != null) {
								return response.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}

	/**
	 * One row for a main line, with the ADD lines attached to it by resetDetailItems.
	 */
	static class OrderDetailItem extends ListItem {
		private final WorkOrderDetail detail;
		private final List<WorkOrderDetail> addClockDetails;
		
		OrderDetailItem(WorkOrderDetail detail) {
			super();
			this.detail = detail;
			this.addClockDetails = new ArrayList<>();
		}
		
		public void addClock(WorkOrderDetail detail) {
			this.addClockDetails.add(detail);
		}
		
		public WorkOrderDetail getDetail() {
			return detail;
		}

		/**
		 * Adds the serviceCount of every attached ADD line. Example: counts 1 and 0.5 give 1.5,
		 * which is appended through MMCUtil.getFloatToStr. A total of 0 leaves the line's text
		 * alone.
		 */
		@Override
		protected String getItem() {
			float clockCount = 0;
			if(!Fusion.isEmpty(addClockDetails)) {
				for(WorkOrderDetail detail: addClockDetails) {
					clockCount += detail.getServiceCount();
				}
			}
			return detail.getItem() 
				    + (clockCount > 0.0f ? String.format(Locale.CHINA, "，加钟%s次",  MMCUtil.getFloatToStr(clockCount)) : "");
		}

		@Override
		protected String getDescription() {
			return detail.getDescription();
		}
	}
}
