/*
 * Shows a screen for sending a broadcast message, starting with the number of messages sent this
 * month. The first fillListView only posts a count query. Its response clears isFristRun, and the
 * callbacks refresh the list to show an info line and a broadcast entry displaying the current
 * draft. Entering text in the broadcast dialog replaces the draft and posts it at once as the
 * "message" header.
 */
package com.dm.mmc;

import android.os.Handler;
import android.os.Message;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.SimpleInputDialog;

import java.util.List;

public class WXMarketingFragment extends CommonListFragment {

	/**
	 * -1 means unknown; it is set only when the query returns code 200, and the count sentence is
	 * omitted while it stays -1.
	 */
	private int sendWxCount = -1;

	private Handler handler_refreshList = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshListView();
			super.handleMessage(msg);
        }
	};
	/**
	 * Cleared in the query's handleResponse whatever code comes back, so later fills build the
	 * list instead of querying again.
	 */
	private boolean isFristRun = true;
	/**
	 * Holds the draft shown under the broadcast entry and sent as the request header.
	 */
	private StringBuilder sbWxMsgContent = new StringBuilder();
	
	public WXMarketingFragment(CommonListActivity context) {
		super(context);
	}
	
	@Override
	public void fillListView(List<ListItem> listItems) {
		// The first fill adds no items; they appear after the query's onSuccess or onFail
		// refreshes the list.
		if (isFristRun)
			querySendCount();
		else {
			StringBuilder sb = new StringBuilder();
			if (sendWxCount != -1) {
				sb.append("您本月已经发送公众号消息").append(sendWxCount).append("条,");
			}
			sb.append("微信允许您每月最多发送4次公众号消息，用户可以在公众号历史消息中查看您曾经发送的公众号消息。\n消息内容最多允许输入300个字符。");
			// The informational entry uses id -1.
			listItems.add(new MmcListItem(-1, sb.toString()));
			listItems.add(new MmcListItem(R.string.wxbroadcast, mActivity.getString(R.string.wxbroadcast),
					sbWxMsgContent.toString()));
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.send:
			sendWxMessage();
			break;
		case R.string.wxbroadcast:
			new SimpleInputDialog.Builder(mActivity)
            .resultCallBack((result)->{
            	// The new text replaces the whole draft before sending starts.
            	sbWxMsgContent.delete(0, sbWxMsgContent.length());
            	sbWxMsgContent.append(result);
            	sendWxMessage();
            })
            .cancelText("取消")
            .title("请输入微信消息内容")
            .defaultHint(false)
            .validator(new InputValidator(1, 300, false))
            .inputType(InputType.TYPE_CLASS_TEXT)
            .build().show();
			break;
		default:
			break;
		}
	}

	@Override
	public String getPromptText() {
		return mActivity.getString(R.string.wxyx);
	}
	
	private void sendWxMessage() {
		MmcAsyncPostDialog jsonDialog = new MmcAsyncPostDialog(mActivity, null, "群发微信消息");
		jsonDialog.setHeader("message", "" + sbWxMsgContent.toString());
		
		jsonDialog.request(MMCUtil.WXYX_BROADCAST, new AsyncPostDialog.IAsyncPostTask() {
			// Holds the server's error text, set only for a parsed non-200 code and shown in
			// onFail.
			private String result = "";

			@Override
			public boolean onSuccess() {
				MMCUtil.syncForcePrompt("发送成功");
				// Closing the confirmation leaves this screen.
				ConfirmDialog.open(mActivity, "发送成功", "", (result)-> mActivity.back());
				return true;
			}

			@Override
			public boolean onFail() {
				MMCUtil.syncPrompt("群发微信消息失败，" + result);
				ConfirmDialog.open(mActivity, "群发微信消息失败，" + result, "", (result)->{});
				return true;
			}

			@Override
			public int handleResponse(String responseStr) throws Exception {
				// Code 200 means success. 1000 is returned when the response cannot be parsed or
				// carries no code, and in that case result stays empty.
				int res = 1000;
				try {
					JSONObject json = JSON.parseObject(responseStr);
                    res = json.getInteger("code");
                    if (res != 200)
                    	result = json.getString("result");
                } catch (Exception e) {
                	res = 1000;
                }
				return res;
			}
		});
	}
	
	/**
	 * Uses an empty dialog title, and either outcome refreshes the list so the first fill's empty
	 * state is replaced.
	 */
	private void querySendCount() {
		MmcAsyncPostDialog jsonDialog = new MmcAsyncPostDialog(mActivity, null, "");
		jsonDialog.request(MMCUtil.WXYX_QUERY, new AsyncPostDialog.IAsyncPostTask() {
			@Override
			public boolean onSuccess() {
				refreshListView();
				return true;
			}

			@Override
			public boolean onFail() {
				refreshListView();
				return true;
			}

			@Override
			public int handleResponse(String responseStr) throws Exception {
				int res = 1000;
				try {
					JSONObject json = JSON.parseObject(responseStr);
                    res = json.getInteger("code");
                    // The count is read from the "object" field only on code 200; parse errors are
                    // swallowed and leave the count at -1.
                    if (res == 200)
                    	sendWxCount = json.getIntValue("object");
                } catch (Exception e) {
                }
                isFristRun = false;
                MMCUtil.syncPrompt("");
				return res;
			}
		});
	}
}
