/*
 * Lets the user rework the services of a settled consume that came from a mini-program order, then
 * submit them or ask for deletion. The order's package is expanded into one MpServiceBind per
 * service per ordered copy. Tapping a bind opens an employee picker and then an assign-type
 * picker, whose result is written back onto that bind. Confirm checks that every bind has an
 * employee, then rebuilds the consume's details and posts the whole consume. Delete only hands the
 * entered reason to the parent handler.
 */
package com.dm.mmc.wxmp;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.EmployeeManagerListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mms.entity.Consume;
import com.dm.mms.entity.ConsumeDetail;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpServiceBind;
import com.dm.mms.entity.ServicePackage;
import com.dm.mms.enumerate.AssignType;

import java.util.ArrayList;
import java.util.List;

public class OrderConsumeUpdateListFragment extends CommonListFragment {
	private final Consume consume; 					//结算记录
	private String remark;							//备注信息
	
	/**
	 * Built once, on the first fillListView, and reused on each refresh, so the employee and
	 * assign-type choices already made survive list redraws; submitUpdate turns each entry into
	 * one ConsumeDetail.
	 */
	private List<MpServiceBind> bindList;
	
	/**
	 * Holds the employee chosen in setEmployee until the assign-type callback copies it onto the
	 * matching bind.
	 */
	private Employee selEmployee;					//选中的员工
	
	public OrderConsumeUpdateListFragment(CommonListActivity mActivity, RefreshRequestHandler handler, Consume consume) {
		super(mActivity, handler);
		this.consume = consume;
	}
	
	@Override
	public void fillListView(List<ListItem> dataList) {
		// With no order object there are no services to expand, so the fragment closes instead of
		// showing an empty editor.
		if(consume.getOrderObject() == null) {
			mActivity.back();
			return;
		}
		
		if(bindList == null) {
			bindList = new ArrayList<>();
			MpOrder order = consume.getOrderObject();
			ServicePackage pack = order.getPack();
			int quantiy = order.getCount();
			for(int i=0; i < quantiy; i++) {
				for(int j = 0, size = pack.getServiceSet().size(); j < size; j++) {
					MpServiceBind bind = new MpServiceBind();
					bind.setServiceItem(pack.getServiceSet().get(j));
					// Indexes run through the copies in order: with a count of 2 and 3 services
					// the binds get 0 to 5, and the second service of the second copy gets 1*3+1 =
					// 4; setAssignType finds the slot to update by this index.
					bind.setIndex(i * size + j);
					bindList.add(bind);
				}
			}
		}
		dataList.addAll(bindList);

		// The remark entry shows the remark currently typed, which onCmdItemClicked updates after
		// input.
		dataList.add(new CmdListItem(R.string.remark, mActivity.getString(R.string.remark), remark));
		dataList.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
		dataList.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
	}
	
	private void setEmployee(final MpServiceBind bind) {
		// Cleared first so a previous pick is never applied if this picker is left without
		// choosing.
		selEmployee = null;
		mActivity.enter(new EmployeeManagerListFragment(this.mActivity, (emp) -> {
			// Only an Employee result moves on; the picker is popped before the assign-type screen
			// is pushed, so back from that screen returns here.
			if(emp instanceof Employee) {
				selEmployee = (Employee) emp;
				mActivity.back();
				setAssignType(bind);
			}
		}, true));
	}
	
	/**
	 * 设置排钟类型的界面
	 * @param bind 要设置员工与排钟类型的服务项
	 */
	private void setAssignType(final MpServiceBind bind) {
		// The inner list's handler receives the chosen AssignType, pops the picker, stores
		// employee and type on the bind and redraws.
		mActivity.enter(new CommonListFragment(this.mActivity, (assignType) -> {
			mActivity.back();
			for (int i = 0, size = bindList.size(); i < size; i++) {
				if(bindList.get(i).getIndex() == bind.getIndex()) {
					bindList.get(i).setEmployee(selEmployee);
					bindList.get(i).setAssignType((AssignType)assignType);
					break;
				}
			}
			this.refreshListView();
		}) {

			@Override
			public void fillListView(List<ListItem> dataList) {
				AssignType[] types = AssignType.values();
				for(int i = 0;i<types.length;i++){
					// ADD is left out, but each item's id is still its position in values(), so
					// onCmdItemClicked can map the id straight back.
					if(types[i] != AssignType.ADD){
						dataList.add(new MmcListItem(i, types[i].getDescription()));
					}
				}
			}

			@Override
			public void onCmdItemClicked(CmdListItem item) {
				AssignType[] types = AssignType.values();
				handler.onRefreshRequest(types[item.cmdStrId]);
			}

			@Override
			public String getPromptText() {
				return "排钟类型选择界面";
			}
		});
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if(item instanceof MpServiceBind) {
			setEmployee(((MpServiceBind) item));
		}
	}
	
