/*
 * Defines a Binder contract through which a client drives a service. The calls cover starting and
 * stopping it, a quick start with a profile and credentials, updates to notification parameters,
 * DNS and state, callback registration, and reads of state, run time and traffic as strings. A
 * caller gets an IRemoteInterface from Stub.asInterface. Across processes that is a Proxy, which
 * packs each call's arguments into a Parcel under a transaction code and calls transact. The
 * service's Stub.onTransact unpacks them in the same order and calls the concrete method. _Parcel
 * frames nullable Parcelable arguments, and Default supplies do-nothing bodies.
 */
package com.pelrevo.app.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.pelrevo.app.service.models.NotificationParams;
import com.pelrevo.app.service.models.VpnOptions;

public interface IRemoteInterface extends IInterface {
    /**
     * The proxy writes this string as the interface token at the head of every request, and the
     * stub checks it before dispatch and returns it for INTERFACE_TRANSACTION. Both sides must
     * hold the identical string, or every call is rejected.
     */
    String DESCRIPTOR = "com.pelrevo.app.service.IRemoteInterface";

    void invokeAction(String action, ICallbackInterface callback);

    /**
     * Arguments travel in declaration order: three strings, then the two callback binders. The
     * stub reads them back in exactly that order, so adding or reordering a parameter means
     * changing proxy and stub together.
     */
    void quickStart(String profile, String username, String password, ICallbackInterface callback, IVoidInterface cb);

    void updateNotificationParams(NotificationParams notificationParams);

    /**
     * options crosses as a nullable Parcelable framed by _Parcel, and timeoutMs as a 64-bit long.
     * The proxy call returns once the service's startService returns, and resultInterface is
     * passed as a binder the service can call afterwards.
     */
    void startService(VpnOptions vpnOptions, long timeoutMs, IResultInterface resultInterface);

    /**
     * Declares RemoteException, so its proxy lets transport failures reach the caller as checked
     * exceptions. The same holds for registerStateCallback, unregisterStateCallback and
     * getRunTime, while the other proxy methods rethrow such failures unchecked.
     */
    void stopService(IResultInterface resultInterface) throws RemoteException;

    void setEventListener(IEventInterface iEventInterface);

    void registerStateCallback(IStateCallback stateCallback) throws RemoteException;

    void unregisterStateCallback(IStateCallback stateCallback) throws RemoteException;

    String getServiceState();

    void setState(String state);

    /**
     * Carried across as an int, 1 for true and 0 for false; the stub treats any non-zero value as
     * true.
     */
    void setCrashlytics(boolean enabled);

    void updateDns(String dns);

    String getAndroidVpnOptions();

    String getCurrentProfileName();

    String getRunTime() throws RemoteException;

    String getTraffic();

    String getTotalTraffic();

    void startListener();

    void stopListener();

    /**
     * Default implementation for IRemoteInterface.
     */
    class Default implements IRemoteInterface {
        @Override
        public void invokeAction(String action, ICallbackInterface callback) {

        }

        @Override
        public void quickStart(String profile, String username, String password, ICallbackInterface callback, IVoidInterface cb) {

        }

        @Override
        public void updateNotificationParams(NotificationParams params) {

        }

        @Override
        public void startService(VpnOptions options, long timeoutMs, IResultInterface timeoutCallback) {

        }

        @Override
        public void stopService(IResultInterface callback) {

        }

        @Override
        public void setEventListener(IEventInterface callback) {

        }

        @Override
        public void registerStateCallback(IStateCallback callback) {

        }

        @Override
        public void unregisterStateCallback(IStateCallback callback) {

        }

        @Override
        public String getServiceState() {
            // Each getter in Default returns null, the same value a proxy yields when the service
            // replies with a null string.
            return null;
        }

        @Override
        public void setState(String state) {

        }

        @Override
        public void setCrashlytics(boolean allow) {

        }

        @Override
        public void updateDns(String dns) {

        }

        @Override
        public String getAndroidVpnOptions() {
            return null;
        }

        @Override
        public String getCurrentProfileName() {
            return null;
        }

        @Override
        public String getRunTime() {
            return null;
        }

        @Override
        public String getTraffic() {
            return null;
        }

        @Override
        public String getTotalTraffic() {
            return null;
        }

        @Override
        public void startListener() {

        }

        @Override
        public void stopListener() {

        }

        @Override
        public IBinder asBinder() {
            // With a null binder, a Default passed as a callback argument is written as null, and
            // the receiving stub's asInterface hands the method null.
            return null;
        }
    }

