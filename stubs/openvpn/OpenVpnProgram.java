/*
 * STAND-IN for the OpenVPN program libovpnexec.so, which OmenOpenVpnService runs with "--config stdin"
 * (libovpnexec.so beside this file runs it with java). Written from the service's own lines: it reads the
 * config from stdin, connects to the Unix socket of its "management PATH unix" line (management-client) and
 * plays the management protocol as readManagementStream reads it: a hold, states while it sets up, a NEED-OK
 * for the address (ifconfig ADDRESS NETMASK), each route (route NETWORK NETMASK) and each DNS server
 * (dhcp-option DNS ADDRESS), then OPENTUN; CONNECTED once that is answered; byte counts on request; EXITING
 * on "signal SIGINT" or when the socket closes. It reaches no server and carries no traffic (the tunnel's
 * descriptor cannot reach it here): its byte counters grow by a steady trickle each way.
 */
package openvpn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class OpenVpnProgram {
    private static SocketChannel management;
    private static long bytesIn;
    private static long bytesOut;

    public static void main(String[] args) throws Exception {
        String path = null;
        boolean hold = false;
        // Each NEED-OK still to ask, as {token, message}: the address, the routes, the DNS servers, then OPENTUN.
        List<String[]> address = new ArrayList<>();
        List<String[]> routes = new ArrayList<>();
        List<String[]> dns = new ArrayList<>();
        BufferedReader config = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = config.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "management" -> path = words[1];
                case "management-hold" -> hold = true;
                case "ifconfig" -> address.add(new String[] {"IFCONFIG", words[1] + " " + words[2] + " 1500 subnet"});
                case "route" -> routes.add(new String[] {"ROUTE", words[1] + " " + words[2]});
                case "dhcp-option" -> {
                    if (words[1].equals("DNS")) {
                        dns.add(new String[] {"DNSSERVER", words[2]});
                    }
                }
                default -> { }
            }
        }
        Deque<String[]> needs = new ArrayDeque<>(address);
        needs.addAll(routes);
        needs.addAll(dns);
        needs.add(new String[] {"OPENTUN", "tun"});

        management = SocketChannel.open(UnixDomainSocketAddress.of(path));
        System.out.println("management client connected to " + path);
        if (hold) {
            send(">HOLD:Waiting for hold release:0");
        } else {
            setUp(needs);
        }
        BufferedReader commands = new BufferedReader(
            new InputStreamReader(Channels.newInputStream(management), StandardCharsets.UTF_8));
        String reason = "socket closed";
        try {
            for (String line; (line = commands.readLine()) != null; ) {
                System.out.println("command: " + line);
                if (line.equals("hold release")) {
                    setUp(needs);
                } else if (line.startsWith("bytecount ")) {
                    count(Integer.parseInt(line.substring(10).trim()));
                } else if (line.equals("signal SIGINT")) {
                    reason = "SIGINT";
                    break;
                } else if (line.startsWith("needok '") && !needs.isEmpty()) {
                    // The token runs to the next quote or the end of the line.
                    String token = line.substring(8).split("'", 2)[0];
                    if (token.equals(needs.peek()[0])) {
                        needs.poll();
                        if (needs.isEmpty()) {
                            state("ADD_ROUTES", "");
                            state("CONNECTED", "SUCCESS");
                        } else {
                            need(needs.peek());
                        }
                    }
                }
            }
        } catch (IOException closed) {
            // The service closed the socket.
        }
        try {
            state("EXITING", reason);
        } catch (IOException closed) {
            // Nobody is listening any more.
        }
        System.out.println("exiting: " + reason);
        System.exit(0);
    }

    private static void setUp(Deque<String[]> needs) throws IOException {
        for (String state : new String[] {"WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP"}) {
            state(state, "");
        }
        need(needs.peek());
    }

    private static void need(String[] need) throws IOException {
        send(">NEED-OK:Need '" + need[0] + "' confirmation MSG:" + need[1]);
    }

    private static void state(String name, String detail) throws IOException {
        send(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + detail);
    }

    /** Reports the byte counts every so many seconds. */
    private static void count(int seconds) {
        Thread counter = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(seconds * 1000L);
                    bytesIn += 4096L * seconds;
                    bytesOut += 1024L * seconds;
                    send(">BYTECOUNT:" + bytesIn + "," + bytesOut);
                }
            } catch (IOException | InterruptedException ended) {
                // The socket closed.
            }
        });
        counter.setDaemon(true);
        counter.start();
    }

    private static synchronized void send(String line) throws IOException {
        System.out.println(line);
        ByteBuffer bytes = ByteBuffer.wrap((line + "\n").getBytes(StandardCharsets.UTF_8));
        while (bytes.hasRemaining()) {
            management.write(bytes);
        }
    }
}
