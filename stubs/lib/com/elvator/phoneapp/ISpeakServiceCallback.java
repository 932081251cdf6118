// Stand-in for the AIDL interface ISpeakServiceCallback of the other app's speech service (package com.elvator.phoneapp, not published).
package com.elvator.phoneapp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISpeakServiceCallback extends IInterface {
	void speakEnded() throws RemoteException;
	public static abstract class Stub extends Binder implements ISpeakServiceCallback {
		private static final String DESCRIPTOR = "com.elvator.phoneapp.ISpeakServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISpeakServiceCallback asInterface(IBinder obj) {
			return BinderBridge.asInterface(obj, DESCRIPTOR, ISpeakServiceCallback.class);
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
			if (BinderBridge.onTransact(this, ISpeakServiceCallback.class, DESCRIPTOR, code, data, reply)) {
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
