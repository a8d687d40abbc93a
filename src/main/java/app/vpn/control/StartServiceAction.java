/*
 * Defers IRemoteInterface.startService until a result callback exists: the remote, options and
 * timeout are fixed at construction, and invoke supplies the callback as the last argument, then
 * returns Unit.
 */
package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;
import com.pelrevo.app.service.IResultInterface;
import com.pelrevo.app.service.models.VpnOptions;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Captures remote, options and timeout, and calls startService once the result callback is
 * supplied.
 */
public final class StartServiceAction implements Function1 {
    public final IRemoteInterface remote;
    public final VpnOptions options;
    public final long timeoutMs;

    public StartServiceAction(IRemoteInterface iRemoteInterface, VpnOptions vpnOptions, long timeoutMs) {
        this.remote = iRemoteInterface;
        this.options = vpnOptions;
        this.timeoutMs = timeoutMs;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        // The argument must be an IResultInterface; anything else fails the cast with
        // ClassCastException before startService is called.
        this.remote.startService(this.options, this.timeoutMs, (IResultInterface) obj);
        return Unit.INSTANCE;
    }
}
