/*
 * Declares a one-method Binder callback that carries a single long result back to the party that
 * supplied it. Stub.asInterface returns the local stub in the same process or a Proxy otherwise.
 * The proxy sends onResult as a one-way transaction, and the stub decodes the long and calls the
 * implementation.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultInterface extends IInterface {
    String DESCRIPTOR = "com.pelrevo.app.service.IResultInterface";

    void onResult(long result) throws RemoteException;

    /**
     * Default implementation for IResultInterface.
     */
    class Default implements IResultInterface {
        @Override
        public void onResult(long result) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IResultInterface {
        /**
         * Code 1, the only call this interface handles.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a stub in the same process is returned as is, otherwise a
         * Proxy wraps the binder.
         */
        public static IResultInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IResultInterface) {
                return (IResultInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onResult:
                    // No reply is written, because the proxy sends this call one-way with no reply
                    // parcel.
                    onResult(data.readLong());
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IResultInterface {

            private IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onResult(long result) throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mParcel.writeLong(result);
                    // With FLAG_ONEWAY, transact returns once the transaction is queued, without
                    // waiting for the receiver to run onResult. Exceptions thrown there never
                    // reach this caller.
                    mRemote.transact(TRANSACTION_onResult, mParcel, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    mParcel.recycle();
                }
            }
        }

    }

}
