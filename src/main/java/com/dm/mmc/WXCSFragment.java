/*
 * Shows a paged list of WeChat users who left messages, fetched on a worker thread and passed to
 * the main thread through two Handlers. fillListView shows the cached page with previous and next
 * rows, or starts a new query of curPage when nothing is loaded yet or after a user was opened.
 * Tapping a user opens a two-row menu: view the chat, or delete its history after a confirmation.
 * curPage is static, so the last page viewed is shared across instances.
 */
package com.dm.mmc;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.github.kevinsawicki.http.HttpRequest;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Pagination;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WxMpUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WXCSFragment extends CommonListFragment{
	/**
	 * Both page and userList are written on the worker thread and read on the main thread after
	 * refreshListHandler posts.
	 */
	private Pagination page;
	private List<WxMpUser> userList;
	/**
	 * Set when a user is opened, so that coming back reloads the page instead of showing the
	 * cached list.
	 */
	private boolean isChange;
	public WXCSFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> items) {
		// A non-null userList implies a non-null page, since the worker sets both on the same
		// success path.
		if(!isChange && userList != null){
			items.addAll(userList);
			if(page.isHasPrev()){
				items.add(new MmcListItem(R.string.previouspage, mActivity.getString(R.string.previouspage)));	
			}
			if(page.isHasNext()){
				items.add(new MmcListItem(R.string.nextpage, mActivity.getString(R.string.nextpage)));
			}	
		}else{
			isChange = false;
			// The list stays empty until refreshListHandler posts the query result.
			queryWxMpUser(curPage);
		}
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmd) {
		switch(cmd.cmdStrId){
			case R.string.previouspage:
				// Page numbers come from the server's Pagination, and the previous row only
				// appears when it reports a previous page.
				queryWxMpUser(page.getPage()-1);
				break;
			case R.string.nextpage:
				queryWxMpUser(page.getPage()+1);
				break;
		}
	}

	@Override
	public void onDataItemClicked(ListItem item) {
		if(item instanceof WxMpUser){
			isChange = true;
			final WxMpUser user = (WxMpUser)item;
			mActivity.enter(new CommonListFragment(mActivity, new RefreshRequestHandler() {
				@Override
				public void onRefreshRequest(Object t) {
					// The Integer is the cmdStrId passed on from the menu's onCmdItemClicked.
					int itemNum = (Integer) t;
					switch(itemNum){
						case R.string.check://查看消息
							mActivity.enter(new WxChatFragment(mActivity, user));
							break;
						case R.string.delete://删除聊天记录
							ConfirmDialog.open(mActivity, "确认要删除与该客户的聊天记录吗？", new FullScreenDialog.onResultListener() {
                                @Override
                                public void onResult(boolean confirm) {
                                    if(confirm) {
    				                    deleteChat(user, new OnDeleteChatListener() {
    										@Override
    										public void OnSuccess() {
    											// After a successful delete, leaves the menu and
    											// goes back to the user list.
    											mActivity.back();
    										}
                                            @Override
                                            public void OnFail(String err) {
                                                MMCUtil.syncForcePrompt(err);
                                            }
    									});
                                    }
                                }
                            });
							break;
					}
				}
			}) {
				
				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new MmcListItem(R.string.check, mActivity.getString(R.string.check)));
					listModel.add(new MmcListItem(R.string.delete, mActivity.getString(R.string.delete)));
				}
				@Override
				public void onCmdItemClicked(CmdListItem cmdItem) {
					if(cmdItem instanceof MmcListItem){
						handler.onRefreshRequest(((MmcListItem)cmdItem).cmdStrId);
					}
				}
				@Override
				public String getPromptText() {
					return "消息操作";
				}
			});
		}
	}

	@Override
	public String getPromptText() {
		return "微信用户留言界面";
	}

	/**
	 * Read by the runnable when it runs, so each query uses the latest requested page.
	 */
	private static int curPage = 1;
	public void queryWxMpUser(int request){
		curPage = request;
		// Only a page-1 request clears the old list; a successful query replaces userList anyway.
		if(request == 1 && userList != null){
			userList.clear();
		}
		// Each call starts a new thread running the same shared runnable.
		new Thread(queryUserlistRunnable).start();
	}

	private Runnable queryUserlistRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				HttpRequest post = HttpRequest.post(MMCUtil.WXCS_QUERYUSERLIST);
				// Connect and read each time out after 10 seconds.
				post.connectTimeout(10000);
				post.readTimeout(10000);
				Map<String, String> params = new HashMap<>();
				params.put("token", MemCache.getToken());
				params.put("page", String.valueOf(curPage));
				post.form(params);
				// Any non-OK HTTP status is thrown into the catch block.
				int retCode = post.ok() ? 200 : post.code();
				if (retCode != 200) throw new Exception("retCode is not 200");
				final String response = post.body();
				if(response == null) throw new Exception("response is null!");
				JSONObject json = JSON.parseObject(response);
				// The code inside the JSON body is separate from the HTTP status; a non-200 code
				// shows the server's result text and leaves page and userList unchanged.
				if(json.getIntValue("code") == 200) {					
					page = JSON.parseObject(json.getString("page"), Pagination.class);
					userList = JSON.parseArray(json.getString("items"), WxMpUser.class);
					// Message 0 makes the main thread redraw the list.
					refreshListHandler.sendEmptyMessage(0);
				}else{
					MMCUtil.syncPrompt(json.getString("result"));
				}
			}catch(Exception e){
				Log.d("DM_DEBUG", e.toString(), e);
				Message message = new Message();
				message.obj = "查询失败！网络连接失败！";
				// Network and parse errors are shown through a main-looper Handler, because this
				// code runs off the UI thread.
				syncForceHandler.sendMessage(message);
			}
			// Message 1 follows every attempt; on success it comes after message 0, and the
			// handler then goes back if no users were loaded.
			refreshListHandler.sendEmptyMessage(1);
		}
	};

	//删除聊天记录
	private void deleteChat(final WxMpUser user, final OnDeleteChatListener listener){
		MmcAsyncPostDialog httpPost = new MmcAsyncPostDialog(mActivity, null, "删除微信聊天记录");
		// The user's openid is sent as a header.
		httpPost.setHeader("openid", String.valueOf(user.getOpenId()));
		httpPost.request(MMCUtil.WXCS_DELETECHAT, new AsyncPostDialog.IAsyncPostTask() {
			JSONObject responseJson;
			@Override
			public int handleResponse(String response) throws Exception {
				responseJson = JSON.parseObject(response);
				// The code in the JSON body decides success or failure; onFail reads the result
				// text from the same parsed object.
				return responseJson.getIntValue("code");
			}
			@Override
			public boolean onSuccess() {
				if(listener != null)
					listener.OnSuccess();
				return true;
			}
			@Override
			public boolean onFail() {
				if(listener != null){
					listener.OnFail(responseJson.getString("result"));
				}
				return true;
			}
		});
	}
	private Handler syncForceHandler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			if(msg.obj instanceof String)
				MMCUtil.syncForcePrompt((String)msg.obj);
		}		
	};
	private Handler refreshListHandler = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			// what 1 is the end-of-query check, and any other value redraws the list.
			if(msg.what == 1){
				if(userList == null || userList.size() == 0){
					MMCUtil.syncForcePrompt("没有找到相关的微信客服留言");
					mActivity.back();
				}
			}else{
				refreshListView();
			}
		};
	};	
	/**
	 * Receives the outcome of deleteChat: OnFail gets the server's result text.
	 */
	public static interface OnDeleteChatListener {
		void OnSuccess();
		void OnFail(String err);
	}
}
