/*
 * Holds the shared constants and static checks that decide which configuration tasks still need to
 * run: condition ids, group ids, priorities, display descriptions and preference keys. A task is
 * identified by a packed int from createTaskId, with the group in the low 16 bits and the priority
 * above them, and getGroupIdByTaskId and getPriorityByTaskId unpack it. ifByID tests a condition
 * id against live system state: secure settings, installed packages, and the default home and SMS
 * apps. The switch helpers then map a condition or group id to the package, APK file or app name
 * needed to act on a failed condition. Task descriptions drive grouping: getGroupId classifies
 * them by substring, groupTasks buckets a task list by that result, and getPrefKeyByDesc maps
 * exact descriptions to preference keys. A process-wide SparseBooleanArray records which
 * preparation ids have been marked ready through setTaskPrepared.
 */
package com.elvator.tools.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.elvator.common.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder; every member is static and the constructor is private, so callers never
 * create an instance.
 */
public class Conditions {
	/**
	 * A task id packs two values: these 16 low bits hold the group id and the bits from
	 * PRIORITY_MASK_OFFSET upward hold the priority. Both must stay within 0 to 65535 to survive a
	 * round trip through createTaskId and the two getters.
	 */
	public static final int GROUPID_MASK = 0xFFFF;
	public static final int PRIORITY_MASK_OFFSET = 16;

	/**
	 * Condition ids checked by ifByID have a case only for 1 through 15. Any other id, including
	 * the loop and judge markers below, evaluates as not satisfied.
	 */
	public static final int CONDITION_ID_MIN = 1;
	/**
	 * Group ids 0 to 7 cover the per-app groups plus the catch-all group. getGroupId,
	 * getAppByGroupId and getInstallApkIdByGroupId all switch on these values, so renumbering one
	 * means updating all three.
	 */
	public static final int GID_DMPHONEAPP = 0;
	public static final int GID_DMINPUTMETHOD = 1;
	public static final int GID_DMDESKTOP = 2;
	public static final int GID_DMTELCOMM = 3;
	public static final int GID_DMMARKET = 4;
	public static final int GID_DMLOCKSCREEN = 5;
	public static final int GID_DMCLOCK = 6;
	public static final int GID_OTHERS = 7;
	public static final int GID_MAX_NUM = 8;

	/**
	 * Aggregate groups for tasks that span every app. getAppByGroupId and getInstallApkIdByGroupId
	 * have no case for 8 to 12, so they return null and -1 for them.
	 */
	public static final int GID_ALL_PROTECT_TASK = 8;
	public static final int GID_ALL_PERMISSION_TASK = 9;
	public static final int GID_ALL_BOOT_TASK = 10;
	public static final int GID_ALL_FLOAT_WINDOW_TASK = 11;
	public static final int GID_INSTALL_DMAPPS = 12;
	public static final int GID_DMVOICE = 13;

	// 启用辅助功能
	public static final int IS_ACCESSIBILITY_ENABLED = 1;
	// 启用辅助功能服务
	public static final int IS_ACCESSIBILITY_SERVICE_ENABLED = 2;
	// 屏蔽脚本回注
	public static final int IS_SCRIPT_INJECTION_DISABLED = 3;

	// 安装点明输入法
	public static final int IS_DM_INPUT_METHOD_INSTALLED = 4;
	// 启用点明输入法
	public static final int IS_DM_INPUT_METHOD_ENABLED = 5;
	// 设置点明输入法默认输入法
	public static final int IS_DM_INPUT_METHOD_DEFAULT = 6;
	// 安装点明桌面
	public static final int IS_DM_DESKTOP_INSTALLED = 7;
	// 设置点明桌面为默认桌面
	public static final int IS_DM_DESKTOP_DEFAULT = 8;
	// 点明云应用市场是否安装
	public static final int IS_DM_MARKET_INSTALLED = 9;
	// 点明电话包是否安装
	public static final int IS_DM_PHONEPACKAGE_INSTALLED = 10;
	// 点明锁屏是否安装
	public static final int IS_DM_LOCKSCREEN_INSTALLED = 11;
	// 点明时钟是否安装
	public static final int IS_DM_CLOCK_INSTALLED = 12;
	// 点明通讯是否为默认短信应用
	public static final int IS_DM_PHONEPACKAGE_DEFAULT = 13;
	// 点明云记账是否安装
	public static final int IS_DM_VOICE_INSTALLED = 14;
	// 点明桌面Shell版本是否安装
	public static final int IS_DM_DESKTOPSHELL_INSTALLED = 15;

	// 循环标记，注意最大值要跟限定条件最大值一样
	public static final int IS_LOOP_ONLY_ONCE_CONDITION = 19;
	/**
	 * Marker id with no case in ifByID, so passing it there yields false.
	 */
	public static final int IS_JUDGE_CONDITION = 20;

	//已经开始准备的任务最小值
	public static final int PREPARED_TASK_MIN = 30;
	//已经开始准备的任务最大值 
	public static final int PREPARED_TASK_MAX = 50;
	
	/**
	 * Condition ids stop at 20 while preparation ids start at 30, so both kinds of id can be used
	 * without overlapping.
	 */
	public static final int CONDITION_ID_MAX = 20;

	//准备单个任务的条件
	public static final int PREPARE_HW_SYSTEM_MANAGER = 30;
	
	
	// SYSTEM_MANAGER最小优先级
	public static final int PRIORITY_TASK_SYSTEM_MANAGER_MIN = 200;
	// SYSTEM_MANAGER最大优先级， 若大于该范围则PRIORITY_TASK_OTHER_MIN
	public static final int PRIORITY_TASK_SYSTEM_MANAGER_MAX = 299;
	/**
	 * 若有其他任务要使用安装优先级，必须>=该值
	 */
	public static final int PRIORITY_TASK_INSTALL = 50;

