package listeners;

import backend.VpnBackend;

/**
 * Implementations are attached to and detached from a backend separately from start and stop.
 */
public interface ServiceEventListener {

    void attachTo(VpnBackend vpnService);

    void detachFrom(VpnBackend vpnService);

    void start();

    void stop();
}
