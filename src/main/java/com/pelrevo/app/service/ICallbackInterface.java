/*
 * Binder plumbing for onResult, which carries one chunk of a result. Proxy flattens the chunk, the
 * last flag and the ack into a Parcel, and Stub reads them back, turning the ack binder into an
 * IAckInterface through asInterface. In RemoteService.sendChunks the sending thread waits on a
 * latch after each onResult, and the chunk's ack counts that latch down.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Delivers a result in chunks. Each chunk comes with an ack the receiver calls once it has taken
 * the chunk; the last chunk is flagged.
 */
public interface ICallbackInterface extends IInterface {
    String DESCRIPTOR = "com.pelrevo.app.service.ICallbackInterface";

    /**
     * data may be empty: an empty result goes out as one zero-length chunk flagged last. A 600 KiB
     * result arrives as 256, 256 and 88 KiB, and only the third is flagged.
     */
    void onResult(byte[] data, boolean isLast, IAckInterface ack) throws RemoteException;

    /**
     * Default implementation for ICallbackInterface.
     */
    class Default implements ICallbackInterface {
        @Override
        public void onResult(byte[] data, boolean isLast, IAckInterface ack) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements ICallbackInterface {
        /**
         * Only transaction code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the Stub itself when obj lives in this process, so no Parcel is built; otherwise
         * wraps obj in a Proxy. Null gives null.
         */
        public static ICallbackInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ICallbackInterface) {
                return (ICallbackInterface) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user-range codes carry the token, so system codes such as INTERFACE_TRANSACTION
            // skip the check.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onResult:
                    // Read in the order the Proxy writes: the chunk, the last flag, the ack binder.
                    byte[] chunk = data.createByteArray();
                    // The flag travels as an int, 1 for true; any non-zero value reads as true.
                    boolean isLast = 0 != data.readInt();
                    // A null ack binder gives a null ack. An ack from another process comes back
                    // as a Proxy, so the receiver's onAck crosses back one-way.
                    onResult(chunk, isLast, IAckInterface.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static class Proxy implements ICallbackInterface {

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
            public void onResult(byte[] data, boolean isLast, IAckInterface ack) throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    // writeByteArray also records the length, which createByteArray on the Stub
                    // side reads first.
                    mParcel.writeByteArray(data);
                    mParcel.writeInt(isLast ? 1 : 0);
                    // Only the ack's binder crosses, and the receiver rebuilds it with
                    // IAckInterface.Stub.asInterface.
                    mParcel.writeStrongInterface(ack);
                    // One-way: the sender learns that the chunk was taken from the ack alone.
                    mRemote.transact(TRANSACTION_onResult, mParcel, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    mParcel.recycle();
                }
            }
        }

    }

}