	// 点明桌面默认桌面，在Install优先级之后
	public static final int PRIORITY_TASK_DEFAULT_DESKTOP = 103;

	// 点明通讯默认短信应用，在Install优先级之后
	public static final int PRIORITY_TASK_DEFAULT_TELCOMM = 104;

	// 启动辅助功能优先级
	public static final int PRIORITY_TASK_ENABLE_ACCESSIBILITY = 0;
	// 启用点明输入法
	public static final int PRIORITY_TASK_EANBLE_INPUTMETHOD = 101;
	// 使用点明输入法默认输入法
	public static final int PRIORITY_TASK_DEFAULT_INPUTMETHOD = 102;
	// 用户权限
	public static final int PRIORITY_TASK_PERMISSION = 200;
	// 后台保护
	@Deprecated
	public static final int PRIORITY_TASK_PROTECT = 201;
	// 悬浮窗
	public static final int PRIORITY_TASK_FLOAT_WINDOW = 202;
	// 自启动
	public static final int PRIORITY_TASK_BOOT = 203;
	// 后台保护1
	public static final int PRIORITY_TASK_PROTECT_1 = 204;
	//锁定
	public static final int PRIORITY_TASK_RECENTS_LOCK = 205;
	//关联启动
	public static final int PRIORITY_TASK_ASSOCIATED_START = 206;


	// 安装点明应用
	// 优先级在上述任务之后
	public static final int PRIORITY_TASK_INSTALL_DMAPPS = 507;
	
	
	//说出密码与神隐模式两种异步任务
	//点明安卓关闭神隐模式
	public static final int PRIORITY_POWER_HIDE_MODE_OPT = 552;
	//点明安卓说出密码以及按电源键挂断电话
	public static final int PRIORITY_SPEAK_PWD_AND_HANG_UP_OPT = 551;
	
	// 其他任务的最小优先级
	public static final int PRIORITY_TASK_OTHER_MIN = 500;

	// 停止TalkBack优先级
	public static final int PRIORITY_TASK_STOP_TALKBACK = 501;
	// 开启无障碍快捷键
	public static final int PRIORITY_TASK_OPEN_ACCESSIBILITY_SHORTCUT = 502;
	// 关闭安全键盘
	public static final int PRIORITY_TASK_CLOSE_SECURITY_KEYBOARD = 503;
	// 文字转语音
	public static final int PRIORITY_TASK_TTS_CONFIG = 506;
	// 忽略电池优化
	public static final int PRIORITY_TASK_IGNORE_BATTERY = 505;
	// 设备保持纵向
	public static final int PRIORITY_TASK_DEVICE_KEEP_PORTRAIT = 510;
	//锁定屏幕无
	public static final int PRIORITY_TASK_LOCKSCREEN_NONE = 511;
	//关闭低分辨率省电
	public static final int PRIORITY_TASK_LOW_RESOLUTION_OPT = 553;
	// 电量相关任务的最小优先级
	public static final int PRIORITY_TASK_BATTERY_MIN = 600;
	// 关闭高耗电提醒
	public static final int PRIORITY_TASK_POWER_CONSUME = 601;
	// 关闭异常耗电清理
	public static final int PRIORITY_TASK_POWER_SAVE = 603;
	// 关闭超级省电提醒
	public static final int PRIORITY_TASK_POWER_LOW = 604;
	// Wifi保持连接
	public static final int PRIORITY_TASK_WIFI_STAY_CONNECT = 602;
	// 小米的应用后台无限制
	public static final int PRIORITY_TASK_MIUI_APP_UNLIMITED = 605;
	// 忽略应用节电策略
	public static final int PRIORITY_TASK_IGNORE_APPS_POWERSAVE = 508;
	// 关闭敏感权限提醒
	public static final int PRIORITY_TASK_IGNORE_SENSITIVE_AUTHORITY = 509;

	// 脚本回注设置项
	private static final String ACCESSIBILITY_SCRIPT_INJECTION = "accessibility_script_injection";
	/**
	 * Matched as a substring of the enabled accessibility services list, so any service component
	 * inside this package counts as enabled.
	 */
	private static final String CURRENT_ACCESSIBILITY_SERVICE = "com.elvator.phoneapp";

	/**
	 * getGroupId and the static table match task descriptions against the same literal text.
	 * Changing a description here without changing those literals breaks both grouping and
	 * preference lookup.
	 */
	public static final String PERMISSION_DESC = "权限配置";
	public static final String FLOAT_WINDOW_DESC = "悬浮窗配置";
	public static final String POWER_CONSUME_DESC = "关闭高耗电提醒";
	public static final String BOOT_DESC = "自启动配置";
	//关联启动
	public static final String ASSOCIATEDSTART_DESC = "关联启动";
	public static final String PROTECT_DESC = "后台保护配置";
	public static final String INSTALL_DMAPPS_DESC = "下载安装所有点明应用";
	// 锁定
	public static final String RECENTS_LOCK_DESC = "锁定";
	// 休眠时保持WLAN连接
	public static final String WIFI_STAY_CONNECT_DESC = "休眠时保持WLAN连接";
	
