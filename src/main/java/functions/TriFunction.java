package functions;

import android.os.RemoteException;

/**
 * A three-argument callback: a chunk, whether it is the last one, and the ack for it. Sending it
 * is a binder call, which may throw RemoteException.
 */
public interface TriFunction {
    Object invoke(Object obj, Object obj2, Object obj3) throws RemoteException;
}
