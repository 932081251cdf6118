// Stand-in for the AIDL interface ISpeakService of the other app's speech service (package com.elvator.phoneapp, not published).
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeakService extends IInterface {
	int speak(int stream, String text, int queueMode, ISpeakCallback callback) throws RemoteException;
	void speakSample(int pid, String text) throws RemoteException;
	void stopIndependent(int pid, int flag) throws RemoteException;
	void clearRemainSpeakItems() throws RemoteException;
	int getRemainSpeakItemCount() throws RemoteException;
	void SpeakEffect(int effect, boolean needCheck) throws RemoteException;
	void SpeakEffectWithMoreParameters(int effect, float leftVolume, float rightVolume, boolean needCheck) throws RemoteException;
	void SpeakEffectByIndex(String packageName, int index) throws RemoteException;

	boolean GBool(String key, boolean defaultValue) throws RemoteException;
	int GInt(String key, int defaultValue) throws RemoteException;
	String GString(String key, String defaultValue) throws RemoteException;
	void PBool(String key, boolean value) throws RemoteException;
	void PInt(String key, int value) throws RemoteException;
	void PString(String key, String value) throws RemoteException;
	boolean GMemBool(String key, boolean defaultValue) throws RemoteException;
	int GMemInt(String key, int defaultValue) throws RemoteException;
	String GMemString(String key, String defaultValue) throws RemoteException;
	void PMemBool(String key, boolean value) throws RemoteException;
	void PMemInt(String key, int value) throws RemoteException;
	void PMemString(String key, String value) throws RemoteException;
	void saveToFile() throws RemoteException;

	void registerCallback(ISpeakServiceCallback callback) throws RemoteException;
	void setKey(int keyValue) throws RemoteException;
	String getTipString() throws RemoteException;
	String getBasePackageVersion() throws RemoteException;
	int getBasePackageVersionCode() throws RemoteException;
	String getDeviceInfo(int type) throws RemoteException;

	void notifyAccessibilityDataUpdated() throws RemoteException;
	void onCommandBySettings(int commandId) throws RemoteException;
	String getRootNode() throws RemoteException;
	int requestAction(int actionId, IActionFinishedCallback callback) throws RemoteException;
	int requestJsonAction(String jsonTask, IActionFinishedCallback callback) throws RemoteException;
	String requestJsonQuery(String jsonTask, IActionFinishedCallback callback) throws RemoteException;
	boolean findNodeAndPerformAction(String pkgName, String clsName, String searchMode, String searchKey, int actionId) throws RemoteException;
	boolean findNodeByParentAndPerformAction(String clsName, int pid, String searchMode, int occurrence, String searchKey, String padding, int actionId, int backActionId) throws RemoteException;

	public static abstract class Stub extends Binder implements ISpeakService {
		private static final String DESCRIPTOR = "com.elvator.phoneapp.ISpeakService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISpeakService asInterface(IBinder obj) {
			return BinderBridge.asInterface(obj, DESCRIPTOR, ISpeakService.class);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			if (BinderBridge.onTransact(this, ISpeakService.class, DESCRIPTOR, code, data, reply)) {
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
