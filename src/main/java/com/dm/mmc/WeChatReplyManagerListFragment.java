/*
 * Shows the cached WeChat auto-replies that have a keyword, followed by an add command, and opens
 * an anonymous sub-screen to create a reply or to edit or delete the one that was tapped. Each
 * sub-screen keeps its edited keyword and content in its own fields, checks that both are
 * non-empty, and then calls the WeChat API. On success, the callback updates
 * MemCache.weChatReplyList and calls mActivity.back(). That cached list is shared with
 * WeChatSettingsFragment, which manages the one reply that has no keyword.
 */
package com.dm.mmc;

import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.WeChatReply;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.WeChatModel;

import java.util.ArrayList;
import java.util.List;

public class WeChatReplyManagerListFragment extends CommonListFragment {

	public WeChatReplyManagerListFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		if (!Fusion.isEmpty(MemCache.weChatReplyList)) {
			for (WeChatReply reply : MemCache.weChatReplyList) {
				// Replies with an empty keyword are left out here because WeChatSettingsFragment
				// edits that universal reply on its own screen.
				if (Fusion.isEmpty(reply.getKeyWord())) {
					continue;
				}
				listModel.add(reply);
			}
		}
		
		// The add command is appended after the data rows, so it always appears last.
		listModel.add(new MmcListItem(R.string.add, mActivity));
	}
	
	@Override
	public void onCmdItemClicked(CmdListItem item) {
		if (item.cmdStrId == R.string.add) {
			mActivity.enter(new CommonListFragment(mActivity) {

				// Both fields start empty, so confirm refuses to send anything until both input
				// dialogs have set a value.
				private String keyWord = "";
				private String content = "";

				@Override
				public void fillListView(List<ListItem> listModel) {
					// Ids 0 and 1 are plain row ids, and they share the switch in onCmdItemClicked
					// with the R.string command ids.
					listModel.add(new MmcListItem(0, "关键词", this.keyWord));
					listModel.add(new MmcListItem(1, "自动回复内容", this.content));
					listModel.add(new MmcListItem(R.string.confirm, mActivity));
				}

				@Override
				public String getPromptText() {
					return "自动回复添加界面";
				}

				@Override
				public void onCmdItemClicked(final CmdListItem item) {
					switch (item.cmdStrId) {
					case R.string.confirm:
						if (Fusion.isEmpty(keyWord)) {
							MMCUtil.syncPrompt("关键词不能为空");
							return;
						}
						if (Fusion.isEmpty(content)) {
							MMCUtil.syncPrompt("自动回复内容不能为空");
							return;
						}
						
						// This point is reached only after both emptiness checks pass, so the
						// server always receives a keyword and content that are not empty.
						ApiModel.Builder.getInstance(WeChatModel.class).get().createWeChatReply(keyWord, content, 
							new DefaultApiCallback<WeChatReply>() {
								@Override public void syncSuccess(WeChatReply result) {
									// The cache may not have been loaded yet, so it is created on
									// first use and the new reply is not lost.
									if (MemCache.weChatReplyList == null) {
										MemCache.weChatReplyList = new ArrayList<>();
									}
									MemCache.weChatReplyList.add(result);
									mActivity.back();
								}
							});
						break;
					case 1:
						MmcInputDialog.openInput(mActivity, "请输入自动回复内容", "取消", this.content, 
								InputType.TYPE_CLASS_TEXT, 
								new InputValidator(1, 500, true), 
								text -> {
									if (Fusion.isEmpty(text)) {
										MMCUtil.syncPrompt("内容不能为空！");
									} else {
										content = text;
										// Setting cmdDes changes the value shown on the tapped
										// row, and refreshModel() redraws it so the row matches
										// the field.
										item.cmdDes = text;
										refreshModel();
									}
								});
						break;
					case 0:
						MmcInputDialog.openInput(mActivity, "请输入关键词", "取消", this.keyWord, 
								InputType.TYPE_CLASS_TEXT, 
								new InputValidator(1, 200, true), 
								text -> {
									if (Fusion.isEmpty(text)) {
										MMCUtil.syncPrompt("内容不能为空！");
									} else {
										keyWord = text;
										item.cmdDes = text;
										refreshModel();
									}
								});
						break;
					}
				}
			});
			
		}
	}
	
	@Override
	public void onDataItemClicked(ListItem item) {
		if (item instanceof WeChatReply) {
			final WeChatReply reply = ((WeChatReply) item);
			mActivity.enter(new CommonListFragment(mActivity) {
				
				// The fields are copied from the selected reply, so the dialogs open with its
				// current values and the reply object itself stays unchanged until the server
				// answers.
				String keyWord = reply.getKeyWord();
				String content = reply.getContent();
				
				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new MmcListItem(0, "关键词", this.keyWord));
					listModel.add(new MmcListItem(1, "回复内容", this.content));
					listModel.add(new MmcListItem(R.string.update, mActivity));
					listModel.add(new MmcListItem(R.string.delete, mActivity));
				}

				@Override
				public String getPromptText() {
					return "回复内容设置界面";
				}

				@Override
				public void onCmdItemClicked(final CmdListItem item) {
					switch (item.cmdStrId) {
					case 0:
						MmcInputDialog.openInput(mActivity, "请输入关键词", "取消", this.keyWord, 
								InputType.TYPE_CLASS_TEXT, 
								new InputValidator(0, 200, true), 
							text -> {
								// Unlike the add screen, this callback accepts empty text;
								// emptiness is checked only when update is pressed.
								keyWord = text;
								item.cmdDes = text;
								refreshModel();
							});
						break;
					case 1:
						MmcInputDialog.openInput(mActivity, "请输入自动回复内容", "取消", this.content, 
								InputType.TYPE_CLASS_TEXT, 
								new InputValidator(0, 500, true), 
								text -> {
									content = text;
									item.cmdDes = text;
									refreshModel();
								});
						break;
					case R.string.update:
						if (Fusion.isEmpty(keyWord)) {
							MMCUtil.syncPrompt("关键词不能为空");
							return;
						}
						if (Fusion.isEmpty(content)) {
							MMCUtil.syncPrompt("自动回复内容不能为空");
							return;
						}
						
						ApiModel.Builder.getInstance(WeChatModel.class).get().updateWeChatReply(reply.getId(), keyWord, content, 
							new DefaultApiCallback<WeChatReply>() {
								@Override public void syncSuccess(WeChatReply result) {
									for (int i = 0, len = MemCache.weChatReplyList.size(); i < len; i++) {
										// Entries are matched by id and replaced in place, which
										// keeps the list order, and the loop stops at the first
										// match.
										if (MemCache.weChatReplyList.get(i).getId() == result.getId()) {
											MemCache.weChatReplyList.set(i, result);
											break;
										}
									}
									mActivity.back();
								}
							});
						
						break;
					case R.string.delete:
						ApiModel.Builder.getInstance(WeChatModel.class).get().deleteWeChatReply(reply.getId(), 
							new DefaultApiCallback<String>() {
								// The response carries no reply, so the entry is found through the
								// id of the reply captured when the screen opened.
								@Override public void syncSuccess() {
									for (int i = 0, len = MemCache.weChatReplyList.size(); i < len; i++) {
										if (MemCache.weChatReplyList.get(i).getId() == reply.getId()) {
											MemCache.weChatReplyList.remove(i);
											break;
										}
									}
									mActivity.back();
								}
							});
						break;
					}
				}
			});
		}
	}

	@Override
	public String getPromptText() {
		return "微信自动回复内容管理界面";
	}
}
