// Stand-in for the hidden framework binder interface com.android.internal.telephony.ISms ("isms" service): Stub.asInterface and the two older sendMultipartText overloads.
package com.android.internal.telephony;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface ISms extends IInterface {

    void sendMultipartText(String destAddr, String scAddr, List<String> parts,
            List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) throws RemoteException;

    void sendMultipartText(String callingPkg, String destAddr, String scAddr, List<String> parts,
            List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) throws RemoteException;

    public static abstract class Stub extends Binder implements ISms {
        private static final String DESCRIPTOR = "com.android.internal.telephony.ISms";

        static final int TRANSACTION_sendMultipartText = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMultipartTextWithPackage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISms asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISms) {
                return (ISms) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ISms {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void sendMultipartText(String destAddr, String scAddr, List<String> parts,
                    List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) throws RemoteException {
                send(TRANSACTION_sendMultipartText, null, destAddr, scAddr, parts, sentIntents, deliveryIntents);
            }

            public void sendMultipartText(String callingPkg, String destAddr, String scAddr, List<String> parts,
                    List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) throws RemoteException {
                send(TRANSACTION_sendMultipartTextWithPackage, callingPkg, destAddr, scAddr, parts, sentIntents,
                        deliveryIntents);
            }

            private void send(int code, String callingPkg, String destAddr, String scAddr, List<String> parts,
                    List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == TRANSACTION_sendMultipartTextWithPackage) {
                        data.writeString(callingPkg);
                    }
                    data.writeString(destAddr);
                    data.writeString(scAddr);
                    data.writeStringList(parts);
                    data.writeTypedList(sentIntents);
                    data.writeTypedList(deliveryIntents);
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
