/*
 * Maps configurable hardware-key gestures to numeric shortcut functions, and picks the tables that
 * apply to the running device. At class load, three cached device checks select one of four
 * branches. Each branch fills four index-aligned per-device tables: saved key strings, label
 * string ids, default function values and default launch-app strings. NOAIN_KEY_INDEX_MAX is the
 * shared length bound for all four, and init() then fills the label-to-value map. On a device that
 * matches none of the checks, those tables are null, only the five volume-key gestures exist, and
 * option lists and defaults are chosen by SDK level. Each lookup method scans the device tables
 * first when a device flag is set, and otherwise falls back to fixed volume-key literals.
 */
package com.elvator.common2;

import android.os.Build;
import android.util.SparseIntArray;

import com.elvator.common.R;
import com.elvator.common.Util;

/**
 * Every member is static. The non-final arrays and NOAIN_KEY_INDEX_MAX are assigned in the static
 * initializer below, before any method can run.
 */
public class ShortCutDefine {
	/**
	 * Gesture kind codes, numbered 0 to 8, with 0 meaning no gesture type.
	 */
	public static final int KEYTYPE_UNDEFINED = 0;
	public static final int KEYTYPE_CLICK = 1;
	public static final int KEYTYPE_DOUBLE_CLICK = 2;
	public static final int KEYTYPE_LONG_PRESS = 3;
	public static final int KEYTYPE_PRESS = 4;
	public static final int KEYTYPE_RELEASE = 5;
	public static final int KEYTYPE_RELEASE_F = 6;
	public static final int KEYTYPE_RELEASE_F1 = 7;
	public static final int KEYTYPE_RELEASE_F2 = 8;
	
	/**
	 * Function values returned by getOptionValueFromOptionStrId and the default lookups. They are
	 * codes, not array positions, so gaps and out-of-order numbers (50 sits between 1 and 3) do
	 * not matter here. Each value is distinct. 0 must remain UNDEFINED, because SparseIntArray.get
	 * returns 0 for an unmapped key.
	 */
	public static final int SHORTCUT_UNDEFINED = 0;
	public static final int SHORTCUT_OPENCLOSE_REVERT_COUNTER = 1;
	public static final int SHORTCUT_SUSPENDCONTINUE_REVERT_COUNTER = 50;
	public static final int SHORTCUT_REPORT_TIME_AND_REVERT_COUNTER = 3;
	public static final int SHORTCUT_OPENCLOSE_DMPHONEAPP = 5;
	public static final int SHORTCUT_POPUP_MENU = 6;
	public static final int SHORTCUT_OPEN_VIRTUAL_WINDOW = 7;
	public static final int SHORTCUT_OPENCLOSE_VOICE = 4;
	public static final int SHORTCUT_START_RECORD = 8;
	public static final int SHORTCUT_START_VOICE_ASSISTANT = 9;
	public static final int SHORTCUT_SWITCH_SCREEN_DIM_STATE = 10;
	public static final int SHORTCUT_OPEN_NOTIFICATION_BAR = 11;
	public static final int SHORTCUT_LAUNCH_DM_APP = 12;
	public static final int SHORTCUT_LAUNCH_SYSTEM_APP = 13;
	public static final int SHORTCUT_LAUNCH_IFLYTEK_YUDIAN = 14;
	public static final int SHORTCUT_START_PAUSE_DMMUSIC = 15;	
	public static final int SHORTCUT_START_PAUSE_DMBOOK = 16;	
	public static final int SHORTCUT_FOCUS_FIRST_EDITTEXT = 17;
	public static final int SHORTCUT_OPEN_RECENT_APPS = 18;
	public static final int SHORTCUT_IMAGE_TRANSLATION = 19;
	public static final int SHORTCUT_LIST_SCROLL_LAST_PAGE = 20;
	public static final int SHORTCUT_LIST_SCROLL_NEXT_PAGE = 21;
	public static final int SHORTCUT_MOVE_FOCUS_TOP = 22;
	public static final int SHORTCUT_MOVE_FOCUS_BOTTOM = 23;
	public static final int SHORTCUT_REPORT_ALL_CONTENT = 24;
	public static final int SHORTCUT_REPORT_FROM_CURRENT = 25;
	public static final int SHORTCUT_SCREENCAP_AND_SHARE = 26;
	public static final int SHORTCUT_LAUNCH_MM = 27;
	public static final int SHORTCUT_LAUNCH_QQ = 28;
	public static final int SHORTCUT_OPENCLOSE_DATA_NETWORK = 31;
	public static final int SHORTCUT_OPENCLOSE_WIFI = 32;
	public static final int SHORTCUT_STARTSTOP_RECORD = 33;
	public static final int SHORTCUT_REPEAT_ALL = 34;
	public static final int SHORTCUT_REPEAT_ALL_FROM_CURRENT = 35;
	public static final int SHORTCUT_NOTIFY_STATE = 36;
	public static final int SHORTCUT_LAUNCH_SYSTEM_SETTINGS = 37;
	public static final int SHORTCUT_SWITCH_MM_MSG = 38;
	public static final int SHORTCUT_SWITCH_QQ_MSG = 39;
	public static final int SHORTCUT_LAUNCH_DMVOICE = 40;
	public static final int SHORTCUT_LAUNCH_MM_FRIEND_CENTER = 41;
	public static final int SHORTCUT_OPEN_RED_PACKAGE = 42;
	public static final int SHORTCUT_TOGGLE_TP_STATE = 43;
	public static final int SHORTCUT_TOGGLE_FLASHLIGHT = 44;
	public static final int SHORTCUT_TOGGLE_BLUETOOTH_ENABLE = 45;
	public static final int SHORTCUT_TOGGLE_LOCATIONSERVICE_ENABLE = 46;
	public static final int SHORTCUT_RECOGNIZE = 49;
	public static final int SHORTCUT_OPEN_CLOSE_FMRADIO = 51;
	public static final int SHORTCUT_NEXT_FREQUENCY_FMRADIO = 52;
	public static final int SHORTCUT_PREVIOUS_FREQUENCY_FMRADIO = 56;
	public static final int SHORTCUT_TOGGLE_OUTPUT_FMRADIO = 53;
	public static final int SHORTCUT_CALL_SOMEONE = 54;
	public static final int SHORTCUT_SIMULATE_LONGPRESS = 55;
	public static final int SHORTCUT_FOCUS_LAST_EDITTEXT = 57;
	public static final int SHORTCUT_DMVOICE_NOTEPAD = 58;
	public static final int SHORTCUT_TRANSLATE = 59;
	public static final int SHORTCUT_INPUT_PASSWORD = 60;
	public static final int SHORTCUT_START_UNIVERSAL_GESTURE = 61;
	public static final int SHORTCUT_THIRDAPP_HANDUP_ACTIVITION = 62;
	public static final int SHORTCUT_CONTENT_CHANGED_PROMPT = 63;
	public static final int SHORTCUT_SHOW_APP_SHORTCUT_MENU = 64;

	public static final String LAUNCH_APP_KEY_SUFFIX = "App";
	public static final String CALL_SOMEONE_KEY_SUFFIX = "CallSomeOne";
	
	/**
	 * These key strings are repeated as literals in getSavedKeyFromStrId, getShortCutNameFromKey
	 * and getDefaultShortCutFuncIdByKey. The F2 and F3 strings also reappear inside the device key
	 * tables, so a change here must be made in those places as well.
	 */
	public static final String SHORTCUT_KEY_LONGPRESS_VOLUME_DOWN = "STLongPressVolumeDown";
	public static final String SHORTCUT_KEY_DOUBLECLICK_VOLUME_DOWN = "STDoubleClickVolumeDown";
	public static final String SHORTCUT_KEY_LONGPRESS_VOLUME_UP = "STLongPressVolumeUp";
	public static final String SHORTCUT_KEY_DOUBLECLICK_VOLUME_UP = "STDoubleClickVolumeUp";
	public static final String SHORTCUT_KEY_KEY_LONGPRESS_F3 = "STLongPressKeyF3";
	public static final String SHORTCUT_KEY_DOUBLECLICK_F3 = "STDoubleClicKeyF3";
	public static final String SHORTCUT_KEY_PRESS_VOLUME_DOWN_UP_AT_THE_SAME_TIME = "STPressVolumeDownUpAtTheSameTime";
	public static final String SHORTCUT_KEY_TAP_F2 = "STPressKeyMM";
	public static final String SHORTCUT_KEY_LONGPRESS_F2 = "STLongPressKeyF2";

	/**
	 * Computed once at class load by comparing the build key against a fixed list. Every later
	 * branch in this class reads this cached result.
	 */
	private final static boolean isNoainX7 = ("NOAIN_NOAIN X7-C_NOAIN_X7-C".equals(Util.getBuildKey())
			|| "N11_N11_N11".equals(Util.getBuildKey())
			|| "alps_HT-F8_HT-F8".equals(Util.getBuildKey())
			|| "alps_HT-F8_full_nx35asm".equals(Util.getBuildKey())
			|| "Coobe X909_Coobe X909_Coobe X909".equals(Util.getBuildKey())
			|| "alps_HC15_HC15".equals(Util.getBuildKey())
			|| "SPRD_NOAIN F2016_sp9830aef_5m_volte_cmcc".equals(Util.getBuildKey()));

	/**
	 * Only selects tables when both isMiWangM2s and isNoainX7 are false, because the static
	 * initializer tests those two first.
	 */
	private final static boolean isAlpsMy2016 = ("alps_DM-2016_DM-2016".equals(Util.getBuildKey()) || "alps_MY-2016_MY-2016"
			.equals(Util.getBuildKey()));

	/**
	 * Takes precedence over both build-key flags in the static initializer. When it is true, the
	 * keyboard tables are used even if a build key also matches.
	 */
	private final static boolean isMiWangM2s = Util.isElvatorKeyboardDevice();

