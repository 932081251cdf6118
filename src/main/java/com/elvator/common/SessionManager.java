/*
 * Singleton that holds UI and session flags for the app and fronts a remote speech service reached
 * through AIDL. Speech, sound-effect, settings and automation requests go to the ISpeakService
 * obtained from a SpeakComponent, either directly through the binder or through SpeakComponent's
 * own speak methods. When no service is bound, reads return the caller's default and writes are
 * skipped. setSpeakService is the entry point after binding: it stores the binder, reads the
 * evaluation flag, registers a callback whose speakEnded reloads cached settings through
 * notifyConfigChanged, and runs that reload once itself. Text sent to the service gets a
 * per-package tag from DMApkIds, and a separate set of methods sends one-shot intents to the
 * service package without binding.
 */
package com.elvator.common;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.RemoteException;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.webkit.WebView;

import com.elvator.phoneapp.IActionFinishedCallback;
import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.phoneapp.ISpeakService;
import com.elvator.phoneapp.ISpeakServiceCallback;

import java.lang.reflect.Method;

/**
 * Reached only through getInstance since the constructor is private. Most wrappers tolerate a
 * missing or failing remote service by logging the RemoteException and falling back to a default.
 */
public class SessionManager {
	public static final String TAG = "SessionManager";
	
	/**
	 * Package and action together address the speech service; getIntentOfSpeakService puts both on
	 * every intent it builds.
	 */
	public static final String DMSPEAK_SERVICE_PKG_NAME = "com.elvator.phoneapp";
	public static final String DMSPEAK_SERVICE_ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
	
	/**
	 * The values 1 and 2 coincide with REQUEST_STOP_CURRENT and REQUEST_STOP_ALL below, so a bare
	 * number does not tell the two groups apart.
	 */
	public static final int REQUEST_TOUCHEXPLORE_ENABLE = 0x01;
	public static final int REQUEST_TOUCHEXPLORE_DISABLE = 0x02;
	
	public static final int REQUEST_STOP_CURRENT = 0x01;
	public static final int REQUEST_STOP_ALL = 0x02;	
	public static final int REQUEST_ACCEPT_PHONE_CALL = 0x03;
	public static final int REQUEST_SCREEN_DIM = 0x04;
	public static final int REQUEST_SCREEN_BRIGHTNESS = 0x05;
	public static final int REQUEST_SCREEN_SWITCH = 0x06;
	public static final int REQUEST_REJECT_PHONE_CALL = 0x07;
	public static final int REQUEST_SET_FLAG_RETRIEVE_INTERACTIVE_WINDOWS = 8;
	public static final int REQUEST_CLEAR_FLAG_RETRIEVE_INTERACTIVE_WINDOWS = 9;
	public static final int REQUEST_TOUCHEXPLORE_SUSPEND = 10;
	public static final int REQUEST_TOUCHEXPLORE_RESUME = 11;
	public static final int REQUEST_NOTIFY_CALL_BUTTON_PRESS = 12;
	public static final int REQUEST_NOTIFY_CALL_BUTTON_RELEASE = 13;

	/**
	 * VOICE_TYPE_NUM is the count of the four types above it (0 through 3). The static read
	 * helpers all use VOICE_TYPE_NORMAL_INDEPENDENT, while the instance speak shortcuts default to
	 * VOICE_TYPE_MAIN.
	 */
	public static final int VOICE_TYPE_MAIN 				= 0x0;
	public static final int VOICE_TYPE_NORMAL_INDEPENDENT 	= 0x1;
	public static final int VOICE_TYPE_PRIORITY_INDEPENDENT = 0x2;
	public static final int VOICE_TYPE_SPECIAL 				= 0x3;
	public static final int VOICE_TYPE_NUM 					= 0x4;
	
	/**
	 * stopCurrentReading passes QUEUE_INTERRUPT (2) into the finish-flag parameter of
	 * stopIndependent, which is the same number as FINISH_INTERRUPT_BY_USER.
	 */
	public static final int QUEUE_FLUSH 				= 0x0;
    public static final int QUEUE_ADD					= 0x1;
    public static final int QUEUE_INTERRUPT 			= 0x2;
    public static final int QUEUE_UNINTERRUPTIBLE 		= 0x3;
    
	/**
	 * Delivered to IDmSpeakEndListener.onFinished. speakNowWithRunnable and
	 * speakNowToEndWithRunnable run their Runnable only for FINISH_NORMAL; the uninterruptible and
	 * static read variants run it for every flag.
	 */
	public static final int FINISH_NORMAL = 0x0;
	public static final int FINISH_INTERRUPT_BY_QUEUE_TAG = 0x1;
	public static final int FINISH_INTERRUPT_BY_USER = 0x2;
	public static final int FINISH_INTERRUPT_BY_PHONE_RING = 0x3;
	public static final int FINISH_INTERRUPT_BY_QUEUE_EXCEPTION=0xA;
	
