package com.pelrevo.app.service;

import android.os.RemoteException;

/** Sends one chunk of a quick start's result to the app's callback. */
final class QuickStartResultSender {
    private QuickStartResultSender() {
    }

    static Object sendResult(ICallbackInterface callback, byte[] bytes, boolean isLast, IAckInterface ack) throws RemoteException {
        callback.onResult(bytes, isLast, ack);
        return null;
    }
}
