package com.pelrevo.app.service;

import android.os.RemoteException;

/** Sends one chunk of an action's result to the app's callback. */
final class InvokeActionResultSender {
    private InvokeActionResultSender() {
    }

    static Object sendResult(ICallbackInterface callback, byte[] bytes, boolean isLast, IAckInterface ack) throws RemoteException {
        callback.onResult(bytes, isLast, ack);
        return null;
    }
}