	/**
	 * REQUEST_ACTION_ERROR (-1) is also what requestAction and requestJsonAction return locally
	 * when no service is bound or the remote call throws, and in that case the listener is never
	 * called.
	 */
	public static final int REQUEST_ACTION_OK       = 0x00;
	public static final int REQUEST_ACTION_ACCEPTTED = 0x01;
	public static final int REQUEST_ACTION_ERROR    = -1;
	
	public static int DELAY_MILLIS = 5000;
	
	public static final int CHECK_POWER_IDLE = 0;
	public static final int CHECK_POWER_BUTTON = 1;
	public static final int CHECK_POWER_CONFIRM_DLG_BUTTON = 2;
	
	/**
	 * Single hook run at the end of notifyConfigChanged, after the cached flags and cursor
	 * gestures are reloaded.
	 */
	public static interface additionalUpdate {
		void doUpdate();
	}
	
	/**
	 * Set by initialize or lazily by either isTouchExplorationEnabled overload; once set, later
	 * context arguments no longer change it.
	 */
	private AccessibilityManager mAccessibilityManager  = null;
	private AccessibilityManagerCompatWrapper mCompatManager = null;
	
	/**
	 * Being static, the same binder object is passed to registerCallback on every setSpeakService
	 * call. speakEnded arrives from the service process on a binder thread and reloads the
	 * singleton's settings, so a registered additionalUpdate hook may run off the main thread.
	 */
	private static final ISpeakServiceCallback mISpeakServiceCallback = new ISpeakServiceCallback.Stub() {		
		@Override
		public void speakEnded() throws RemoteException {
			getInstance().notifyConfigChanged();
		}
	};
	
	/**
	 * Replaces both managers unconditionally, unlike the lazy paths in isTouchExplorationEnabled,
	 * which only fill them while they are null.
	 */
	public void initialize(Context service) {
		mAccessibilityManager = (AccessibilityManager) service.getSystemService(Context.ACCESSIBILITY_SERVICE);
		mCompatManager = new AccessibilityManagerCompatWrapper(mAccessibilityManager);
	}
	
