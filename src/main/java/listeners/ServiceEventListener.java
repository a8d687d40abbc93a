/*
 * Declares hooks to attach to a VPN service, detach from it, start and stop.
 */
package listeners;

import com.pelrevo.app.service.FlVpnService;

public interface ServiceEventListener {

    void attachTo(FlVpnService vpnService);

    void detachFrom(FlVpnService vpnService);

    void start();

    void stop();
}
