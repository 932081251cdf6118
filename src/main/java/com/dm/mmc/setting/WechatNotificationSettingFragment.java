/*
 * Builds the WeChat notification settings list from store options cached in PreferenceCache and
 * turns each click into a store option change sent through MMCUtil.changeStoreOption. The first
 * row toggles a boolean option behind a confirm dialog. Each of the other four rows opens a nested
 * list fragment offering three policy codes, and the chosen code is written back as that option's
 * value. Row labels are read from the cache each time fillListView runs, so refreshListView after
 * a change shows the new values.
 */
package com.dm.mmc.setting;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.NotificationPolicyEnum;
import com.dm.mms.enumerate.Option;

import java.text.MessageFormat;
import java.util.List;

public class WechatNotificationSettingFragment extends CommonListFragment {

	public WechatNotificationSettingFragment(CommonListActivity parent) {
		super(parent);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// The option is stored as text, and parseBoolean yields true only for "true" in any letter
		// case, so a missing or other value shows as off.
		boolean ignore = Boolean.parseBoolean(PreferenceCache
				.getStoreOption(Option.WECHAT_IGNORE_SMS_NOTIFICATION));
		listModel.add(new MmcListItem(
				R.string.sms_policy_wechat_priority,
				mActivity.getString(R.string.sms_policy_wechat_priority)
						+ (ignore ? "开" : "关"),
				"当此开关打开时，会员如若已经关注店铺公众号并绑定会员卡后，对于充值、消费等操作产生得通知消息仅通过微信推送，不会发送短信。"));
		listModel.add(new MmcListItem(R.string.wechat_notification_consume, mActivity, getSettingDisplay(Option.WECHAT_AFTER_CONSUME)));
		listModel.add(new MmcListItem(R.string.wechat_notification_consume_log, mActivity, getSettingDisplay(Option.WECHAT_AFTER_CONSUME_MODIFY_DELETE)));
		listModel.add(new MmcListItem(R.string.wechat_notification_recharge, mActivity, getSettingDisplay(Option.WECHAT_AFTER_RECHARGE)));
		listModel.add(new MmcListItem(R.string.wechat_notification_recharge_log, mActivity, getSettingDisplay(Option.WECHAT_AFTER_RECHARGE_MODIFY_DELETE)));
	}

	@Override
	public void onCmdItemClicked(CmdListItem item) {
		// Each row's command id is its string resource id, so the switch keys on the same ids that
		// fillListView used.
		switch (item.cmdStrId) {
		case R.string.sms_policy_wechat_priority: {
			// The value is read again at click time, and the value saved below is its negation.
			final boolean enable = Boolean.parseBoolean(PreferenceCache
					.getStoreOption(Option.WECHAT_IGNORE_SMS_NOTIFICATION));
			String str = enable ? "关闭" : "开启";
			ConfirmDialog.open(mActivity, MessageFormat.format(
					"确定要{0}会员绑定微信后仅发送微信消息开关吗？", str), result -> {
				if (!result) {
					return;
				}
				StoreOption so = new StoreOption();
				so.setKey(Option.WECHAT_IGNORE_SMS_NOTIFICATION.getKey());
				so.setValue(String.valueOf(!enable));
				MMCUtil.changeStoreOption(WechatNotificationSettingFragment.this, "修改短信发送策略", so);
			});
		}
			break;
		case R.string.wechat_notification_consume: {
			settingPolicy(Option.WECHAT_AFTER_CONSUME);
		}
			break;
		case R.string.wechat_notification_consume_log: {
			settingPolicy(Option.WECHAT_AFTER_CONSUME_MODIFY_DELETE);
		}
			break;
		case R.string.wechat_notification_recharge: {
			settingPolicy(Option.WECHAT_AFTER_RECHARGE);
		}
			break;
		case R.string.wechat_notification_recharge_log: {
			settingPolicy(Option.WECHAT_AFTER_RECHARGE_MODIFY_DELETE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Cached values for these policy options must be decimal integers, since parseInt throws
	 * NumberFormatException on null or non-numeric text. The parsed code is mapped through
	 * NotificationPolicyEnum to its display label.
	 */
	private String getSettingDisplay(Option option) {
		String policy = PreferenceCache.getStoreOption(option);
		return NotificationPolicyEnum.parser(Integer.parseInt(policy)).display;
	}

	/**
	 * Opens a picker whose rows use the codes 0, 1 and 2 as command ids; clicking one passes that
	 * Integer to the handler, which stores it as the option's value, so choosing the third row
	 * saves "2". The handler then goes back and refreshes this list even when the result is not an
	 * Integer.
	 */
	private void settingPolicy(final Option option) {
		final CommonListFragment fragment = new CommonListFragment(mActivity,
				new RefreshRequestHandler() {

					@Override
					public void onRefreshRequest(Object result) {
						if (result instanceof Integer) {
							Integer intResult = (Integer) result;
							StoreOption so = new StoreOption();
							so.setKey(option.getKey());
							so.setValue(String.valueOf(intResult.intValue()));
							MMCUtil.changeStoreOption(
									WechatNotificationSettingFragment.this,
									option.getDescription() + "变更", so);
						}
						mActivity.back();
						refreshListView();
					}
				}) {

			@Override
			public void fillListView(List<ListItem> listModel) {
				listModel.add(new MmcListItem(0, "直接发送"));
				listModel.add(new MmcListItem(1, "询问是否发送"));
				listModel.add(new MmcListItem(2, "不发送"));
			}

			@Override
			public void onCmdItemClicked(CmdListItem item) {
				handler.onRefreshRequest(item.cmdStrId);
			}

			@Override
			public String getPromptText() {
				return "策略设置";
			}
		};
		mActivity.enter(fragment);
	}

	@Override
	public String getPromptText() {
		return "微信消息配置窗口";
	}

}
