/*
 * Defines a Binder interface for sending a multipart text message on a given SIM slot, with a Stub
 * for the receiving side and a Proxy for the calling side. The Proxy writes the arguments into a
 * Parcel in a fixed order, and the Stub's onTransact reads them back in that same order before
 * calling the implementation. The Stub then writes the three lists back into the reply, and the
 * Proxy reads them into the caller's own lists. A process-wide default implementation, set at most
 * once, handles the call when the remote side does not. Default is an implementation that does
 * nothing.
 */
package com.android.internal.telephony.msim;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface ISmsMSim extends IInterface {
    void sendMultipartText(String destAddr, String scAddr, List<String> parts,
            List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents, int slotId)
            throws RemoteException;

    public static abstract class Stub extends Binder implements ISmsMSim {
        /**
         * The interface token: the Proxy writes it into each request, enforceInterface checks it,
         * and queryLocalInterface uses it as a key, so both sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.android.internal.telephony.msim.ISmsMSim";

        /**
         * This transaction code must match on both sides, because the Proxy sends it and the
         * switch in onTransact selects on it.
         */
        static final int TRANSACTION_sendMultipartText = 1;

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface in the same
            // process return it directly, so calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ISmsMSim interface, generating a
         * proxy if needed.
         */
        public static ISmsMSim asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy that wraps nothing.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the local object is returned as is; otherwise the binder is
            // wrapped in a Proxy that parcels each call.
            if (((iin != null) && (iin instanceof ISmsMSim))) {
                return ((ISmsMSim) iin);
            }
            return new ISmsMSim.Stub.Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Remote callers ask for the descriptor with this code, and the reply carries the
                // same string the Proxy reports locally.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendMultipartText: {
                    // This throws if the caller's token differs from DESCRIPTOR, so no argument is
                    // read from a mismatched request.
                    data.enforceInterface(DESCRIPTOR);
                    String destAddr;
                    destAddr = data.readString();
                    String scAddr;
                    scAddr = data.readString();
                    List<String> parts;
                    // The read order must mirror the Proxy's write order (destAddr, scAddr, parts,
                    // sentIntents, deliveryIntents, slotId), or every later field is misread.
                    parts = data.createStringArrayList();
                    List<PendingIntent> sentIntents;
                    sentIntents = data.createTypedArrayList(PendingIntent.CREATOR);
                    List<PendingIntent> deliveryIntents;
                    deliveryIntents = data.createTypedArrayList(PendingIntent.CREATOR);
                    int slotId;
                    slotId = data.readInt();
                    this.sendMultipartText(destAddr, scAddr, parts, sentIntents, deliveryIntents, slotId);
                    // The no-exception marker goes first so the Proxy's readException sees
                    // success. The lists are then written back in argument order, which carries
                    // any changes the implementation made to them back to the caller.
                    reply.writeNoException();
                    reply.writeStringList(parts);
                    reply.writeTypedList(sentIntents);
                    reply.writeTypedList(deliveryIntents);
                    return true;
                }
            }
            // Codes not handled here fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISmsMSim {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void sendMultipartText(String destAddr, String scAddr, List<String> parts,
                                          List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents, int slotId)
                    throws RemoteException {
                // Both Parcels come from a pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(destAddr);
                    _data.writeString(scAddr);
                    _data.writeStringList(parts);
                    _data.writeTypedList(sentIntents);
                    _data.writeTypedList(deliveryIntents);
                    _data.writeInt(slotId);
                    // Flags of 0 make this a blocking call that waits for the reply.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_sendMultipartText, _data, _reply, 0);
                    // A false status means the remote did not handle the code. In that case, if a
                    // default implementation is set, it takes the call and the reply is never
                    // read.
                    if (!_status && getDefaultImpl() != null) {
                        getDefaultImpl().sendMultipartText(destAddr, scAddr, parts,
                                sentIntents, deliveryIntents, slotId);
                        return;
                    }
                    // This rethrows, in the caller, an exception that the remote side recorded in
                    // the reply.
                    _reply.readException();
                    // A non-null list is refilled in place from the reply; for a null argument the
                    // returned list is still read but then discarded.
                    if (parts != null) { _reply.readStringList(parts); } else { _reply.createStringArrayList(); }
                    if (sentIntents != null) { _reply.readTypedList(sentIntents, PendingIntent.CREATOR); } else { _reply.createTypedArrayList(PendingIntent.CREATOR); }
                    if (deliveryIntents != null) { _reply.readTypedList(deliveryIntents, PendingIntent.CREATOR); } else { _reply.createTypedArrayList(PendingIntent.CREATOR); }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This field is static, so one default implementation is shared by every Proxy in the
             * process.
             */
            public static ISmsMSim sDefaultImpl;
        }

        /**
         * A second call after a successful set throws. A null argument returns false and leaves
         * the default unset, so a later call can still set it.
         */
        public static boolean setDefaultImpl(ISmsMSim impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static ISmsMSim getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method here is empty and asBinder returns null, so this object is never backed by a
     * Binder.
     */
    class Default implements ISmsMSim {
        public void sendMultipartText(String destAddr, String scAddr, List<String> parts,
                                      List<PendingIntent> sentIntents, List<PendingIntent> deliveryIntents, int slotId)
                throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }
}