	//说出密码以及按电源键挂断电话
	public static final String SPEAK_PWD_AND_HANG_UP_OPT = "说出密码以及按电源键挂断电话";
	//按电源键挂断电话
	public static final String HANG_UP_OPT = "按电源键挂断电话";
	//关闭神隐模式
	public static final String POWER_HIDE_MODE_OPT = "关闭神隐模式";
	//关闭低分辨率省电
	public static final String LOW_RESOLUTION_OPT = "关闭低分辨率省电";
	//文字转语音
	public static final String TTS_CONFIG = "文字转语音设置";
	//打开辅助功能快捷键
	public static final String OPEN_ACCESSIBILITY_SHORTCUT = "打开辅助功能快捷键";		
	//关闭安全输入键盘
	public static final String CLOSE_SECURITY_KEYBOARD = "关闭安全输入键盘";		
	// 设备保持纵向
	public static final String DEVICE_KEEP_PORTRAIT = "设备旋转时保持纵向";
	//屏幕锁定为无
	public static final String LOCKSCREEN_NONE = "屏幕锁定方式设为无";
	//电量优化
	public static final String IGNORE_BATTERY_OPT ="忽略电池优化";
	// 停止TalkBack
	public static final String STOP_TALKBACK ="停止TalkBack";
	// 全部点明应用的任务分组
	public static final String DMALL_PROTECT = "全部点明保护任务";
	public static final String DMALL_PERMISSION = "全部点明权限任务";
	public static final String DMALL_FLOAT_WINDOW = "全部点明悬浮窗任务";
	public static final String DMALL_BOOT = "全部点明自启动任务";
	/**
	 * Returned by getAppByGroupId for GID_OTHERS, the group of standalone settings tasks.
	 */
	public static final String DMOTHERS = "其它";
	//小米的应用后台无限制
	public static final String MIUI_APP_UNLIMITED_DESC = "后台无限制";
	//忽略应用节电策略
	public static final String IGNORE_APPS_POWERSAVE = "忽略应用节电策略";
	//关闭敏感权限提醒
	public static final String IGNORE_SENSITIVE_AUTHORITY = "关闭敏感权限提醒";
	//华为手机管家首次确认
	public static final String HW_SYSTEM_MANAGER_FIRST = "华为手机管家首次确认";
	
	// 点明安卓
	public static final String DMPHONEAPP = "点明安卓";
	public static final String DMPHONEAPP_ALIAS = "辅助功能";
	public static final String DMPHONEAPP_SCRIPT = "网页脚本";
	/**
	 * Besides naming the app, isInputMethodDefault accepts this package as an acceptable default
	 * input method.
	 */
	public static final String DMPHONEAPP_PKG_NAME = "com.elvator.phoneapp";
	public static final String DMPHONEAPP_CLZ_NAME = "com.elvator.phoneapp.WelcomeScreen";

	// 点明输入法
	public static final String DMINPUTMETHOD = "点明输入法";
	/**
	 * Checked three ways: exact install lookup, and substring matches in the enabled-input-methods
	 * list and in the default input method.
	 */
	public static final String DMINPUTMETHOD_PKG_NAME = "com.elvator.inputmethod";
	public static final String DMINPUTMETHOD_CLZ_NAME = "com.elvator.inputmethod.activities.SettingsLauncher";
	public static final String DMINPUTMETHOD_APK_NAME = "DMInputService.apk";

	// 点明应用市场
	public static final String DMMARKET = "点明市场";
	public static final String DMMARKET_PKG_NAME = "com.elvator.market";
	public static final String DMMARKET_APK_NAME = "DMMarket.apk";

	// 点明桌面
	public static final String DMDESKTOP = "点明桌面";
	/**
	 * isDmDesktopDefault accepts either this package or the shell package below as the current
	 * home app.
	 */
	public static final String DMDESKTOP_PKG_NAME = "com.elvator.desktop";
	public static final String DMDESKTOP_CLZ_NAME = "com.elvator.lockscreen.Desktop";
	public static final String DMDESKTOP_APK_NAME = "DMDesktop.apk";

	// 点明桌面版本Shell
	public static final String DMDESKTOPSHELL = "点明桌面";
	/**
	 * Shares its display name with DMDESKTOP, so getGroupId places shell tasks in the desktop
	 * group.
	 */
	public static final String DMDESKTOPSHELL_PKG_NAME = "com.elvator.desktopshell";
	public static final String DMDESKTOPSHELL_CLZ_NAME = "com.elvator.desktopshell.ShellActivity";
	public static final String DMDESKTOPSHELL_APK_NAME = "DesktopShell.apk";
	
	// 点明通讯
	public static final String DMTELCOMM = "点明通讯";
	/**
	 * Compared exactly with the package reported as the default SMS app.
	 */
	public static final String DMTELCOMM_PKG_NAME = "com.elvator.phonepackage";
	public static final String DMTELCOMM_CLZ_NAME = "com.elvator.phonepackage.PhoneCallActivity";
	public static final String DMTELCOMM_APK_NAME = "DMPhonePackage.apk";

	// 点明锁屏
	public static final String DMLOCKSCREEN = "点明锁屏";
	public static final String DMLOCKSCREEN_PKG_NAME = "com.elvator.lockscreen";
	public static final String DMLOCKSCREEN_CLZ_NAME = "com.elvator.lockscreen.LockScreenHiddenActivity";
	public static final String DMLOCKSCEEN_APK_NAME = "DMLockScreen.apk";

	// 点明时钟
	public static final String DMCLOCK = "点明时钟";
	public static final String DMCLOCK_PKG_NAME = "com.elvator.clock";
	public static final String DMCLOCK_CLZ_NAME = "com.elvator.clock.ClockActivity";
	public static final String DMCLOCK_APK_NAME = "DMClock.apk";
	
	//点明云记账
	public static final String DMVOICE = "点明云记账";
	/**
	 * The install check for IS_DM_VOICE_INSTALLED looks up exactly this package name.
	 */
	public static final String DMVOICE_PKG_NAME = "com.dm.mmc";
	public static final String DMVOICE_CLZ_NAME = "com.elvator.dmvoice.MainActivity";
	public static final String DMVOICE_APK_NAME = "DMVoice.apk";
	
	public static final String DOWNLOAD_URL = "http://appstore.example/market/getfullurl.do";