    /**
     * Service side: a subclass implements the interface methods, and the constructor registers it
     * so that lookups in the same process return it directly.
     */
    abstract class Stub extends Binder implements IRemoteInterface {
        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset. FIRST_CALL_TRANSACTION is 1, so
         * invokeAction is code 1 and stopListener (offset 18) is code 19. Proxy and stub dispatch
         * on these numbers alone, so changing one offset silently routes calls to a different
         * method.
         */
        static final int TRANSACTION_invokeAction = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_quickStart = IBinder.FIRST_CALL_TRANSACTION+1;
        static final int TRANSACTION_updateNotificationParams = IBinder.FIRST_CALL_TRANSACTION+2;
        static final int TRANSACTION_startService = IBinder.FIRST_CALL_TRANSACTION+3;
        static final int TRANSACTION_stopService = IBinder.FIRST_CALL_TRANSACTION+4;
        static final int TRANSACTION_setEventListener = IBinder.FIRST_CALL_TRANSACTION+5;
        static final int TRANSACTION_registerStateCallback = IBinder.FIRST_CALL_TRANSACTION+6;
        static final int TRANSACTION_unregisterStateCallback = IBinder.FIRST_CALL_TRANSACTION+7;
        static final int TRANSACTION_getServiceState = IBinder.FIRST_CALL_TRANSACTION+8;
        static final int TRANSACTION_setState = IBinder.FIRST_CALL_TRANSACTION+9;
        static final int TRANSACTION_setCrashlytics = IBinder.FIRST_CALL_TRANSACTION+10;
        static final int TRANSACTION_updateDns = IBinder.FIRST_CALL_TRANSACTION+11;
        static final int TRANSACTION_getAndroidVpnOptions = IBinder.FIRST_CALL_TRANSACTION+12;
        static final int TRANSACTION_getCurrentProfileName = IBinder.FIRST_CALL_TRANSACTION+13;
        static final int TRANSACTION_getRunTime = IBinder.FIRST_CALL_TRANSACTION+14;
        static final int TRANSACTION_getTraffic = IBinder.FIRST_CALL_TRANSACTION+15;
        static final int TRANSACTION_getTotalTraffic = IBinder.FIRST_CALL_TRANSACTION+16;
        static final int TRANSACTION_startListener = IBinder.FIRST_CALL_TRANSACTION+17;
        static final int TRANSACTION_stopListener = IBinder.FIRST_CALL_TRANSACTION+18;

