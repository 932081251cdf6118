/*
 * Lets the user add extra sessions to the service rows of a work order and save the result to the
 * server. Clicking a base row either asks for a count (modify mode) or opens
 * WorkOrderAddSpecialClockFragment to pick a service and count. addClock and doAddDetail rewrite
 * the local detail list, appending ADD rows linked to a base row through detailId, and
 * doUpdateWorkOrder then sends the whole order. lastSaved holds the last accepted details, so a
 * rejected update rolls the local list back, while an accepted one is passed to the refresh
 * handler.
 */
package com.dm.mmc.work;

import android.text.InputType;

import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.entity.WorkOrder;
import com.dm.mms.entity.WorkOrderDetail;
import com.dm.mms.enumerate.AssignType;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.WorkOrderModel;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAddClockFragment extends CommonListFragment {
	/**
	 * When true, only base rows that already have an add-on row are listed, and the chosen count
	 * replaces the existing add-on count instead of adding to it.
	 */
	private final boolean modify;
	private final WorkOrder order;
	private final WorkOrderModel apiInstance;
	/**
	 * Id of the last clicked base row; while it is still 0, addClock applies the count to every
	 * eligible base row.
	 */
	private int currentDetailId = 0;
	// The order as last accepted by the server, used to drop edits that the server rejects.
	private WorkOrder lastSaved;
	public WorkOrderAddClockFragment(CommonListActivity activity, boolean modify, WorkOrder order,
			RefreshRequestHandler handler) {
		super(activity, handler);

		this.modify = modify;
		this.order = MMCUtil.copyObject(order, WorkOrder.class);
		this.lastSaved = MMCUtil.copyObject(order, WorkOrder.class);
		this.apiInstance = ApiModel.Builder.getInstance(WorkOrderModel.class).context(activity).progress(true).get();
	}

	@Override
	public void fillListView(List<ListItem> mItemList) {
		for (WorkOrderDetail detail : order.getOrderDetail()) {
			// Skips rows without a service, goods rows (goodId > 0) and add-on rows, which point
			// at their base row through detailId > 0.
			if (detail.getService() == null || detail.getGoodId() > 0 || detail.getDetailId() > 0)
				continue;
			if (!modify || detailHasAddClock(detail.getId())) {
				mItemList.add(detail);
			}
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if(!(item instanceof WorkOrderDetail))
			return;

		WorkOrderDetail detail = (WorkOrderDetail) item;
		this.currentDetailId = detail.getId();
		if(this.modify) {
			this.inputAddCount();
			return;
		}

		mActivity.enter(new WorkOrderAddSpecialClockFragment(mActivity, (service, count) -> {
			mActivity.back();
			// For the same service the count is merged into the add-on row linked to this base
			// row; another service becomes a separate ADD row with no link (detailId 0), whose
			// duration is that service's duration times the count, e.g. 45 × 1.5 = 67.5, truncated
			// to 67.
			if(service.getId() == detail.getService().getId()) {
				this.addClock(count);
			} else {
				WorkOrderDetail copy = MMCUtil.copyObject(detail, WorkOrderDetail.class);
				copy.setId(0);
				copy.setDetailId(0);
				copy.setServiceCount(count);
				copy.setAssignType(AssignType.ADD);
				copy.setService(service);
				copy.setDuration((int) (service.getDuration() * count));
				order.getOrderDetail().add(copy);
				this.doUpdateWorkOrder();
			}
		}, detail.getService()));
	}

	private boolean detailHasAddClock(int detailId) {
		for (WorkOrderDetail detail : order.getOrderDetail()) {
			if (detail.getDetailId() == detailId)
				return true;
		}
		return false;
	}

	public void inputAddCount() {
		this.inputAddCount(mActivity);
	}

	public void inputAddCount(CommonListActivity mActivity) {

		InputDialog.IInputHandler inputHandler = (text) -> {
			// An empty entry reopens the selector rather than being parsed.
			if (text.isEmpty()) {
				this.inputAddCount();
				return;
			}

			float count = Float.parseFloat(text);
			this.addClock(count);
		};

		// Choices are 0 and then 0.5 through 5.0 in steps of 0.5; picking 0 opens a free numeric
		// entry dialog instead.
		List<Object> tempClocks = new ArrayList<>();
		tempClocks.add(0F);
		for (int i = 1; i <= 10; i++) {
			tempClocks.add(0.5F * i);
		}

		DataSelector.enter(mActivity, tempClocks, (object) -> {
			mActivity.back();

			if (!(object instanceof Float))
				return;
			float count = (float) object;
			if (count == 0) {
				MmcInputDialog.openInput(this, "请输入加钟次数", "1", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
						MmcInputDialog.DefaultValidator, inputHandler);
			} else {
				inputHandler.onInput(String.valueOf(count));
			}

		}, (object) -> {
			float count = (float) object;
			if (count == 0)
				return "输入加钟次数";
			else
				return MMCUtil.getFloatToStr(count) + "次";
		});

	}

	public void addClock(float count) {

		if (currentDetailId > 0) {
			this.doAddDetail(currentDetailId, count);
		} else {
			// Ids are gathered first because doAddDetail removes and appends rows in the same
			// list.
			List<Integer> dList = new ArrayList<>();
			for (WorkOrderDetail detail : order.getOrderDetail()) {
				if (detail.getService() == null || detail.getGoodId() > 0 || detail.getDetailId() > 0)
					continue;
				dList.add(detail.getId());
			}
			for (int id : dList) {
				this.doAddDetail(id, count);
			}

		}

		this.doUpdateWorkOrder();
	}

	public void doAddDetail(int detailId, float count) {

		WorkOrderDetail newDetail = null;
		float avgDuration = 0;

		// Removes every existing add-on row of detailId and clones the base row as the new add-on,
		// with id 0, ADD type and cleared dates.
		for (int i = 0; i < order.getOrderDetail().size(); i++) {
			WorkOrderDetail detail2 = order.getOrderDetail().get(i);
			if (detail2.getDetailId() == detailId) {
				order.getOrderDetail().remove(i);
				// Steps back so the row that shifted into index i is not skipped.
				--i;
				// Outside modify mode the old add-on count is kept and added to, e.g. 1 existing +
				// 0.5 chosen = 1.5; in modify mode the chosen count replaces it.
				if (!modify) {
					count += detail2.getServiceCount();
				}
			} else if (detail2.getId() == detailId) {
				newDetail = MMCUtil.copyObject(detail2, WorkOrderDetail.class);
				newDetail.setId(0);
				newDetail.setAssignType(AssignType.ADD);
				newDetail.setDetailId(detailId);
				newDetail.setCdate(null);
				newDetail.setFdate(null);
				// Per-unit duration of the base row, e.g. 60 over a service count of 1 gives 60,
				// so a count of 1.5 yields an add-on duration of 90.
				avgDuration = detail2.getDuration() / detail2.getServiceCount();
			}
		}
		// A count of 0, or no matching base row, leaves the old add-on removed and nothing
		// appended.
		if (newDetail != null && count > 0) {
			newDetail.setDuration((int) (avgDuration * count));
			newDetail.setServiceCount(count);
			order.getOrderDetail().add(newDetail);
		}
	}

	public void doUpdateWorkOrder() {
		apiInstance.update(order, new DefaultApiCallback<DataResponse<WorkOrder>>() {
			@Override
			public void syncSuccess(DataResponse<WorkOrder> response) {

				if (response.getCode() == IResponseCode.RC_OK) {
					// The accepted state becomes the rollback point for later rejected updates.
					lastSaved = MMCUtil.copyObject(order, WorkOrder.class);
				} else {
					// On a rejected update the local detail list is reset to the details of
					// lastSaved, discarding the edits just sent.
					order.getOrderDetail().clear();
					order.getOrderDetail().addAll(MMCUtil.copyObject(lastSaved, WorkOrder.class).getOrderDetail());
				}
				// The server's result message is shown; only for an accepted update, once the
				// dialog is confirmed, does the handler receive the returned order.
				ConfirmDialog.open(mActivity, response.getResult(),"", (object) -> {
					if (response.getCode() == IResponseCode.RC_OK) {
						handler.onRefreshRequest(response.getObject());
					}
				});

			}
		});
	}

	@Override
	public String getPromptText() {
		return "工单加钟界面";
	}
}
