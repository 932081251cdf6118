/*
 * Reads a SIM slot's state and its network operator name on dual-SIM phones by trying a chain of
 * reflective calls into system services and vendor telephony classes, each of which exists only on
 * some devices. getSimState and getNetworkOperateName(Context,int) are switch statements whose
 * cases fall through: each case tries one approach, returns on success after recording its case
 * number in a static index, and on any exception drops into the next case, ending in the plain
 * TelephonyManager default. The static indexes persist across calls, so later calls start at the
 * approach that last worked. Operator names lacking "中国" are replaced by a name mapped from the
 * subscriber ID prefix.
 */
package com.dm.mmc.smsservice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.elvator.support.Fusion;

import java.lang.reflect.Method;

public class SlotNetworkOperater {

	/**
	 * If the operator-name index is still untried (-2), probes slot 1 once to fill it; the result
	 * is true when a slot-aware case succeeded (index 0 or above) and false when the chain reached
	 * the default (-1). Later calls reuse the cached index without probing again.
	 */
	public static boolean isMultipSimDevice(Context mContext) {
		if(NETWORKOPERATENAME_INDEX==-2){
			getNetworkOperateName(mContext, 1);
		}
		return NETWORKOPERATENAME_INDEX>=0;
	}
 	
	private static final String SIM_SUBSCRIBER_ID = "getSubscriberId";
	/**
	 * Case number of the SIM-state approach that last succeeded: -2 means not yet tried and -1
	 * means the chain reached default. There is no case -1, so once it is -1 every later call goes
	 * straight to the default branch.
	 */
	private static int SIMSTATE_INDEX=-2;
	/**
	 * Same encoding as SIMSTATE_INDEX but for the operator-name chain; the two are cached
	 * independently, so each chain can settle on a different case.
	 */
	private static int NETWORKOPERATENAME_INDEX=-2;
	private static final String SIM_OPERATOR_NAME = "getNetworkOperatorName";
	/**
	 * Maps slot 0 to the main phone type and any other slot number to the sub phone type; throws
	 * if the class or its methods are absent, which the callers catch to move on to the next case.
	 */
	public static int getPhoneTypeBySlotForHTC(int simNum) throws Exception {
	      Class htcTelephonyManager = Class.forName("com.htc.service.HtcTelephonyManager");
	      int mainPhoneType = (int)htcTelephonyManager.getMethod("getDefMainPhoneType").invoke(null);
	      int subPhoneType = (int)htcTelephonyManager.getMethod("getDefSubPhoneType").invoke(null);
	      return simNum == 0 ? mainPhoneType : subPhoneType;
	}
	/**
	 * simNum -1 asks for the default SIM; otherwise it is a slot index, and in the two-service
	 * cases any value other than 1 selects the first service.
	 */
	public static int getSimState(Context mContext, int simNum) {
		TelephonyManager mTelephonyManager;
		if(simNum==-1){
			return getDefaultSimState(mContext);
		}
		// 从上次成功的方式开始尝试，失败则依次尝试后面的方式
		switch (SIMSTATE_INDEX) {
		// The untried state starts at case 0; there are no breaks, so a caught exception continues
		// into case 1, then 2, and so on down to default.
		case -2:
		case 0:
			//phone0 / phone1
			try {
				// getSystemService returns null for a service name the device doesn't register,
				// and the resulting NullPointerException is caught like any other failure.
				Object phoneService = simNum==1?mContext.getSystemService("phone1"):mContext.getSystemService("phone0");
				int state = (int) phoneService.getClass().getMethod("getSimState").invoke(phoneService);
				// The index is written only after the call has returned a value, so a case that
				// throws is never recorded.
				SIMSTATE_INDEX=0;
				return state;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 1:
			//yulong CPTelephonyManager
			try {
				Class<?> cpTelephonyManager = Class.forName("com.yulong.android.telephony.CPTelephonyManager");  
				Object cpObj = cpTelephonyManager.getMethod("getDefault").invoke(null);
				int cpState = (int) cpTelephonyManager.getMethod("getDualSimState",new Class[]{int.class}).invoke(cpObj,simNum);
				SIMSTATE_INDEX=1;
				return cpState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 2:
			//MediaTek
			try {
				Class<?> ex = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
				Method getDefaultEx = ex.getMethod("getDefault");
				Object obj = getDefaultEx.invoke(null);
				Method  getmSim1State = obj.getClass().getMethod("getSimState", int.class);
				int mtkstate=(int) getmSim1State.invoke(obj, simNum);
				SIMSTATE_INDEX=2;
				
				return mtkstate;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 3:
			//HTC
			try {
				// The slot is first translated into a phone type, and that type, not the slot
				// number, is what getIccState receives.
				int HTCPhoneType=getPhoneTypeBySlotForHTC(simNum);
				mTelephonyManager=(TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
				int HTCState = (int)TelephonyManager.class.getMethod("getIccState",new Class<?>[]{Integer.TYPE}).invoke(mTelephonyManager,new Object[]{HTCPhoneType});
				SIMSTATE_INDEX=3;
				return HTCState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 4:
			//phone_msim
			try {
				Object phone_msim = mContext.getSystemService("phone_msim");
				int phone_msimState = (int)phone_msim.getClass()
						.getMethod("getSimState",new Class[]{int.class})
						.invoke( phone_msim,new Object[]{simNum});
				SIMSTATE_INDEX=4;
				return phone_msimState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 5:
			//Gemini
			try {
				mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
				int geminiState = (int) mTelephonyManager.getClass()
						.getMethod("getSimStateGemini",new Class<?>[]{Integer.TYPE})
						.invoke(mTelephonyManager,new Object[]{simNum});
				SIMSTATE_INDEX=5;
				return geminiState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 6:
			//phone / phone2
			try {
				// Unlike case 0, slot 1 selects "phone2" and any other slot the plain "phone"
				// service.
				Object phoneService = simNum==1?mContext.getSystemService("phone2"):mContext.getSystemService("phone");
				int phone6state = (int) phoneService.getClass().getMethod("getSimState").invoke(phoneService);
				SIMSTATE_INDEX=6;
				return phone6state;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 7:
			//miui
			try {
				Class<?> miuiTelephonyManager = Class.forName("miui.telephony.TelephonyManagerFactory");  
				Object mt = miuiTelephonyManager.getMethod("getDefault",new Class[]{int.class}).invoke(null,simNum);
				int miuiState = (int) mt.getClass().getMethod("getSimState").invoke(mt);
				SIMSTATE_INDEX=7;
				return miuiState;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 8:
			// On API 22 and up the slot number itself is passed to getSimState(int); on API 21 it
			// is first converted to a subscription ID. Below API 21 neither branch runs and
			// control falls into default, as it also does when either branch throws.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
				try {
					mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
					int val = (int) mTelephonyManager.getClass().getMethod("getSimState",new Class[]{int.class}).invoke(mTelephonyManager,new Object[]{simNum});
					SIMSTATE_INDEX = 8;
					return val;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// getSubIdForSdk21 returns -1 on failure, and that -1 is still passed to the
				// reflective call.
				long mSubId=getSubIdForSdk21(mContext, simNum);
				try {
					mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
					Class<?> tm = mTelephonyManager.getClass();
					Method getDisplayNamesMethod2 = tm.getMethod("getSimState", long.class);
					int simState= (int) getDisplayNamesMethod2.invoke(mTelephonyManager, mSubId);
					SIMSTATE_INDEX = 8;
					return simState;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		default:
			//如果均没有，则设置-1，获取默认的SIM卡状态
			int defaultstate=getDefaultSimState(mContext);
			// After this, every later slot query returns the default SIM's state, whichever slot
			// is asked for.
			SIMSTATE_INDEX=-1;
			return defaultstate;
		}
	}
	/**
	 * Ignores slots and returns the state the default TelephonyManager reports.
	 */
	public static int getDefaultSimState(Context mContext) {
        TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
        return mTelephonyManager.getSimState();
	}
	/**
	 * Maps a subscriber ID to an operator name by its first five digits; null or an ID matching
	 * none of the listed prefixes gives an empty string. For example "46001..." yields the second
	 * name and "12345..." yields "".
	 */
	private static String getNetworkOperateName(String subscriberId){
		if (null != subscriberId)  
        {
            if (subscriberId.startsWith("46000") || subscriberId.startsWith("46002")  
                    || subscriberId.startsWith("46007"))
            {  
                return "中国移动";
            }else if (subscriberId.startsWith("46001") || subscriberId.startsWith("46006"))  
            {  
            	return "中国联通";
            }else if (subscriberId.startsWith("46003") || subscriberId.startsWith("46005"))  
            {  
            	return "中国电信";
            }  
        }  
		return "";
	}
	/**
	 * Same fall-through chain and caching as getSimState, but each case prefers the operator name
	 * the service reports and, when it is null or lacks "中国", replaces it with the name mapped
	 * from the subscriber ID.
	 */
	public static String getNetworkOperateName(Context mContext, int simNum) {
		if(simNum==-1){
			return getDefaultNetworkOperateName(mContext);
		}
		String name="";
		TelephonyManager mTelephonyManager;
		// 从上次成功的方式开始尝试，失败则依次尝试后面的方式
		switch (NETWORKOPERATENAME_INDEX) {
		case -2:
		case 0:
			//phone0 / phone1
			try {
				Object phoneService = simNum==1?mContext.getSystemService("phone1"):mContext.getSystemService("phone0");
				name = (String) phoneService.getClass().getMethod(SIM_OPERATOR_NAME).invoke(phoneService);
				// The empty branch keeps a name that already contains "中国"; any other name,
				// including an English one, is replaced by the ID lookup, which gives "" when the
				// ID is null or unknown.
				if (name!= null && name.contains("中国")){
				}else{
					name = (String)phoneService.getClass().getMethod(SIM_SUBSCRIBER_ID).invoke(phoneService);
					name=getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=0;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 1:
			//yulong CPTelephonyManager
			try {
				Class<?> cpTelephonyManager = Class.forName("com.yulong.android.telephony.CPTelephonyManager");  
				Object cpObj = cpTelephonyManager.getMethod("getDefault").invoke(null);
				name= (String) cpTelephonyManager.getMethod("getDualNetworkOperatorName", new Class[]{int.class}).invoke(cpObj, simNum);
				if (name== null || !name.contains("中国")){
					name = (String)cpTelephonyManager.getMethod("getDualSubscriberId", new Class[]{int.class}).invoke(cpObj, simNum);
					// A null ID gives "" here explicitly; getNetworkOperateName(String) would
					// return the same.
					name=name!=null?getNetworkOperateName(name):"";
				}
				NETWORKOPERATENAME_INDEX=1;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 2:
			//MediaTek
			try {
				Class<?> ex = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
				Method getDefaultEx = ex.getMethod("getDefault");
				Object obj = getDefaultEx.invoke(null);
				Class<?> MTKmt = obj.getClass();
				name=(String) MTKmt.getMethod(SIM_OPERATOR_NAME,new Class[]{int.class}).invoke(obj,simNum);
				if (name== null || !name.contains("中国")){
					name =  (String) MTKmt.getMethod(SIM_SUBSCRIBER_ID,new Class[]{int.class}).invoke(obj,simNum);
					name = getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=2;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 3:
			//HTC
			try {
				int HTCPhoneType=getPhoneTypeBySlotForHTC(simNum);
				mTelephonyManager=(TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
				// Each method is looked up under its plain name first and under the Ext name if
				// that lookup throws; if both are missing the outer catch moves on to case 4.
				Method getNetworkOperateName;
				try {
					getNetworkOperateName = TelephonyManager.class.getMethod("getNetworkOperatorName",new Class<?>[]{Integer.TYPE});
				} catch (Exception e) {
					getNetworkOperateName = TelephonyManager.class.getMethod("getNetworkOperatorNameExt",new Class<?>[]{Integer.TYPE});
				}
				// As in getSimState, the phone type from getPhoneTypeBySlotForHTC is passed
				// instead of the slot number.
				Object result = getNetworkOperateName.invoke(mTelephonyManager,new Object[]{HTCPhoneType});
				name = result==null?null:(String)result;
				//同样如果没得到，那么就通过IMSI判断
				if (name== null || !name.contains("中国")){
					Method getSubscriberId;
					try {
						getSubscriberId = TelephonyManager.class.getMethod(SIM_SUBSCRIBER_ID,new Class<?>[]{Integer.TYPE});
					} catch (Exception e) {
						getSubscriberId = TelephonyManager.class.getMethod("getSubscriberIdExt",new Class<?>[]{Integer.TYPE});
					}
					result = getSubscriberId.invoke(mTelephonyManager,new Object[]{HTCPhoneType});
					result = result==null?null:(String)result;
					name=result==null?"":getNetworkOperateName((String)result);
				}
				NETWORKOPERATENAME_INDEX=3;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 4:
			//phone_msim
			try {
				Object phone_msim = mContext.getSystemService("phone_msim");
				Class<?> phonemsim = phone_msim.getClass();
				name=(String) phonemsim.getMethod(SIM_OPERATOR_NAME,new Class[]{int.class}).invoke(phone_msim,new Object[]{simNum});
				if (name== null || !name.contains("中国")){
					name = (String) phonemsim.getMethod(SIM_SUBSCRIBER_ID, new Class[]{int.class}).invoke(phone_msim, simNum);
					name = getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=4;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 5:
			//Gemini
			try {
				mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
				Class<?> gemini = mTelephonyManager.getClass();
				name = (String) gemini.getMethod("getNetworkOperatorNameGemini",new Class<?>[]{Integer.TYPE}).invoke(mTelephonyManager,new Object[]{simNum});
				// The three short codes are translated directly into the names the ID lookup would
				// return; only other values go through the "中国" check and the subscriber-ID
				// fallback.
				if ("CMCC".equalsIgnoreCase(name)) {
					name = "中国移动";
				} else if ("CUCC".equalsIgnoreCase(name)) {
					name = "中国联通";
				} else if ("CTCC".equalsIgnoreCase(name)) {
					name = "中国电信";
				} else if (name== null || !name.contains("中国")){
					name = (String) gemini.getMethod("getSubscriberIdGemini", new Class[]{int.class}).invoke(mTelephonyManager, simNum);
					name = getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=5;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 6:
			//phone / phone2
			try {
				Object phoneService = simNum==1?mContext.getSystemService("phone2"):mContext.getSystemService("phone");
				name = (String) phoneService.getClass().getMethod(SIM_OPERATOR_NAME).invoke(phoneService);
				if (name== null || !name.contains("中国")){
					name = (String)phoneService.getClass().getMethod(SIM_SUBSCRIBER_ID).invoke(phoneService);
					name=getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=6;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 7:
			//miui
			try {
				Class<?> miuiTelephonyManager = Class.forName("miui.telephony.TelephonyManagerFactory");  
				Object mt = miuiTelephonyManager.getMethod("getDefault",new Class[]{int.class}).invoke(null,simNum);
				Class<?> miuimt=mt.getClass();
				name = (String) miuimt.getMethod(SIM_OPERATOR_NAME).invoke(mt);
				if (name== null || !name.contains("中国")){
					name = (String)miuimt.getMethod(SIM_SUBSCRIBER_ID).invoke(mt);
					name=getNetworkOperateName(name);
				}
				NETWORKOPERATENAME_INDEX=7;
				return name;
			} catch (Exception e) {
				e.printStackTrace();
			}
		case 8:
			// Both values are read through getSimByMethod, which swallows its own failures and
			// returns null, so a missing method shows up as a null name rather than an exception.
			// An empty subscriber ID throws on purpose so the case falls through to case 9 instead
			// of caching a blank result.
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
				// getSubIdForSdk22 gives -1 when the slot has no active subscription, and that -1
				// is still passed on.
				int subId = getSubIdForSdk22(mContext,simNum);
				String networkOperatorName;
				Class<?> cl = null;
				try {
					mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
					cl = mTelephonyManager.getClass();
					networkOperatorName=(String) getSimByMethod(mContext,SIM_OPERATOR_NAME, subId);
				}catch (Exception e) {
					e.printStackTrace();
					networkOperatorName = null;
				}
				try {
					if(networkOperatorName!=null&&networkOperatorName.contains("中国")){}
					else{
						// cl stays null only if getting the TelephonyManager failed, and then the
						// ID lookup is skipped by throwing.
						if(cl==null)throw new Exception("class null");
						name= (String) getSimByMethod(mContext,SIM_SUBSCRIBER_ID, subId);
						if(Fusion.isEmpty(name))throw new Exception("imsi null");
						networkOperatorName = getNetworkOperateName(name);
					}
					NETWORKOPERATENAME_INDEX=8;
					return networkOperatorName;
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				// On API 21 the subscription ID is a long and the methods are looked up with a
				// long parameter directly.
				long mSubId=getSubIdForSdk21(mContext, simNum);
				try {
					mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
					Class<?> tm = mTelephonyManager.getClass();
					Method getDisplayNamesMethod2 = tm.getMethod(SIM_OPERATOR_NAME, long.class);
					name= (String) getDisplayNamesMethod2.invoke(mTelephonyManager, mSubId);
					if(name!=null&&name.contains("中国")){}
					else{
						name= (String) tm.getMethod(SIM_SUBSCRIBER_ID, long.class).invoke(mTelephonyManager, mSubId);
						name = getNetworkOperateName(name);
					}
					NETWORKOPERATENAME_INDEX=8;
					return name;
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		// Reached when case 8 fails or runs on an API level below 21. This approach returns the
		// reported name as is, with no "中国" check and no subscriber-ID fallback, so it may return
		// null.
		case 9:
			//MSimTelephonyManager.getDefault
			Class<?> MSimT;
			try {
				 MSimT = Class.forName("android.telephony.MSimTelephonyManager");
				 Method getNetworkOperate = null;
				 Object MSimMt = MSimT.getMethod("getDefault").invoke(null);
				 try {
					 // The int form is tried first and the long form only if no int version
					 // exists; reflection widens the int slot number when the long form is used.
					 getNetworkOperate = MSimT.getMethod(SIM_OPERATOR_NAME, int.class);
				 } catch (NoSuchMethodException e) {
					 getNetworkOperate = MSimT.getMethod(SIM_OPERATOR_NAME, long.class);
				 }
				 name = (String) getNetworkOperate.invoke(MSimMt, simNum);
				 NETWORKOPERATENAME_INDEX=9;
				 return name;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		case 10:
			//兼容22后的版本，直接获取
			try {
				// Below API 22 nothing here runs and control drops to default. A slot with no
				// active subscription yields null info, whose NullPointerException is caught and
				// also leads to default.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
					SubscriptionInfo SubscriptionInfo = ((SubscriptionManager)mContext.getSystemService("telephony_subscription_service")).getActiveSubscriptionInfoForSimSlotIndex(simNum);
					name = SubscriptionInfo.getDisplayName().toString();
					NETWORKOPERATENAME_INDEX=10;
					return name;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		default:
			String defaultnetworkoperate=getDefaultNetworkOperateName(mContext);
			// As with SIMSTATE_INDEX, -1 here routes all later calls to the default name and makes
			// isMultipSimDevice return false.
			NETWORKOPERATENAME_INDEX=-1;
			return defaultnetworkoperate;
		}
	}
	   /**
	    * Invokes the TelephonyManager method of the given name that takes one long, passing subId
	    * widened to long; a missing method, any exception or a null result all give null. The
	    * class is resolved from the runtime class name of the TelephonyManager instance.
	    */
	   public static Object getSimByMethod(Context context,String methodName,int subId) {
	    	TelephonyManager sTelephonyManager = (TelephonyManager)context.getSystemService(context.TELEPHONY_SERVICE);
	        Class managerClass = null;
			try {
				managerClass = Class.forName(sTelephonyManager.getClass().getName());
		        Method methodGetUriBySubId = managerClass.getMethod(methodName,new Class[]{long.class});
		        Object strUri=methodGetUriBySubId.invoke(sTelephonyManager, (long)subId);
		        if(strUri!=null){
		        	return strUri;
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}     
	        return null;
	    }
	public static String getDefaultNetworkOperateName(Context mContext) {
        	TelephonyManager mTelephonyManager = (TelephonyManager) mContext.getSystemService(mContext.TELEPHONY_SERVICE);
        	String networkOperatorName=mTelephonyManager.getNetworkOperatorName();
        	// The subscriber-ID fallback runs only below API 29 and, from API 23, only with
        	// READ_PHONE_STATE granted, which getSubscriberId requires; otherwise the reported
        	// name is returned unchanged, even without "中国".
        	if(android.os.Build.VERSION.SDK_INT <Build.VERSION_CODES.Q && (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)){
    		   if(networkOperatorName== null || !networkOperatorName.contains("中国")){
    			  String sn= mTelephonyManager.getSubscriberId();
    			   // An empty subscriber ID gives "" rather than the reported name.
    			   if(Fusion.isEmpty(sn))return "";
    			   else return getNetworkOperateName(sn);
    		   }
        	}
    		return networkOperatorName;
	}
	/**
	 * Calls the static SubscriptionManager.getSubId(int) by reflection; the array it returns may
	 * be int[] or long[], and its first element is taken. Any failure, including a null or empty
	 * array, is swallowed and gives -1.
	 */
	public static long getSubIdForSdk21(Context mContext, int simSlotIndex) {
		long subId=-1;
        try {
			Class<?> cl = Class.forName("android.telephony.SubscriptionManager");
	        Method getSubId = cl.getMethod("getSubId", int.class);
	        Object subIds = getSubId.invoke(null, simSlotIndex);
	        subId=(subIds instanceof int[])?(long)((int[])subIds)[0]:((long[])subIds)[0];
		} catch (Throwable e) {
		}
         return subId;
	}
	/**
	 * Gets the subscription ID of the slot's active subscription through SubscriptionManager.from
	 * and getActiveSubscriptionInfoForSimSlotIndex; any failure, including no active subscription
	 * and so null info, is swallowed and gives -1.
	 */
	public static int getSubIdForSdk22(Context mContext, int simSlotIndex) {
		int subId=-1;
        try {
			Class<?> cl = Class.forName("android.telephony.SubscriptionManager");
	        Method m = cl.getMethod("from",
	                new Class[]{Context.class});
	        Object subManagerObj = m.invoke(null, mContext);
	        Method getActiveSubscriptionInfoMethod=cl.getMethod("getActiveSubscriptionInfoForSimSlotIndex", new Class[]{int.class});
	        Object obj = getActiveSubscriptionInfoMethod.invoke(subManagerObj, simSlotIndex);
	        Class<?> objClass=obj.getClass();
	        Method methodGetUriBySlotId = objClass.getMethod("getSubscriptionId");
	        subId=(int) methodGetUriBySlotId.invoke(obj);
		} catch (Throwable e) {
		}
         return subId;
	}
}
