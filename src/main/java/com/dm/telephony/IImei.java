/*
 * Binder IPC contract with one call, getImei(slotId), which returns a string for a given slot.
 * Stub is the base class for the serving side, and asInterface gives callers either the local Stub
 * object or a Proxy that marshals the call across processes. The Proxy writes the descriptor token
 * and slot, then reads back an exception header and a string; onTransact reads and writes in that
 * same order. Default is a do-nothing implementation that returns null.
 */
package com.dm.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IImei extends IInterface {
    String getImei(int slotId) throws RemoteException;

    public static abstract class Stub extends Binder implements IImei {
        private static final String DESCRIPTOR = "com.dm.telephony.IImei";
        /**
         * Proxy and onTransact both use the literal 1 for this call, so the three values must stay
         * equal.
         */
        static final int TRANSACTION_getImei = 1;

        private static class Proxy implements IImei {
            public static IImei sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public String getImei(int slotId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeInt(slotId);
                    // transact returns false when the call was not handled; then, if a default
                    // implementation was registered, it answers locally. Otherwise the reply is
                    // read as normal.
                    if (!this.mRemote.transact(1, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getImei(slotId);
                    }
                    reply.readException();
                    String readString = reply.readString();
                    return readString;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IImei asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface queryLocalInterface = binder.queryLocalInterface(DESCRIPTOR);
            // With no local object registered for this descriptor in the process, the binder is
            // remote and gets wrapped in a Proxy.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IImei)) {
                return new Proxy(binder);
            }
            return (IImei) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For this code the stub replies with only the descriptor string, with no exception
            // header.
            if (code == 1598968902) {
                reply.writeString(DESCRIPTOR);
                return true;
            } else if (code == 1) {
                // enforceInterface checks the token the Proxy wrote first; the slot int follows
                // it, and the reply is written as no-exception, then the string.
                data.enforceInterface(DESCRIPTOR);
                String imei = getImei(data.readInt());
                reply.writeNoException();
                reply.writeString(imei);
                return true;
            } else {
                return super.onTransact(code, data, reply, flags);
            }
        }

        public static boolean setDefaultImpl(IImei impl) {
            // A second registration throws even when the same object is passed again, while a null
            // argument returns false and leaves the field unset.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl == null) {
                return false;
            } else {
                Proxy.sDefaultImpl = impl;
                return true;
            }
        }

        public static IImei getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    class Default implements IImei {
        public IBinder asBinder() {
            return null;
        }

        public String getImei(int slotId) throws RemoteException {
            return null;
        }
    }
}
