/*
 * Swaps every DatagramSocket in the JVM for a process-local one; install, setGateways, off and
 * timeoutAfter only set system properties, which each Socket's send and receive read at call time,
 * so a change counts from the next send or receive.
 */
package com.bravavex.intelligentpow.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.DatagramSocketImplFactory;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.util.LinkedList;

/**
 * Stand-in for the smart gateway on the phone's LAN that answers UI/AddDevice's search. AddDevice
 * binds UDP port 12345 itself and sends "Hello" to a multicast address, so no second socket on
 * this machine could answer it. Instead this DatagramSocketImplFactory, installed once per JVM,
 * gives every DatagramSocket an in-process socket: a "Hello" it sends is answered by each gateway
 * that is on (its 12-character MAC, as AddDevice reads the first 12 characters of the reply),
 * delivered to the socket's next receive; with nothing to deliver, receive times out after the
 * socket's timeout. No packet leaves the process.
 *
 * The gateways are kept in a system property, so the factory installed by one Robolectric sandbox
 * sees what a test in another one sets.
 */
public class LanGateway implements DatagramSocketImplFactory {

    private static final String GATEWAYS = "intelligentpow.standin.gateways";
    private static final String INSTALLED = "intelligentpow.standin.gateway.factory";
    private static final String WAIT = "intelligentpow.standin.gateway.wait";
    /** where the answers seem to come from */
    private static final byte[] GATEWAY_IP = {(byte) 192, (byte) 168, 1, 88};
    private static final int GATEWAY_PORT = 12345;

    /** Installs the factory (once per JVM) and turns on one gateway per MAC given. */
    public static synchronized void install(String... macs) {
        if (System.getProperty(INSTALLED) == null) {
            try {
                DatagramSocket.setDatagramSocketImplFactory(new LanGateway());
            } catch (IOException e) {
                throw new IllegalStateException("another DatagramSocketImplFactory is installed", e);
            }
            System.setProperty(INSTALLED, "yes");
        }
        System.clearProperty(WAIT);
        setGateways(macs);
    }

    /** The gateways that answer from now on; none: the search finds no gateway. */
    public static void setGateways(String... macs) {
        StringBuilder sb = new StringBuilder();
        for (String mac : macs) {
            sb.append(sb.length() == 0 ? "" : ",").append(mac);
        }
        System.setProperty(GATEWAYS, sb.toString());
    }

    /** Turns every gateway off, so a search times out. */
    public static void off() {
        setGateways();
    }

    /**
     * A test's shortcut: from now on a receive with nothing to deliver times out after at most ms
     * of real time instead of the socket's whole timeout (nothing could arrive meanwhile; the app's
     * timeout stays as it is). install() goes back to the socket's own timeout.
     */
    public static void timeoutAfter(long ms) {
        System.setProperty(WAIT, String.valueOf(Math.max(1, ms)));
    }

    @Override
    public DatagramSocketImpl createDatagramSocketImpl() {
        return new Socket();
    }

    /** One socket of the process: answers queue here until receive takes them. */
    private static class Socket extends DatagramSocketImpl {
        private final LinkedList<byte[]> answers = new LinkedList<byte[]>();
        private int timeout;
        private boolean closed;

        @Override
        protected void create() {
        }

        @Override
        protected void bind(int lport, InetAddress laddr) {
            // Port 0 gets a random port from 40000 to 59999 with no check that it is free, unlike
            // the JDK's socket, where the operating system picks a free port.
            localPort = lport == 0 ? 40000 + (int) (Math.random() * 20000) : lport;
        }

        @Override
        protected synchronized void send(DatagramPacket p) throws IOException {
            if (closed) {
                throw new SocketException("Socket is closed");
            }
            String msg = new String(p.getData(), p.getOffset(), p.getLength(), "US-ASCII");
            String gateways = System.getProperty(GATEWAYS, "");
            if (msg.equals("Hello") && !gateways.isEmpty()) {
                for (String mac : gateways.split(",")) {
                    answers.add(mac.getBytes("US-ASCII"));
                }
                notifyAll();
            }
        }

        @Override
        protected synchronized void receive(DatagramPacket p) throws IOException {
            // answers only come from this socket's own send, so one wait (ended early by close)
            // is the whole timeout; no clock is read (Robolectric may fake the app's clocks)
            if (answers.isEmpty() && !closed) {
                try {
                    long limit = Long.getLong(WAIT, 0);
                    wait(limit > 0 && (timeout == 0 || limit < timeout) ? limit : timeout);
                } catch (InterruptedException e) {
                    throw new SocketException("interrupted");
                }
            }
            if (closed) {
                throw new SocketException("Socket closed");
            }
            if (answers.isEmpty()) {
                throw new SocketTimeoutException("Receive timed out");
            }
            byte[] answer = answers.removeFirst();
            int n = Math.min(answer.length, p.getData().length - p.getOffset());
            System.arraycopy(answer, 0, p.getData(), p.getOffset(), n);
            p.setLength(n);
            p.setAddress(InetAddress.getByAddress(GATEWAY_IP));
            p.setPort(GATEWAY_PORT);
        }

        @Override
        protected synchronized void close() {
            closed = true;
            notifyAll();
        }

        @Override
        protected int peek(InetAddress i) throws IOException {
            // Peeking throws here, unlike the JDK's socket, which reports the sender of the next
            // packet without taking it.
            throw new SocketException("peek not supported");
        }

        @Override
        protected int peekData(DatagramPacket p) throws IOException {
            throw new SocketException("peek not supported");
        }

        @Override
        public void setOption(int optID, Object value) {
            if (optID == SocketOptions.SO_TIMEOUT) {
                timeout = (Integer) value;
            }
        }

        @Override
        public Object getOption(int optID) {
            switch (optID) {
                case SocketOptions.SO_TIMEOUT:
                    return timeout;
                case SocketOptions.SO_RCVBUF:
                case SocketOptions.SO_SNDBUF:
                    return 65536;
                case SocketOptions.SO_REUSEADDR:
                case SocketOptions.SO_BROADCAST:
                    return Boolean.TRUE;
                case SocketOptions.IP_TOS:
                    return 0;
                default:
                    return null;
            }
        }

        /**
         * The TTL is ignored and always reads back as 1, unlike the JDK's socket, which stores and
         * applies it.
         */
        @Override
        @Deprecated
        protected void setTTL(byte ttl) {
        }

        @Override
        @Deprecated
        protected byte getTTL() {
            return 1;
        }

        @Override
        protected void setTimeToLive(int ttl) {
        }

        @Override
        protected int getTimeToLive() {
            return 1;
        }

        /**
         * Joining or leaving a group does nothing here, unlike the JDK's socket, which subscribes
         * to the multicast group.
         */
        @Override
        protected void join(InetAddress inetaddr) {
        }

        @Override
        protected void leave(InetAddress inetaddr) {
        }

        @Override
        protected void joinGroup(SocketAddress mcastaddr, NetworkInterface netIf) {
        }

        @Override
        protected void leaveGroup(SocketAddress mcastaddr, NetworkInterface netIf) {
        }
    }
}
