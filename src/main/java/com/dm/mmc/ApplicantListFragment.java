/*
 * Lists the store's staff join applications, leaving out invalid ones, and lets the user handle or
 * delete them. queryApplicants loads them in one request, writes the number of unhandled ones into
 * the current Store's applicant count and redraws the list. An unhandled application opens
 * ApplicantOperateListFragment, whose DELETE result leads to deleteApplicant; handled ones go
 * straight to a delete confirmation. deleteApplicant lowers the stored count only for unhandled
 * applications, so the count matches the unhandled entries that remain.
 */
package com.dm.mmc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.ApplicantState;

import java.util.List;
import java.util.Locale;

public class ApplicantListFragment extends CommonListFragment {
	private List<Applicant> applicants = null;
	
	public ApplicantListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// A null or empty list both trigger a query, which redraws the list when it returns.
		if (applicants == null || applicants.size() == 0) {
			queryApplicants();
		} else {
			listModel.addAll(applicants);
		}
		
		// The help row is added on every fill, even while the list is still loading.
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}
	
	private void queryApplicants() {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "加载员工加入申请列表");
		// Sends the ordinal of INVALID, so reordering the ApplicantState constants changes this
		// filter.
		dialog.setHeader("criteria", String.format(Locale.ENGLISH, "state<>%d", ApplicantState.INVALID.ordinal()));
		dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1), false));
		dialog.setHeader("page", String.valueOf(-1));
		dialog.request(MMCUtil.getUrl("api/applicant/querylist.do"), new AsyncPostDialog.IAsyncPostTask() {
			QueryResponse<Applicant> response = null;

			@Override
			public boolean onSuccess() {
				applicants = response.getItems();
				// For example, three applications of which two are NOT_HANDLED give a count of 2.
				int applicantCount = 0;
				for (Applicant applicant : applicants) {
					if (applicant.getState() == ApplicantState.NOT_HANDLED) {
						applicantCount++;
					}
				}
				setApplicantCount(applicantCount);
				refreshListView();
				return true;
			}

			@Override
			public boolean onFail() {
				if (MMCUtil.isListEmptyCode(response)) {
					// An empty result resets the stored count to 0 before the message is shown.
					setApplicantCount(0);
					response.setResult("暂时没有员工加入申请");
				}
				try {
					if (response != null && response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
				} finally {
					// Every failure closes the screen, whether or not a message was shown.
					mActivity.back();
				}
				return false;
			}

			@Override
			public int handleResponse(String responseStr) throws Exception {
				try {
					response = JSON.parseObject(responseStr, new TypeReference<QueryResponse<Applicant>>() {});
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
	
	private void setApplicantCount(int applicantCount) {
		Store currentLoginStore = PreferenceCache.getCurrentStore(mActivity);
		currentLoginStore.setApplicantCount(applicantCount);
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Every command row on this screen is a help row, so all clicks go to the help handler
		// with this screen's key.
		UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, item.cmdStrId, "H_APPLICANTMANAGER");
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if (!(item instanceof Applicant)) {
			return;
		}
		final Applicant applicant = (Applicant) item;
		if (applicant.getState() == ApplicantState.NOT_HANDLED) {
			CommonListFragment.RefreshRequestHandler handler = new CommonListFragment.RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object object) {
					mActivity.back();
					// Only DELETE leads to a request here; other results, such as the updated
					// applicant, only close the operation screen.
					if (object == InfoOperate.DELETE) {
						deleteApplicant(applicant);
					}
				}
			};
			mActivity.enter(new ApplicantOperateListFragment(mActivity, applicant, handler));
		} else {
			ConfirmDialog.open(mActivity, "确定要删除该条加入申请吗？", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean result) {
					if (result) {
						deleteApplicant(applicant);
					}
				}
			});
		}
	}
	
	private void deleteApplicant(final Applicant applicant) {
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "删除加入申请");
		dialog.setHeader("id", String.valueOf(applicant.getId()));
		dialog.request(MMCUtil.getUrl("api/applicant/delete.do"), new ApiResponseIAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("删除成功");
				// Only unhandled applications are counted, so only they lower the count.
				if (applicant.getState() == ApplicantState.NOT_HANDLED) {
					Store currentLoginStore = PreferenceCache.getCurrentStore(mActivity);
					currentLoginStore.setApplicantCount(currentLoginStore.getApplicantCount() - 1);
				}
				applicants.remove(applicant);
				// Removing the last application closes the screen rather than showing an empty
				// list.
				if (applicants.size() == 0) {
					mActivity.back();
				} else {
					refreshListView();
				}
				return true;
			}
		});
	}

	@Override
	public String getPromptText() {
		return "员工加入申请列表界面";
	}
}