	/**
	 * Takes the manager from Util.currentContext the first time. Returns false when no context has
	 * ever been available, when accessibility is off overall, or when touch exploration itself is
	 * off, so both switches must be on for true.
	 */
	public boolean isTouchExplorationEnabled() {
		
		if (null != Util.currentContext && null == mAccessibilityManager) {
			mAccessibilityManager = (AccessibilityManager)Util.currentContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
		}
		
		if (null == mCompatManager && null != mAccessibilityManager) {
			mCompatManager = new AccessibilityManagerCompatWrapper(mAccessibilityManager);
		}
		
		if (null == mAccessibilityManager || null == mCompatManager
			|| !mAccessibilityManager.isEnabled()
			|| !mCompatManager.isTouchExplorationEnabled()) {
			return false;
		} else {
			return true;
		}
	}
	/**
	 * Same check as the no-argument version but seeds the manager from the given context; a null
	 * context still works if a manager was created earlier.
	 */
	public boolean isTouchExplorationEnabled(Context service) {
	
		if (service != null && null == mAccessibilityManager) {
			mAccessibilityManager = (AccessibilityManager)service.getSystemService(Context.ACCESSIBILITY_SERVICE);
		}
		
		if (null == mCompatManager && null != mAccessibilityManager) {
			mCompatManager = new AccessibilityManagerCompatWrapper(mAccessibilityManager);
		}
		
		if (null == mAccessibilityManager || null == mCompatManager
			|| !mAccessibilityManager.isEnabled()
			|| !mCompatManager.isTouchExplorationEnabled()) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Calls AccessibilityManager.isTouchExplorationEnabled through a Method looked up by
	 * CompatUtils instead of a direct call.
	 */
	public static class AccessibilityManagerCompatWrapper {
		/**
		 * Resolved once when the class loads and shared by all wrappers.
		 */
		private static final Method METHOD_isTouchExplorationEnabled				= CompatUtils.getMethod(AccessibilityManager.class, "isTouchExplorationEnabled");
		
		private final AccessibilityManager mManager;

		public AccessibilityManagerCompatWrapper(AccessibilityManager manager) {
			this.mManager = manager;
		}
		
        public boolean isTouchExplorationEnabled() {
        	// The false argument goes to CompatUtils.invoke along with the target and method; the
        	// returned Object is cast to Boolean and unboxed on return.
        	Object result = CompatUtils.invoke(mManager, false, METHOD_isTouchExplorationEnabled);
        	return (Boolean)result;
        }
	}
	
	private static SessionManager mInstance = null;
	private SessionManager() {
	}
	/**
	 * Creates the instance on the first call and hands back that same object afterwards.
	 */
	public static SessionManager getInstance() {
		if(mInstance != null) return mInstance;
		
		return mInstance = new SessionManager();
	}
	
	public static AudioTrack mAudio  = null;//共用的，用于朗读的AudioTrack
    private static int mStreamType = AudioManager.STREAM_MUSIC;
    /**
     * With mono 16-bit PCM at 16000 Hz the track consumes 32000 bytes per second, so the default
     * 8192-byte buffer holds 256 ms of audio.
     */
    private static int mSampleRate = 16000;
    /**
     * Only ever grows: initAudioTrack raises it to the platform minimum when that is larger.
     */
    private static int mBuffSize = 8192;
	
	/**
	 * Both dimensions are 0 until setScreenSize is called.
	 */
	private int mScreenWidth;
	private int mScreenHeight;
	private boolean mTtsInitialized = false;
	private View mRootView = null;
	
	private int powerCheckCurrentStep = 0;//在打开/关闭低能耗模式过程中走到哪里了（如等待、点击某个控件、点击确认按钮等）
	private boolean addedContactName = false;
	private boolean appInitialized = false;
	private boolean notToShowInputMethod = false;
	private WebView mWebView = null;
	private boolean mEnterQuitMode = false;
	private boolean bootCompleted = false;
	private boolean serviceInitialized = false;
	private boolean mGotRootPermission = false;//是否已经获得了超级权限
	private TouchFormActivity mCurrentTouchFormActivity = null;
	private String mResourceIrfFilePathname = null;
	private String mStrokePath1 = null, mStrokePath2 = null;
	private boolean mScreenOnStatus = false;
	private boolean mFirstTimeToUseVoiceInput = true;
	/**
	 * -1 means no page size has been set yet.
	 */
	private int mRowCountInOnePage = -1;
	/**
	 * Set by PInt, PBool and PString when a service is bound, and cleared by saveToFile and
	 * resetRemoteSettings; the PMem setters never touch it.
	 */
	private boolean mSettingsChanged = false;
	private additionalUpdate mAdditionalUpdate = null;
	
	/**
	 * Cached copies of four remote booleans, refreshed by initForFirstTime. Until the first
	 * refresh they hold these values, which match the defaults passed to GBool there.
	 */
	private boolean toVibrate = false;
	private boolean toSpeakEffect = true;
	private boolean serialPromptEnabled = false;
	private boolean promptAtFirst = true;
	
	/**
	 * Source of the service returned by getISpeakService; speak, stop and reconnect calls are
	 * delegated to it.
	 */
	private final SpeakComponent mSpeakComponent = new SpeakComponent();
	
	public void setScreenSize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
	}
	
	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public void setTtsInitialized() {
		mTtsInitialized = true;
	}
	
	public boolean ttsInitialized() {
		return mTtsInitialized;
	}
	
	public void registerRootView(View rootView) {
		mRootView = rootView;
	}
	
	public View getRootView() {
		return mRootView;
	}
	
	void setPowerCheckCurrentStep(int step) {
		powerCheckCurrentStep = step;
	}
	
	int getPowerCheckCurrentStep() {
		return powerCheckCurrentStep;
	}
	
	public boolean hasAddedContactName() {
		return addedContactName;
	}
	
	public void setContactNameAddedFlag() {
		addedContactName = true;
	}

	public boolean hasAppInitialized() {
		return appInitialized;
	}
	
	public void setAppInitialized(boolean b) {
		appInitialized = b;
	}
	
	public void setNotToShowInputMethodForFirstTime(boolean flag) {
		notToShowInputMethod = flag;
	}
	
	public boolean notToShowInputMethodForFirstTime() {
		return notToShowInputMethod;
	}
	
	public void registerWebView(WebView webview) {
		mWebView = webview;
	}
	
	public WebView getWebView() {
		return mWebView;
	}
	
	public void enterIntoQuitMode(boolean b) {
		mEnterQuitMode = b;
	}
	
	public boolean isInQuitMode() {
		return mEnterQuitMode;
	}
	
	public void setBootCompleted() {
		bootCompleted = true;
	}
	
	public boolean bootCompleted() {
		return bootCompleted;
	}
	
	public boolean serviceInitialized() {
		return serviceInitialized;
	}
	
	public void setServiceInitalized(boolean b) {
		serviceInitialized = b;
	}
	
	public void setGotRootPermission(boolean b) {
		mGotRootPermission = b;
	}
	
	public boolean hasRootPermission() {
		return mGotRootPermission;
	}
	
	public void registerCurrentTouchFormActivity(TouchFormActivity activity) {
		mCurrentTouchFormActivity = activity;
	}

