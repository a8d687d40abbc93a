/*
 * Adapts a three-argument function call into sending a result: the selector fixed at construction
 * picks the sender, and the stored callback goes along with the unpacked arguments.
 */
package com.pelrevo.app.service;

import functions.TriFunction;

import android.os.RemoteException;

public final class CallbackInvoker implements TriFunction {
    public final ICallbackInterface callback;
    public final int selector;

    public CallbackInvoker(ICallbackInterface iCallbackInterface, int i) {
        this.selector = i;
        this.callback = iCallbackInterface;
    }

    @Override // functions.TriFunction
    public final Object invoke(Object obj, Object obj2, Object obj3) throws RemoteException {
        // Arguments are cast by position, so a wrong type throws ClassCastException and a null
        // second argument throws NullPointerException on unboxing.
        byte[] bytes = (byte[]) obj;
        boolean booleanValue = ((Boolean) obj2).booleanValue();
        IAckInterface iAckInterface = (IAckInterface) obj3;
        // Selector 0 goes to the invoke-action sender; every other value, not just 1, goes to the
        // quick-start sender.
        switch (this.selector) {
            case 0:
                return InvokeActionResultSender.sendResult(this.callback, bytes, booleanValue, iAckInterface);
            default:
                return QuickStartResultSender.sendResult(this.callback, bytes, booleanValue, iAckInterface);
        }
    }
}
