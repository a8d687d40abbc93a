/*
 * Defines a Binder interface whose one call delivers a state string across processes without
 * waiting for a reply. Stub is the receiving side, which unpacks transactions and calls the
 * subclass's onStateChanged. Proxy is the sending side, which packs the string into a Parcel for
 * the remote binder. Stub.asInterface picks between them, and Default does nothing.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IStateCallback extends IInterface {

    /**
     * Both ends must use the same string, or enforceInterface rejects the incoming call.
     */
    String DESCRIPTOR = "com.pelrevo.app.service.IStateCallback";

    void onStateChanged(String state) throws RemoteException;

    // =========================================================================
    // Default — sınıf düzeyinde nested class.
    // Hiçbir şey yapmayan varsayılan uygulama.
    // =========================================================================
    class Default implements IStateCallback {
        @Override
        public void onStateChanged(String state) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IStateCallback {

        /**
         * Stub'ı bu arabirime bağlar.
         */
        public Stub() {
            // Registering the descriptor lets queryLocalInterface find this object, which is how
            // asInterface skips the proxy within one process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Verilen bir IBinder'ın bu arabirimi uygulayıp uygulamadığını kontrol eder,
         * yoksa IPC taşıma katmanında bir köprü döndürür.
         */
        public static IStateCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder in this process returns the Stub itself, so calls stay direct; a remote
            // binder yields null here and gets wrapped in a Proxy.
            IInterface iface = binder.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IStateCallback) {
                return (IStateCallback) iface;
            }
            return new Proxy(binder);
        }

        // transaction kodu = FIRST_CALL_TRANSACTION + 0
        static final int TRANSACTION_onStateChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            String descriptor = DESCRIPTOR;
            // Only application call codes carry the interface token; system codes such as
            // INTERFACE_TRANSACTION arrive without one, so the check is limited to that range.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onStateChanged: {
                    // Nothing is written to reply, matching the proxy's one-way send.
                    String _arg0 = data.readString();
                    this.onStateChanged(_arg0);
                    break;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // =====================================================================
        // Proxy — nested class (static)
        // =====================================================================
        public static class Proxy implements IStateCallback {

            private IBinder mRemote;

            public Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onStateChanged(String state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // The token must be written before the string, in the same order that
                    // onTransact checks and reads them.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(state);
                    // FLAG_ONEWAY makes transact return without waiting, so no reply Parcel is
                    // passed and errors thrown by the receiver are not reported back.
                    mRemote.transact(TRANSACTION_onStateChanged, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even if transact throws.
                    _data.recycle();
                }
            }
        }
    }
}
