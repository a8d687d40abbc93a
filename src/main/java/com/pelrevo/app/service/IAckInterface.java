/*
 * Binder plumbing for the single onAck call. Stub receives the transaction and runs onAck, Proxy
 * sends it, and asInterface picks which of the two a caller holds. In RemoteService.sendChunks
 * each chunk carries a fresh Stub whose onAck counts down a latch the sending thread waits on. The
 * receiver reaches that Stub through a Proxy built from the binder it read. Calls are one-way, so
 * the receiver's onAck returns without waiting for the sender to run it.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Acknowledges one chunk. The sender of chunked results waits for this call before it sends the
 * next chunk.
 */
public interface IAckInterface extends IInterface {
    /**
     * Token that both sides write and check; Proxy and Stub must agree on it or enforceInterface
     * rejects the call.
     */
    String DESCRIPTOR = "com.pelrevo.app.service.IAckInterface";

    void onAck() throws RemoteException;

    /**
     * Default implementation for IAckInterface.
     */
    class Default implements IAckInterface {
        @Override
        public void onAck() {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IAckInterface {
        /**
         * Only transaction code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_onAck = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the Stub itself when obj lives in this process, so the call skips the Parcel;
         * otherwise wraps obj in a Proxy. Null in gives null out.
         */
        public static IAckInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IAckInterface) {
                return (IAckInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-range codes carry the token; system codes such as INTERFACE_TRANSACTION
            // carry none, so checking them would fail.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onAck:
                    // One-way: nothing follows the token and no reply is written.
                    onAck();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IAckInterface {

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
            public void onAck() throws RemoteException {
                // The reply is null since FLAG_ONEWAY expects none, and the parcel is recycled in
                // finally even when transact throws.
                Parcel mParcel = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_onAck, mParcel, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    mParcel.recycle();
                }
            }
        }

    }

}
