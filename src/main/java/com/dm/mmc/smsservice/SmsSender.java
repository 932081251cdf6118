/*
 * Sends multipart text messages through a chosen SIM slot by trying a series of platform and
 * device-specific telephony entry points, most of them reached through reflection or hidden binder
 * interfaces. sendSms chooses between the default SmsManager and the multi-SIM path.
 * sendSmsMutiSim first retries the route number stored in default SharedPreferences. It then
 * probes routes in a fixed order, gated by build key, SDK level and which ISms services are
 * registered. Each route method throws on any failure, which the caller catches to move on to the
 * next route, and the first route that returns is saved so later sends go straight to it.
 */
package com.dm.mmc.smsservice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsMSim;
import com.elvator.common.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class SmsSender {

	/**
	 * Single shared instance handed out by getInstance.
	 */
	private static SmsSender mSmsSender;
	private final Context mContext;
	/**
	 * Default SharedPreferences of the context; holds the multi-SIM flag and the number of the
	 * last route that sent without throwing.
	 */
	private final SharedPreferences sp;
	
	// Sim 卡是否为双卡的sp key
	private final static String MULTIP_SIM_DEVICE = "multip_sim_device";
	// 短信发送方式SP KEY
	private static final String SENDSMSCASE = "send_sms_case";
	
	private SmsSender(Context context){
		mContext = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Returns the cached instance, building a new one when none exists or when a different Context
	 * object (compared by reference) is passed, so the instance always uses the most recently
	 * supplied context.
	 */
	public static SmsSender getInstance(Context context) {
		if (mSmsSender == null || mSmsSender.mContext != context) {
			mSmsSender = new SmsSender(context);
		}
		return mSmsSender;
	}

	/**
	 * 短信发送格式接口
	 * @param number 短信收件人号码
	 * @param contents 分割后的短信内容
	 * @param mBackSentIntent 发送二次返回intent，结果为Activity.RESULT_OK成功，否则为错误码
	 * SmsManager#RESULT_ERROR_GENERIC_FAILURE
	 * SmsManager#RESULT_ERROR_RADIO_OFF
	 * SmsManager#RESULT_ERROR_NULL_PDU
	 * @param slot 0: 卡1，1: 卡2
	 */
	public void sendSms(String number, ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent, int slot) {
		
		//1.判断是不是双Sim卡
		//2.双sim卡的话，用系列发送方法调用
		//3.单sim卡，调用sdk发送
		if(isMultipSimDevice()&&(slot==0||slot==1)){
			// Only slot 0 or 1 takes this path, and only while the multi-SIM flag is set (it
			// defaults to true). The same intent list is passed as both sent and delivery intents,
			// and no service center is given.
			sendSmsMutiSim(number, null, contents, mBackSentIntent,mBackSentIntent,slot);
		}else{
			// Any other slot, or a device flagged as single-SIM, uses the default SmsManager, with
			// no slot selection.
			SmsManager smsManager = SmsManager.getDefault();
			//发送多条短信
			smsManager.sendMultipartTextMessage(number, null, contents,
					mBackSentIntent, mBackSentIntent);
		}
	}
	
	/**
	 * 为兼容各部手机，发送短信时多次尝试各种系统接口
	 * @param number
	 * @param serviceCenter
	 * @param contents
	 * @param mBackSentIntent
	 * @param mBackDeliverIntent
	 * @param slot
	 */
	private void sendSmsMutiSim(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) {
		// -1 means no route is recorded; it also stays -1 when sp is null, so probing starts from
		// scratch.
		int currentSendSmsCase = -1;
		if(sp!=null)
		{
			currentSendSmsCase = sp.getInt(SENDSMSCASE, -1);
		}
		// Once a route is recorded, that route is tried first. If it throws, the stored value is
		// cleared and the other routes are probed again.
		if( currentSendSmsCase>0 && currentSendSmsCase<18)
		{
			// Each stored value maps to a route by the same number passed to saveSendSmsCase
			// below. Renumbering a route would make devices with an old stored value call the
			// wrong method. Values outside 1..17 skip this block.
			try {
				switch ( currentSendSmsCase) {
				case 1:
					sendSmsCase1(number, serviceCenter, contents,
							 mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 2:
					sendSmsCase2(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 3:
					sendSmsCase3(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 4:
					sendSmsCase4(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 5:
					sendSmsCase5(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 6:
					sendSmsCase6(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 7:
					sendSmsCase7(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 8:
					sendSmsCase8(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 9:
					sendSmsCase9(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 10:
					sendSmsCase10(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 11:
					sendSmsWithYulong(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 12:
					sendSmsWithCase12(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 13:
					sendSmsCase13(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 14:
					sendSmsWithMIUI6(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 15:
					sendSmsWithSDK22(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 16:
					sendSmsWithSDK21(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					break;
				case 17:
					sendMessageHTC(SlotNetworkOperater.getPhoneTypeBySlotForHTC(slot),contents,number, mBackSentIntent, mBackDeliverIntent);
					break;
				default:
					break;
				}
				// Returning here means the cached route did not throw; the default branch cannot
				// be reached for values 1..17.
				return;
			} catch (Throwable e) {
				// Clearing before probing means that if every probe below also fails, no stale
				// route is retried next time. The message is then sent again through the probe
				// chain in this same call.
				saveSendSmsCase(-1);
			}
		
			
		}
		
		// Lowercased with the English locale so the prefix tests are not affected by
		// locale-specific case rules.
		String currentBuildKey = Util.getBuildKey().toLowerCase(Locale.ENGLISH);
		// Route 17 is tried first only on devices whose build key has this prefix; a failure falls
		// through silently to the SDK checks.
		if(currentBuildKey.startsWith("htc"))
		{
				try {
					sendMessageHTC(SlotNetworkOperater.getPhoneTypeBySlotForHTC(slot),contents,number, mBackSentIntent, mBackDeliverIntent);
					saveSendSmsCase(17);
					return;
				} catch (Throwable e) {
				}
			}

	//22
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)	{
			// API 22 and above: route 15, a per-subscription SmsManager keyed by an int
			// subscription id.
			try {
				sendSmsWithSDK22(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(15);
				return;
			} catch (Throwable e) {
			}
		}
	//21
		if(Build.VERSION.SDK_INT== Build.VERSION_CODES.LOLLIPOP){
			// Exactly API 21: route 16, keyed by a long subscriber id instead.
			try {
				sendSmsWithSDK21(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(16);
				return;
			} catch (Throwable e) {
			}
		}
		
		// Routes 6 to 9 are probed only when an isms_msim service is registered; they are tried in
		// order and the first that does not throw is saved.
		if(getServiceIbinder("isms_msim")!=null)
		{
			// android.telephony.MSimSmsManager
			try {
				sendSmsCase6(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(6);
				return;
			} catch (Throwable e) {
			}

			// com.android.internal.telephony.ISmsMSim
			try {
				sendSmsCase7(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(7);
				return;
			} catch (Throwable e) {
			}

			// com.android.internal.telephony.msim.ISmsMSim
			try {
				sendSmsCase8(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(8);
				return;
			} catch (Throwable e) {
			}

			// android.telephony.MSimSmsManager.sendMultipartTextMessage
			try {
				sendSmsCase9(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(9);
				return;
			} catch (Throwable e) {
			}

			
		}
		
		// With an isms2 service present, routes run as a nested chain in the order 1, 12, 2, 3, 4,
		// 13, 5. Route 12 is skipped when the build key starts with the prefix tested below.
		if(getServiceIbinder("isms2")!=null)
		{
			// android.telephony.gemini.GeminiSmsManager
			try {
				sendSmsCase1(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(1);
				return;
			} catch (Throwable e) {
				//12
				if(!currentBuildKey.startsWith("samsung")){
					try{
						sendSmsWithCase12(number, serviceCenter, contents,
								mBackSentIntent,  mBackDeliverIntent, slot);
						saveSendSmsCase(12);
						return;
					}catch(Throwable e1) {
					}
				}
				// com.android.internal.telephony.ISms
				try {
					sendSmsCase2(number, serviceCenter, contents,
							mBackSentIntent,  mBackDeliverIntent, slot);
					saveSendSmsCase(2);
					return;
				} catch (Throwable e1) {

					// android.telephony.MultiSimSmsManager
					try {
						sendSmsCase3(number, serviceCenter, contents,
								mBackSentIntent,  mBackDeliverIntent, slot);
						saveSendSmsCase(3);
						return;
					} catch (Throwable e2) {
						// SmsManager.sendMultipartTextMessage with slot
						try {
							sendSmsCase4(number, serviceCenter, contents,
									mBackSentIntent,  mBackDeliverIntent, slot);
							saveSendSmsCase(4);
							return;
						} catch (Throwable e3) {

							//13
							try{
								sendSmsCase13(number, serviceCenter, contents,
										mBackSentIntent,  mBackDeliverIntent, slot);
								saveSendSmsCase(13);
								return;
							}catch (Throwable e4) {
							
							//5							
							try{
								sendSmsCase5(number, serviceCenter, contents,
										mBackSentIntent,  mBackDeliverIntent, slot);
								saveSendSmsCase(5);
								return;
							} catch (Throwable e5) {

							
							}
							}
						}
					}
				}
			}
		}
		
		// Route 10 needs both per-slot services isms0 and isms1, because it binds to one of them
		// by slot.
		IBinder iBinder0 = getServiceIbinder("isms0");
		IBinder iBinder1 = getServiceIbinder("isms1");
		if(iBinder0!= null && iBinder1!= null)
		{
			// com.android.internal.telephony.ISms
			//10
			try{
				sendSmsCase10(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(10);
				return;
			}catch(Throwable e) {
			}
			
		
		}
		
		// Route 14 likewise needs both isms.0 and isms.1 to be registered.
		IBinder iBinderr0 = getServiceIbinder("isms.0");
		IBinder iBinderr1 = getServiceIbinder("isms.1");
		if(iBinderr0!= null && iBinderr1!= null)
		{
			// com.android.internal.telephony.ISms
			//14
			try{
				sendSmsWithMIUI6(number, serviceCenter, contents,
						mBackSentIntent,  mBackDeliverIntent, slot);
				saveSendSmsCase(14);
				return;
			}catch(Throwable e) {
			}
			
		
		}
		//yulong
		try{
			// If this last route also throws, the default SmsManager is used and no route is
			// saved.
			sendSmsWithYulong(number, serviceCenter, contents,
					mBackSentIntent,  mBackDeliverIntent, slot);
			saveSendSmsCase(11);
			return;
		} catch (Throwable e) {
		}
		// Reached only when every probe threw. It sends without slot selection, and because the
		// stored route is -1, the whole probe chain runs again on the next send.
		SmsManager.getDefault().sendMultipartTextMessage(number, null, contents,
				mBackSentIntent, mBackDeliverIntent);
	}
	
	/**
	 * Route 15. getSmsManagerForSubscriptionId(int) is looked up reflectively, so its absence
	 * throws and the caller moves on. The id comes from SlotNetworkOperater.getSubIdForSdk22 for
	 * the slot, and the static method is invoked with a null receiver.
	 */
	private void sendSmsWithSDK22(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		Method SmsManagerMethod = SmsManager.class.getMethod("getSmsManagerForSubscriptionId", new Class[]{Integer.TYPE});
		Object SmsManagerMethodName = SmsManagerMethod.invoke(null, new Object[]{Integer.valueOf(SlotNetworkOperater.getSubIdForSdk22(mContext, slot))});
		((SmsManager) SmsManagerMethodName).sendMultipartTextMessage(number, null, contents, mBackSentIntent, mBackDeliverIntent);
	}
	/**
	 * Route 16. Same pattern as route 15, but through getSmsManagerForSubscriber, which takes a
	 * long id from SlotNetworkOperater.getSubIdForSdk21.
	 */
	private void sendSmsWithSDK21(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		Method SmsManagerMethod = SmsManager.class.getMethod("getSmsManagerForSubscriber", new Class[]{Long.TYPE});
		Object SmsManagerMethodName = SmsManagerMethod.invoke(null, new Object[]{Long.valueOf(SlotNetworkOperater.getSubIdForSdk21(mContext, slot))});
		((SmsManager) SmsManagerMethodName).sendMultipartTextMessage(number, null, contents, mBackSentIntent, mBackDeliverIntent);
	}
	/**
	 * Route 10 binds to isms1 for slot 1 and to isms0 for any other slot. If that name is
	 * unregistered, asInterface gets null and returns null, so the call throws
	 * NullPointerException, which the caller treats as a failed route.
	 */
	private void sendSmsCase10(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// com.android.internal.telephony.ISms

		IBinder ib = slot == 1 ? getServiceIbinder("isms1")
				: getServiceIbinder("isms0");

		ISms iSms = ISms.Stub.asInterface(ib);
		iSms.sendMultipartText(number, serviceCenter, contents,
				mBackSentIntent, mBackDeliverIntent);
	}
	private void sendSmsCase1(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 1 calls a static multipart method on the class named here; that method takes the
		// slot between the parts list and the intent lists.
		Class class1 = Class
				.forName("android.telephony.gemini.GeminiSmsManager");

		Method mMethod = null;
		mMethod = class1.getMethod("sendMultipartTextMessageGemini",
				new Class[] { String.class, String.class, ArrayList.class,
						int.class, ArrayList.class, ArrayList.class });

		mMethod.invoke(null, number, serviceCenter, contents, slot,
				mBackSentIntent, mBackDeliverIntent);
	}

	private void sendSmsCase2(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 2 uses the isms2 service for slot 1 and the plain isms service for any other slot,
		// with the five-argument sendMultipartText.
		IBinder ib = slot == 1 ? getServiceIbinder("isms2")
				: getServiceIbinder("isms");
		ISms iSms = ISms.Stub.asInterface(ib);
		iSms.sendMultipartText(number, serviceCenter, contents,
				mBackSentIntent, mBackDeliverIntent);
	}

	private void sendSmsCase3(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 3 fetches the managers for slot 0 and slot 1 through the static getDefault(int).
		Class class1 = Class.forName("android.telephony.MultiSimSmsManager");

		Method getDefaultMethod = class1.getMethod("getDefault", int.class);
		Object invoke1 = getDefaultMethod.invoke(null, 0);
		Object invoke2 = getDefaultMethod.invoke(null, 1);

		// When both slots return equal managers, the slot cannot be chosen by instance. It is then
		// passed as an argument to an 11-parameter hidden overload on the default SmsManager;
		// otherwise the slot's own manager is called through a 7-parameter overload.
		if (invoke1.equals(invoke2)) {
			SmsManager sm = SmsManager.getDefault();
			Method m = sm.getClass().getMethod("sendMultipartTextMessage",
					String.class, String.class, ArrayList.class,
					ArrayList.class, ArrayList.class, boolean.class,
					int.class, int.class, int.class, int.class,
					boolean.class);
			m.invoke(sm, number, serviceCenter, contents, mBackSentIntent,
					mBackDeliverIntent, false, 0xFF, 0, 2, slot, true);

		} else {
			Method mSendGSMMultipartTextMessage = SmsManager.class.getMethod(
					"sendMultipartTextMessage", String.class, String.class,
					ArrayList.class, ArrayList.class, ArrayList.class,
					String.class, int.class);
			// Slot 0 selects the first manager and any other value selects the second.
			mSendGSMMultipartTextMessage.invoke(slot == 0 ? invoke1 : invoke2,
					number, serviceCenter, contents, mBackSentIntent,
					mBackDeliverIntent, null, 0x81);
		}
	}

	/**
	 * Route 4 calls a 10-parameter hidden overload found on the default SmsManager's runtime
	 * class, with the slot as the last argument.
	 */
	private void sendSmsCase4(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		SmsManager sm = SmsManager.getDefault();
		Method m = sm.getClass().getMethod("sendMultipartTextMessage",
				String.class, String.class, ArrayList.class, ArrayList.class,
				ArrayList.class, boolean.class, int.class, int.class,
				int.class, int.class);
		m.invoke(sm, number, serviceCenter, contents, mBackSentIntent,
				mBackDeliverIntent, false, 0xFF, 0, 2, slot);
	}

	private void sendSmsCase5(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 5 uses the same binders as route 2, but the sendMultipartText overload whose first
		// argument is a package name string.
		IBinder ib = slot == 1 ? getServiceIbinder("isms2")
				: getServiceIbinder("isms");
		ISms iSms = ISms.Stub.asInterface(ib);
		iSms.sendMultipartText("com.elvator.phonepackage", number,
				serviceCenter, contents, mBackSentIntent, mBackDeliverIntent);
	}
	
	private void sendSmsWithMIUI6(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 14 calls the same overload as route 5, on the isms.1 binder for slot 1 and on
		// isms.0 otherwise.
		IBinder ib = slot == 1 ? getServiceIbinder("isms.1")
				: getServiceIbinder("isms.0");
		ISms iSms = ISms.Stub.asInterface(ib);
		iSms.sendMultipartText("com.elvator.phonepackage", number,
				serviceCenter, contents, mBackSentIntent, mBackDeliverIntent);
	}

	/**
	 * 通过反射调用 android.telephony.MSimSmsManager 的
	 * sendMultipartTextMessage(..., int subscription)
	 */
	private void sendSmsCase6(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		Class class1 = Class.forName("android.telephony.MSimSmsManager");
		// getDefault takes no slot; the slot goes to the send call as its last argument.
		Method getDefault = class1.getMethod("getDefault");
		Object SmsManager = getDefault.invoke(null);
		Method sendMultipartTextMessage = class1.getMethod(
				"sendMultipartTextMessage", String.class, String.class,
				ArrayList.class, ArrayList.class, ArrayList.class, int.class);
		sendMultipartTextMessage.invoke(SmsManager, number, serviceCenter,
				contents, mBackSentIntent, mBackDeliverIntent, slot);
	}

	/**
	 * 通过 com.android.internal.telephony.ISmsMSim 的
	 * sendMultipartText(..., int subscription) 发送
	 */
	private void sendSmsCase7(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {

		// 使用isms_msim服务
		IBinder ib = getServiceIbinder("isms_msim");
		// Route 7 binds to the isms_msim service whatever the slot, and passes the slot as the
		// final subscription argument.
		ISmsMSim iSmsMsim = ISmsMSim.Stub.asInterface(ib);
		iSmsMsim.sendMultipartText(number, serviceCenter, contents,
				mBackSentIntent, mBackDeliverIntent, slot);
	}

	private void sendSmsCase8(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {

		// 使用isms_msim服务
		IBinder ib = getServiceIbinder("isms_msim");
		// Route 8 uses the same service name and arguments as route 7; only the interface type,
		// from the msim subpackage, differs.
		com.android.internal.telephony.msim.ISmsMSim iSmsMsim = com.android.internal.telephony.msim.ISmsMSim.Stub
				.asInterface(ib);
		iSmsMsim.sendMultipartText(number, serviceCenter, contents,
				mBackSentIntent, mBackDeliverIntent, slot);
	}

	private void sendSmsCase9(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		// Route 9 calls MSimSmsManager.getDefault() and then its six-parameter
		// sendMultipartTextMessage with the slot as subscription.
		Class class1 = Class.forName("android.telephony.MSimSmsManager");
		Method getDefault = class1.getMethod("getDefault");
		Object SmsManager = getDefault.invoke(null);
		Method sendMultipartTextMessage = class1.getMethod(
				"sendMultipartTextMessage", String.class, String.class,
				ArrayList.class, ArrayList.class, ArrayList.class, int.class);
		sendMultipartTextMessage.invoke(SmsManager, number, serviceCenter,
				contents, mBackSentIntent, mBackDeliverIntent, slot);
	}

	private void sendSmsCase13(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
			// Route 13 calls the static getDefault on the class named here, then its six-parameter
			// send with the slot last.
			Class<?> mSmsManagerEx = Class.forName("com.mediatek.telephony.SmsManagerEx");
			Method getDefA = mSmsManagerEx.getMethod("getDefault");
			Object smsManagerNew = getDefA.invoke(null);
			Method sendTained = mSmsManagerEx.getMethod("sendMultipartTextMessage", String.class,
					String.class, ArrayList.class, ArrayList.class,ArrayList.class,int.class);
			sendTained.invoke(smsManagerNew,number, serviceCenter, contents, mBackSentIntent, mBackDeliverIntent,slot);
	}
	

	/**
	 * Route 17. Unlike the other routes, it takes the subscription value computed by the caller
	 * rather than a slot, and the destination address comes after the parts list.
	 */
	private void sendMessageHTC(int subscription,ArrayList<String> contents,String destinationAddress, ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) throws Throwable{
		SmsManager sm = SmsManager.getDefault();
		Class<?> cls = sm.getClass();
		
		Class<?>[] paramTypes = 
		{
			String.class, String.class, ArrayList.class, 
			ArrayList.class, ArrayList.class, Bundle.class, int.class
		};
		// An empty Bundle fills the Bundle parameter of the extended method, and the service
		// center is passed as null.
		Bundle bundle = new Bundle();

		Method sendMessageMethod = cls.getMethod("sendMultipartTextMessageExt",paramTypes);
		sendMessageMethod.invoke(sm, destinationAddress, null, 
				contents, sentIntents, deliveryIntents, bundle,
				subscription);
	}
	
	private void sendSmsWithYulong(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
		
			Class<?> cp = Class.forName("com.yulong.android.telephony.CPSmsManager");
			Method getDefault = cp.getMethod("getDefault");
			Object cpManager = getDefault.invoke(null);
			Method sendDualMultipartTextMessage =cp.getMethod("sendDualMultipartTextMessage"
					,String.class, String.class, ArrayList.class ,ArrayList.class,ArrayList.class,int.class);
			// Route 11 passes slot+1, so slot 0 becomes 1 and slot 1 becomes 2, while the other
			// routes pass the slot unchanged.
			sendDualMultipartTextMessage.invoke(cpManager,number, serviceCenter, contents, mBackSentIntent, mBackDeliverIntent,slot+1);
	}
	
	private void sendSmsWithCase12(String number, String serviceCenter,
			ArrayList<String> contents,
			ArrayList<PendingIntent> mBackSentIntent,
			ArrayList<PendingIntent> mBackDeliverIntent, int slot) throws Throwable {
			
			// Route 12 calls a hidden six-parameter SmsManager overload with the slot appended;
			// the service center argument is replaced by null.
			SmsManager sm = SmsManager.getDefault();
			Method sendMultipartTextMessageMethod = SmsManager.class.getMethod("sendMultipartTextMessage",
					String.class, String.class, ArrayList.class, ArrayList.class,
					ArrayList.class, int.class);
			sendMultipartTextMessageMethod.invoke(sm,number, null, contents, mBackSentIntent, mBackDeliverIntent, slot);
	}
	
	/**
	 * Writes the route number with commit, so it is stored synchronously before the send method
	 * returns; -1 clears it. Does nothing when sp is null.
	 */
	private void saveSendSmsCase(int sendSmsCase) {
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			edit.putInt(SENDSMSCASE, sendSmsCase);
			edit.commit();
		}
	}
	
	
	/**
	 * 判断手机是否有双卡
	 * @return
	 */
	public boolean isMultipSimDevice()
	{
		// Defaults to true when never set, so sendSms uses the multi-SIM path until
		// setMultipSimDevice(false) is called.
		return sp.getBoolean(MULTIP_SIM_DEVICE, true);
	}
	
	
	/**
	 * 设置手机双卡
	 */
	public void setMultipSimDevice(boolean yes)
	{
		// commit writes synchronously, so the next isMultipSimDevice call sees the new value.
		sp.edit().putBoolean(MULTIP_SIM_DEVICE, yes).commit();
	}

	/**
	 * 用于兼容各SDk版本获取ServiceIbinder
	 * @param name 需要获取的IBinder名称
	 * @return 返回获取的Ibinder，没有则返回null
	 */
	public IBinder getServiceIbinder(String name) {
		IBinder b = null;
		try {
			Class clz = Class.forName("android.os.ServiceManager");
			Method m = clz.getMethod("getService", String.class);
			b = (IBinder) m.invoke(null, name);

		} catch (Throwable e) {

			e.printStackTrace();
		}

		return b;
	}

	/**
	 * 返回短信发送失败的错误描述
	 * 
	 * @param failCode
	 * @return
	 */
	public static String getFailDes(int failCode) {
		// Codes 1 to 6 map to fixed Chinese messages; any other code, including 0 and negatives,
		// gets the unknown-error text.
		switch (failCode) {
		case 1:
			return "号码不正确或手机欠费";
		case 2:
			return "手机无sim卡或处于飞行模式";
		case 3:
			return "号码不正确或短信内容为空";
		case 4:
			return "手机没有信号";
		case 5:
			return "连接联动服务器失败！";
		case 6:
			return "短信发送设备未设置或未打开";
		default:
			return "未知错误";
		}
	}

}