	public TouchFormActivity getCurrentTouchFormActivity() {
		return mCurrentTouchFormActivity;
	}

	public void setResourceFilePathname(String path) {
		mResourceIrfFilePathname = path;
	}
	
	public String getResourceFilePathname() {
		return mResourceIrfFilePathname;
	}
	
	public String getStokePath1() {
		return mStrokePath1;
	}
	
	public String getStokePath2() {
		return mStrokePath2;
	}
	
	public void setStrokeRscPath(String path1, String path2) {
		mStrokePath1 = path1;
		mStrokePath2 = path2;
	}
	
	public void setScreenOnStatus(boolean b) {
		mScreenOnStatus = b;
	}
	
	public boolean getScreenOnStatus() {
		return mScreenOnStatus;
	}
	
	public boolean isFirstTimeToUseVoiceInput() {
		return mFirstTimeToUseVoiceInput;
	}
	
	public void setVoiceInputUsed() {
		mFirstTimeToUseVoiceInput = false;
	}
	
	public void setListRowCountInPage(int rowCountInPage) {
		mRowCountInOnePage = rowCountInPage;
	}
	
	public int getListRowCountInPage() {
		return mRowCountInOnePage;
	}
	
	////////////////////////////////////////////////////////////////////////
    //SERVICE
	
	public void retryConnect() {
		// The connection-checking wrappers below (getRoot, soundNow, speakEffectByIndex) also call
		// this when they find no connection.
		mSpeakComponent.retryConnect();
	}
	
	public ISpeakService getISpeakService() {
		return mSpeakComponent.getSpeakService();
	}
	