	/**
	 * The private keys here are reachable from outside only through getPrefKeyByDesc.
	 */
	private static final String PREF_POWER_CONSUME = "PowerConsume";
	public static final String PREF_TTS_CONFIG = "TtsConfig";
	private static final String PREF_WIFI_CONNECT = "WifiConnect";
	private static final String PREF_POWER_SAVE = "PowerSave";
	private static final String PREF_POWER_LOW = "PowerLow";
	public static final String PREF_OPEN_ACCESSIBILITY_SHORTCUT = "OpenAccShortCut";
	public static final String PREF_CLOSE_SECURITY_KEYBOARD = "CloseSecurityKeyBoard";
	// 单应用设置
	private static final String PREF_PREFIX = "AC";
	public static final String PREF_STOP_TALKBACK = "StopTalkBack";
 	//说出密码以及按电源键挂断电话
	public static final String PREF_SPEAK_PWD_AND_HANG_UP_OPT = "SpeakPwdOpt";
	public static final String PREF_IGNORE_BATTERY_OPT = "IgnoreBatteryOpt";
	public static final String PREF_DEVICE_KEEP_PORTRAIT = "DeviceKeepPortrait";
	public static final String PREF_LOCKSCREEN_NONE = "LockscreenNone";
	
	//神隐模式
	public static final String PREF_POWER_HIDE_MODE_OPT = "PowerHideMode";
	//低分辨率省电
	public static final String PREF_LOW_RESOLUTION_OPT = "LowResulutionPowerSave";
	
	
	/**
	 * Setting suffixes placed after the app token in per-app keys.
	 */
	private static final String PREF_PERMISSION_SUFFIX = "Permission";
	private static final String PREF_BOOT_SUFFIX = "Boot";
	private static final String PREF_PROTECT_SUFFIX = "Protect";
	private static final String PREF_FLOAT_WINDOW_SUFFIX = "FloatWindow";
	//关联启动
	private static final String PREF_ASSOCIATEDSTART_SUFFIX = "AssociatedStart";
	private static final String PREF_LOCK_SUFFIX = "Lock";
	/**
	 * App tokens placed between PREF_PREFIX and a suffix.
	 */
	private static final String PREF_DMPHONEAPP = "DmPhoneApp";
	private static final String PREF_DMINPUTMETHOD = "DmInput";
	private static final String PREF_DMMARKET = "DmMarket";
	private static final String PREF_DMDESKTOP = "DmDesktop";
	private static final String PREF_DMTELCOMM = "DmTel";
	private static final String PREF_DMLOCKSCREEN = "DmLockscreen";
	private static final String PREF_DMCLOCK = "DmLock";
	private static final String PREF_DMVOICE = "DmVoice";
	
	//忽略应用节电
	public static final String PREF_IGNORE_APPS_POWERSAVE = "IgnoreAppsPowerSave";
	//忽略敏感权限提醒
	public static final String PREF_IGNORE_SENSITIVE_AUTHORITY = "IgnoreSensitiveAuthority";
	
	private static final String PREF_MIUI_APP_UNLIMITED_SUFFIX = "MIUIAppUnlimited";
	
	/**
	 * Exact-match table from a full task description to its preference key. It is filled once in
	 * the static block and only read afterwards.
	 */
	private static final Map<String, String> sDescToPrefKey = new HashMap<String, String>();
	//已经准备好的任务的CONDITION ID列表
	private static SparseBooleanArray sPreparedArray;
	
