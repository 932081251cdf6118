/*
 * Builds the SMS reminder settings screen and applies each choice made on it. Every role sees a
 * single or dual SIM switch and a role-dependent permission item. Only the BOSS role also sees the
 * sending-device entry and the signature position switch. The SIM switch is stored through
 * SmsSender after a confirmation dialog, while the signature position is written as a store
 * option. Two static helpers use reflection to detect HarmonyOS and read its version.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mmc.smsservice.PreferenceListFragment;
import com.dm.mmc.smsservice.SmsSender;
import com.dm.mms.entity.StoreOption;
import com.dm.mms.enumerate.Option;
import com.dm.mms.enumerate.Role;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * 提醒短信相关设置
 */
public class SmsNotificationSettingsFragment extends CommonListFragment {

	public SmsNotificationSettingsFragment(CommonListActivity activity) {
		super(activity);
	}
	
	@Override
	public void fillListView(List<ListItem> listModel) {
		boolean isMultiple = SmsSender.getInstance(mActivity).isMultipSimDevice();
		// The description shows the stored SIM mode, which the click handler flips.
		listModel.add(new MmcListItem(R.string.multip_sim_device, mActivity.getString(R.string.multip_sim_device), getMultiSimDevice(isMultiple)));
		
		Role role = MemCache.getRole();
		// The permission key differs for cashiers and for all other roles.
		RolePermission.getInstance().addExecuteItem(listModel, 
				role == Role.CASHIER ? "c_smassage" : "m_smassage", mActivity);
		
		if (Role.BOSS == role) {
			listModel.add(new MmcListItem(R.string.smsdevice, mActivity.getString(R.string.smsdevice), PreferenceListFragment.getInstance(mActivity).getCurrentSettingDes()));
			// Only the string "true" means the signature goes after the text; any other value,
			// including null, shows it in front.
			listModel.add(new MmcListItem(R.string.sms_signature_pos, mActivity, Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.SMS_SETTING_SIGNATURE_POS)) ? "后置" : "前置"));
		}
	}

	@Override
	public void onCmdItemClicked(final CmdListItem item) {
		switch (item.cmdStrId) {
		case R.string.smssettings:
			mActivity.enter(SmsSettingsListFragment.getInstance(mActivity));
			break;
		case R.string.multip_sim_device:
			// Offers the opposite of the current mode; it is saved and shown only if the dialog is
			// confirmed.
			final boolean isMultiple = !SmsSender.getInstance(mActivity).isMultipSimDevice();
			ConfirmDialog.open(mActivity, MessageFormat.format("确定您的手机是{0}吗？", getMultiSimDevice(isMultiple)), result -> {
				if (result) {
					MMCUtil.syncPrompt("设置成功，请重新设置提醒短信发送方式和短信发送设备设置");
					SmsSender.getInstance(mActivity).setMultipSimDevice(isMultiple);
					item.cmdDes = getMultiSimDevice(isMultiple);
					refreshModel();
				}
			});
			break;
		case R.string.smsdevice:
			mActivity.enter(PreferenceListFragment.getInstance(mActivity));
			break;
		case R.string.sms_signature_pos:
			// Writes the negated flag as a store option: stored "true" sends "false" and shows 前置.
			// The description is changed right after the call returns, not in a callback.
			boolean isBackPos = Boolean.parseBoolean(PreferenceCache.getStoreOption(Option.SMS_SETTING_SIGNATURE_POS));
			StoreOption option = new StoreOption();
			option.setKey(Option.SMS_SETTING_SIGNATURE_POS.getKey());
			option.setValue(String.valueOf(!isBackPos));
			MMCUtil.changeStoreOption(this, String.format(Locale.CHINA, "更改通知短信签名位置为%s", isBackPos ? "前置" : "后置"), option);
			item.cmdDes = isBackPos ? "前置" : "后置";
			break;
		default:
			break;
		}
	}

	/**
	 * 获取当前设备是否是HarmonyOS系统
	 * 
	 * @return true:是 false:否
	 */
	public static boolean isHarmonyOs() {
		// Any Throwable, such as the class not existing on a device, leaves the result false; the
		// static method ignores the receiver passed to invoke.
		boolean result = false;
		try {
			Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
			Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
			if (!Fusion.isEmpty(osBrand)) {
				result = "Harmony".equalsIgnoreCase(osBrand.toString());
			}
		} catch (Throwable e) {
		}
		return result;
	}
	
	/**
	 * 获取HarmonyOS版本号
	 */
	public static String getHarmonyVersion() {
		// Returns an empty string when the property is missing, empty or cannot be read.
		return getProp("hw_sc.build.platform.version", "");
	}

	/**
	 * Calls SystemProperties.get(String) through reflection. An empty result returns the default,
	 * and on an exception value still holds the default, so the default is returned after the
	 * stack trace prints.
	 */
	private static String getProp(String property, String defaultValue) {
		String value = defaultValue;
		try {
			Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
			Method getOsname = clzSystemProperties.getDeclaredMethod("get", String.class);
			value = (String) getOsname.invoke(clzSystemProperties, property);
			if (Fusion.isEmpty(value)) {
				return defaultValue;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return value;
	}
	
	private String getMultiSimDevice(boolean isMultiple) {
		return isMultiple ? "双卡手机" : "单卡手机";
	}
	
	@Override
	public String getPromptText() {
		return "短信提醒相关设置界面";
	}
}