	/**
	 * The evaluation flag is first forced to true and is only lowered if the service answers
	 * otherwise.
	 */
	public void setSpeakService(ISpeakService iSpeakService, Context context, ServiceConnection conn) {
		mSpeakComponent.setSpeakService(iSpeakService, context, conn);
		
        // Stays true if the service is null or the remote read throws, since true is also the
        // default passed to GBool below.
        TouchFormActivity.mStaticIsEvaluation = true;
        
        // The tag is built once per process, e.g. an id of 7 gives "[dm7]"; later calls keep the
        // first value because the null check then fails.
        if(context != null && DMApkIds.apkPrefix == null) {
        	DMApkIds.apkId = DMApkIds.getApkId(context.getPackageName());
        	DMApkIds.apkPrefix = "[dm" + DMApkIds.apkId + "]";
        }
        
        if(iSpeakService != null) {
        	try {
				TouchFormActivity.mStaticIsEvaluation = iSpeakService.GBool("PhoneAppIsEvaluation", true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	try {
				// Registering the callback lets the service report speakEnded, which reloads
				// cached settings.
				iSpeakService.registerCallback(mISpeakServiceCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        	// Pulls the current remote settings immediately instead of waiting for the first
        	// speakEnded.
        	notifyConfigChanged();
        }
	}
	
	public void setSpeakServiceReconnectContext(Context context) {
		mSpeakComponent.setContext(context);
	}
	
	public ISpeakService getSpeakService() {
		return getISpeakService();
	}
	
	/**
	 * Does nothing when no service is bound.
	 */
	public void setKeyValue(int keyValue) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				speakService.setKey(keyValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void speakSample(int mode, String content) {
		mSpeakComponent.speakSample(mode, content);
	}
	
	/**
	 * Unlike the string shortcuts below, this passes the content unchanged, without the DMApkIds
	 * prefix, and takes a raw ISpeakCallback and an explicit queue mode.
	 */
	public int speak(int voiceType, String content, int queueMode, ISpeakCallback callback) {
		return mSpeakComponent.speak(voiceType, content, queueMode, callback);
	}
	
	/**
	 * The one-argument shortcuts all use VOICE_TYPE_MAIN and no listener.
	 */
	public int speakNow(final String content) {
		return speakNow(VOICE_TYPE_MAIN, content, null);
	}
	
	
	/**
	 * Identical to speakUninterruptCurrent(String); both route to SpeakComponent.speak rather than
	 * speakNow.
	 */
	public int speakNowNoInterruptCurrent(final String content) {
		return speakUninterruptCurrent(VOICE_TYPE_MAIN, content, null);
	}
	
	public int speakUninterruptCurrent(final String content){
		return speakUninterruptCurrent(VOICE_TYPE_MAIN, content, null);
	}
	
	public int speakNowToEnd(final String content) {
		return speakNowToEnd(VOICE_TYPE_MAIN, content, null);
	}
	
	/**
	 * Prefixes the content with DMApkIds.getApkPrefix() before handing it on; the four listener
	 * variants differ only in which SpeakComponent method they call.
	 */
	public int speakNow(final int voiceType, final String content, final IDmSpeakEndListener listener) {
		return mSpeakComponent.speakNow(voiceType, DMApkIds.getApkPrefix() + content, listener);
	}
	
	public int speakUninterruptCurrent(final int voiceType, final String content, final IDmSpeakEndListener listener) {
		return mSpeakComponent.speak(voiceType, DMApkIds.getApkPrefix() + content, listener);
	}
	
	public int speakNowToEnd(final int voiceType, final String content, final IDmSpeakEndListener listener) {
		return mSpeakComponent.speakNowToEnd(voiceType, DMApkIds.getApkPrefix() + content, listener);
	}	
	
	public int speakFlush(final int voiceType, final String content, final IDmSpeakEndListener listener) {
		return mSpeakComponent.speakFlush(voiceType, DMApkIds.getApkPrefix() + content, listener);
	}
	
	public void stopIndependent(int voiceType, int finishFlag) {
		mSpeakComponent.stopIndependent(voiceType, finishFlag);
	}
	
	/**
	 * Returns null both when the service is not connected and when the remote call fails. A
	 * missing connection starts a reconnect but drops this request, so callers must ask again
	 * later.
	 */
	public String getRoot() {
		if(!mSpeakComponent.isSpeakServiceConnected()) {
			//启动发音服务
			mSpeakComponent.retryConnect();
			return null;
		}
		
		ISpeakService speakService = getSpeakService();
		try {
			return speakService.getRootNode();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Same drop-and-reconnect behaviour as getRoot; the effect is identified to the service by the
	 * EffectType's index value.
	 */
	public void soundNow(Util2.EffectType type, boolean flag) {
		if(!mSpeakComponent.isSpeakServiceConnected()) {
			//启动发音服务
			mSpeakComponent.retryConnect();
			return;
		}
		
		ISpeakService speakService = getSpeakService();
		
		try {
			speakService.SpeakEffect(type.mIndexValue, flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Like the two-argument soundNow, but also forwards separate left and right volumes.
	 */
	public void soundNow(Util2.EffectType type, float leftVolumn, float rightVolumn, boolean flag) {
		if (!mSpeakComponent.isSpeakServiceConnected()) {
			//启动发音服务
			mSpeakComponent.retryConnect();
			return;
		}
		
		ISpeakService speakService = getSpeakService();
		
		try {
			speakService.SpeakEffectWithMoreParameters(type.mIndexValue, leftVolumn, rightVolumn, flag);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same connection check as soundNow; the effect is chosen by package name and index instead of
	 * EffectType.
	 */
	public void speakEffectByIndex(String packageName, int index) {
		if(!mSpeakComponent.isSpeakServiceConnected()) {
			//启动发音服务
			mSpeakComponent.retryConnect();
			return;
		}
		
		ISpeakService speakService = getSpeakService();
		
		try {
			speakService.SpeakEffectByIndex(packageName, index);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The Runnable runs only when the utterance ends with FINISH_NORMAL; an interruption of any
	 * kind skips it.
	 */
	public int speakNowToEndWithRunnable(String content, final Runnable runnable) {
		return mSpeakComponent.speakNowToEnd(
				VOICE_TYPE_MAIN, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				switch(finishFlag) {
				case FINISH_NORMAL:
					if(runnable != null)
						runnable.run();
					
					break;
					
				default:
					break;
				}
			}
		});
	}
	

	/**
	 * Same rule as speakNowToEndWithRunnable, but the utterance starts through speakNow.
	 */
	public int speakNowWithRunnable(String content, final Runnable runnable) {
		return mSpeakComponent.speakNow(
				VOICE_TYPE_MAIN, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				switch(finishFlag) {
				case FINISH_NORMAL:
					if(runnable != null)
						runnable.run();
					
					break;
					
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * Starts through speakNow like speakNowWithRunnable, but the listener ignores the finish flag.
	 */
	public int speakNowWithUninterruptRunnable(String content, final Runnable runnable) {
		return mSpeakComponent.speakNow(
				VOICE_TYPE_MAIN, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				//不管朗读被怎么打断，都执行下一步动作
				if(runnable != null)
					runnable.run();
			}
		});
	}
	
	////////////////////不需要绑定服务的播音
	public void speakNowNoBindService(Context context, String content) {
		// Works without a bound service by sending a one-shot intent; the prefix is computed here
		// as well, since setSpeakService may not have run. A null context does nothing.
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			if(DMApkIds.apkPrefix == null) {
				DMApkIds.apkId = DMApkIds.getApkId(context.getPackageName());
				DMApkIds.apkPrefix = "[dm" + DMApkIds.apkId + "]";
			}
			intent.putExtra("speakNow", DMApkIds.getApkPrefix() + content);
			// From API 26 (Android 8.0) the intent is broadcast rather than passed to
			// startService, which that level restricts for apps in the background.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.sendBroadcast(intent);
			} else {
				context.startService(intent);
			}
		}
	}
	
	/**
	 * Same as speakNowNoBindService but under the "speakIndependent" extra.
	 */
	public void speakIndependentNoBindService(Context context, String content) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			if (DMApkIds.apkPrefix == null) {
				DMApkIds.apkId = DMApkIds.getApkId(context.getPackageName());
				DMApkIds.apkPrefix = "[dm" + DMApkIds.apkId + "]";
			}

			intent.putExtra("speakIndependent", DMApkIds.getApkPrefix() + content);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.sendBroadcast(intent);
			} else {
				context.startService(intent);
			}
		}
	}
	
	/**
	 * Same pattern with the "speakNowToEnd" extra; ensuring the prefix before building the intent
	 * gives the same result as the other order.
	 */
	public void speakNowToEndNoBindService(Context context, String content) {
		if(context != null) {
			if(DMApkIds.apkPrefix == null) {
				DMApkIds.apkId = DMApkIds.getApkId(context.getPackageName());
				DMApkIds.apkPrefix = "[dm" + DMApkIds.apkId + "]";
			}
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("speakNowToEnd", DMApkIds.getApkPrefix() + content);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				context.sendBroadcast(intent);
			} else {
				context.startService(intent);
			}
		}
	}
	
	/**
	 * Unlike the speak intents, this and the ExtraCommand senders below always use startService
	 * regardless of API level. speakOff true is sent as 1, false as 0.
	 */
	public void setSpeakModeNoBindService(Context context, boolean speakOff) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("SpeakMode", speakOff ? 1 : 0);
			context.startService(intent);
		}
	}
	

	/**
	 * Each command goes out as a fresh intent carrying an "ExtraCommand" string; no result comes
	 * back to the caller.
	 */
	public void removeUserKeyIfExpired(Context context) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("ExtraCommand", "removeUserKeyIfExpired");
			context.startService(intent);
		}
	}

	public void cleanAllTranslationData(Context context) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("ExtraCommand", "CleanTranslationData");
			context.startService(intent);
		}
	}
	
	public void exportAllTranslationData(Context context) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("ExtraCommand", "ExportTranslationData");
			context.startService(intent);
		}
	}
	
	/**
	 * The file path travels separately in "CommandParameter".
	 */
	public void importTranslationData(Context context, String filePathname) {
		if(context != null) {
			Intent intent = getIntentOfSpeakService();
			intent.putExtra("ExtraCommand", "ImportTranslationData");
			intent.putExtra("CommandParameter", filePathname);
			context.startService(intent);
		}
	}
	
	/**
	 * Does nothing when no service is bound.
	 */
	public void notifyAccessibilityDataUpdated() {
		ISpeakService speakService = getSpeakService();
		if (speakService != null) {
			try {
				speakService.notifyAccessibilityDataUpdated();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Catches every exception, not only RemoteException, so nothing escapes this call.
	 */
	public void clearRemainSpeakItems() {
		try {
			ISpeakService speakService = getSpeakService();
			if(speakService != null) {
				speakService.clearRemainSpeakItems();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns 0 both when the queue is empty and when the service is unreachable.
	 */
	public int getRemainSpeakItemCount() {
		ISpeakService speakService = getSpeakService();
		try {
			if(speakService != null) {
				return speakService.getRemainSpeakItemCount();
			}
		} catch(RemoteException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns the caller's default when no service is bound or the remote call throws; GBool and
	 * GString follow the same rule.
	 */
	public int GInt(String itemName, int itemDefaultVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GInt(itemName, itemDefaultVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return itemDefaultVal;
	}
	
	/**
	 * Discards the pending-save flag without saving, so the next saveToFile does nothing until
	 * another P* call.
	 */
	public void resetRemoteSettings() {
		mSettingsChanged = false;
	}
	
	/**
	 * Marks settings dirty before the remote write, so the flag is set even if the write then
	 * throws; with no service nothing is written or flagged.
	 */
	public void PInt(String itemName, int itemVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			mSettingsChanged = true;
			try {
				speakService.PInt(itemName, itemVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean GBool(String itemName, boolean itemDefaultVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GBool(itemName, itemDefaultVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return itemDefaultVal;
	}
	
	public void PBool(String itemName, boolean itemVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			mSettingsChanged = true;
			try {
				speakService.PBool(itemName, itemVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String GString(String itemName, String itemDefaultVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GString(itemName, itemDefaultVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return itemDefaultVal;
	}
	
	public void PString(String itemName, String itemVal) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			mSettingsChanged = true;
			try {
				speakService.PString(itemName, itemVal);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears the dirty flag before calling the service, so a failed save is not retried by a later
	 * saveToFile unless another P* call marks it again.
	 */
	public void saveToFile() {
		ISpeakService speakService = getSpeakService();
		if(speakService != null && mSettingsChanged) {
			mSettingsChanged = false;
			try {
				speakService.saveToFile();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs on every notifyConfigChanged, not only the first time. With no service bound each GBool
	 * returns its default, which resets the cache to the initial field values.
	 */
	private void initForFirstTime() {
		toVibrate = getInstance().GBool("VibrateWithVoice", false);
		toSpeakEffect = getInstance().GBool("EffectPromptOn", true);
		serialPromptEnabled = getInstance().GBool("SerialNumberPromptEnabled", false);
		promptAtFirst = getInstance().GBool("SerialNumberPromptAtFirst", true);
	}
	
	public boolean getConfigVibrate() {
		return toVibrate;
	}
	
	public boolean getConfigSpeakEffect() {
		return toSpeakEffect;
	}
	
	public boolean getConfigSerialPromptEnabled() {
		return serialPromptEnabled;
	}
	
	public boolean getConfigPromptAtFirst() {
		return promptAtFirst;
	}
	
	/**
	 * Reloads the cached flags, then the cursor gestures, then the registered hook, in that order.
	 * Called from setSpeakService and from the speakEnded callback.
	 */
	public void notifyConfigChanged() {
		initForFirstTime();
		SingtonSettings.getInstance().initCursorMovementGestures();
		if(mAdditionalUpdate != null) {
			mAdditionalUpdate.doUpdate();
		}
	}
	
	/**
	 * Replaces any earlier hook; passing null removes it.
	 */
	public void registerAdditionalUpdate(additionalUpdate callback) {
		mAdditionalUpdate = callback;
	}
	
	/**
	 * Unlike PInt and the other persistent setters, the PMem setters do not mark settings dirty,
	 * so saveToFile ignores them.
	 */
	public void PMemInt(String itemName, int value) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				speakService.PMemInt(itemName, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void PMemBool(String itemName, boolean value) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				speakService.PMemBool(itemName, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void PMemString(String itemName, String value) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				speakService.PMemString(itemName, value);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The GMem getters fall back to the given default the same way the persistent ones do.
	 */
	public int GMemInt(String itemName, int defaultValue) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GMemInt(itemName, defaultValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}
	
	public boolean GMemBool(String itemName, boolean defaultValue) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GMemBool(itemName, defaultValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}
	
	public String GMemString(String itemName, String defaultValue) {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.GMemString(itemName, defaultValue);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Null when no service is bound or the call throws.
	 */
	public String getTipString() {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.getTipString();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null; 
	}
	
	/**
	 * 无法从发音服务获取时返回“1.0.0”
	 */
	public String getBasePackageVersion() {
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.getBasePackageVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return "1.0.0";
	}

	/**
	 * 以整数形式返回发音组件版本号
	 */
	public int getBasePackageVersionCode() {
		// Falls back to 1 when the service is missing or throws.
		ISpeakService speakService = getSpeakService();
		if(speakService != null) {
			try {
				return speakService.getBasePackageVersionCode();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return 1;
	}
	
	/**
	 * Asks for the platform minimum buffer for 16000 Hz mono 16-bit and keeps the larger of that
	 * and mBuffSize; e.g. a minimum of 3200 leaves 8192, while 12000 raises it to 12000.
	 */
	private static void initAudioTrack() {
		int bufferSize = AudioTrack.getMinBufferSize(16000, 
                AudioFormat.CHANNEL_OUT_MONO,  
                AudioFormat.ENCODING_PCM_16BIT); 
		if( bufferSize > mBuffSize) {
			mBuffSize = bufferSize;
		}
		// Created in streaming mode with the shared sample rate and stream type; it is not started
		// here.
		mAudio = new AudioTrack(mStreamType, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, mBuffSize, AudioTrack.MODE_STREAM);
	}
	
	/**
	 * Speaks on VOICE_TYPE_NORMAL_INDEPENDENT through speakNowToEnd. When the utterance finishes,
	 * for any reason, the Runnable runs first and then the shared track is stopped if it is
	 * playing.
	 */
	public static void startReadContent(String content, final Runnable runnable) {
		if(mAudio == null) {
			initAudioTrack();
		}
		
		getInstance().mSpeakComponent.speakNowToEnd(VOICE_TYPE_NORMAL_INDEPENDENT, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				//不管朗读被怎么打断，都执行下一步动作
				if(runnable != null)
					runnable.run();
				
				// Stops the track only while it is in the playing state.
				if(mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					mAudio.stop();
				}
			}
		});
	}
	
	/**
	 * 将停止发音
	 */
	public static void startReadNow(String content, final Runnable runnable) {
		// Same as startReadContent except the utterance starts through speakNow.
		if(mAudio == null) {
			initAudioTrack();
		}
		
		getInstance().mSpeakComponent.speakNow(VOICE_TYPE_NORMAL_INDEPENDENT, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				//不管朗读被怎么打断，都执行下一步动作
				if(runnable != null)
					runnable.run();
				
				if(mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					mAudio.stop();
				}
			}
		});
	}
	
	/**
	 * Same again through SpeakComponent.speak, the call the instance methods use for their
	 * non-interrupting variants.
	 */
	public static void startRead(String content, final Runnable runnable) {
		if(mAudio == null) {
			initAudioTrack();
		}
		
		getInstance().mSpeakComponent.speak(VOICE_TYPE_NORMAL_INDEPENDENT, DMApkIds.getApkPrefix() + content, new IDmSpeakEndListener() {
			public void onFinished(int taskId, int finishFlag) {
				//不管朗读被怎么打断，都执行下一步动作
				if(runnable != null)
					runnable.run();
				
				if(mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					mAudio.stop();
				}
			}
		});
	}
	
	/**
	 * Stops the independent voice channel first, then the shared track if it is playing.
	 */
	public static void stopCurrentReading() {
		getInstance().stopIndependent(VOICE_TYPE_NORMAL_INDEPENDENT, QUEUE_INTERRUPT);
		if(mAudio != null && mAudio.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			mAudio.stop();
		}
	}
	
	/**
	 * Does nothing when no service is bound; no result is returned.
	 */
	public void sendCommandBySettings(int commandId) {
		ISpeakService speakService = getSpeakService();
		
		if(speakService != null) {
			try {
				speakService.onCommandBySettings(commandId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The returned integer is the service's immediate answer; the listener is wrapped in an AIDL
	 * stub and called later with the final result, on a binder thread when the call comes from the
	 * service process.
	 */
	public int requestAction(int actionId, final IRequestActionListener listener) {
		
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				// A new stub is created per request, so each listener is tied to exactly one
				// action.
				int result = speakService.requestAction(actionId, new IActionFinishedCallback.Stub() {
					
					@Override
					public void onFinished(int result) throws RemoteException {
						if (listener != null) {
							listener.onFinished(result);
						}
					}
				});
				
				return result;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return REQUEST_ACTION_ERROR;
	}
	
	/**
	 * False covers both a failed search and an unreachable service; callers cannot tell the two
	 * apart.
	 */
	public boolean findNodeAndPerformAction(String pkgName, String clsName,
			String searchMode, String searchKey, int actionId) {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				return speakService.findNodeAndPerformAction(pkgName, clsName, searchMode, searchKey, actionId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Also returns false in both of those cases; every parameter is forwarded unchanged to the
	 * service.
	 */
	public boolean findNodeByParentAndPerformAction(String clsName, int pid,
			String searchMode, int occurrence, String searchKey, String padding,
			int actionId,
			int backActionId) {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				return speakService.findNodeByParentAndPerformAction(clsName, pid, searchMode, occurrence, searchKey, padding, actionId, backActionId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Each call builds a new intent, so extras put on one command never carry over to the next;
	 * setting the package makes the intent explicit to that package.
	 */
	public static Intent getIntentOfSpeakService() {
		Intent intent = new Intent();
		intent.setAction(DMSPEAK_SERVICE_ACTION);
		intent.setPackage(DMSPEAK_SERVICE_PKG_NAME);
		return intent;
	}
	
	/**
	 * Same contract as requestAction, but the task is given as a JSON string.
	 */
	public int requestJsonAction(String jsonTask, final IRequestActionListener listener) {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				int result = speakService.requestJsonAction(jsonTask, new IActionFinishedCallback.Stub() {
					
					@Override
					public void onFinished(int result)
							throws RemoteException {
						if (listener != null) {
							listener.onFinished(result);
						}
					}
				});
				
				return result;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return REQUEST_ACTION_ERROR;
	}
	
	/**
	 * Returns the service's answer directly, or null when unavailable; the listener may still
	 * receive a later result code through the stub.
	 */
	public String requestJsonQuery(String jsonTask, final IRequestActionListener listener) {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				return speakService.requestJsonQuery(jsonTask, new IActionFinishedCallback.Stub() {
					
					@Override
					public void onFinished(int result)
							throws RemoteException {
						if (listener != null) {
							listener.onFinished(result);
						}
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Returns an empty string rather than null when the service is missing or throws.
	 */
	public String getMacAddress() {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				// 1: WLAN MAC 地址
				return speakService.getDeviceInfo(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
	
	/**
	 * Same fallback as getMacAddress.
	 */
	public String getBtAddress() {
		ISpeakService speakService = getSpeakService();
		
		if (speakService != null) {
			try {
				// 2: 蓝牙地址
				return speakService.getDeviceInfo(2);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return "";
	}
}
