/*
 * Shows one join application's verification remark with agree, refuse and delete commands. Agree
 * opens an employee picker; the chosen Employee is sent with state ADDED through
 * updateApplicantState, after a confirm if it already has a cloud account. Refuse sends REFUSED.
 * Delete only confirms and passes DELETE to the handler, so the calling list makes the request. On
 * a successful update, the applicant's state is set in place, the store's applicant count drops by
 * one and the applicant is passed to the handler.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Employee;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.ApplicantState;

import java.util.List;

public class ApplicantOperateListFragment extends CommonListFragment {
	private Applicant applicant = null;
	
	public ApplicantOperateListFragment(CommonListActivity activity, Applicant applicant, CommonListFragment.RefreshRequestHandler handler) {
		super(activity, handler);
		this.applicant = applicant;
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		listModel.add(new MmcListItem(R.string.verification, mActivity.getString(R.string.verification), applicant.getRemark()));
		
		listModel.add(new CmdListItem(R.string.agree, mActivity.getString(R.string.agree)));
		listModel.add(new CmdListItem(R.string.refuse, mActivity.getString(R.string.refuse)));
		
		listModel.add(new CmdListItem(R.string.delete, mActivity.getString(R.string.delete)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.agree:	
			CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					mActivity.back();	
					final Employee employee = (Employee) object;
					// A cloudId above zero means the employee is already linked to a cloud
					// account, so overwriting that link needs confirmation.
					if (employee.getCloudId() > 0) {
						ConfirmDialog.open(mActivity, "该员工已关联云帐号，确定要覆盖关联吗？", new FullScreenDialog.onResultListener() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									updateApplicantState(ApplicantState.ADDED, employee.getId());
								}
							}
						});
					} else {
						updateApplicantState(ApplicantState.ADDED, employee.getId());
					}
				}
			};
			mActivity.enter(new EmployeeManagerListFragment(mActivity, handler, applicant));		
			break;
		case R.string.refuse:
			ConfirmDialog.open(mActivity, "确定要拒绝该员工加入申请吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						// The -1 is never sent, because the employeeid header is only added for
						// ADDED.
						updateApplicantState(ApplicantState.REFUSED, -1);
					}
				}
			});
			break;
		case R.string.delete:
			ConfirmDialog.open(mActivity, "确定要删除该条加入申请吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						// Uses the handler given to the constructor, so the list screen that
						// opened this one performs the delete.
						ApplicantOperateListFragment.this.handler.onRefreshRequest(InfoOperate.DELETE);
					}
				}
			});
			break;
		}
	}
	
	private void updateApplicantState(final ApplicantState state, int employeeId) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "处理申请");
		dialog.setHeader("id", String.valueOf(applicant.getId()));
		if (state == ApplicantState.ADDED) {
			dialog.setHeader("employeeid", String.valueOf(employeeId));
		}
		dialog.setHeader("state", state.name());
		dialog.request(MMCUtil.getUrl("api/applicant/updatestate.do"), new DefaultIAsyncPostTask(applicant, false) {					
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("申请处理成功");
				setItemInfo(response.getObject());
				// The list passes in its own Applicant object, so setting the state here also
				// marks the entry as handled in the list.
				applicant.setState(state);
				onUpdate();
				return true;
			}
			
			@Override
			public void onUpdate() {
				Store currentLoginStore = PreferenceCache.getCurrentStore(mActivity);
				// The list only opens this screen for unhandled applications, so each successful
				// update removes one from the count.
				currentLoginStore.setApplicantCount(currentLoginStore.getApplicantCount() - 1);
				handler.onRefreshRequest(applicant);
			}
		});			
	}

	@Override
	public String getPromptText() {
		return "员工加入申请处理界面";
	}
}