	static {
		// Runs once per class load on a freshly created map, so the clear has nothing to remove
		// the first time.
		sDescToPrefKey.clear();
		//点明安卓
		sDescToPrefKey.put("点明安卓后台保护配置", PREF_PREFIX + PREF_DMPHONEAPP + PREF_PROTECT_SUFFIX);
		// Example: the description "点明安卓权限配置" maps to "AC" + "DmPhoneApp" + "Permission" =
		// "ACDmPhoneAppPermission".
		sDescToPrefKey.put("点明安卓权限配置", PREF_PREFIX + PREF_DMPHONEAPP + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明安卓悬浮窗配置", PREF_PREFIX + PREF_DMPHONEAPP + PREF_FLOAT_WINDOW_SUFFIX);
		sDescToPrefKey.put("点明安卓自启动配置", PREF_PREFIX + PREF_DMPHONEAPP + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明安卓", PREF_PREFIX + PREF_DMPHONEAPP + PREF_LOCK_SUFFIX);
		//点明输入法
		sDescToPrefKey.put("点明输入法后台保护配置", PREF_PREFIX + PREF_DMINPUTMETHOD + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明输入法权限配置", PREF_PREFIX + PREF_DMINPUTMETHOD + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明输入法悬浮窗配置", PREF_PREFIX + PREF_DMINPUTMETHOD + PREF_FLOAT_WINDOW_SUFFIX);
		//点明桌面
		sDescToPrefKey.put("点明桌面后台保护配置", PREF_PREFIX + PREF_DMDESKTOP + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明桌面权限配置", PREF_PREFIX + PREF_DMDESKTOP + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明桌面自启动配置", PREF_PREFIX + PREF_DMDESKTOP + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明桌面", PREF_PREFIX + PREF_DMDESKTOP + PREF_LOCK_SUFFIX);
		//点明通讯
		sDescToPrefKey.put("点明通讯后台保护配置", PREF_PREFIX + PREF_DMTELCOMM + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明通讯权限配置", PREF_PREFIX + PREF_DMTELCOMM + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明通讯悬浮窗配置", PREF_PREFIX + PREF_DMTELCOMM + PREF_FLOAT_WINDOW_SUFFIX);
		sDescToPrefKey.put("点明通讯自启动配置", PREF_PREFIX + PREF_DMTELCOMM + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明通讯", PREF_PREFIX + "点明通讯" + PREF_LOCK_SUFFIX);
		//点明锁屏
		sDescToPrefKey.put("点明锁屏后台保护配置", PREF_PREFIX + PREF_DMLOCKSCREEN + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明锁屏权限配置", PREF_PREFIX + PREF_DMLOCKSCREEN + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明锁屏悬浮窗配置", PREF_PREFIX + PREF_DMLOCKSCREEN + PREF_FLOAT_WINDOW_SUFFIX);
		sDescToPrefKey.put("点明锁屏自启动配置", PREF_PREFIX + PREF_DMLOCKSCREEN + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明锁屏", PREF_PREFIX + PREF_DMLOCKSCREEN + PREF_LOCK_SUFFIX);
		//点明时钟
		sDescToPrefKey.put("点明时钟后台保护配置", PREF_PREFIX + PREF_DMCLOCK + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明时钟权限配置", PREF_PREFIX + PREF_DMCLOCK + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明时钟自启动配置", PREF_PREFIX + PREF_DMCLOCK + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明时钟", PREF_PREFIX + PREF_DMCLOCK + PREF_LOCK_SUFFIX);
		//点明市场
		sDescToPrefKey.put("点明市场权限配置", PREF_PREFIX + PREF_DMMARKET + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明市场自启动配置", PREF_PREFIX + PREF_DMMARKET + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("点明市场关联启动", PREF_PREFIX + PREF_DMMARKET + PREF_ASSOCIATEDSTART_SUFFIX);
		//点明云记账
		sDescToPrefKey.put("点明云记账后台保护配置", PREF_PREFIX + PREF_DMVOICE + PREF_PROTECT_SUFFIX);
		sDescToPrefKey.put("点明云记账权限配置", PREF_PREFIX + PREF_DMVOICE + PREF_PERMISSION_SUFFIX);
		sDescToPrefKey.put("点明云记账自启动配置", PREF_PREFIX + PREF_DMVOICE + PREF_BOOT_SUFFIX);
		sDescToPrefKey.put("锁定点明云记账", PREF_PREFIX + PREF_DMVOICE + PREF_LOCK_SUFFIX);
		sDescToPrefKey.put("点明云记账后台无限制", PREF_PREFIX + PREF_DMVOICE + PREF_MIUI_APP_UNLIMITED_SUFFIX);
		
		// Standalone settings map straight to their own key without PREF_PREFIX or an app token.
		sDescToPrefKey.put("忽略电池优化", PREF_IGNORE_BATTERY_OPT);
		sDescToPrefKey.put("停止TalkBack", PREF_STOP_TALKBACK);
		sDescToPrefKey.put("打开辅助功能快捷键", PREF_OPEN_ACCESSIBILITY_SHORTCUT);
		sDescToPrefKey.put("关闭安全输入键盘", PREF_CLOSE_SECURITY_KEYBOARD);
		sDescToPrefKey.put("说出密码以及按电源键挂断电话", PREF_SPEAK_PWD_AND_HANG_UP_OPT);
		// Shares its key with the previous entry, so both option descriptions read and write the
		// same stored preference.
		sDescToPrefKey.put("按电源键挂断电话", PREF_SPEAK_PWD_AND_HANG_UP_OPT);
		sDescToPrefKey.put("关闭神隐模式", PREF_POWER_HIDE_MODE_OPT);
		sDescToPrefKey.put("关闭低分辨率省电", PREF_LOW_RESOLUTION_OPT);
		
		sDescToPrefKey.put("文字转语音设置", PREF_TTS_CONFIG);
		sDescToPrefKey.put("关闭高耗电提醒", PREF_POWER_CONSUME);
		sDescToPrefKey.put("关闭异常耗电清理", PREF_POWER_SAVE);
		sDescToPrefKey.put("关闭超级省电提醒", PREF_POWER_LOW);
		sDescToPrefKey.put("休眠时保持WLAN连接", PREF_WIFI_CONNECT);
		sDescToPrefKey.put("忽略应用节电策略", PREF_IGNORE_APPS_POWERSAVE);
		sDescToPrefKey.put("关闭敏感权限提醒", PREF_IGNORE_SENSITIVE_AUTHORITY);
		
		sDescToPrefKey.put("设备旋转时保持纵向", PREF_DEVICE_KEEP_PORTRAIT);
		sDescToPrefKey.put("屏幕锁定方式设为无", PREF_LOCKSCREEN_NONE);

		// Starts empty. Lookups of any id never set return false.
		sPreparedArray = new SparseBooleanArray();
		
	}
	
	private Conditions() {

	}
	
	/**
	 * Exact lookup that returns null for any description missing from the table. This differs from
	 * getGroupId, which matches substrings.
	 */
	public static String getPrefKeyByDesc(String desc){
		return sDescToPrefKey.get(desc);
	}
	
	/**
	 * Classifies a description by the first rule whose substring it contains. The order of the
	 * checks is part of the result, and -1 means no rule matched.
	 */
	public static int getGroupId(String desc){
		int id = -1;
		
		// The catch-all settings are checked first. For example, "打开辅助功能快捷键" contains "辅助功能",
		// which would otherwise send it to GID_DMPHONEAPP; here it goes to GID_OTHERS (7).
		if(desc.contains("忽略电池优化") || desc.contains("打开辅助功能快捷键") || desc.contains("关闭安全输入键盘")
				|| desc.contains("停止TalkBack") || desc.contains("说出密码以及按电源键挂断电话")
				|| desc.contains("按电源键挂断电话")|| desc.contains("华为手机管家首次确认")
				|| desc.contains("文字转语音设置") || desc.contains("关闭神隐模式")
				|| desc.contains("关闭低分辨率省电") || desc.contains("休眠时保持WLAN连接")
				|| desc.contains("关闭超级省电提醒") || desc.contains("关闭异常耗电清理") 
				|| desc.contains("关闭高耗电提醒") || desc.contains("忽略应用节电策略")
				|| desc.contains("关闭敏感权限提醒") || desc.contains("设备旋转时保持纵向") 
				|| desc.contains("屏幕锁定方式设为无")) {
			id = GID_OTHERS;
			return id;
		}
		
		// Example: "点明安卓后台保护配置" contains "点明安卓" and yields 0. Tasks whose text mentions the
		// accessibility or web-script aliases land here too.
		if(desc.contains("点明安卓") || desc.contains("辅助功能") || desc.contains("网页脚本")) {
			id = GID_DMPHONEAPP;
			return id;
		}
		
		
		if(desc.contains("点明输入法")) {
			id = GID_DMINPUTMETHOD;
			return id;
		}
		
		// Also catches desktop shell tasks, since both desktop apps share this display name.
		if(desc.contains("点明桌面")) {
			id = GID_DMDESKTOP;
			return id;
		}
		
		if(desc.contains("点明通讯")) {
			id = GID_DMTELCOMM;
			return id;
		}
		
		if(desc.contains("点明市场")) {
			id = GID_DMMARKET;
			return id;
		}
		
		if(desc.contains("点明锁屏")) {
			id = GID_DMLOCKSCREEN;
			return id;
		}
		
		if(desc.contains("点明时钟")) {
			id = GID_DMCLOCK;
			return id;
		}
		
		// Aggregate descriptions contain none of the per-app names tested above, so they fall
		// through to these checks.
		if(desc.contains("全部点明保护任务")) {
			id = GID_ALL_PROTECT_TASK;
			return id;
		}
		
		if(desc.contains("全部点明权限任务")) {
			id = GID_ALL_PERMISSION_TASK;
			return id;
		}
		
		if(desc.contains("全部点明自启动任务")) {
			id = GID_ALL_BOOT_TASK;
			return id;
		}
		
		if(desc.contains("全部点明悬浮窗任务")) {
			id = GID_ALL_FLOAT_WINDOW_TASK;
			return id;
		}
		
		if(desc.contains("点明云记账")) {
			id = GID_DMVOICE;
			return id;
		}

		// Reached only when no substring matched. A null description throws NullPointerException
		// at the first contains call instead of reaching here.
		return id;
	}
	
	/**
	 * 根据描述对任务进行分组
	 */
	public static SparseArray<List<IndependentTask>> groupTasks(List<IndependentTask> leakedTasks){
		// Keys are group ids; each list keeps the tasks in their input order.
		SparseArray<List<IndependentTask>> taskArray = new SparseArray<List<IndependentTask>>();
		List<IndependentTask> groupTasks = null;
		for(IndependentTask task : leakedTasks){
			int id = getGroupId(task.getDesc());
			// Tasks whose description yields -1 are logged and left out of the result, so the
			// groups together can hold fewer tasks than the input.
			if(id >= 0) {
				groupTasks = taskArray.get(id);
				// The first task of a group creates its list. The put below stores that new list;
				// for an existing list it re-stores the same reference.
				if(groupTasks == null) {
					Log.d("DBGPROTECT", " #### 新加组ID =" + id);
					groupTasks = new ArrayList<IndependentTask>();
				}
				groupTasks.add(task);
				taskArray.put(id, groupTasks);
			} else {
				Log.d("DBGPROTECT", " #### 组ID异常 desc = " + task.getDesc());
			}
		}
		 
		// An empty input list gives an empty SparseArray, never null.
		return taskArray;
	}
	
	/**
	 * Appends a fixed subfolder with a trailing slash to the external storage path returned by
	 * Util.
	 */
	public static String getDownloadDir(Context context){
		return Util.getExternalStorageDirectory(context) + "/下载/";
	}
	
	public static boolean needScriptInjectionTask() {
		boolean need = false;
		String tag = Util.getBuildKey();
		// True only below API 19 (KitKat) and only when the build key differs from the one
		// excluded device tag.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && !"KJ_KONKA K77_msm8x25q_n378_k77".equals(tag)){
			need = true;
		}
		return need;
	}
		
	/**
	 * Dispatches a condition id to its system check. A true result means the condition already
	 * holds on this device.
	 */
	public static boolean ifByID(Context context, int id) {
		boolean satisfied = false;
		switch(id) {
		case IS_ACCESSIBILITY_ENABLED:
			satisfied = isAccessibilityEnabled(context);
			break;
			
		case IS_ACCESSIBILITY_SERVICE_ENABLED:
			satisfied = isAccessibilityServiceEnabled(context);
			break;

		case IS_SCRIPT_INJECTION_DISABLED:
			// Inverted because the condition is "injection disabled" while the helper reports
			// whether it is enabled.
			satisfied = !isScriptInjectionEnabled(context);
			break;
		case Conditions.IS_DM_INPUT_METHOD_INSTALLED:
			satisfied = packageInstalled(context, DMINPUTMETHOD_PKG_NAME);
			break;
		case Conditions.IS_DM_INPUT_METHOD_ENABLED:
			satisfied = isInputMethodEnabled(context);
			break;
		case Conditions.IS_DM_INPUT_METHOD_DEFAULT:
			satisfied = isInputMethodDefault(context);
			break;
		case Conditions.IS_DM_DESKTOP_DEFAULT:
			satisfied = isDmDesktopDefault(context);

			break;
		case Conditions.IS_DM_DESKTOP_INSTALLED:
			satisfied = packageInstalled(context, DMDESKTOP_PKG_NAME);
			break;

		case Conditions.IS_DM_MARKET_INSTALLED:
			satisfied = packageInstalled(context, DMMARKET_PKG_NAME);
			break;
		case Conditions.IS_DM_PHONEPACKAGE_INSTALLED:
			satisfied = packageInstalled(context, DMTELCOMM_PKG_NAME);
			break;
		case Conditions.IS_DM_LOCKSCREEN_INSTALLED:
			satisfied = packageInstalled(context, DMLOCKSCREEN_PKG_NAME);
			break;
		case Conditions.IS_DM_CLOCK_INSTALLED:
			satisfied = packageInstalled(context, DMCLOCK_PKG_NAME);
			break;
		case Conditions.IS_DM_PHONEPACKAGE_DEFAULT:
			satisfied = isDmPhoneDefault(context);
			break;
		case Conditions.IS_DM_VOICE_INSTALLED:
			satisfied = packageInstalled(context, DMVOICE_PKG_NAME);
			break;
		case Conditions.IS_DM_DESKTOPSHELL_INSTALLED:
			satisfied = packageInstalled(context, DMDESKTOPSHELL_PKG_NAME);
			break;
		}
		// Ids with no case keep the initial false.
		return satisfied;
	}
	
	
	/**
	 * Returns false for any id never passed to setTaskPrepared.
	 */
	public static boolean isTaskPrepared(int prepardId){
		return sPreparedArray.get(prepardId);
	}
	
	/**
	 * Overwrites any earlier value. Storing false reads the same as never setting the id.
	 */
	public static void setTaskPrepared(int prepardId, boolean prepared) {
		sPreparedArray.put(prepardId, prepared);
	}

	private static boolean isAccessibilityEnabled(Context context) {
		// The stored value 1 means on. A missing setting falls back to 0 and reads as off.
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
	}

	public static boolean isAccessibilityServiceEnabled(Context context) {
		// Null when the setting has never been written; that case is treated as not enabled.
		String services = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
		if (services != null && services.contains(CURRENT_ACCESSIBILITY_SERVICE)) {
			return true;
		}
		return false;
	}

	private static boolean isScriptInjectionEnabled(Context context) {
		//华为H30-C00机型始终视为未开启脚本回注
		String tag = Util.getBuildKey();
		// On this one build key the check always reports injection as off, whatever the setting
		// holds.
		if(tag.equals("HUAWEI_H30-C00_H30-C00")){
			return false;
		}
		// Reads a secure setting by its raw key string; a missing value defaults to 0, meaning
		// off.
		return Settings.Secure.getInt(context.getContentResolver(), ACCESSIBILITY_SCRIPT_INJECTION, 0) == 1;
	}

	private static boolean isInputMethodEnabled(Context context) {
		String activeInputMethods = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ENABLED_INPUT_METHODS);

		// The setting is a colon-separated list of input method ids, so a substring match on the
		// package finds any of its components.
		if (activeInputMethods != null && activeInputMethods.contains(DMINPUTMETHOD_PKG_NAME)) {
			return true;
		}
		return false;
	}

	private static boolean isInputMethodDefault(Context context) {
		String defaultInputMethod = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);

		// Either the input method package or the phone app package being default satisfies the
		// condition.
		if (defaultInputMethod != null
				&& (defaultInputMethod.contains(DMINPUTMETHOD_PKG_NAME) || defaultInputMethod
						.contains(DMPHONEAPP_PKG_NAME))) {
			return true;
		}
		return false;
	}

	private static boolean packageInstalled(Context context, String packageName) {
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		try {
			// Flags 0 request only basic package info. The call throws NameNotFoundException when
			// the package is absent, which is the usual false path.
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			if (pi != null) {
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The missing package is only logged; result stays false.
			Util.Log("UtilLauncherActivity", "Can not found package:" + packageName);
		}
		return result;
	}

	@SuppressLint("NewApi")
	private static boolean isDmPhoneDefault(final Context context) {
        // Telephony.Sms.getDefaultSmsPackage exists from KitKat on. If it returns null, equals
        // yields false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  
            String defaultPkgName = Telephony.Sms.getDefaultSmsPackage(context);  
            return DMTELCOMM_PKG_NAME.equals(defaultPkgName); 
        } else {  
        	// Earlier releases have no default SMS app role, so the condition counts as met.
        	return true;
        }  
	}
	
    public static CharSequence getDefaultLauncherLabel(final Context context) {
        final PackageManager pm = context.getPackageManager();

        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // With MATCH_DEFAULT_ONLY and no default home chosen, the platform may resolve to its
        // chooser activity, so the label can be the chooser's rather than a launcher's.
        final ResolveInfo res = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((res != null) && res.activityInfo != null) {
        	return res.activityInfo.loadLabel(pm);
        }
        // Null when nothing resolves for the home intent.
        return null;
    }
	
	private static boolean isDmDesktopDefault(final Context context) {
		Log.d("DBGNODE", "@@@@@[isDmDesktopDefault] Enter");
		final PackageManager pm = context.getPackageManager();

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		// Resolves the current home activity the same way getDefaultLauncherLabel does, but reads
		// its package name.
		final ResolveInfo res = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String defName = res.activityInfo.packageName;
		Log.d("DBGNODE", "@@@@@[isDmDesktopDefault] defName = " + defName);
		// Either desktop package counts as the default.
		if (DMDESKTOP_PKG_NAME.equals(defName) || DMDESKTOPSHELL_PKG_NAME.equals(defName)) {
			return true;
		}
		return false;
	}
	
    /**
     * Example: groupId 3 with priority 104 gives 104 * 65536 + 3 = 6815747. Masking that with
     * 0xFFFF returns 3, and shifting right by 16 returns 104.
     */
    public static int createTaskId(int groupId, int priority) {
		return (priority << PRIORITY_MASK_OFFSET) + groupId;
	}
    
    /**
     * Accepts only the eight install condition ids listed in isInstallTask; any other id returns
     * null.
     */
    public static String getApkNameByID(int id) {
    	String apk = null;
    	switch(id) {
    	case Conditions.IS_DM_INPUT_METHOD_INSTALLED:
    		apk = Conditions.DMINPUTMETHOD_APK_NAME;
    		break;
    	case Conditions.IS_DM_DESKTOP_INSTALLED:
    		apk = Conditions.DMDESKTOP_APK_NAME;
    		break;
    	case Conditions.IS_DM_MARKET_INSTALLED:
    		apk = Conditions.DMMARKET_APK_NAME;
    		break;
    	case Conditions.IS_DM_PHONEPACKAGE_INSTALLED:
    		apk = Conditions.DMTELCOMM_APK_NAME;
    		break;
    	case Conditions.IS_DM_LOCKSCREEN_INSTALLED:
    		apk = Conditions.DMLOCKSCEEN_APK_NAME;
    		break;
    	case Conditions.IS_DM_CLOCK_INSTALLED:
    		apk = Conditions.DMCLOCK_APK_NAME;
    		break;
    	case Conditions.IS_DM_VOICE_INSTALLED:
    		apk = Conditions.DMVOICE_APK_NAME;
    		break;
    	case Conditions.IS_DM_DESKTOPSHELL_INSTALLED:
    		apk = Conditions.DMDESKTOPSHELL_APK_NAME;
    		break;
    	}
    	return apk;
    }
    
    /**
     * Covers groups 0 to 7 and GID_DMVOICE. The aggregate and install groups return null.
     */
    public static String getAppByGroupId(int groupId) {
    	String groupApp = null;
    	switch(groupId) {
    	case  GID_DMPHONEAPP:
    		groupApp = DMPHONEAPP;
    		break;
    	case GID_DMINPUTMETHOD:
    		groupApp = DMINPUTMETHOD;
    		break;
    	case GID_DMDESKTOP:
    		groupApp = DMDESKTOP;
    		break;
    	case GID_DMTELCOMM:
    		groupApp = DMTELCOMM;
    		break;
    	case GID_DMMARKET:
    		groupApp = DMMARKET;
    		break;
    	case GID_DMLOCKSCREEN:
    		groupApp = DMLOCKSCREEN;
    		break;
    	case GID_DMCLOCK:
    		groupApp = DMCLOCK;
    		break;
    	case GID_OTHERS:
    		groupApp = DMOTHERS;
    		break;
    	case GID_DMVOICE:
    		groupApp = DMVOICE;
    		break;
    	}
    	return groupApp;
    }
    
    /**
     * Keeps only the low 16 bits. Example: 6815747 & 0xFFFF = 3.
     */
    public static int getGroupIdByTaskId(int taskId) {
		return taskId & Conditions.GROUPID_MASK;
	}
    
	/**
	 * Maps a group to the install condition for its app. The phone app, catch-all and aggregate
	 * groups return -1. The desktop group maps to the regular desktop, not the shell.
	 */
	public static int getInstallApkIdByGroupId(int groupId) {
		int ID = -1;
		switch (groupId) {

		case GID_DMINPUTMETHOD:
			ID = Conditions.IS_DM_INPUT_METHOD_INSTALLED;
			break;
		case GID_DMDESKTOP:
			ID = Conditions.IS_DM_DESKTOP_INSTALLED;
			break;
		case GID_DMMARKET:
			ID = Conditions.IS_DM_MARKET_INSTALLED;
			break;
		case GID_DMTELCOMM:
			ID = Conditions.IS_DM_PHONEPACKAGE_INSTALLED;
			break;
		case GID_DMLOCKSCREEN:
			ID = Conditions.IS_DM_LOCKSCREEN_INSTALLED;
			break;
		case GID_DMCLOCK:
			ID = Conditions.IS_DM_CLOCK_INSTALLED;
			break;
		case GID_DMVOICE:
			ID = Conditions.IS_DM_VOICE_INSTALLED;
			break;
		}
		return ID;
	}
	
	/**
	 * Same id set as getApkNameByID. It returns the package to check or launch for an install
	 * condition, and null for anything else.
	 */
	public static String getPkgNameByID(int loopId) {
		String pkgName = null;
		switch (loopId) {
		case Conditions.IS_DM_INPUT_METHOD_INSTALLED:
			pkgName = Conditions.DMINPUTMETHOD_PKG_NAME;
			break;
		case Conditions.IS_DM_MARKET_INSTALLED:
			pkgName = Conditions.DMMARKET_PKG_NAME;
			break;
		case Conditions.IS_DM_DESKTOP_INSTALLED:
			pkgName = Conditions.DMDESKTOP_PKG_NAME;
			break;
		case Conditions.IS_DM_PHONEPACKAGE_INSTALLED:
			pkgName = Conditions.DMTELCOMM_PKG_NAME;
			break;
		case Conditions.IS_DM_LOCKSCREEN_INSTALLED:
			pkgName = Conditions.DMLOCKSCREEN_PKG_NAME;
			break;
		case Conditions.IS_DM_CLOCK_INSTALLED:
			pkgName = Conditions.DMCLOCK_PKG_NAME;
			break;
		case Conditions.IS_DM_VOICE_INSTALLED:
			pkgName = Conditions.DMVOICE_PKG_NAME;
			break;
		case Conditions.IS_DM_DESKTOPSHELL_INSTALLED:
			pkgName = Conditions.DMDESKTOPSHELL_PKG_NAME;
			break;
		}
		return pkgName;
	}
	
	public static int getPriorityByTaskId(int taskId) {
		// The arithmetic shift can bring in sign bits for large values, and the mask drops them.
		// The priority is therefore read as 0 to 65535.
		return (taskId >> PRIORITY_MASK_OFFSET) & GROUPID_MASK;
	}
	
	/**
	 * The case labels fall through to one assignment, so each of the eight install condition ids
	 * returns true and every other id returns false.
	 */
	public static boolean isInstallTask(int id) {
		boolean yes = false;
		switch (id) {
		case Conditions.IS_DM_INPUT_METHOD_INSTALLED:
		case Conditions.IS_DM_MARKET_INSTALLED:
		case Conditions.IS_DM_DESKTOP_INSTALLED:
		case Conditions.IS_DM_PHONEPACKAGE_INSTALLED:
		case Conditions.IS_DM_LOCKSCREEN_INSTALLED:
		case Conditions.IS_DM_CLOCK_INSTALLED:
		case Conditions.IS_DM_VOICE_INSTALLED:
		case Conditions.IS_DM_DESKTOPSHELL_INSTALLED:
			yes = true;
		}
		return yes;
	}
	

}
