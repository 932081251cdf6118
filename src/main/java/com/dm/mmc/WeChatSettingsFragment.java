/*
 * Builds the WeChat settings menu from MemCache.weChatOption and a store option, then handles each
 * command. Member creation and the welcome text are changed through setOption, the store alias
 * display through MMCUtil.changeStoreOption, and one command opens the keyword-reply manager. Both
 * setOption calls send all three values, taking the unchanged ones from the cached option, and the
 * option that comes back replaces the cache before the list is redrawn. The universal reply is the
 * entry in MemCache.weChatReplyList with an empty keyword. getAllReplyInfo stores it in allRely
 * while the list is filled, and the universal-reply sub-screen reads and updates that field.
 */
package com.dm.mmc;

import android.os.Handler;
import android.text.InputType;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.entity.WeChatOption;
import com.dm.mms.entity.WeChatReply;
import com.dm.mms.enumerate.Option;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.WeChatModel;

import java.util.List;

public class WeChatSettingsFragment extends CommonListFragment {
	
	/**
	 * Holds the keyword-less reply found by getAllReplyInfo; it is null when there is none, and
	 * the sub-screen callbacks update it after create, update or delete.
	 */
	private WeChatReply allRely;
	
	public WeChatSettingsFragment(CommonListActivity activity) {
		super(activity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// Without the cached option no rows can be built, so the list stays empty and back() is
		// posted to run 200 ms later instead of being called during the fill.
		if (MemCache.weChatOption == null) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					mActivity.back();
				}
			}, 200);
		} else {
			listModel.add(new MmcListItem(R.string.wechat_setting_show_alias_store, mActivity, 
					 Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.MP_ALIAS_STORE)) ? "显示" : "不显示"));
			listModel.add(new MmcListItem(R.string.wechat_setting_enable_create_vip, mActivity, 
										  MemCache.weChatOption.isMember() ? "允许" : "不允许"));
			listModel.add(new MmcListItem(R.string.wechat_setting_text_welcome, mActivity, 
										  MemCache.weChatOption.getWelcome()));
			listModel.add(new MmcListItem(R.string.wechat_setting_auto_reply, mActivity));
			// Calling getAllReplyInfo here refreshes allRely every time the list is filled, before
			// any sub-screen reads it.
			listModel.add(new MmcListItem(R.string.wechat_setting_none_reply, 
										  mActivity, getAllReplyInfo()));
		}
	}
	
	@Override
	public String getPromptText() {
		return "微信相关设置界面";
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		boolean newState;
		switch (item.cmdStrId) {
		case R.string.wechat_setting_enable_create_vip:
			
			// Only the member flag is flipped; showService and the welcome text are sent back
			// exactly as they are cached.
			newState = !MemCache.weChatOption.isMember();
			
			ApiModel.Builder.getInstance(WeChatModel.class).get().setOption(
								newState, 
								MemCache.weChatOption.isShowService(), 
								MemCache.weChatOption.getWelcome(), 
								new DefaultApiCallback<WeChatOption>() {
									@Override
									public void syncSuccess(WeChatOption option) {
										MemCache.weChatOption = option;
										WeChatSettingsFragment.this.refreshListView();
									}
									
									@Override
									public void syncFailed(String errInfo) {
										MMCUtil.syncPrompt(errInfo);
									}
								});
			break;
			
		case R.string.wechat_setting_text_welcome:
			MmcInputDialog.openInput(mActivity, "请输入微信欢迎语", "取消", MemCache.weChatOption.getWelcome(),
					InputType.TYPE_CLASS_TEXT, 
					new InputValidator(0, 255, true), 
					text -> {
						// The validator is given 0, so this callback does its own check and
						// rejects empty text before any request is sent.
						if (Fusion.isEmpty(text)) {
							MMCUtil.syncPrompt("内容不能为空！");
						} else {
							ApiModel.Builder.getInstance(WeChatModel.class).get().setOption(
									MemCache.weChatOption.isMember(), 
									MemCache.weChatOption.isShowService(), 
									text, 
									new DefaultApiCallback<WeChatOption>() {
										@Override
										public void syncSuccess(WeChatOption option) {
											MemCache.weChatOption = option;
											refreshListView();
										}

										@Override
										public void syncFailed(String errInfo) {
											MMCUtil.syncPrompt(errInfo);
										}
									});
						}
					});
			break;
			
		case R.string.wechat_setting_auto_reply:
			mActivity.enter(new WeChatReplyManagerListFragment(mActivity));
			break;
			
		case R.string.wechat_setting_none_reply:
			mActivity.enter(new CommonListFragment(mActivity) {
				
				// The content is copied from allRely when the sub-screen is created, and it is
				// empty if no universal reply exists.
				private String content = (allRely == null ? "" : allRely.getContent());

				@Override
				public void fillListView(List<ListItem> listModel) {
					listModel.add(new MmcListItem(0, "万用回复内容", this.content));
					// The label is chosen when the list is filled: "add" if no universal reply
					// exists yet, otherwise "confirm change".
					listModel.add(new MmcListItem(1, allRely == null ? "添加" : "确认修改"));
					listModel.add(new MmcListItem(2, "删除万用回复"));
				}

				@Override
				public String getPromptText() {
					return "万用自动回复设置界面";
				}

				@Override
				public void onCmdItemClicked(final CmdListItem item) {
					switch (item.cmdStrId) {
					case 0:
						MmcInputDialog.openInput(mActivity, "请输入自动回复内容", "取消", this.content, 
								InputType.TYPE_CLASS_TEXT, 
								new InputValidator(1, 500, true), 
								text -> {
									if (Fusion.isEmpty(text)) {
										MMCUtil.syncPrompt("内容不允许为空！");
									} else {
										content = text;
										item.cmdDes = text;
										refreshModel();
									}
								});
						break;
						
					case 1:
						if (allRely == null) {
							// Passing a null keyword creates the keyword-less reply that
							// getAllReplyInfo looks for and that the reply manager leaves out of
							// its list.
							ApiModel.Builder.getInstance(WeChatModel.class).get().createWeChatReply(null, content, 
								new DefaultApiCallback<WeChatReply>() {
									@Override public void syncSuccess(WeChatReply result) {
										MemCache.weChatReplyList.add(result);
										allRely = result;
										mActivity.back();
									}
								});
						} else {
							// The keyword stays null on update, so the reply is still found as the
							// universal reply afterwards.
							ApiModel.Builder.getInstance(WeChatModel.class).get().updateWeChatReply(allRely.getId(), null, content, 
								new DefaultApiCallback<WeChatReply>() {
									@Override public void syncSuccess(WeChatReply result) {
										for (int i = 0, len = MemCache.weChatReplyList.size(); i < len; i++) {
											if (MemCache.weChatReplyList.get(i).getId() == result.getId()) {
												MemCache.weChatReplyList.set(i, result);
												break;
											}
										}
										allRely = result;
										mActivity.back();
									}
								});
						}
						break;
					case 2:
						// nothing to delete when no universal reply exists yet
						if (allRely == null) {
							break;
						}
						ApiModel.Builder.getInstance(WeChatModel.class).get().deleteWeChatReply(
								allRely.getId(), new DefaultApiCallback<ApiResponse>() {
									@Override public void syncSuccess() {
										for (int i = 0, len = MemCache.weChatReplyList.size(); i < len; i++) {
											// allRely still holds the deleted reply at this point;
											// it is compared here before being cleared below,
											// which is why the clearing comes after the loop.
											if (MemCache.weChatReplyList.get(i).getId() == allRely.getId()) {
												MemCache.weChatReplyList.remove(i);
												break;
											}
										}
										allRely = null;
										mActivity.back();
									}
								});
						break;
					}
				}
			});
			break;
			
		case R.string.wechat_setting_show_alias_store:
			// The new state is the inverse of the stored preference, and des is computed once so
			// the callback shows the same text that went into the prompt.
			newState = !Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.MP_ALIAS_STORE));
			StoreOption so = new StoreOption();
			so.setKey(Option.MP_ALIAS_STORE.getKey());
			so.setValue(String.valueOf(newState));
			final String des = newState ? "显示" : "不显示";
			MMCUtil.changeStoreOption(this, 
					"修改"+mActivity.getString(R.string.wechat_setting_show_alias_store)+"设置为" + des, so, 
					o -> {
						// The callback updates only the row text and redraws; the preference
						// itself is changed inside MMCUtil.changeStoreOption.
						item.cmdDes = des;
						refreshModel();
					}, false);
			break;
		}
	}
	
	// The reply without a keyword is the universal reply
	private String getAllReplyInfo() {
		// For example, with the list [A with keyword "hi", B with keyword ""], allRely becomes B
		// and B's content is returned. If no entry lacks a keyword, allRely is set to null and ""
		// is returned. If the list is null or empty, allRely keeps its previous value.
		if (!Fusion.isEmpty(MemCache.weChatReplyList)) {
			boolean hit = false;
			for (WeChatReply reply : MemCache.weChatReplyList) {
				if (Fusion.isEmpty(reply.getKeyWord())) {
					allRely = reply;
					hit = true;
					break;
				}
			}
			if (!hit) {
				allRely = null;
			}
		}
		return allRely == null ? "" : allRely.getContent();
	}
}
