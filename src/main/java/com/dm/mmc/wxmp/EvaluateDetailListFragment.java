/*
 * Shows one customer review of a booked order as a list: the reviewer and times, the score and
 * text, the merchant's overall reply, each order item with its own comment and reply row, and a
 * submit command. When built from an order id only, the comment is first fetched from the server
 * and the list is filled again once it arrives. Reply edits stay local, in the reply field and in
 * the detailList entries, until the confirm command sends the overall reply and every item's reply
 * in one request. A successful submit asks the handler to refresh, then goes back.
 */
package com.dm.mmc.wxmp;

import android.content.Intent;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.MpComment;
import com.dm.mms.entity.MpListResponse;
import com.dm.mms.entity.MpOrder;
import com.dm.mms.entity.MpOrderDetail;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.tool.ContentShowActivity;

import java.util.List;

public class EvaluateDetailListFragment extends CommonListFragment{

	/**
	 * Stays null under the order-id constructor until syncCommentEntity loads it.
	 */
	private MpComment comment;
	/**
	 * True only under the comment constructor; it gates the order-detail command row.
	 */
	private boolean showMenuItem;
	/**
	 * The overall reply as edited on screen; fillListView sets it from the comment and the reply
	 * dialog overwrites it.
	 */
	private String reply;
	private int orderId;
	/**
	 * Taken from the comment only while still null, so it is the comment's own detail list and
	 * reply edits on its entries persist across refills.
	 */
	private List<MpOrderDetail> detailList;
	
	public EvaluateDetailListFragment(CommonListActivity activity, MpComment comment, RefreshRequestHandler handler){
		super(activity, handler);
		this.comment = comment;
		orderId = (int) comment.getOrderId();
		showMenuItem = true;
	}
	
	public EvaluateDetailListFragment(CommonListActivity mActivity, int orderId) {
		super(mActivity);
		this.orderId = orderId;
		showMenuItem = false;
	}

