package com.dm.mmc;

import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.OrderPair;
import com.dm.bean.Pagination;
import com.dm.bean.response.QueryResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Feedback;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists feedback in two modes: the summary of the user's issues, or the thread of one issue opened
 * from the summary. feedback is null in summary mode.
 */
public class FeedbackListFragment extends CommonListFragment {

	private final String requestUrl;
	private final boolean isSummary;
	private List<Feedback> feedbackItems = null;
	private Pagination pagination = null;
	private Feedback feedback = null;
	
	/**
	 * 问题摘要构造函数
	 */
	public FeedbackListFragment(CommonListActivity mActivity) {
		super(mActivity);
		isSummary = true;
		requestUrl = MMCUtil.FEEDBACKSUMMARYQUEYRLIST_URL;
	}
	
	/**
	 * 问题反馈的构造函数
	 */
	public FeedbackListFragment(CommonListActivity mActivity,Feedback feedback) {
		//此处的feedback应该为请求摘要的id号
		super(mActivity);
		this.feedback = feedback;
		isSummary = false;
		requestUrl = MMCUtil.FEEDBACKQUERYLIST_URL;
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// No data yet: start loading page 1 and show only the help item. The load's success
		// handler clears and refills the list.
		if (feedbackItems == null) {
			getFeedbackItems(1);
		} else {
			if (isSummary) {
				listModel.add(new MmcListItem(R.string.feedbackcreate, this.mActivity.getString(R.string.feedbackcreate)));
			} else {
				listModel.add(new MmcListItem(R.string.feedbackcreatemore, this.mActivity.getString(R.string.feedbackcreatemore)));
			}
			for (Feedback feedback : feedbackItems) {
				feedback.buildView(isSummary);
				listModel.add(feedback);
			}
			// The next-page item appears only when the server reports more pages.
			if (pagination != null && pagination.isHasNext()) {
				listModel.add(new CmdListItem(R.string.nextpage, this.mActivity.getString(R.string.nextpage)));
			}
		}
		UseInstructionsListFragment.getInstance(mActivity).addHelpItem(listModel);
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmdListItem) {
		switch (cmdListItem.cmdStrId) {
		case R.string.nextpage:
			// Each new page is appended to feedbackItems, so the list grows rather than being
			// replaced.
			getFeedbackItems(pagination.getPage() + 1);
			break;
		case R.string.feedbackcreate:
			inputFeedback(mActivity,null,-1);
			break;
		case R.string.feedbackcreatemore:
			// Only offered in thread mode, where feedback is set.
			inputFeedback(mActivity,null,feedback.getId());
			break;
		default:
			UseInstructionsListFragment.getInstance(mActivity).helpItemOnClick(mActivity, cmdListItem.cmdStrId, "H_FEEDBACK");
			break;
		}
	}
	
	@Override
	public void onDataItemClicked(ListItem listItem) {
		// Thread entries open nothing further.
		if(!isSummary){
			return;
		}
		if (listItem instanceof Feedback) {
			Feedback feedback = (Feedback) listItem;
			mActivity.enter(new FeedbackListFragment(
					mActivity,feedback));
		}
	}

	@Override
	public String getPromptText() {
		if (isSummary) {
			return "我的问题列表界面";
		} else {
			return "问题反馈列表界面";
		}
	}