	/**
	 * Option label lists for devices without device tables; getAllShortCutOptions picks one by SDK
	 * level. Each list ends with st_undefined. getAllShortCutOptionsValue turns a list into
	 * function values position by position. This list is used only below API 14.
	 */
	public static final int[] allShortCutOptions23 = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_voice,
		R.string.st_popup_menu,
		R.string.st_start_record,
		R.string.launch_dmvoice,
		R.string.st_undefined };

	/**
	 * Used on API 14 and 15 only; compared with the list above, it adds the virtual-window and
	 * translate options.
	 */
	public static final int[] allShortCutOptions40 = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_voice,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.launch_dmvoice,
		R.string.st_translate,
		R.string.st_undefined };
	
	/**
	 * Used on API 16 and 17; st_openclose_dmphoneapp takes the place of st_openclose_voice.
	 */
	public static final int[] allShortCutOptions41Plus = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_dmphoneapp,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.launch_dmvoice,
		R.string.st_translate,
		R.string.st_undefined };
	
	/**
	 * Used on API 18 to 20; adds the dim-state and notification-bar options.
	 */
	public static final int[] allShortCutOptions43Plus = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_dmphoneapp,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.st_switch_screen_dim_state,
		R.string.st_open_notification_bar,
		R.string.launch_dmvoice,
		R.string.st_translate,
		R.string.st_undefined };
	
	/**
	 * Used on API 21 and 22. st_notify_state and st_start_universal_gestures appear here because
	 * init() maps them only from LOLLIPOP on, so every label listed has a value.
	 */
	public static final int[] allShortCutOptions50Plus = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_dmphoneapp,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.st_switch_screen_dim_state,
		R.string.st_open_notification_bar,
		R.string.launch_dmvoice,
		R.string.st_recognize,
		R.string.st_dmvoice_notepad,
		R.string.st_translate,
		R.string.st_start_universal_gestures,
		R.string.st_notify_state,
		R.string.st_third_app_handup_activation,
		R.string.st_content_changed_prompt,
		R.string.st_undefined };
	
	/**
	 * Used on API 23. toggle_flashlight and st_show_app_shortcut_menu are mapped in init() only
	 * from M on, which matches this level.
	 */
	public static final int[] allShortCutOptions60Plus = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_dmphoneapp,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.st_switch_screen_dim_state,
		R.string.st_open_notification_bar,
		R.string.launch_dmvoice,
		R.string.st_recognize,
		R.string.toggle_flashlight,
		R.string.st_dmvoice_notepad,
		R.string.st_translate,
		R.string.st_start_universal_gestures,
		R.string.st_notify_state,
		R.string.st_third_app_handup_activation,
		R.string.st_content_changed_prompt,
		R.string.st_show_app_shortcut_menu,
		R.string.st_undefined };
	
	/**
	 * Used on API 24 and up; st_input_password is mapped in init() only from N on.
	 */
	public static final int[] allShortCutOptions70Plus = { R.string.st_openclose_revert_counter,
		R.string.st_suspendcontinue_revert_counter,
		R.string.st_report_time_and_revertcounter,
		R.string.st_openclose_dmphoneapp,
		R.string.st_popup_menu,
		R.string.st_open_virtual_window,
		R.string.st_start_record,
		R.string.st_switch_screen_dim_state,
		R.string.st_open_notification_bar,
		R.string.launch_dmvoice,
		R.string.st_recognize,
		R.string.toggle_flashlight,
		R.string.st_simulate_longpress,
		R.string.st_dmvoice_notepad,
		R.string.st_translate,
		R.string.st_input_password,
		R.string.st_start_universal_gestures,
		R.string.st_notify_state,
		R.string.st_third_app_handup_activation,
		R.string.st_content_changed_prompt,
		R.string.st_show_app_shortcut_menu,
		R.string.st_undefined };

	/**
	 * Option labels for devices matching one of the three device flags. The static initializer
	 * sets it to one of four lists, or to null, and getAllShortCutOptions returns it as is.
	 */
	public static int[] allShortCutOptionsAlpsDm2016;
	/**
	 * Positions of the digit, star and pound long-press entries inside every device key table.
	 * They come right after the 17 answer-key entries.
	 */
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_0 = 17;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_1 = 18;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_2 = 19;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_3 = 20;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_4 = 21;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_5 = 22;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_6 = 23;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_7 = 24;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_8 = 25;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_9 = 26;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_STAR = 27;
	public static final int NOAIN_KEY_INDEX_LONG_PRESS_POUND = 28;

	/**
	 * Number of device-table entries that the lookup loops scan. It starts at 29: 17 answer-key
	 * entries plus 12 long-press entries. The static initializer raises it to 47 for the 2018
	 * keyboard tables, sets it to 31 for the other keyboard tables, and leaves 29 for the two
	 * build-key branches.
	 */
	public static int NOAIN_KEY_INDEX_MAX = 29;
	/**
	 * Saved preference key for each device key slot. Index i here matches index i of
	 * ALPS_DM_SHORTCUT_STR_ID, ALPS_DM_DEFAULT_FUNC and ALPS_DM_DEFAULT_LAUNCH_APP_VAL, so any
	 * insertion must be made at the same position in all four tables.
	 */
	public static String[] ALPS_DM_SHORTCUT_KEYS;
	/**
	 * Label string id for each key slot, in the same order as ALPS_DM_SHORTCUT_KEYS.
	 */
	public static int[] ALPS_DM_SHORTCUT_STR_ID;
	/**
	 * Default function value for each key slot. Lookups read only its first NOAIN_KEY_INDEX_MAX
	 * entries.
	 */
	public static int[] ALPS_DM_DEFAULT_FUNC;
	
	// Entries are "label#package#activity"; an empty entry means no default app
	private static String[] ALPS_DM_DEFAULT_LAUNCH_APP_VAL;

	/**
	 * Label ids of the gestures offered on this device. The volume-key gestures come first; the
	 * two build-key branches leave out long-press volume up. The answer-key, long-press and F2 or
	 * F3 gestures follow where device tables exist.
	 */
	public static int[] allCommonShortCuts;
	
	/**
	 * Slot positions for the answer key combined with each keypad or direction key. Slots 0 to 9
	 * are the digits, so a digit's slot equals its value.
	 */
	public final static int ALPS_DM_KEY_INDEX_0 = 0;
	public final static int ALPS_DM_KEY_INDEX_1 = 1;
	public final static int ALPS_DM_KEY_INDEX_2 = 2;
	public final static int ALPS_DM_KEY_INDEX_3 = 3;
	public final static int ALPS_DM_KEY_INDEX_4 = 4;
	public final static int ALPS_DM_KEY_INDEX_5 = 5;
	public final static int ALPS_DM_KEY_INDEX_6 = 6;
	public final static int ALPS_DM_KEY_INDEX_7 = 7;
	public final static int ALPS_DM_KEY_INDEX_8 = 8;
	public final static int ALPS_DM_KEY_INDEX_9 = 9;
	public final static int ALPS_DM_KEY_INDEX_STAR = 10;
	public final static int ALPS_DM_KEY_INDEX_POUND = 11;
	public final static int ALPS_DM_KEY_INDEX_UP = 12;
	public final static int ALPS_DM_KEY_INDEX_DOWN = 13;
	public final static int ALPS_DM_KEY_INDEX_LEFT = 14;
	public final static int ALPS_DM_KEY_INDEX_RIGHT = 15;
	
	/**
	 * Slot of the call-key long press. getAlpsDmShortCutKeyByKeyCodeIndex returns this slot's key
	 * for any negative index.
	 */
	public final static int ALPS_DM_KEY_INDEX_CALL_LONG_PRESS = 16;
	/**
	 * 17 is the size of the answer-key block, which is also where NOAIN_KEY_INDEX_LONG_PRESS_0
	 * starts.
	 */
	public final static int ALPS_DM_KEY_INDEX_MAX = 17;

	/**
	 * Maps a label string id to its function value and is filled by init(). It must be declared
	 * above the static block: static initializers run in source order, so init() would otherwise
	 * find the map still null.
	 */
	private static SparseIntArray optionStrIdToValue = new SparseIntArray();

	static {
		// The branch order sets priority: keyboard devices first, then isNoainX7, then
		// isAlpsMy2016. The first true flag alone decides every table.
		if (isMiWangM2s) {
			// Chooses between the two keyboard table sets. The same check gates the FM radio and
			// call-someone mappings in init().
			if (Util.isElvator2018Device()) {
				// 29 + 18 = 47. The two F3 gestures and sixteen F3-combination slots are appended
				// after the 29 shared slots.
				NOAIN_KEY_INDEX_MAX += 18;
				
				// Compared with the non-2018 keyboard list, this one has no start-record,
				// recent-apps, list-scroll, launch or simulate-longpress entries. It adds
				// st_focus_last_edittext, the four FM radio options and call-someone.
				allShortCutOptionsAlpsDm2016 = new int[] { R.string.st_openclose_revert_counter,
						R.string.st_suspendcontinue_revert_counter,
						R.string.st_report_time_and_revertcounter,
						R.string.st_openclose_dmphoneapp,
						R.string.st_popup_menu,
						R.string.st_open_virtual_window,
						R.string.launch_dmvoice,
						R.string.st_switch_screen_dim_state,
						R.string.st_open_notification_bar,
						R.string.st_start_pause_dmmusic,
						R.string.st_start_pause_dmbook,
						R.string.st_open_dm_apps,
						R.string.st_open_system_apps,
						R.string.st_focus_first_edittext,
						R.string.st_focus_last_edittext,
						R.string.image_or_button_translation,
						R.string.st_move_focus_top,
						R.string.st_move_focus_bottom, 
						R.string.st_repeat_all,
						R.string.st_repeat_remain,
						R.string.st_screencap,
						R.string.st_launch_system_settings,
						R.string.st_open_close_data_roaming,
						R.string.st_open_close_wifi,
						R.string.st_start_stop_dmrecord,
						R.string.st_notify_state,
						R.string.st_switch_mm_msg,
						R.string.st_switch_qq_msg,
						R.string.toggle_tp_state,
						R.string.toggle_flashlight,
						R.string.toggle_bluetooth_enable,
						R.string.toggle_locationservice_enable,
						R.string.st_recognize,
						R.string.st_open_close_fmradio,
						R.string.st_next_frequency_fmradio,
						R.string.st_previous_frequency_fmradio,
						R.string.st_toggle_audio_output_fmradio,
						R.string.st_call_someone,
						R.string.st_dmvoice_notepad,
						R.string.st_translate,
						R.string.st_input_password,
						R.string.st_start_universal_gestures,
						R.string.st_third_app_handup_activation,
						R.string.st_content_changed_prompt,
						R.string.st_show_app_shortcut_menu,
						R.string.st_undefined };
				
				// Slots 0–16 are answer-key combinations and 17–28 are long presses. Slots 29–30
				// are the F3 double click and long press, and 31–46 are F3 combinations. That
				// makes 47 entries, matching NOAIN_KEY_INDEX_MAX.
				ALPS_DM_SHORTCUT_KEYS = new String[] { "STPhoneAnswerKeyPlus0",
						"STPhoneAnswerKeyPlus1",
						"STPhoneAnswerKeyPlus2",
						"STPhoneAnswerKeyPlus3",
						"STPhoneAnswerKeyPlus4",
						"STPhoneAnswerKeyPlus5",
						"STPhoneAnswerKeyPlus6",
						"STPhoneAnswerKeyPlus7",
						"STPhoneAnswerKeyPlus8",
						"STPhoneAnswerKeyPlus9",
						"STPhoneAnswerKeyPlusStar",
						"STPhoneAnswerKeyPlusPound",
						"STPhoneAnswerKeyPlusUp",
						"STPhoneAnswerKeyPlusDown",
						"STPhoneAnswerKeyPlusLeft",
						"STPhoneAnswerKeyPlusRight",
						"STPhoneAnswerKeyLongPress",
						
						"STLongPressKey0",
						"STLongPressKey1",
						"STLongPressKey2",
						"STLongPressKey3",
						"STLongPressKey4",
						"STLongPressKey5",
						"STLongPressKey6",
						"STLongPressKey7",
						"STLongPressKey8",
						"STLongPressKey9",
						"STLongPressKeyStar",
						"STLongPressKeyPound",
						
						"STDoubleClicKeyF3",
						"STLongPressKeyF3",
				
						"STF3KeyPlus0",
						"STF3KeyPlus1",
						"STF3KeyPlus2",
						"STF3KeyPlus3",
						"STF3KeyPlus4",
						"STF3KeyPlus5",
						"STF3KeyPlus6",
						"STF3KeyPlus7",
						"STF3KeyPlus8",
						"STF3KeyPlus9",
						"STF3KeyPlusStar",
						"STF3KeyPlusPound",
						"STF3KeyPlusUp",
						"STF3KeyPlusDown",
						"STF3KeyPlusLeft",
						"STF3KeyPlusRight",
				};
				
				// Same 47-slot order as the key strings above.
				ALPS_DM_SHORTCUT_STR_ID = new int[] { R.string.answer_key_plus_0,
						R.string.answer_key_plus_1,
						R.string.answer_key_plus_2,
						R.string.answer_key_plus_3,
						R.string.answer_key_plus_4,
						R.string.answer_key_plus_5,
						R.string.answer_key_plus_6,
						R.string.answer_key_plus_7,
						R.string.answer_key_plus_8,
						R.string.answer_key_plus_9,
						R.string.answer_key_plus_star,
						R.string.answer_key_plus_pound,
						R.string.answer_key_plus_up, 
						R.string.answer_key_plus_down,
						R.string.answer_key_plus_left, 
						R.string.answer_key_plus_right,
						R.string.answer_key_long_press,
						
						R.string.long_press_key_0,
						R.string.long_press_key_1,
						R.string.long_press_key_2,
						R.string.long_press_key_3,
						R.string.long_press_key_4,
						R.string.long_press_key_5,
						R.string.long_press_key_6,
						R.string.long_press_key_7,
						R.string.long_press_key_8,
						R.string.long_press_key_9,
						R.string.long_press_key_star,
						R.string.long_press_key_pound,
						
						R.string.doubleclick_f3,
						R.string.longpress_f3,
						
						R.string.f3_key_plus_0,
						R.string.f3_key_plus_1,
						R.string.f3_key_plus_2,
						R.string.f3_key_plus_3,
						R.string.f3_key_plus_4,
						R.string.f3_key_plus_5,
						R.string.f3_key_plus_6,
						R.string.f3_key_plus_7,
						R.string.f3_key_plus_8,
						R.string.f3_key_plus_9,
						R.string.f3_key_plus_star,
						R.string.f3_key_plus_pound,
						R.string.f3_key_plus_up, 
						R.string.f3_key_plus_down,
						R.string.f3_key_plus_left, 
						R.string.f3_key_plus_right,
				};
				
				// Slot 0 (answer key plus 0) opens system settings. Slots 1–9 launch the app named
				// by the matching ALPS_DM_DEFAULT_LAUNCH_APP_VAL entry. Slots 14 and 15 (answer
				// key plus left and right) have no default in this branch.
				ALPS_DM_DEFAULT_FUNC = new int[] {
					SHORTCUT_LAUNCH_SYSTEM_SETTINGS,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_START_PAUSE_DMMUSIC,
					SHORTCUT_START_PAUSE_DMBOOK,						
					SHORTCUT_REPEAT_ALL,
					SHORTCUT_REPEAT_ALL_FROM_CURRENT,
					SHORTCUT_UNDEFINED,
					SHORTCUT_UNDEFINED,
					SHORTCUT_LAUNCH_DMVOICE,
					SHORTCUT_NOTIFY_STATE,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,					
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,					
					SHORTCUT_STARTSTOP_RECORD,
					SHORTCUT_TOGGLE_FLASHLIGHT,
					SHORTCUT_TOGGLE_BLUETOOTH_ENABLE,
					SHORTCUT_OPENCLOSE_DATA_NETWORK,
					SHORTCUT_OPENCLOSE_WIFI,
					SHORTCUT_TOGGLE_LOCATIONSERVICE_ENABLE,
					SHORTCUT_TOGGLE_TP_STATE,
					SHORTCUT_POPUP_MENU,
					SHORTCUT_RECOGNIZE,
					SHORTCUT_SHOW_APP_SHORTCUT_MENU,
					SHORTCUT_OPEN_CLOSE_FMRADIO,
					SHORTCUT_NEXT_FREQUENCY_FMRADIO,
					SHORTCUT_PREVIOUS_FREQUENCY_FMRADIO,
					SHORTCUT_TOGGLE_OUTPUT_FMRADIO,
					SHORTCUT_SWITCH_SCREEN_DIM_STATE,
					SHORTCUT_SCREENCAP_AND_SHARE,
					SHORTCUT_OPEN_NOTIFICATION_BAR,
					SHORTCUT_IMAGE_TRANSLATION,
					SHORTCUT_CALL_SOMEONE,
					SHORTCUT_SWITCH_MM_MSG,
					SHORTCUT_SWITCH_QQ_MSG,
					SHORTCUT_FOCUS_FIRST_EDITTEXT,
					SHORTCUT_FOCUS_LAST_EDITTEXT,
					SHORTCUT_MOVE_FOCUS_TOP, 
					SHORTCUT_MOVE_FOCUS_BOTTOM,
				};
				
				// Non-empty entries sit at slots 1–9 and 18–21. Those are exactly the slots that
				// default to SHORTCUT_LAUNCH_DM_APP; slot 18, for instance, is the long press of
				// key 1.
				ALPS_DM_DEFAULT_LAUNCH_APP_VAL = new String[] {
						"",
						"\u70b9\u660e\u8bbe\u7f6e#com.elvator.settings#com.elvator.settings.SystemSettingActivity",
						"\u70b9\u660e\u5e02\u573a#com.elvator.market#com.elvator.market.AppMarket",
						"\u5e94\u7528\u7ba1\u7406#com.elvator.desktop#com.elvator.desktop.AppList",
						"\u6587\u4ef6\u7ba1\u7406\u5668#com.elvator.filemanager#com.elvator.filemanager.FileManagerActivity",
						"\u70b9\u660e\u65f6\u949f#com.elvator.clock#com.elvator.clock.ClockActivity",
						"\u70b9\u660e\u6d4f\u89c8\u5668#com.dianming.browser#com.dianming.browser.BrowserActivity",
						"\u70b9\u660e\u65b0\u95fb#com.elvator.news#com.elvator.news.News",
						"\u70b9\u660e\u5708#com.dmrjkj.group#com.dmrjkj.group.modules.login.LoadingActivity",
						"\u70b9\u660e\u8bb0\u8d26#com.elvator.accounting#com.elvator.accounting.AccountingMainActivity",
						
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						
						"\u70b9\u660e\u7535\u8bdd#com.elvator.phonepackage#com.elvator.phonepackage.PhoneCallActivity",
						"\u70b9\u660e\u77ed\u4fe1#com.elvator.phonepackage#com.elvator.phonepackage.SmsActivity",
						"\u70b9\u660e\u8054\u7cfb\u4eba#com.elvator.phonepackage#com.elvator.phonepackage.ContactActivity",
						"\u70b9\u660e\u901a\u8bdd\u8bb0\u5f55#com.elvator.phonepackage#com.elvator.phonepackage.CallHistoryActivity",
						
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
				};
				
				// Volume-key gestures come first, then the same order as ALPS_DM_SHORTCUT_STR_ID.
				// A device slot's label therefore sits five positions later here: 5 + 47 = 52
				// entries.
				allCommonShortCuts = new int[] {
						R.string.longpress_volume_up,
						R.string.doubleclick_volume_up,
						R.string.longpress_volume_down,
						R.string.doubleclick_volume_down,
						R.string.press_volume_down_up_at_the_same_time,
		
						R.string.answer_key_plus_0,
						R.string.answer_key_plus_1,
						R.string.answer_key_plus_2,
						R.string.answer_key_plus_3,
						R.string.answer_key_plus_4,
						R.string.answer_key_plus_5,
						R.string.answer_key_plus_6,
						R.string.answer_key_plus_7,
						R.string.answer_key_plus_8,
						R.string.answer_key_plus_9,
						R.string.answer_key_plus_star,
						R.string.answer_key_plus_pound,
						R.string.answer_key_plus_up,
						R.string.answer_key_plus_down,
						R.string.answer_key_plus_left,
						R.string.answer_key_plus_right,
						R.string.answer_key_long_press,
						
						R.string.long_press_key_0,
						R.string.long_press_key_1,
						R.string.long_press_key_2,
						R.string.long_press_key_3,
						R.string.long_press_key_4,
						R.string.long_press_key_5,
						R.string.long_press_key_6,
						R.string.long_press_key_7,
						R.string.long_press_key_8,
						R.string.long_press_key_9,
						R.string.long_press_key_star,
						R.string.long_press_key_pound,
						
						R.string.doubleclick_f3,
						R.string.longpress_f3,
						
						R.string.f3_key_plus_0,
						R.string.f3_key_plus_1,
						R.string.f3_key_plus_2,
						R.string.f3_key_plus_3,
						R.string.f3_key_plus_4,
						R.string.f3_key_plus_5,
						R.string.f3_key_plus_6,
						R.string.f3_key_plus_7,
						R.string.f3_key_plus_8,
						R.string.f3_key_plus_9,
						R.string.f3_key_plus_star,
						R.string.f3_key_plus_pound,
						R.string.f3_key_plus_up,
						R.string.f3_key_plus_down,
						R.string.f3_key_plus_left,
						R.string.f3_key_plus_right,
				};
			} else {
				// Assigned rather than incremented: the 29 shared slots plus the two F2-key
				// gestures.
				NOAIN_KEY_INDEX_MAX = 31;
				
				// Keyboard list without the FM radio options; it includes list scrolling, recent
				// apps, st_launch_mm and simulate-longpress.
				allShortCutOptionsAlpsDm2016 = new int[] { R.string.st_openclose_revert_counter,
						R.string.st_suspendcontinue_revert_counter,
						R.string.st_report_time_and_revertcounter,
						R.string.st_openclose_dmphoneapp,
						R.string.st_popup_menu,
						R.string.st_open_virtual_window,
						R.string.st_start_record,
						R.string.launch_dmvoice,
						R.string.st_switch_screen_dim_state,
						R.string.st_open_notification_bar,
						R.string.st_start_pause_dmmusic,
						R.string.st_start_pause_dmbook,
						R.string.st_open_dm_apps,
						R.string.st_open_system_apps,
						R.string.st_focus_first_edittext,
						R.string.st_recent_apps,
						R.string.image_or_button_translation,
						R.string.st_list_scroll_last_page,
						R.string.st_list_scroll_next_page,
						R.string.st_move_focus_top,
						R.string.st_move_focus_bottom,
						R.string.st_repeat_all,
						R.string.st_repeat_remain,
						R.string.st_screencap,
						R.string.st_launch_system_settings,
						R.string.st_open_close_data_roaming,
						R.string.st_open_close_wifi,
						R.string.st_start_stop_dmrecord,
						R.string.st_notify_state,
						R.string.st_switch_mm_msg,
						R.string.st_switch_qq_msg,
						R.string.st_launch_mm,
						R.string.toggle_tp_state,
						R.string.toggle_flashlight,
						R.string.toggle_bluetooth_enable,
						R.string.toggle_locationservice_enable,
						R.string.st_recognize,
						R.string.st_simulate_longpress,
						R.string.st_dmvoice_notepad,
						R.string.st_translate,
						R.string.st_input_password,
						R.string.st_start_universal_gestures,
						R.string.st_third_app_handup_activation,
						R.string.st_content_changed_prompt,
						R.string.st_show_app_shortcut_menu,
						R.string.st_undefined };
				
				// 31 slots. Slots 0–16 are answer-key combinations and 17–28 are long presses.
				// Slot 29 is the F2 tap, the same string as SHORTCUT_KEY_TAP_F2, and slot 30 is
				// the F2 long press.
				ALPS_DM_SHORTCUT_KEYS = new String[] { "STPhoneAnswerKeyPlus0",
						"STPhoneAnswerKeyPlus1",
						"STPhoneAnswerKeyPlus2",
						"STPhoneAnswerKeyPlus3",
						"STPhoneAnswerKeyPlus4",
						"STPhoneAnswerKeyPlus5",
						"STPhoneAnswerKeyPlus6",
						"STPhoneAnswerKeyPlus7",
						"STPhoneAnswerKeyPlus8",
						"STPhoneAnswerKeyPlus9",
						"STPhoneAnswerKeyPlusStar",
						"STPhoneAnswerKeyPlusPound",
						"STPhoneAnswerKeyPlusUp",
						"STPhoneAnswerKeyPlusDown",
						"STPhoneAnswerKeyPlusLeft",
						"STPhoneAnswerKeyPlusRight",
						"STPhoneAnswerKeyLongPress",
						
						"STLongPressKey0",
						"STLongPressKey1",
						"STLongPressKey2",
						"STLongPressKey3",
						"STLongPressKey4",
						"STLongPressKey5",
						"STLongPressKey6",
						"STLongPressKey7",
						"STLongPressKey8",
						"STLongPressKey9",
						"STLongPressKeyStar",
						"STLongPressKeyPound",
						
						"STPressKeyMM",
						"STLongPressKeyF2",
				};
				
				ALPS_DM_SHORTCUT_STR_ID = new int[] { R.string.answer_key_plus_0,
						R.string.answer_key_plus_1,
						R.string.answer_key_plus_2,
						R.string.answer_key_plus_3,
						R.string.answer_key_plus_4,
						R.string.answer_key_plus_5,
						R.string.answer_key_plus_6,
						R.string.answer_key_plus_7,
						R.string.answer_key_plus_8,
						R.string.answer_key_plus_9,
						R.string.answer_key_plus_star,
						R.string.answer_key_plus_pound,
						R.string.answer_key_plus_up, 
						R.string.answer_key_plus_down,
						R.string.answer_key_plus_left, 
						R.string.answer_key_plus_right,
						R.string.answer_key_long_press,
						
						R.string.long_press_key_0,
						R.string.long_press_key_1,
						R.string.long_press_key_2,
						R.string.long_press_key_3,
						R.string.long_press_key_4,
						R.string.long_press_key_5,
						R.string.long_press_key_6,
						R.string.long_press_key_7,
						R.string.long_press_key_8,
						R.string.long_press_key_9,
						R.string.long_press_key_star,
						R.string.long_press_key_pound,
						
						R.string.tap_key_mm,
						R.string.long_press_key_f2,
				};
				
				// Only the first 31 of these defaults are reachable, because the lookups stop at
				// NOAIN_KEY_INDEX_MAX. Slot 29 (the F2 tap) defaults to SHORTCUT_LAUNCH_MM and
				// slot 30 to SHORTCUT_TOGGLE_TP_STATE.
				ALPS_DM_DEFAULT_FUNC = new int[] {
					SHORTCUT_LAUNCH_SYSTEM_SETTINGS,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_START_PAUSE_DMMUSIC,
					SHORTCUT_START_PAUSE_DMBOOK,
					SHORTCUT_REPEAT_ALL,
					SHORTCUT_REPEAT_ALL_FROM_CURRENT,
					SHORTCUT_IMAGE_TRANSLATION,
					SHORTCUT_POPUP_MENU,
					SHORTCUT_LAUNCH_DMVOICE,
					SHORTCUT_NOTIFY_STATE,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_LAUNCH_DM_APP,
					SHORTCUT_STARTSTOP_RECORD,
					SHORTCUT_SCREENCAP_AND_SHARE,
					SHORTCUT_OPEN_NOTIFICATION_BAR,
					SHORTCUT_OPENCLOSE_DATA_NETWORK,
					SHORTCUT_OPENCLOSE_WIFI,
					SHORTCUT_SWITCH_MM_MSG,
					SHORTCUT_SWITCH_QQ_MSG,
					SHORTCUT_LAUNCH_MM,
					SHORTCUT_TOGGLE_TP_STATE,
					SHORTCUT_TOGGLE_FLASHLIGHT,
					SHORTCUT_TOGGLE_BLUETOOTH_ENABLE,
					SHORTCUT_TOGGLE_LOCATIONSERVICE_ENABLE,
				};
				
				// 31 launch strings aligned with the key slots, with the same non-empty positions
				// as the 2018 table.
				ALPS_DM_DEFAULT_LAUNCH_APP_VAL = new String[] {
						"",
						"\u70b9\u660e\u8bbe\u7f6e#com.elvator.settings#com.elvator.settings.SystemSettingActivity",
						"\u70b9\u660e\u5e02\u573a#com.elvator.market#com.elvator.market.AppMarket",
						"\u5e94\u7528\u7ba1\u7406#com.elvator.desktop#com.elvator.desktop.AppList",
						"\u6587\u4ef6\u7ba1\u7406\u5668#com.elvator.filemanager#com.elvator.filemanager.FileManagerActivity",
						"\u70b9\u660e\u65f6\u949f#com.elvator.clock#com.elvator.clock.ClockActivity",
						"\u70b9\u660e\u6d4f\u89c8\u5668#com.dianming.browser#com.dianming.browser.BrowserActivity",
						"\u70b9\u660e\u65b0\u95fb#com.elvator.news#com.elvator.news.News",
						"\u70b9\u660e\u5708#com.dmrjkj.group#com.dmrjkj.group.modules.login.LoadingActivity",
						"\u70b9\u660e\u8bb0\u8d26#com.elvator.accounting#com.elvator.accounting.AccountingMainActivity",
						
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						
						"\u70b9\u660e\u7535\u8bdd#com.elvator.phonepackage#com.elvator.phonepackage.PhoneCallActivity",
						"\u70b9\u660e\u77ed\u4fe1#com.elvator.phonepackage#com.elvator.phonepackage.SmsActivity",
						"\u70b9\u660e\u8054\u7cfb\u4eba#com.elvator.phonepackage#com.elvator.phonepackage.ContactActivity",
						"\u70b9\u660e\u901a\u8bdd\u8bb0\u5f55#com.elvator.phonepackage#com.elvator.phonepackage.CallHistoryActivity",
						
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
				};
				
				// Volume gestures come first, then the 31 labels in slot order, so slot i's label
				// is at position i + 5.
				allCommonShortCuts = new int[] {
						R.string.longpress_volume_up,
						R.string.doubleclick_volume_up,
						R.string.longpress_volume_down,
						R.string.doubleclick_volume_down,
						R.string.press_volume_down_up_at_the_same_time,
		
						R.string.answer_key_plus_0,
						R.string.answer_key_plus_1,
						R.string.answer_key_plus_2,
						R.string.answer_key_plus_3,
						R.string.answer_key_plus_4,
						R.string.answer_key_plus_5,
						R.string.answer_key_plus_6,
						R.string.answer_key_plus_7,
						R.string.answer_key_plus_8,
						R.string.answer_key_plus_9,
						R.string.answer_key_plus_star,
						R.string.answer_key_plus_pound,
						R.string.answer_key_plus_up,
						R.string.answer_key_plus_down,
						R.string.answer_key_plus_left,
						R.string.answer_key_plus_right,
						R.string.answer_key_long_press,
						
						R.string.long_press_key_0,
						R.string.long_press_key_1,
						R.string.long_press_key_2,
						R.string.long_press_key_3,
						R.string.long_press_key_4,
						R.string.long_press_key_5,
						R.string.long_press_key_6,
						R.string.long_press_key_7,
						R.string.long_press_key_8,
						R.string.long_press_key_9,
						R.string.long_press_key_star,
						R.string.long_press_key_pound,
						
						R.string.tap_key_mm,
						R.string.long_press_key_f2,
				};
			}
		} else if (isNoainX7) {
			// The isAlpsMy2016 branch uses the same list. It offers st_launch_iflytek_yudian and
			// has no suspend-continue or launch_dmvoice entries.
			allShortCutOptionsAlpsDm2016 = new int[] { R.string.st_openclose_revert_counter,
					R.string.st_report_time_and_revertcounter,
					R.string.st_openclose_dmphoneapp,
					R.string.st_popup_menu,
					R.string.st_open_virtual_window,
					R.string.st_start_record,
					R.string.st_launch_iflytek_yudian,
					R.string.st_switch_screen_dim_state,
					R.string.st_open_notification_bar,
					R.string.st_start_pause_dmmusic,
					R.string.st_start_pause_dmbook,
					R.string.st_open_dm_apps,
					R.string.st_open_system_apps,
					R.string.st_focus_first_edittext,
					R.string.st_recent_apps,
					R.string.image_or_button_translation,
					R.string.st_list_scroll_last_page,
					R.string.st_list_scroll_next_page,
					R.string.st_move_focus_top,
					R.string.st_move_focus_bottom,
					R.string.st_repeat_all,
					R.string.st_repeat_remain,
					R.string.st_screencap,
					R.string.st_launch_system_settings,
					R.string.st_open_close_data_roaming,
					R.string.st_open_close_wifi,
					R.string.st_start_stop_dmrecord,
					R.string.st_notify_state,
					R.string.st_switch_mm_msg,
					R.string.st_switch_qq_msg,
					R.string.st_recognize,
					R.string.st_start_universal_gestures,
					R.string.st_third_app_handup_activation,
					R.string.st_content_changed_prompt,
					R.string.st_undefined };
			
			// Only the 29 shared slots; these builds have no F-key gestures.
			ALPS_DM_SHORTCUT_KEYS = new String[] { "STPhoneAnswerKeyPlus0",
					"STPhoneAnswerKeyPlus1",
					"STPhoneAnswerKeyPlus2",
					"STPhoneAnswerKeyPlus3",
					"STPhoneAnswerKeyPlus4",
					"STPhoneAnswerKeyPlus5",
					"STPhoneAnswerKeyPlus6",
					"STPhoneAnswerKeyPlus7",
					"STPhoneAnswerKeyPlus8",
					"STPhoneAnswerKeyPlus9",
					"STPhoneAnswerKeyPlusStar",
					"STPhoneAnswerKeyPlusPound",
					"STPhoneAnswerKeyPlusUp",
					"STPhoneAnswerKeyPlusDown",
					"STPhoneAnswerKeyPlusLeft",
					"STPhoneAnswerKeyPlusRight",
					"STPhoneAnswerKeyLongPress",
					
					"STLongPressKey0",
					"STLongPressKey1",
					"STLongPressKey2",
					"STLongPressKey3",
					"STLongPressKey4",
					"STLongPressKey5",
					"STLongPressKey6",
					"STLongPressKey7",
					"STLongPressKey8",
					"STLongPressKey9",
					"STLongPressKeyStar",
					"STLongPressKeyPound",
			};
			
			// Same 29-slot order as the key strings above.
			ALPS_DM_SHORTCUT_STR_ID = new int[] { R.string.answer_key_plus_0,
					R.string.answer_key_plus_1,
					R.string.answer_key_plus_2,
					R.string.answer_key_plus_3,
					R.string.answer_key_plus_4,
					R.string.answer_key_plus_5,
					R.string.answer_key_plus_6,
					R.string.answer_key_plus_7,
					R.string.answer_key_plus_8,
					R.string.answer_key_plus_9,
					R.string.answer_key_plus_star,
					R.string.answer_key_plus_pound,
					R.string.answer_key_plus_up, 
					R.string.answer_key_plus_down,
					R.string.answer_key_plus_left, 
					R.string.answer_key_plus_right,
					R.string.answer_key_long_press,
					
					R.string.long_press_key_0,
					R.string.long_press_key_1,
					R.string.long_press_key_2,
					R.string.long_press_key_3,
					R.string.long_press_key_4,
					R.string.long_press_key_5,
					R.string.long_press_key_6,
					R.string.long_press_key_7,
					R.string.long_press_key_8,
					R.string.long_press_key_9,
					R.string.long_press_key_star,
					R.string.long_press_key_pound,
			};
			
			// Slot 14 defaults to image translation, slot 15 to the popup menu and slot 16 (the
			// call-key long press) to SHORTCUT_LAUNCH_IFLYTEK_YUDIAN.
			ALPS_DM_DEFAULT_FUNC = new int[] {
				SHORTCUT_LAUNCH_SYSTEM_SETTINGS,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_START_PAUSE_DMMUSIC,
				SHORTCUT_START_PAUSE_DMBOOK,						
				SHORTCUT_REPEAT_ALL,
				SHORTCUT_REPEAT_ALL_FROM_CURRENT,
				SHORTCUT_IMAGE_TRANSLATION,
				SHORTCUT_POPUP_MENU,
				SHORTCUT_LAUNCH_IFLYTEK_YUDIAN,
				SHORTCUT_NOTIFY_STATE,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,					
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,					
				SHORTCUT_STARTSTOP_RECORD,
				SHORTCUT_SCREENCAP_AND_SHARE,
				SHORTCUT_OPEN_NOTIFICATION_BAR,
				SHORTCUT_OPENCLOSE_DATA_NETWORK,
				SHORTCUT_OPENCLOSE_WIFI,
				SHORTCUT_SWITCH_MM_MSG,
				SHORTCUT_SWITCH_QQ_MSG,
			};
			
			// 29 launch strings aligned with the slots, with the same non-empty positions 1–9 and
			// 18–21 as the keyboard branches.
			ALPS_DM_DEFAULT_LAUNCH_APP_VAL = new String[] {
					"",
					"\u70b9\u660e\u8bbe\u7f6e#com.elvator.settings#com.elvator.settings.SystemSettingActivity",
					"\u70b9\u660e\u5e02\u573a#com.elvator.market#com.elvator.market.AppMarket",
					"\u5e94\u7528\u7ba1\u7406#com.elvator.desktop#com.elvator.desktop.AppList",
					"\u6587\u4ef6\u7ba1\u7406\u5668#com.elvator.filemanager#com.elvator.filemanager.FileManagerActivity",
					"\u70b9\u660e\u65f6\u949f#com.elvator.clock#com.elvator.clock.ClockActivity",
					"\u70b9\u660e\u6d4f\u89c8\u5668#com.dianming.browser#com.dianming.browser.BrowserActivity",
					"\u70b9\u660e\u65b0\u95fb#com.elvator.news#com.elvator.news.News",
					"\u70b9\u660e\u5708#com.dmrjkj.group#com.dmrjkj.group.modules.login.LoadingActivity",
					"\u70b9\u660e\u8bb0\u8d26#com.elvator.accounting#com.elvator.accounting.AccountingMainActivity",
					
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					
					"\u70b9\u660e\u7535\u8bdd#com.elvator.phonepackage#com.elvator.phonepackage.PhoneCallActivity",
					"\u70b9\u660e\u77ed\u4fe1#com.elvator.phonepackage#com.elvator.phonepackage.SmsActivity",
					"\u70b9\u660e\u8054\u7cfb\u4eba#com.elvator.phonepackage#com.elvator.phonepackage.ContactActivity",
					"\u70b9\u660e\u901a\u8bdd\u8bb0\u5f55#com.elvator.phonepackage#com.elvator.phonepackage.CallHistoryActivity",
					
					"",
					"",
					"",
					"",
					"",
					"",
					"",
			};
			
			// Starts at double-click volume up, so long-press volume up is not offered. Slot i's
			// label sits at position i + 4.
			allCommonShortCuts = new int[] {
					R.string.doubleclick_volume_up,
					R.string.longpress_volume_down,
					R.string.doubleclick_volume_down,
					R.string.press_volume_down_up_at_the_same_time,
	
					R.string.answer_key_plus_0,
					R.string.answer_key_plus_1,
					R.string.answer_key_plus_2,
					R.string.answer_key_plus_3,
					R.string.answer_key_plus_4,
					R.string.answer_key_plus_5,
					R.string.answer_key_plus_6,
					R.string.answer_key_plus_7,
					R.string.answer_key_plus_8,
					R.string.answer_key_plus_9,
					R.string.answer_key_plus_star,
					R.string.answer_key_plus_pound,
					R.string.answer_key_plus_up,
					R.string.answer_key_plus_down,
					R.string.answer_key_plus_left,
					R.string.answer_key_plus_right,
					R.string.answer_key_long_press,
					
					R.string.long_press_key_0,
					R.string.long_press_key_1,
					R.string.long_press_key_2,
					R.string.long_press_key_3,
					R.string.long_press_key_4,
					R.string.long_press_key_5,
					R.string.long_press_key_6,
					R.string.long_press_key_7,
					R.string.long_press_key_8,
					R.string.long_press_key_9,
					R.string.long_press_key_star,
					R.string.long_press_key_pound,
			};
		}else if (isAlpsMy2016) {
			// Same option list as the isNoainX7 branch.
			allShortCutOptionsAlpsDm2016 = new int[] { R.string.st_openclose_revert_counter,
					R.string.st_report_time_and_revertcounter,
					R.string.st_openclose_dmphoneapp,
					R.string.st_popup_menu,
					R.string.st_open_virtual_window,
					R.string.st_start_record,
					R.string.st_launch_iflytek_yudian,
					R.string.st_switch_screen_dim_state,
					R.string.st_open_notification_bar,
					R.string.st_start_pause_dmmusic,
					R.string.st_start_pause_dmbook,
					R.string.st_open_dm_apps,
					R.string.st_open_system_apps,
					R.string.st_focus_first_edittext,
					R.string.st_recent_apps,
					R.string.image_or_button_translation,
					R.string.st_list_scroll_last_page,
					R.string.st_list_scroll_next_page,
					R.string.st_move_focus_top,
					R.string.st_move_focus_bottom,
					R.string.st_repeat_all,
					R.string.st_repeat_remain,
					R.string.st_screencap,
					R.string.st_launch_system_settings,
					R.string.st_open_close_data_roaming,
					R.string.st_open_close_wifi,
					R.string.st_start_stop_dmrecord,
					R.string.st_notify_state,
					R.string.st_switch_mm_msg,
					R.string.st_switch_qq_msg,
					R.string.st_recognize,
					R.string.st_start_universal_gestures,
					R.string.st_third_app_handup_activation,
					R.string.st_content_changed_prompt,
					R.string.st_undefined };
			
			// Same 29 key strings as the isNoainX7 branch.
			ALPS_DM_SHORTCUT_KEYS = new String[] { "STPhoneAnswerKeyPlus0",
					"STPhoneAnswerKeyPlus1",
					"STPhoneAnswerKeyPlus2",
					"STPhoneAnswerKeyPlus3",
					"STPhoneAnswerKeyPlus4",
					"STPhoneAnswerKeyPlus5",
					"STPhoneAnswerKeyPlus6",
					"STPhoneAnswerKeyPlus7",
					"STPhoneAnswerKeyPlus8",
					"STPhoneAnswerKeyPlus9",
					"STPhoneAnswerKeyPlusStar",
					"STPhoneAnswerKeyPlusPound",
					"STPhoneAnswerKeyPlusUp",
					"STPhoneAnswerKeyPlusDown",
					"STPhoneAnswerKeyPlusLeft",
					"STPhoneAnswerKeyPlusRight",
					"STPhoneAnswerKeyLongPress",
					
					"STLongPressKey0",
					"STLongPressKey1",
					"STLongPressKey2",
					"STLongPressKey3",
					"STLongPressKey4",
					"STLongPressKey5",
					"STLongPressKey6",
					"STLongPressKey7",
					"STLongPressKey8",
					"STLongPressKey9",
					"STLongPressKeyStar",
					"STLongPressKeyPound",
			};
			
			ALPS_DM_SHORTCUT_STR_ID = new int[] { R.string.answer_key_plus_0,
					R.string.answer_key_plus_1,
					R.string.answer_key_plus_2,
					R.string.answer_key_plus_3,
					R.string.answer_key_plus_4,
					R.string.answer_key_plus_5,
					R.string.answer_key_plus_6,
					R.string.answer_key_plus_7,
					R.string.answer_key_plus_8,
					R.string.answer_key_plus_9,
					R.string.answer_key_plus_star,
					R.string.answer_key_plus_pound,
					R.string.answer_key_plus_up, 
					R.string.answer_key_plus_down,
					R.string.answer_key_plus_left, 
					R.string.answer_key_plus_right,
					R.string.answer_key_long_press,
					
					R.string.long_press_key_0,
					R.string.long_press_key_1,
					R.string.long_press_key_2,
					R.string.long_press_key_3,
					R.string.long_press_key_4,
					R.string.long_press_key_5,
					R.string.long_press_key_6,
					R.string.long_press_key_7,
					R.string.long_press_key_8,
					R.string.long_press_key_9,
					R.string.long_press_key_star,
					R.string.long_press_key_pound,
			};
			
			// Differs from the isNoainX7 defaults only at slots 22 and 24 to 26, which are
			// SHORTCUT_UNDEFINED here.
			ALPS_DM_DEFAULT_FUNC = new int[] {
				SHORTCUT_LAUNCH_SYSTEM_SETTINGS,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_START_PAUSE_DMMUSIC,
				SHORTCUT_START_PAUSE_DMBOOK,						
				SHORTCUT_REPEAT_ALL,
				SHORTCUT_REPEAT_ALL_FROM_CURRENT,
				SHORTCUT_IMAGE_TRANSLATION,
				SHORTCUT_POPUP_MENU,
				SHORTCUT_LAUNCH_IFLYTEK_YUDIAN,
				SHORTCUT_NOTIFY_STATE,
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,					
				SHORTCUT_LAUNCH_DM_APP,
				SHORTCUT_LAUNCH_DM_APP,					
				SHORTCUT_UNDEFINED,
				SHORTCUT_SCREENCAP_AND_SHARE,
				SHORTCUT_UNDEFINED,
				SHORTCUT_UNDEFINED,
				SHORTCUT_UNDEFINED,
				SHORTCUT_SWITCH_MM_MSG,
				SHORTCUT_SWITCH_QQ_MSG,
			};
			
			// Same launch strings as the isNoainX7 branch.
			ALPS_DM_DEFAULT_LAUNCH_APP_VAL = new String[] {
					"",
					"\u70b9\u660e\u8bbe\u7f6e#com.elvator.settings#com.elvator.settings.SystemSettingActivity",
					"\u70b9\u660e\u5e02\u573a#com.elvator.market#com.elvator.market.AppMarket",
					"\u5e94\u7528\u7ba1\u7406#com.elvator.desktop#com.elvator.desktop.AppList",
					"\u6587\u4ef6\u7ba1\u7406\u5668#com.elvator.filemanager#com.elvator.filemanager.FileManagerActivity",
					"\u70b9\u660e\u65f6\u949f#com.elvator.clock#com.elvator.clock.ClockActivity",
					"\u70b9\u660e\u6d4f\u89c8\u5668#com.dianming.browser#com.dianming.browser.BrowserActivity",
					"\u70b9\u660e\u65b0\u95fb#com.elvator.news#com.elvator.news.News",
					"\u70b9\u660e\u5708#com.dmrjkj.group#com.dmrjkj.group.modules.login.LoadingActivity",
					"\u70b9\u660e\u8bb0\u8d26#com.elvator.accounting#com.elvator.accounting.AccountingMainActivity",
					
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					
					"\u70b9\u660e\u7535\u8bdd#com.elvator.phonepackage#com.elvator.phonepackage.PhoneCallActivity",
					"\u70b9\u660e\u77ed\u4fe1#com.elvator.phonepackage#com.elvator.phonepackage.SmsActivity",
					"\u70b9\u660e\u8054\u7cfb\u4eba#com.elvator.phonepackage#com.elvator.phonepackage.ContactActivity",
					"\u70b9\u660e\u901a\u8bdd\u8bb0\u5f55#com.elvator.phonepackage#com.elvator.phonepackage.CallHistoryActivity",
					
					"",
					"",
					"",
					"",
					"",
					"",
					"",
			};
			
			// Same as the isNoainX7 list: long-press volume up is left out, and slot i's label is
			// at position i + 4.
			allCommonShortCuts = new int[] {
					R.string.doubleclick_volume_up,
					R.string.longpress_volume_down,
					R.string.doubleclick_volume_down,
					R.string.press_volume_down_up_at_the_same_time,
	
					R.string.answer_key_plus_0,
					R.string.answer_key_plus_1,
					R.string.answer_key_plus_2,
					R.string.answer_key_plus_3,
					R.string.answer_key_plus_4,
					R.string.answer_key_plus_5,
					R.string.answer_key_plus_6,
					R.string.answer_key_plus_7,
					R.string.answer_key_plus_8,
					R.string.answer_key_plus_9,
					R.string.answer_key_plus_star,
					R.string.answer_key_plus_pound,
					R.string.answer_key_plus_up,
					R.string.answer_key_plus_down,
					R.string.answer_key_plus_left,
					R.string.answer_key_plus_right,
					R.string.answer_key_long_press,
					
					R.string.long_press_key_0,
					R.string.long_press_key_1,
					R.string.long_press_key_2,
					R.string.long_press_key_3,
					R.string.long_press_key_4,
					R.string.long_press_key_5,
					R.string.long_press_key_6,
					R.string.long_press_key_7,
					R.string.long_press_key_8,
					R.string.long_press_key_9,
					R.string.long_press_key_star,
					R.string.long_press_key_pound,
			};
		} else {
			// Without device tables, the lookup loops and getAllShortCutOptions check a device
			// flag before reading these arrays. They then fall through to the volume-key handling.
			allShortCutOptionsAlpsDm2016 = null;
			ALPS_DM_SHORTCUT_KEYS = null;
			ALPS_DM_SHORTCUT_STR_ID = null;
			ALPS_DM_DEFAULT_FUNC = null;
			ALPS_DM_DEFAULT_LAUNCH_APP_VAL = null;
			
			// Only the five volume-key gestures.
			allCommonShortCuts = new int[] {
					R.string.longpress_volume_up,
					R.string.doubleclick_volume_up,
					R.string.longpress_volume_down,
					R.string.doubleclick_volume_down,
					R.string.press_volume_down_up_at_the_same_time,
			};
		}
		// Runs after the tables are set. init() itself reads only the flags and the SDK level.
		init();
	}

	/**
	 * Turns a gesture label id into its saved preference key. When a device flag is set, it scans
	 * the first NOAIN_KEY_INDEX_MAX label ids and returns the key in the matching slot. Otherwise,
	 * or when nothing matches, it tests the volume-key labels. Any id left unmatched, including
	 * doubleclick_volume_down itself, yields STDoubleClickVolumeDown.
	 */
	public static String getSavedKeyFromStrId(int optionId) {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			// The bound is NOAIN_KEY_INDEX_MAX, not the array length. Each branch sizes
			// ALPS_DM_SHORTCUT_STR_ID to exactly that count, so the loop stays in range.
			for (int i = 0; i < NOAIN_KEY_INDEX_MAX; ++i) {
				if (optionId == ALPS_DM_SHORTCUT_STR_ID[i]) {
					return ALPS_DM_SHORTCUT_KEYS[i];
				}
			}
		}
		
		if (optionId == R.string.longpress_volume_up) {
			return "STLongPressVolumeUp";
		} else if (optionId == R.string.doubleclick_volume_up) {
			return "STDoubleClickVolumeUp";
		} else if (optionId == R.string.longpress_volume_down) {
			return "STLongPressVolumeDown";
		} else if (optionId == R.string.press_volume_down_up_at_the_same_time) {
			return "STPressVolumeDownUpAtTheSameTime";
		} else {
			return "STDoubleClickVolumeDown";
		}	
	}
	
	/**
	 * Reverse of getSavedKeyFromStrId: slot scan first, then the volume-key literals. equals is
	 * called on the stored strings, so a null key does not throw and ends at
	 * doubleclick_volume_down's label id like any other unknown key.
	 */
	public static int getShortCutNameFromKey(String key) {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			for (int i = 0; i < NOAIN_KEY_INDEX_MAX; ++i) {
				if (ALPS_DM_SHORTCUT_KEYS[i].equals(key)) {
					return ALPS_DM_SHORTCUT_STR_ID[i];
				}
			}
		}
		
		if ("STLongPressVolumeUp".equals(key)) {
			return R.string.longpress_volume_up;
		} else if ("STLongPressVolumeDown".equals(key)) {
			return R.string.longpress_volume_down;
		} else if ("STDoubleClickVolumeUp".equals(key)) {
			return R.string.doubleclick_volume_up;
		} else if ("STPressVolumeDownUpAtTheSameTime".equals(key)) {
			return R.string.press_volume_down_up_at_the_same_time;
		} else {
			return R.string.doubleclick_volume_down;
		}
	}

	/**
	 * Returns the default function value for a gesture label id. Device slots are checked first.
	 * The volume gestures then get SDK-dependent defaults, and start_record, start_voice_assistant
	 * and switch_screen_dim_state map directly to their own functions. Anything else is
	 * SHORTCUT_UNDEFINED.
	 */
	public static int getDefaultShortCutFuncIdByStrId(int optionId) {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			for (int i = 0; i < NOAIN_KEY_INDEX_MAX; ++i) {
				if (optionId == ALPS_DM_SHORTCUT_STR_ID[i]) {
					return ALPS_DM_DEFAULT_FUNC[i];
				}
			}
		}
		
		if (optionId == R.string.longpress_volume_up) {
			// On isNoainX7 builds, long-press volume up has no default, and long-press volume down
			// takes SHORTCUT_OPENCLOSE_REVERT_COUNTER instead.
			return isNoainX7 ? SHORTCUT_UNDEFINED : SHORTCUT_OPENCLOSE_REVERT_COUNTER;
		}
		else if (optionId == R.string.doubleclick_volume_up) {
			return SHORTCUT_REPORT_TIME_AND_REVERT_COUNTER;
		} 
		else if (optionId == R.string.st_start_record) {
			return SHORTCUT_START_RECORD;
		} 
		else if (optionId == R.string.st_start_voice_assistant) {
			return SHORTCUT_START_VOICE_ASSISTANT;
		}
		else if (optionId == R.string.st_switch_screen_dim_state) {
			return SHORTCUT_SWITCH_SCREEN_DIM_STATE;
		} 
		else if (optionId == R.string.longpress_volume_down) {
			if (isNoainX7) return SHORTCUT_OPENCLOSE_REVERT_COUNTER;
			// API 18 and up gives SHORTCUT_SUSPENDCONTINUE_REVERT_COUNTER, API 16 or 17 gives
			// SHORTCUT_OPENCLOSE_DMPHONEAPP, and 15 and below gives SHORTCUT_POPUP_MENU. For
			// example, SDK 16 is above 15 but below 18, so it gets the phone-app toggle.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				return SHORTCUT_SUSPENDCONTINUE_REVERT_COUNTER;
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				return SHORTCUT_OPENCLOSE_DMPHONEAPP;
			}else {
				return SHORTCUT_POPUP_MENU;
			}
		} 
		else if (optionId == R.string.doubleclick_volume_down) { 
			// Below API 14 this branch does not return, and the method ends with
			// SHORTCUT_UNDEFINED.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return SHORTCUT_OPEN_VIRTUAL_WINDOW;
		} 
		else if (optionId == R.string.press_volume_down_up_at_the_same_time) { 
			// Falls through to SHORTCUT_UNDEFINED below API 18.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return SHORTCUT_OPENCLOSE_DMPHONEAPP;
		}
		return SHORTCUT_UNDEFINED;
	}
	
	/**
	 * Version of getDefaultShortCutFuncIdByStrId that takes a saved key string, with the same SDK
	 * rules for the volume keys. The start-record, voice-assistant and dim-state cases exist only
	 * in the label version. An unknown or null key gives SHORTCUT_UNDEFINED.
	 */
	public static int getDefaultShortCutFuncIdByKey(String key) {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			for (int i = 0; i < NOAIN_KEY_INDEX_MAX; ++i) {
				if (ALPS_DM_SHORTCUT_KEYS[i].equals(key)) {
					return ALPS_DM_DEFAULT_FUNC[i];
				}
			}
		}
		
		if ("STLongPressVolumeUp".equals(key)) {
			return isNoainX7 ? SHORTCUT_UNDEFINED : SHORTCUT_OPENCLOSE_REVERT_COUNTER;
		}
		else if ("STDoubleClickVolumeUp".equals(key)) {
			return SHORTCUT_REPORT_TIME_AND_REVERT_COUNTER;
		}
		else if ("STLongPressVolumeDown".equals(key)) {
			// Same SDK thresholds as the label version: 18 and up, 16–17, and 15 or lower.
			if (isNoainX7) return SHORTCUT_OPENCLOSE_REVERT_COUNTER;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
				return SHORTCUT_SUSPENDCONTINUE_REVERT_COUNTER;
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				return SHORTCUT_OPENCLOSE_DMPHONEAPP;
			}else {
				return SHORTCUT_POPUP_MENU;
			}
		} 
		else if ("STDoubleClickVolumeDown".equals(key)) { 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
				return SHORTCUT_OPEN_VIRTUAL_WINDOW;
		} 
		else if ("STPressVolumeDownUpAtTheSameTime".equals(key)) { 
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				return SHORTCUT_OPENCLOSE_DMPHONEAPP;
		}
		return SHORTCUT_UNDEFINED;
	}
	
	/**
	 * Linear search returning the first position that holds value. If value is absent or the array
	 * is empty, the result is 0, the first option, not the position of st_undefined. A null array
	 * throws.
	 */
	public static int getDefaultIndex(int[] allValues, int value) {
		for (int i = 0; i < allValues.length; ++i) {
			if (value == allValues[i]) return i;
		}
		return 0;
	}

	/**
	 * Fills optionStrIdToValue and is called from the static initializer once the flags exist. A
	 * later put for the same id replaces an earlier one, so calling it again adds nothing new.
	 */
	public static void init() {
		optionStrIdToValue.put(R.string.st_openclose_revert_counter, SHORTCUT_OPENCLOSE_REVERT_COUNTER);
		optionStrIdToValue.put(R.string.st_suspendcontinue_revert_counter, SHORTCUT_SUSPENDCONTINUE_REVERT_COUNTER);
		optionStrIdToValue.put(R.string.st_report_time_and_revertcounter, SHORTCUT_REPORT_TIME_AND_REVERT_COUNTER);
		optionStrIdToValue.put(R.string.st_openclose_dmphoneapp, SHORTCUT_OPENCLOSE_DMPHONEAPP);
		optionStrIdToValue.put(R.string.st_popup_menu, SHORTCUT_POPUP_MENU);
		optionStrIdToValue.put(R.string.st_open_virtual_window, SHORTCUT_OPEN_VIRTUAL_WINDOW);
		optionStrIdToValue.put(R.string.st_openclose_voice, SHORTCUT_OPENCLOSE_VOICE);
		optionStrIdToValue.put(R.string.st_start_record, SHORTCUT_START_RECORD);
		optionStrIdToValue.put(R.string.st_start_voice_assistant, SHORTCUT_START_VOICE_ASSISTANT);
		optionStrIdToValue.put(R.string.st_switch_screen_dim_state, SHORTCUT_SWITCH_SCREEN_DIM_STATE);
		optionStrIdToValue.put(R.string.launch_dmvoice, SHORTCUT_LAUNCH_DMVOICE);
		optionStrIdToValue.put(R.string.st_open_notification_bar, SHORTCUT_OPEN_NOTIFICATION_BAR);
		// The flashlight, input-password, notification-state, universal-gesture and
		// app-shortcut-menu labels are mapped only at their SDK levels. An unmapped label reads
		// back as 0, which is SHORTCUT_UNDEFINED.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			optionStrIdToValue.put(R.string.toggle_flashlight, SHORTCUT_TOGGLE_FLASHLIGHT);
		}
		
		// Launch, navigation, toggle and messaging labels are mapped only when a device flag is
		// set; only the device option lists contain them.
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			optionStrIdToValue.put(R.string.st_open_dm_apps, SHORTCUT_LAUNCH_DM_APP);
			optionStrIdToValue.put(R.string.st_open_system_apps, SHORTCUT_LAUNCH_SYSTEM_APP);
			optionStrIdToValue.put(R.string.st_launch_iflytek_yudian, SHORTCUT_LAUNCH_IFLYTEK_YUDIAN);
			optionStrIdToValue.put(R.string.st_start_pause_dmmusic, SHORTCUT_START_PAUSE_DMMUSIC);
			optionStrIdToValue.put(R.string.st_start_pause_dmbook, SHORTCUT_START_PAUSE_DMBOOK);
			optionStrIdToValue.put(R.string.st_focus_first_edittext, SHORTCUT_FOCUS_FIRST_EDITTEXT);
			optionStrIdToValue.put(R.string.st_focus_last_edittext, SHORTCUT_FOCUS_LAST_EDITTEXT);
			optionStrIdToValue.put(R.string.st_recent_apps, SHORTCUT_OPEN_RECENT_APPS);
			optionStrIdToValue.put(R.string.image_or_button_translation, SHORTCUT_IMAGE_TRANSLATION);
			optionStrIdToValue.put(R.string.st_list_scroll_last_page, SHORTCUT_LIST_SCROLL_LAST_PAGE);
			optionStrIdToValue.put(R.string.st_list_scroll_next_page, SHORTCUT_LIST_SCROLL_NEXT_PAGE);
			optionStrIdToValue.put(R.string.st_move_focus_top, SHORTCUT_MOVE_FOCUS_TOP);
			optionStrIdToValue.put(R.string.st_move_focus_bottom, SHORTCUT_MOVE_FOCUS_BOTTOM);
			// st_repeat_all and st_repeat_remain are put twice in this block. The later puts win,
			// so they end up as SHORTCUT_REPEAT_ALL (34) and SHORTCUT_REPEAT_ALL_FROM_CURRENT
			// (35), not 24 and 25.
			optionStrIdToValue.put(R.string.st_repeat_all, SHORTCUT_REPORT_ALL_CONTENT);
			optionStrIdToValue.put(R.string.st_repeat_remain, SHORTCUT_REPORT_FROM_CURRENT);
			optionStrIdToValue.put(R.string.st_screencap, SHORTCUT_SCREENCAP_AND_SHARE);
			optionStrIdToValue.put(R.string.st_launch_system_settings, SHORTCUT_LAUNCH_SYSTEM_SETTINGS);
			optionStrIdToValue.put(R.string.st_open_close_data_roaming, SHORTCUT_OPENCLOSE_DATA_NETWORK);
			optionStrIdToValue.put(R.string.st_open_close_wifi, SHORTCUT_OPENCLOSE_WIFI);
			optionStrIdToValue.put(R.string.st_start_stop_dmrecord, SHORTCUT_STARTSTOP_RECORD);
			optionStrIdToValue.put(R.string.st_repeat_all, SHORTCUT_REPEAT_ALL);
			optionStrIdToValue.put(R.string.st_repeat_remain, SHORTCUT_REPEAT_ALL_FROM_CURRENT);
			optionStrIdToValue.put(R.string.st_switch_mm_msg, SHORTCUT_SWITCH_MM_MSG);
			optionStrIdToValue.put(R.string.st_switch_qq_msg, SHORTCUT_SWITCH_QQ_MSG);
			optionStrIdToValue.put(R.string.st_launch_mm, SHORTCUT_LAUNCH_MM);
			optionStrIdToValue.put(R.string.st_launch_qq, SHORTCUT_LAUNCH_QQ);
			optionStrIdToValue.put(R.string.toggle_tp_state, SHORTCUT_TOGGLE_TP_STATE);
			optionStrIdToValue.put(R.string.toggle_bluetooth_enable, SHORTCUT_TOGGLE_BLUETOOTH_ENABLE);
			optionStrIdToValue.put(R.string.toggle_locationservice_enable, SHORTCUT_TOGGLE_LOCATIONSERVICE_ENABLE);
		}
		
		// Recognize and simulate-longpress are mapped on every device and SDK level.
		optionStrIdToValue.put(R.string.st_recognize, SHORTCUT_RECOGNIZE);
		optionStrIdToValue.put(R.string.st_simulate_longpress, SHORTCUT_SIMULATE_LONGPRESS);
		
		// The FM radio and call-someone labels get values only on 2018 devices, matching the only
		// option list that contains them.
		if (Util.isElvator2018Device()) {
			optionStrIdToValue.put(R.string.st_open_close_fmradio, SHORTCUT_OPEN_CLOSE_FMRADIO);
			optionStrIdToValue.put(R.string.st_next_frequency_fmradio, SHORTCUT_NEXT_FREQUENCY_FMRADIO);
			optionStrIdToValue.put(R.string.st_previous_frequency_fmradio, SHORTCUT_PREVIOUS_FREQUENCY_FMRADIO);
			optionStrIdToValue.put(R.string.st_toggle_audio_output_fmradio, SHORTCUT_TOGGLE_OUTPUT_FMRADIO);			
			optionStrIdToValue.put(R.string.st_call_someone, SHORTCUT_CALL_SOMEONE);
			
		}
		
		optionStrIdToValue.put(R.string.st_dmvoice_notepad, SHORTCUT_DMVOICE_NOTEPAD);
		optionStrIdToValue.put(R.string.st_translate, SHORTCUT_TRANSLATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			optionStrIdToValue.put(R.string.st_input_password, SHORTCUT_INPUT_PASSWORD);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			optionStrIdToValue.put(R.string.st_notify_state, SHORTCUT_NOTIFY_STATE);
			optionStrIdToValue.put(R.string.st_start_universal_gestures, SHORTCUT_START_UNIVERSAL_GESTURE);
		}
		optionStrIdToValue.put(R.string.st_third_app_handup_activation, SHORTCUT_THIRDAPP_HANDUP_ACTIVITION);
		optionStrIdToValue.put(R.string.st_content_changed_prompt, SHORTCUT_CONTENT_CHANGED_PROMPT);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			optionStrIdToValue.put(R.string.st_show_app_shortcut_menu, SHORTCUT_SHOW_APP_SHORTCUT_MENU);
		}
		// st_undefined maps to 0, the same value an unmapped label returns.
		optionStrIdToValue.put(R.string.st_undefined, SHORTCUT_UNDEFINED);
	}
	
	/**
	 * Returns 0 (SHORTCUT_UNDEFINED) for any label id without a mapping, because
	 * SparseIntArray.get defaults to 0.
	 */
	public static int getOptionValueFromOptionStrId(int optionStrId) {
		return optionStrIdToValue.get(optionStrId);
	}

	/**
	 * Returns the device option list when a device flag is set. Otherwise it chooses by SDK level:
	 * 24 and up 70Plus, 23 60Plus, 21–22 50Plus, 18–20 43Plus, 16–17 41Plus, 14–15 40, and below
	 * 14 23. The array returned is the shared static one, so a caller that writes into it changes
	 * it for every later caller.
	 */
	public static int[] getAllShortCutOptions() {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			return allShortCutOptionsAlpsDm2016;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return allShortCutOptions70Plus;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return allShortCutOptions60Plus;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return allShortCutOptions50Plus;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return allShortCutOptions43Plus;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			return allShortCutOptions41Plus;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			return allShortCutOptions40;
		} else {
			// Reached only below API 14, since every level from 14 up is matched above.
			return allShortCutOptions23;
		}
	}

	/**
	 * Builds function values parallel to getAllShortCutOptions(): position i holds the value of
	 * label i, so st_popup_menu becomes 6. A fresh array is built on each call.
	 */
	public static int[] getAllShortCutOptionsValue() {
		int[] allOptions = getAllShortCutOptions();
		int[] allOptionsValue = new int[allOptions.length];
		for (int i = 0; i < allOptions.length; ++i) {
			allOptionsValue[i] = getOptionValueFromOptionStrId(allOptions[i]);
		}
		return allOptionsValue;
	}

	/**
	 * Returns the shortcut key for a physical key index; a negative index means a long press of the call key.
	 */
	public static String getAlpsDmShortCutKeyByKeyCodeIndex(int keyCodeIndex) {
		// Any negative index selects slot 16, the call-key long press, without the device-flag
		// check used below.
		if (keyCodeIndex < 0) {
			return ALPS_DM_SHORTCUT_KEYS[ShortCutDefine.ALPS_DM_KEY_INDEX_CALL_LONG_PRESS];
		}
		// An index at or past NOAIN_KEY_INDEX_MAX, or any index on a device without tables, gives
		// an empty string. For example, on a non-2018 keyboard device index 30 returns
		// STLongPressKeyF2 and index 31 returns an empty string.
		if ((isNoainX7 || isAlpsMy2016 || isMiWangM2s)
				&& keyCodeIndex >= 0 && keyCodeIndex < NOAIN_KEY_INDEX_MAX) {
			return ALPS_DM_SHORTCUT_KEYS[keyCodeIndex];
		}
		return "";
	}

	/**
	 * Finds the default launch string for a saved key by slot scan. Keys outside the slots, null
	 * keys and devices without tables give an empty string, the same value as a slot with no
	 * default app.
	 */
	public static String getAlpsDm2016LaunchAppDefaultString(final String shortCutKey) {
		if (isNoainX7 || isAlpsMy2016 || isMiWangM2s) {
			for (int i = 0; i < NOAIN_KEY_INDEX_MAX; ++i) {
				if (ALPS_DM_SHORTCUT_KEYS[i].equals(shortCutKey))
					return ALPS_DM_DEFAULT_LAUNCH_APP_VAL[i];
			}
		}
		
		return "";
	} 
}
