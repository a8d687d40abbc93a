package app.vpn.control;

import com.pelrevo.app.service.IRemoteInterface;
import com.pelrevo.app.service.IResultInterface;
import com.pelrevo.app.service.models.VpnOptions;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;

/**
 * Captures remote, options and duration, and calls startService once the result callback is
 * supplied.
 */
public final class StartServiceAction implements Function1 {
    public final IRemoteInterface remote;
    public final VpnOptions options;
    public final long duration;

    public StartServiceAction(IRemoteInterface iRemoteInterface, VpnOptions vpnOptions, long duration) {
        this.remote = iRemoteInterface;
        this.options = vpnOptions;
        this.duration = duration;
    }

    @Override // E4.Function1
    public final Object invoke(Object obj) {
        // The argument must be an IResultInterface, or the cast throws ClassCastException.
        IResultInterface iResultInterface = (IResultInterface) obj;
        this.remote.startService(this.options, this.duration, iResultInterface);
        return Unit.INSTANCE;
    }
}
