/*
 * Binder plumbing for onEvent, which carries one chunk of one of the core's events.
 * RemoteService.setEventListener wraps the app's listener: for each event it draws a random UUID
 * and, through sendChunks, calls onEvent once per chunk under that id. A receiver therefore joins
 * chunks that share an id, in arrival order, until the flagged one. Each call waits on its ack
 * before the next chunk of the same event is sent.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Delivers the core's events in chunks. The chunks of one event share its id; each comes with an
 * ack, and the last one is flagged.
 */
public interface IEventInterface extends IInterface {
    String DESCRIPTOR = "com.pelrevo.app.service.IEventInterface";

    /**
     * Each event gets a fresh UUID as its id, so equal ids mean one event. A 300 KiB event makes
     * two calls with the same id: 256 KiB, then 44 KiB flagged last.
     */
    void onEvent(String id, byte[] data, boolean isLast, IAckInterface ack) throws RemoteException;

    /**
     * Default implementation for IEventInterface.
     */
    class Default implements IEventInterface {
        @Override
        public void onEvent(String id, byte[] data, boolean isLast, IAckInterface ack) {

        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IEventInterface {
        /**
         * Only transaction code; Proxy and onTransact must use the same value.
         */
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Gives the Stub itself when obj lives in this process, otherwise a Proxy around it; null
         * gives null.
         */
        public static IEventInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IEventInterface) {
                return (IEventInterface) iin;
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
                case TRANSACTION_onEvent:
                    // Read in the order the Proxy writes: id, chunk, last flag, ack binder.
                    String id = data.readString();
                    byte[] chunk = data.createByteArray();
                    // The flag travels as an int; any non-zero value reads as true.
                    boolean isLast = 0 != data.readInt();
                    // A null ack binder gives a null ack; a remote one comes back as a Proxy.
                    onEvent(id, chunk, isLast, IAckInterface.Stub.asInterface(data.readStrongBinder()));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        public static class Proxy implements IEventInterface {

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
            public void onEvent(String id, byte[] data, boolean isLast, IAckInterface ack) throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    // The id goes first, and the Stub reads it first; moving either side alone
                    // shifts every later field.
                    mParcel.writeString(id);
                    mParcel.writeByteArray(data);
                    mParcel.writeInt(isLast ? 1 : 0);
                    mParcel.writeStrongInterface(ack);
                    // One-way, with no reply, so the sender's wait for this chunk ends only
                    // through the ack.
                    mRemote.transact(TRANSACTION_onEvent, mParcel, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    // Recycled even when transact throws, so the pooled parcel goes back in every
                    // case.
                    mParcel.recycle();
                }
            }
        }

    }

}
