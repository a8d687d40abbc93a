/*
 * STAND-IN for the TUN device, which this host lacks: a Robolectric shadow of VpnService.Builder,
 * registered by the start (and by a test that needs a tunnel). Its establish() gives one end of a
 * pipe while the consent is held (VpnService.prepare gives null) and null otherwise, as Android
 * does, and keeps what each tunnel was given.
 */
package host;

import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** A tunnel made: its addresses, routes, DNS servers and MTU (-1 when none was set). */
    public static final class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dns = new ArrayList<>();
        public int mtu;

        @Override
        public String toString() {
            return String.join(" ", addresses) + " routes " + String.join(" ", routes) + " dns " + String.join(" ", dns);
        }
    }

    /** Each tunnel made, oldest first; the start prints and takes them. */
    public static final Queue<Tunnel> made = new ConcurrentLinkedQueue<>();
    /** The pipes' other ends, held open while the run lasts. */
    private static final List<ParcelFileDescriptor> peers = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    // Android parses these as numeric addresses with a method of its own that the JDK lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    private static InetAddress numeric(String address) {
        if (!address.matches("[0-9a-fA-F.:]*[.:][0-9a-fA-F.:]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare((VpnService) field("this$0")) != null) {
            return null;
        }
        Tunnel tunnel = new Tunnel();
        for (Object address : (List<?>) field("mAddresses")) {
            tunnel.addresses.add(address.toString());
        }
        for (Object route : (List<?>) field("mRoutes")) {
            tunnel.routes.add(((RouteInfo) route).getDestination().toString());
        }
        VpnConfig config = (VpnConfig) field("mConfig");
        if (config.dnsServers != null) tunnel.dns.addAll(config.dnsServers);
        tunnel.mtu = config.mtu;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        synchronized (peers) {
            peers.add(pipe[1]);
        }
        made.add(tunnel);
        return pipe[0];
    }

    private Object field(String name) {
        try {
            Field field = VpnService.Builder.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(realBuilder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
