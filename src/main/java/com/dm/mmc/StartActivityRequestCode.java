/*
 * Holds the integer request codes that screens use to tell apart the results of the activities
 * they start.
 */
package com.dm.mmc;

public class StartActivityRequestCode {
	 /**
	  * The codes run from 1 to 24 with no repeats, so a result handler can switch on them without
	  * clashes. A new code needs an unused number.
	  */
	 public static final int AUTOTURNTIME_REQUESTCODE = 1;
	 public static final int REQUESTCODE_FOR_DATE = 2;
	 public static final int GET_DAY_VALUE_RESULT = 3;
	 public static final int GET_MONTH_VALUE_RESULT = 4;
	 public static final int REQUESTCODE_FOR_BIRTHDAY = 5;
	 public static final int GET_DAYSTART_VALUE_RESULT = 6;
	 public static final int GET_DAYEND_VALUE_RESULT = 7;
	 public static final int REQUESTCODE_DATESELECT = 8;//日期选择界面
	 public static final int REQUESTCODE_TIMESELECT = 9;//时间选择界面
	 public static final int REQUESTCODE_SHOWNOTICE_RESULT = 10;
	 public static final int REQUESTCODE_VERSIONUPDATE_RESULT = 11;//安装新版本
	 public static final int REQUEST_CODE_SIMPLE_DATE  = 12;
	 public static final int REQUEST_CODE_SIMPLE_TIME  = 13;
	 public static final int REQUEST_CODE_SIMPLE_DATA_START  = 14;//自定义一般时间选择
	 public static final int REQUEST_CODE_SIMPLE_DATA_END  = 15;//自定义一般时间选择
	 public static final int REQUEST_CODE_SIMPLE_DATA_P3A4  = 16;//自定义时间选择
	 public static final int REQUEST_CODE_SIMPLE_DATA_START_P3A4  = 17;//自定义时间选择
	 public static final int REQUEST_CODE_SIMPLE_DATA_END_P3A4  = 18;//自定义时间选择
	 public static final int TIME_PICKER_DAY  = 19;//时间选择
	 public static final int TIME_PICKER_TIME  = 20;//时间选择
	 public static final int TIME_PICKER_DATE  = 21;//时间选择
	 public static final int TIME_INPUT_DAY  = 22;//输入时间
	 public static final int TIME_INPUT_TIME  = 23;//输入时间
	 public static final int TIME_INPUT_DATE  = 24;//输入时间
}