	/**
	 * Posts the order id to the comment query and keeps the first returned comment; an empty
	 * result or a failed request goes back and prompts that the review was deleted.
	 */
	private void syncCommentEntity(){
		MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "");
		dialog.setHeader("orderid", String.valueOf(orderId));
		dialog.request(MMCUtil.getUrl("api/mp/querycommentlist.do"), new AsyncPostDialog.IAsyncPostTask() {
			
			DataResponse<MpListResponse<MpComment>> response;
			
			@Override
			public int handleResponse(String jsonString) throws Exception {
				try {
					Log.d("----------submit queue response:" + jsonString);
					// A null parse result or a parse exception both end at HANDLE_EXCEPTION.
					response = JSON.parseObject(jsonString, new TypeReference<DataResponse<MpListResponse<MpComment>>>(){});
					if(response != null)
						return response.getCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
			
			@Override
			public boolean onSuccess() {
				MpListResponse<MpComment> list = response.getObject();
				if(list != null && !Fusion.isEmpty(list.getContent())) {
					// Only the first comment is used even if several come back.
					comment = list.getContent().get(0);
					refreshListView();
				} else {
					mActivity.back();
					MMCUtil.syncPrompt("该订单评价已被用户删除！");
				}
				return true;
			}
			
			@Override
			public boolean onFail() {
				mActivity.back();
				MMCUtil.syncPrompt("该订单评价已被用户删除！");
				return false;
			}
		});
	}

	@Override
	public void fillListView(List<ListItem> lst) {
		// While the comment is loading, the list is left empty; the request's success path calls
		// refreshListView to fill it.
		if(comment == null) {
			syncCommentEntity();
			return;
		}
		// Cashiers never get the order-detail command.
		if(showMenuItem && MemCache.getRole() != Role.CASHIER) lst.add(new CmdListItem(R.string.wxmp_order_detail, mActivity.getString(R.string.wxmp_order_detail)));
		StringBuilder sb = new StringBuilder();
		if(comment.isAnonymous() || Fusion.isEmpty(comment.getUserName())) {
			sb.append("匿名用户");
		} else {
			sb.append(comment.getUserName());
		}
		String time = "评价时间：" + MMCUtil.formatResTime(comment.getCreatedDate());
		// getObject() is the order; its booking date is appended to the review time.
		time += "，预订时间：" + MMCUtil.formatResTime(comment.getObject().getVdate());
		lst.add(new CmdListItem(0, sb.toString(), time));

		if(!Fusion.isEmpty(comment.getImages()))
			lst.add(new CmdListItem(R.string.wxmp_evaluate_showimage, mActivity.getString(R.string.wxmp_evaluate_showimage)));
		sb.setLength(0);
		// Integer division, so a prize of 100 shows 5 and 90 shows 4, with the remainder dropped.
		sb.append(comment.getPrize() / 20);
		sb.append("分");
		// An auto-comment wins over any text; empty text shows a placeholder instead.
		String comments = comment.isAutoComment() ? "默认好评" : Fusion.isEmpty(comment.getComment()) ? "此用户没有填写评价" : comment.getComment();
		// Command id -1 is routed to the case in onCmdItemClicked that opens the full comment
		// text.
		lst.add(new CmdListItem(-1, sb.toString(), comments));
		sb.setLength(0);
		if(Fusion.isEmpty(comment.getReply())) {
			sb.append("无");
			reply = "";
		} else {
			sb.append(comment.getReply());
			reply = comment.getReply();
		}
		lst.add(new CmdListItem(R.string.wxmp_evaluate_reply, "回复订单评价", sb.toString()));
		if(detailList == null) {
			detailList = comment.getDetails();
		}
		if(!Fusion.isEmpty(detailList)) {
			for(MpOrderDetail detail : detailList) {
				// Each item row is followed by its reply row, keyed by the item id so the click
				// handler can find the item again.
				detail.setNeedShowComment(true);
				lst.add(detail);
				lst.add(new CommentDetailReplyItem((int)detail.getId(), detail.getReply()));
			}
		}

		lst.add(new CmdListItem(R.string.confirm, mActivity.getString(R.string.confirm)));
	}

	/**
	 * Linear search over detailList; returns null when the list is empty or no id matches.
	 */
	private MpOrderDetail getDetailById(int id) {
		if(!Fusion.isEmpty(detailList)) {
			for(MpOrderDetail detail : detailList) {
				if(detail.getId() == id) return detail;
			}
		}
		return null;
	}

	@Override
	public void onDataItemClicked(final ListItem item) {
		if(item instanceof MpOrderDetail) {
			MpOrderDetail detail = (MpOrderDetail) item;
			// Auto-comments and empty comments have nothing worth opening in the content viewer.
			if(detail.isAutoComment() || Fusion.isEmpty(detail.getComment())) return;
			Intent intent = new Intent(mActivity, ContentShowActivity.class);
			intent.putExtra("ContentDetail", detail.getComment());
			mActivity.startActivity(intent);
		} else if(item instanceof CommentDetailReplyItem) {
			final MpOrderDetail detail = getDetailById(((CommentDetailReplyItem) item).itemId);
			if(detail != null) {
				String text = detail.getReply();
				if(text == null) text = "";
				MmcInputDialog.openInput(this, "商家回复内容", text, InputType.TYPE_CLASS_TEXT, new InputValidator(0, 200, true), new InputDialog.IInputHandler() {
					@Override
					public void onInput(String value) {
						// Updates both the matching detail, which the submit reads, and the reply
						// row, which supplies the shown text.
						int size = detailList.size();
						for(int i = 0; i < size; ++i) {
							if(detailList.get(i).getId() == detail.getId()) {
								detailList.get(i).setReply(value);
								((CommentDetailReplyItem) item).reply = value;
								refreshModel();
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch(item.cmdStrId) {
			case R.string.wxmp_order_detail:
				MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(mActivity, null, "查询券码");
				// Looks the order up by its uuid and opens its info screen only when the server
				// returns an order.
				dialog.setHeader("uuid", comment.getObject().getUuid());
				dialog.request(MMCUtil.getUrl("api/mp/info.do"), new AsyncPostDialog.IAsyncPostTask() {
					
					DataResponse<MpOrder> response = null;

					@Override
					public int handleResponse(String jsonString) throws Exception {
						try {
							Log.d("----------submit queue response:" + jsonString);
							response = JSON.parseObject(jsonString, new TypeReference<DataResponse<MpOrder>>(){});
							if(response != null)
								return response.getCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

					@Override
					public boolean onSuccess() {
						if(response.getObject() != null) {
							mActivity.enter(new OrderInfoListFragment(mActivity, response.getObject(), false));
						}
						return true;
					}

					@Override
					public boolean onFail() {
						return false;
					}
				});
				break;
			case R.string.wxmp_order_log:
				mActivity.enter(new OrderLogListFragment(mActivity, comment.getObject(), -1));
				break;
			case R.string.confirm:
				MmcAsyncPostDialog replyDialog = new MmcAsyncPostDialog(mActivity, null, "提交回复内容");
				replyDialog.setHeader("id", String.valueOf(comment.getId()));
				// The content header is sent only when the edited reply differs from the stored
				// one.
				if(!reply.equals(comment.getReply())) replyDialog.setHeader("content", reply);

				JSONArray array = new JSONArray();
				// Every item is sent, edited or not; two items give [{"id":…,"reply":…},{…}], and
				// a null list sends "[]".
				if(detailList != null) for(MpOrderDetail detail : detailList) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", detail.getId());
					jsonObject.put("reply", detail.getReply());
					array.add(jsonObject);
				}
				replyDialog.setHeader("details", array.toJSONString());

				replyDialog.request(MMCUtil.getUrl("api/mp/replyall.do"), new AsyncPostDialog.IAsyncPostTask() {

					ApiResponse response;

					@Override
					public int handleResponse(String jsonString) throws Exception {
						try {
							Log.d("----------submit queue response:" + jsonString);
							response = JSON.parseObject(jsonString, new TypeReference<ApiResponse>(){});
							if(response != null)
								return response.getCode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return AsyncPostDialog.HANDLE_EXCEPTION;
					}

					@Override
					public boolean onSuccess() {
						// Success needs RC_OK; any other code shows the server's result text, or a
						// generic failure when there is none, and stays on the screen.
						if(response != null && response.getCode() == IResponseCode.RC_OK) {
							MMCUtil.syncForcePrompt("回复成功！");
							// The handler is checked first because it may be absent; it lets the
							// opener reload its list before this screen closes.
							if(handler != null) handler.onRefreshRequest(null);
							mActivity.back();
							return true;
						} else if(response != null && !Fusion.isEmpty(response.getResult())) {
							MMCUtil.syncForcePrompt(response.getResult());
						} else {
							MMCUtil.syncForcePrompt("回复失败！");
						}
						return false;
					}

					@Override
					public boolean onFail() {
						MMCUtil.syncForcePrompt("回复失败！");
						return false;
					}
				});
				break;
			case R.string.wxmp_evaluate_showimage:
				WxMpImagesShowActivity.enterWxMpImagesShowActivity(mActivity, comment.getImages());
				break;
			case R.string.wxmp_evaluate_reply:
				// Writes the new text to the row's description so it shows at once, and to reply
				// so the confirm command submits it.
				MmcInputDialog.openInput(this, "商家回复内容", reply, InputType.TYPE_CLASS_TEXT, new InputValidator(0, 200, true), new InputDialog.IInputHandler() {
					@Override
					public void onInput(String value) {
						item.cmdDes = value;
						reply = value;
						refreshModel();
					}
				});
				break;
			case -1:
				if(!Fusion.isEmpty(comment.getComment())) {
					Intent intent = new Intent(mActivity, ContentShowActivity.class);
					intent.putExtra("ContentDetail", comment.getComment());
					mActivity.startActivity(intent);
				}
				break;
		}
	}

	@Override
	public String getPromptText() {
		return "评价详情界面";
	}

	/**
	 * Row holding one item's merchant reply; itemId carries the item id used by getDetailById.
	 */
	private class CommentDetailReplyItem extends ListItem {

		private String reply;

		CommentDetailReplyItem(int id, String reply) {
			this.itemId = id;
			this.reply = reply;
		}

		@Override
		protected String getDescription() {
			// Shows the same placeholder as the overall reply row when no reply exists.
			return Fusion.isEmpty(reply) ? "无" : reply;
		}

		@Override
		public String getSpeakString() {
			// Spoken text is the fixed label followed by the reply or placeholder.
			return getItem() + getDescription();
		}

		@Override
		public String getItem() {
			return "回复服务评价";
		}
	}
}