	private void getFeedbackItems(int page) {
		final DMAccount dmAccount = MemCache.getDmAccount();
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(
				mActivity, null, isSummary ? "加载我的问题列表" : "加载问题反馈列表");
		dialog.setHeader("cloudid", String.valueOf(dmAccount.getId()));
		dialog.setHeader("page", String.valueOf(page));
		if(!isSummary){
			// Thread mode also sends the issue id and a sort order on cdate.
			dialog.setHeader("id", String.valueOf(feedback.getId()));
			dialog.setHeader("order", JSON.toJSONString(new OrderPair("cdate", 1),false));
		}
		dialog.request(requestUrl,
				new AsyncPostDialog.IAsyncPostTask() {

					QueryResponse<Feedback> response = null;

					@Override
					public boolean onSuccess() {
						// A successful load marks items as read: the account flag in summary mode,
						// the flag in thread mode.
						if(isSummary){
							//若为摘要界面返回，则重置dmaccount的未读信息
							dmAccount.setFeedback(false);
						}else{
							feedback.setUnread(false);
						}
						List<Feedback> items = response.getItems();
						if (feedbackItems == null) {
							feedbackItems = items;
						} else {
							feedbackItems.addAll(items);
						}
						pagination = response.getPage();
						List<ListItem> listModel = getListModel();
						listModel.clear();
						fillListView(listModel);
						refreshModel();
						return true;
					}

					@Override
					public boolean onFail() {
						// An empty-list code is not an error. It shows an empty list holding only
						// the create item.
						if (MMCUtil.isListEmptyCode(response)) {
							feedbackItems = new ArrayList<Feedback>();
							refreshListView();
							return true;
						}
						try {
							if (response != null
									&& response.getResult() != null) {
								MMCUtil.syncForcePrompt(response.getResult());
								return true;
							}
						} finally {
							// If no page has loaded yet, the screen is left after the failure. A
							// failed later page keeps the items already shown.
							if (pagination == null) {
								mActivity.back();
							}
						}

						// Returns false only when the server gave no message to show.
						return false;
					}

					@Override
					public int handleResponse(String response)
							throws Exception {
						try {
							Log.d("----------getFeedbackItems response:"
									+ response);
							QueryResponse<Feedback> queryResponse = JSON
									.parseObject(
											response,
											new TypeReference<QueryResponse<Feedback>>() {
											});
							this.response = queryResponse;
							if (queryResponse != null) {
								return queryResponse.getCode();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Used when the body cannot be parsed or parses to null. response is then
						// null, so onFail gets no server message.
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}
				});
	}

	private void inputFeedback(final CommonListActivity mActivity, String content, final int feedbackId) {
		String s;
		// -1 means a new issue. Any other id adds a follow-up to that issue.
		if(feedbackId == -1){
			s = "问题";
		}else {
			s = "追加问题";
		}
		final String prompt = s;
		MmcInputDialog.openInput(mActivity,
				MessageFormat.format("请输入{0}描述",s),
				null, content, InputType.TYPE_CLASS_TEXT,
				new InputValidator(1, Integer.MAX_VALUE, true) {

					@Override
					public String getLimitString() {
						return "内容不能为空";
					}
				}, new InputDialog.IInputHandler() {

					@Override
					public void onInput(final String text) {
						ConfirmDialog.open(mActivity,
								MessageFormat.format("{0}，确定要提交{1}吗？", text,prompt),
								new FullScreenDialog.onResultListener() {

									@Override
									public void onResult(boolean success) {
										if (success) {
											commitFeedback(mActivity, text, feedbackId);
										} else {
											// Declining reopens the input with the typed text
											// kept.
											inputFeedback(mActivity, text, feedbackId);
										}
									}
								});
					}
				});
	}

	private void commitFeedback(final CommonListActivity mActivity,
			final String content, final int feedbackId) {
		final DMAccount dmAccount = MemCache.getDmAccount();
		final MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity,
				null, "提交问题");
		dialog.setHeader("cloudid", String.valueOf(dmAccount.getId()));
		dialog.setHeader("content", content);
		// The id is sent only for follow-ups.
		if (feedbackId != -1) {
			dialog.setHeader("id", String.valueOf(feedbackId));
		}
		dialog.request(MMCUtil.FEEDBACKCREATE_URL, new ApiResponseIAsyncPostTask() {

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("提交问题成功");
				// Clearing the items makes fillListView reload from page 1.
				feedbackItems = null;
				fillListView(getListModel());
				return true;
			}
			
			@Override
			public boolean onFail() {
				try{
					if(response != null && response.getResult() != null){
						MMCUtil.syncForcePrompt(response.getResult());
						return true;
					}
				}finally{
					// The input always reopens with the unsent text, whether or not a message was
					// shown.
					inputFeedback(mActivity, content, feedbackId);
				}
				return false;
			}
		});
	}

}