        public Stub() {
            // attachInterface records this object under DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface find it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Turns a binder received from a connection or a parcel into a callable interface; a null
         * binder yields null.
         */
        public static IRemoteInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // When the binder lives in this process, queryLocalInterface returns the registered
            // stub, so calls run as plain method calls with no parceling. The instanceof check
            // rejects any other object registered under the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IRemoteInterface) {
                return (IRemoteInterface) iin;
            }
            // Otherwise the binder is remote and calls are marshalled through a Proxy; a fresh
            // wrapper is built on every asInterface call.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application call codes carry the interface token. enforceInterface checks the
            // token the proxy wrote first and throws SecurityException on a mismatch before any
            // argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it is answered with the
            // descriptor without a token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_invokeAction:
                    // Java evaluates arguments left to right, which keeps the string read ahead of
                    // the binder read, as the proxy wrote them.
                    invokeAction(data.readString(), ICallbackInterface.Stub.asInterface(data.readStrongBinder()));
                    // writeNoException puts the success header that the proxy's readException
                    // consumes. If the implementation throws, control leaves onTransact before
                    // this line.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_quickStart:
                    // Each binder is wrapped by its own interface's asInterface, so a null
                    // callback from the client arrives here as null.
                    quickStart(data.readString(), data.readString(), data.readString(), ICallbackInterface.Stub.asInterface(data.readStrongBinder()), IVoidInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateNotificationParams:
                    // readTyped first reads the presence int; a 0 gives null without touching the
                    // CREATOR, so updateNotificationParams may receive null.
                    NotificationParams params = _Parcel.readTyped(data, NotificationParams.CREATOR);
                    updateNotificationParams(params);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_startService:
                    // Order mirrors the proxy: framed options, then the long timeout, then the
                    // result binder. Reading the long first would misalign every later field.
                    VpnOptions options = _Parcel.readTyped(data, VpnOptions.CREATOR);
                    long timeoutMs = data.readLong();
                    IResultInterface resultInterface = IResultInterface.Stub.asInterface(data.readStrongBinder());
                    startService(options, timeoutMs, resultInterface);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopService:
                    // All cases share one switch scope, where resultInterface is already declared,
                    // hence the separate name.
                    IResultInterface resultInterface2 = IResultInterface.Stub.asInterface(data.readStrongBinder());
                    stopService(resultInterface2);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setEventListener:
                    setEventListener(IEventInterface.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_registerStateCallback:
                    registerStateCallback(IStateCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_unregisterStateCallback:
                    unregisterStateCallback(IStateCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getServiceState:
                    // For getters the implementation runs before writeNoException, so its result
                    // follows the header. The proxy reads header then string in the same order,
                    // and a null return comes back as null.
                    String state = getServiceState();
                    reply.writeNoException();
                    reply.writeString(state);
                    return true;
                case TRANSACTION_setState:
                    setState(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setCrashlytics:
                    // Any non-zero int decodes to true, matching the proxy's 1/0 encoding.
                    setCrashlytics(0 != data.readInt());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateDns:
                    updateDns(data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAndroidVpnOptions:
                    // options is already declared in the startService case of this same switch
                    // scope, hence options2.
                    String options2 = getAndroidVpnOptions();
                    reply.writeNoException();
                    reply.writeString(options2);
                    return true;
                case TRANSACTION_getCurrentProfileName:
                    String name = getCurrentProfileName();
                    reply.writeNoException();
                    reply.writeString(name);
                    return true;
                case TRANSACTION_getRunTime:
                    String runTime = getRunTime();
                    reply.writeNoException();
                    reply.writeString(runTime);
                    return true;
                case TRANSACTION_getTraffic:
                    String traffic = getTraffic();
                    reply.writeNoException();
                    reply.writeString(traffic);
                    return true;
                case TRANSACTION_getTotalTraffic:
                    String total = getTotalTraffic();
                    reply.writeNoException();
                    reply.writeString(total);
                    return true;
                case TRANSACTION_startListener:
                    startListener();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopListener:
                    stopListener();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling, which serves system
                    // codes such as dump and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public android.os.IBinder asBinder() {
            // The stub object is itself the binder handed to clients.
            return this;
        }

        /**
         * Client side of a remote service: each method packs its arguments after the interface
         * token, sends a blocking transaction and unpacks the reply.
         */
        public static class Proxy implements IRemoteInterface {

            /**
             * Binder of the remote stub, set once in the constructor; asBinder hands it back so
             * the proxy can be parcelled on unchanged.
             */
            private IBinder mRemote;

            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            /**
             * Matches the string the stub returns for INTERFACE_TRANSACTION.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void invokeAction(String s, ICallbackInterface callback) {
                // The outer try catches everything, including RemoteException from transact or
                // readException. It rethrows through sneakyThrow because invokeAction declares no
                // checked exceptions.
                try {
                    // Parcels come from a shared pool and must be recycled; the finally block
                    // returns both even when transact or readException throws.
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        // The token goes first because the stub's enforceInterface reads it before
                        // any argument.
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mParcel.writeString(s);
                        // writeStrongInterface writes the callback's binder, or null when callback
                        // is null, and the stub turns it back into an interface with asInterface.
                        mParcel.writeStrongInterface(callback);
                        // Flag 0 makes this a two-way call: the thread blocks until the stub's
                        // onTransact has run and filled mReply.
                        mRemote.transact(TRANSACTION_invokeAction, mParcel, mReply, 0);
                        // readException consumes the reply header and rethrows any exception the
                        // remote side reported; a success header returns normally.
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void quickStart(String profile, String username, String password, ICallbackInterface callback, IVoidInterface cb) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        // These three strings must stay in the positions the stub's three
                        // readString calls expect.
                        mParcel.writeString(profile);
                        mParcel.writeString(username);
                        mParcel.writeString(password);
                        mParcel.writeStrongInterface(callback);
                        mParcel.writeStrongInterface(cb);
                        mRemote.transact(TRANSACTION_quickStart, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void updateNotificationParams(NotificationParams params) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        // writeTyped writes 1 followed by the object's fields, or only 0 for null.
                        // For non-null params the stub reads the 1 and rebuilds the object through
                        // NotificationParams.CREATOR.
                        _Parcel.writeTyped(mParcel, params);
                        mRemote.transact(TRANSACTION_updateNotificationParams, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void startService(VpnOptions options, long timeoutMs, IResultInterface timeoutCallback) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        _Parcel.writeTyped(mParcel, options);
                        // The long sits after the framed options and before the callback binder,
                        // the order the stub reads.
                        mParcel.writeLong(timeoutMs);
                        mParcel.writeStrongInterface(timeoutCallback);
                        mRemote.transact(TRANSACTION_startService, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void stopService(IResultInterface callback) throws RemoteException {
                // No catch wrapper here: stopService declares RemoteException, so transport
                // failures reach the caller as checked exceptions.
                Parcel mParcel = Parcel.obtain();
                Parcel mReply = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mParcel.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_stopService, mParcel, mReply, 0);
                    mReply.readException();
                } finally {
                    mParcel.recycle();
                    mReply.recycle();
                }
            }

            @Override
            public void setEventListener(IEventInterface callback) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mParcel.writeStrongInterface(callback);
                        mRemote.transact(TRANSACTION_setEventListener, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void registerStateCallback(IStateCallback callback) throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                Parcel mReply = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mParcel.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_registerStateCallback, mParcel, mReply, 0);
                    mReply.readException();
                } finally {
                    mParcel.recycle();
                    mReply.recycle();
                }
            }

            @Override
            public void unregisterStateCallback(IStateCallback callback) throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                Parcel mReply = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mParcel.writeStrongInterface(callback);
                    mRemote.transact(TRANSACTION_unregisterStateCallback, mParcel, mReply, 0);
                    mReply.readException();
                } finally {
                    mParcel.recycle();
                    mReply.recycle();
                }
            }

            @Override
            public String getServiceState() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getServiceState, mParcel, mReply, 0);
                        mReply.readException();
                        // The string is read inside the inner try, so mReply is still live. The
                        // finally recycles it only after readString has returned.
                        return mReply.readString();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void setState(String state) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mParcel.writeString(state);
                        mRemote.transact(TRANSACTION_setState, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void setCrashlytics(boolean allow) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        // true is sent as 1 and false as 0.
                        mParcel.writeInt(allow ? 1 : 0);
                        mRemote.transact(TRANSACTION_setCrashlytics, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void updateDns(String dns) {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mParcel.writeString(dns);
                        mRemote.transact(TRANSACTION_updateDns, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getAndroidVpnOptions() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getAndroidVpnOptions, mParcel, mReply, 0);
                        mReply.readException();
                        return mReply.readString();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getCurrentProfileName() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getCurrentProfileName, mParcel, mReply, 0);
                        mReply.readException();
                        return mReply.readString();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getRunTime() throws RemoteException {
                Parcel mParcel = Parcel.obtain();
                Parcel mReply = Parcel.obtain();
                try {
                    mParcel.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getRunTime, mParcel, mReply, 0);
                    mReply.readException();
                    return mReply.readString();
                } finally {
                    mParcel.recycle();
                    mReply.recycle();
                }
            }

            @Override
            public String getTraffic() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getTraffic, mParcel, mReply, 0);
                        mReply.readException();
                        return mReply.readString();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public String getTotalTraffic() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_getTotalTraffic, mParcel, mReply, 0);
                        mReply.readException();
                        return mReply.readString();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void startListener() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_startListener, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            @Override
            public void stopListener() {
                try {
                    Parcel mParcel = Parcel.obtain();
                    Parcel mReply = Parcel.obtain();
                    try {
                        mParcel.writeInterfaceToken(DESCRIPTOR);
                        mRemote.transact(TRANSACTION_stopListener, mParcel, mReply, 0);
                        mReply.readException();
                    } finally {
                        mParcel.recycle();
                        mReply.recycle();
                    }
                } catch (Throwable e) {
                    throw sneakyThrow(e);
                }
            }

            // Rethrows checked exceptions (such as RemoteException) from methods that do not declare them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // Type erasure makes this cast a no-op, so the original throwable propagates
                // unchanged. The RuntimeException return type lets callers write throw
                // sneakyThrow(e), which the compiler treats as ending the path.
                throw (T) thrown;
            }
        }

    }

    /**
     * Helpers for nullable Parcelable arguments: a leading int tells the reader whether an object
     * follows.
     */
    class _Parcel {
        static private <T> T readTypedObject(
                android.os.Parcel parcel,
                android.os.Parcelable.Creator<T> c) {
            // A 0 marks null and the CREATOR is skipped. Any other value, such as the 1 written by
            // writeTypedObject, means the object's fields follow.
            if (0 != parcel.readInt()) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        static private <T extends Parcelable> void writeTypedObject(
                android.os.Parcel parcel, T value, int parcelableFlags) {
            // A null value writes only the 0 marker, one int, and the reader never calls
            // createFromParcel.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }

        static public <T> T readTyped(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            return readTypedObject(parcel, c);
        }

        static public void writeTyped(android.os.Parcel parcel, android.os.Parcelable value) {
            // Passes 0 as the flags, so writeToParcel gets no special write flags.
            writeTypedObject(parcel, value, 0);
        }
    }

}