	private boolean checkEmployee() {
		// Returns true for an empty list, so an order with no services can be submitted with no
		// details.
		for(MpServiceBind bind : bindList) {
			if(bind.getEmployee() == null) {
				return false;
			}
		}
		return true;
	}
	
	private void submitUpdate() {
		if(!checkEmployee()) {
			MMCUtil.syncForcePrompt("您还有员工还未选择，无法修改账单内容。");
			return;
		}
		List<ConsumeDetail> details = new ArrayList<>();
		for(MpServiceBind bind : bindList) {
			ConsumeDetail detail = new ConsumeDetail();
			detail.setEmployeeId(bind.getEmployee().getId());
			detail.setAssignType(bind.getAssignType());
			detail.setEname(bind.getEmployee().getName());
			detail.setServiceId(bind.getServiceItem().getId());
			detail.setSname(bind.getServiceItem().getName());
			// Count and price come from the package's service item, not from anything edited here.
			detail.setServiceCount(bind.getServiceItem().getCount());
			detail.setShouldPay(bind.getServiceItem().getPrice());
			details.add(detail);
		}
		this.consume.setConsumeDetail(details);
		this.consume.setMajorPaymentId(-3);
		// A remark entered here goes with the consume; without one the record's own remark stays.
		if(remark != null) {
			this.consume.setRemark(remark);
		}
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(this.mActivity, null, "");
		dialog.setHeader("id", String.valueOf(this.consume.getId()));
		dialog.setHeader("consume", JSON.toJSONString(this.consume));
		dialog.setHeader("sendWx", "false");
		dialog.request(MMCUtil.getUrl("api/consume/updatev2.do"), new AsyncPostDialog.IAsyncPostTask() {
			private com.dm.bean.response.ApiResponse response;
			@Override
			public int handleResponse(String content) {
				try {
					// Any parsed response is reported as 200; the server's own code is checked in
					// onSuccess.
					response = JSON.parseObject(content, new TypeReference<com.dm.bean.response.ApiResponse>(){});
					if(response != null) {
						return 200;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

			@Override
			public boolean onSuccess() {
				// A failing code shows the server's result text, falling back to a fixed message
				// when nothing was parsed.
				if(response == null || response.getCode() != IResponseCode.RC_OK) {
					MMCUtil.syncForcePrompt(response != null ? response.getResult() : "修改快速结账记录失败！");
					return true;
				}
				if(handler != null) {
					// A null request tells the caller the update succeeded; delete instead sends
					// the reason string.
					handler.onRefreshRequest(null);
				}
				return true;
			}
			
			@Override
			public boolean onFail() {
				MMCUtil.syncForcePrompt("修改快速结账记录失败！");
				return true;
			}
		});
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.remark:
			// The typed text becomes both the stored remark and the remark entry's description, so
			// the list shows it without a rebuild.
			MmcInputDialog.openInput(this, "请输入备注", this.remark, InputType.TYPE_CLASS_TEXT, new InputValidator(1, 200, true), (data) -> {
				remark = data;
				item.cmdDes = data;
				refreshModel();
			});
			break;

		case R.string.delete:
			MmcInputDialog.openInput(this, "请输入删除原因", null, InputType.TYPE_CLASS_TEXT, MmcInputDialog.DefaultValidator, (data) -> {
				if(handler != null) {
					// No request is made here; the reason goes to the parent handler to act on.
					handler.onRefreshRequest(data);
				}
			});
			break;
		case R.string.confirm:
			ConfirmDialog.open(this, "确认要提交吗？", (isOk) -> {
				if(!isOk) return;
				submitUpdate();
			});
			break;
		default:
			break;
		}
	}
	
	@Override
	public String getPromptText() {
		return "消费记录修改界面";
	}
}
