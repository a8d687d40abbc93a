/*
 * Defines a Binder interface whose only call, invoke, carries no data and is sent one-way. Stub
 * receives it and calls the subclass's invoke, Proxy sends it to a remote binder, and Default does
 * nothing. Stub.asInterface returns the local object when there is one and a Proxy otherwise.
 */
package com.pelrevo.app.service;

import android.os.IBinder;
import android.os.IInterface;

public interface IVoidInterface extends IInterface
{
  public void invoke() throws android.os.RemoteException;
  public static class Default implements IVoidInterface  {
    @Override public void invoke() { }
    @Override public android.os.IBinder asBinder() { return null; }
  }
  public static abstract class Stub extends android.os.Binder implements IVoidInterface {
    /** Construct the stub at attach it to the interface. */
    public Stub() {
      // Registering under DESCRIPTOR is what lets asInterface hand this object straight to callers
      // in the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.pelrevo.app.service.IVoidInterface interface,
     * generating a proxy if needed.
     */
    public static IVoidInterface asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IVoidInterface))) {
        return ((IVoidInterface) iin);
      }
      return new Proxy(obj);
    }
    @Override public android.os.IBinder asBinder() {
      return this;
    }
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
      java.lang.String descriptor = DESCRIPTOR;
      // The token check covers only application call codes, since system codes like
      // INTERFACE_TRANSACTION carry no token.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      if (code == INTERFACE_TRANSACTION) {
        reply.writeString(descriptor);
        return true;
      }
      switch (code)
      {
        case TRANSACTION_invoke:
        {
          // The Parcel holds only the token, so nothing is read before the call and nothing is
          // written to reply.
          this.invoke();
          break;
        }
        default:
        {
          return super.onTransact(code, data, reply, flags);
        }
      }
      return true;
    }
    public static class Proxy implements IVoidInterface
    {
      private android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder() {
        return mRemote;
      }
      public String getInterfaceDescriptor() {
        return DESCRIPTOR;
      }
      @Override public void invoke() throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        try {
          // The token is the whole payload; it lets the receiving Stub's enforceInterface confirm
          // that the call targets this interface.
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_invoke, _data, null, FLAG_ONEWAY);
        }
        finally {
          _data.recycle();
        }
      }
    }
    /**
     * Proxy and Stub must share this code; it is the first application transaction number.
     */
    static final int TRANSACTION_invoke = (IBinder.FIRST_CALL_TRANSACTION + 0);
  }
  public static final java.lang.String DESCRIPTOR = "com.pelrevo.app.service.IVoidInterface";
}
