// Stand-in for the AIDL interface ISpeakCallback of the other app's speech service (package com.elvator.phoneapp, not published).
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeakCallback extends IInterface {
	void onFinished(int utteranceId, int status) throws RemoteException;
	public static abstract class Stub extends Binder implements ISpeakCallback {
		private static final String DESCRIPTOR = "com.elvator.phoneapp.ISpeakCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISpeakCallback asInterface(IBinder obj) {
			return BinderBridge.asInterface(obj, DESCRIPTOR, ISpeakCallback.class);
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
			if (BinderBridge.onTransact(this, ISpeakCallback.class, DESCRIPTOR, code, data, reply)) {
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
