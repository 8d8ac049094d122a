// Stand-in for the ping daemon, a separate program that is not part of this code.
// It speaks the daemon's UDP protocol as the project's callers (Util, elrovex) use it, for this machine:
//   UDP 65402: 1 ping (a real reachability check, no reply when the address does not answer),
//              2 status (pings sent/received since start), 5 ARP (this machine's /proc/net/arp),
//              6 interfaces (this machine's IPv4 interfaces), 7 product key (always refused:
//              status 0 and an empty key). The net-group trailer of 1/5/6 is echoed.
//   UDP 65403: 7 SNMP / 8 NetBIOS requests forwarded to the device's port 161 / 137; each reply
//              comes back wrapped from 65403.
// Run: java stubs/PingDaemon.java   (stop with Ctrl-C)

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class PingDaemon {
    static final byte[] RESP = "daemonRespons".getBytes();
    static final byte[] FWD_REQ = "DaemonRequest".getBytes();
    static final byte[] FWD_RESP = "DaemonRespons".getBytes();
    static final AtomicInteger pingsSent = new AtomicInteger();
    static final AtomicInteger pingsRcvd = new AtomicInteger();
    static final ExecutorService pool = Executors.newFixedThreadPool(256);
    static DatagramSocket daemonSocket;
    static DatagramSocket forwardSocket;

    public static void main(String[] args) throws Exception {
        daemonSocket = bind(65402);
        forwardSocket = bind(65403);
        System.out.println("ping daemon stand-in listening on UDP 65402 and 65403");
        new Thread(PingDaemon::forwardLoop).start();
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            daemonSocket.receive(p);
            byte[] req = Arrays.copyOf(p.getData(), p.getLength());
            if (req.length < 14 || !new String(req, 0, 13).equals("daemonRequest")) continue;
            SocketAddress from = p.getSocketAddress();
            try {
                switch (req[13]) {
                    case 1: if (req.length >= 18) pool.execute(() -> ping(req, from)); break;
                    case 2: status(from); break;
                    case 5: arp(req, from); break;
                    case 6: interfaces(req, from); break;
                    case 7: productKey(from); break;
                    default: break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** All addresses; shared (SO_REUSEADDR) so that a test may hold the port on one loopback address. */
    static DatagramSocket bind(int port) throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        return s;
    }

    static byte[] header(int cmd, int len) {
        byte[] b = new byte[len];
        System.arraycopy(RESP, 0, b, 0, 13);
        b[13] = (byte) cmd;
        return b;
    }

    static void put(byte[] b, int of, int n, long v) {
        for (int i = 0; i < n; i++) b[of + i] = (byte) (v >> (8 * (n - 1 - i)));
    }

    /** The 2-byte net group at of, or nothing when the request carries none. */
    static byte[] trailer(byte[] req, int of) {
        return req.length >= of + 2 ? Arrays.copyOfRange(req, of, of + 2) : new byte[0];
    }

    static void reply(byte[] b, SocketAddress to) throws Exception {
        daemonSocket.send(new DatagramPacket(b, b.length, to));
    }

    static void ping(byte[] req, SocketAddress from) {
        try {
            InetAddress target = InetAddress.getByAddress(Arrays.copyOfRange(req, 14, 18));
            pingsSent.incrementAndGet();
            long start = System.nanoTime();
            if (!target.isReachable(1000)) return;
            pingsRcvd.incrementAndGet();
            long ms = (System.nanoTime() - start) / 1000000;
            byte[] trailer = trailer(req, 18);
            byte[] b = header(1, 22 + trailer.length);
            System.arraycopy(req, 14, b, 14, 4);
            put(b, 18, 4, ms);
            System.arraycopy(trailer, 0, b, 22, trailer.length);
            reply(b, from);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void status(SocketAddress from) throws Exception {
        byte[] b = header(2, 33);
        put(b, 25, 4, pingsSent.get());
        put(b, 29, 4, pingsRcvd.get());
        reply(b, from);
    }

    static void productKey(SocketAddress from) throws Exception {
        // status 0 = not verified; lengths 0, 0, 0 = empty key, registration and key code
        reply(header(7, 18), from);
    }

    /** Records of recSize bytes sent in as many datagrams as 1500 bytes need, trailer on each. */
    static void sendRecords(int cmd, List<byte[]> recs, int recSize, byte[] trailer, SocketAddress to) throws Exception {
        int perPkt = (1500 - 16 - trailer.length) / recSize;
        int ix = 0;
        do {
            int m = Math.min(perPkt, recs.size() - ix);
            byte[] b = header(cmd, 16 + m * recSize + trailer.length);
            put(b, 14, 2, m);
            for (int k = 0; k < m; k++) System.arraycopy(recs.get(ix + k), 0, b, 16 + k * recSize, recSize);
            System.arraycopy(trailer, 0, b, 16 + m * recSize, trailer.length);
            reply(b, to);
            ix += m;
        } while (ix < recs.size());
    }

    static void arp(byte[] req, SocketAddress from) throws Exception {
        int n = ((req[14] & 0xff) << 8) | (req[15] & 0xff);
        if (req.length < 16 + 4 * n) return;
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < n; i++)
            wanted.add(InetAddress.getByAddress(Arrays.copyOfRange(req, 16 + 4 * i, 20 + 4 * i)).getHostAddress());
        byte[] trailer = trailer(req, 16 + 4 * n);
        List<byte[]> recs = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/net/arp"))) {
            r.readLine(); // column titles
            for (String line; (line = r.readLine()) != null; ) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] f = line.trim().split("\\s+");
                if (f.length < 6 || !wanted.contains(f[0]) || Integer.decode(f[2]) == 0) continue;
                NetworkInterface ni = NetworkInterface.getByName(f[5]);
                byte[] rec = new byte[14];
                System.arraycopy(InetAddress.getByName(f[0]).getAddress(), 0, rec, 0, 4);
                String[] mac = f[3].split(":");
                for (int i = 0; i < 6; i++) rec[4 + i] = (byte) Integer.parseInt(mac[i], 16);
                put(rec, 10, 4, ni == null ? 0 : ni.getIndex());
                recs.add(rec);
            }
        }
        sendRecords(5, recs, 14, trailer, from);
    }

    static void interfaces(byte[] req, SocketAddress from) throws Exception {
        byte[] trailer = trailer(req, 16);
        List<byte[]> recs = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) continue;
            byte[] mac = ni.getHardwareAddress();
            for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                if (!(ia.getAddress() instanceof Inet4Address)) continue;
                byte[] rec = new byte[18];
                System.arraycopy(ia.getAddress().getAddress(), 0, rec, 0, 4);
                put(rec, 4, 4, 0xffffffffL << (32 - ia.getNetworkPrefixLength()));
                if (mac != null && mac.length == 6) System.arraycopy(mac, 0, rec, 8, 6);
                put(rec, 14, 4, ni.getIndex());
                recs.add(rec);
            }
        }
        sendRecords(6, recs, 18, trailer, from);
    }

    static void forwardLoop() {
        byte[] buf = new byte[65535];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                forwardSocket.receive(p);
                byte[] req = Arrays.copyOf(p.getData(), p.getLength());
                if (req.length < 18 || !Arrays.equals(Arrays.copyOf(req, 13), FWD_REQ)) continue;
                if (req[13] != 7 && req[13] != 8) continue;
                SocketAddress from = p.getSocketAddress();
                pool.execute(() -> forward(req, from));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Sends the payload to the device (161 for SNMP, 137 for NetBIOS); wraps every reply for 2 s. */
    static void forward(byte[] req, SocketAddress from) {
        try (DatagramSocket s = new DatagramSocket()) {
            InetAddress target = InetAddress.getByAddress(Arrays.copyOfRange(req, 14, 18));
            int port = req[13] == 7 ? 161 : 137;
            s.connect(target, port); // only the device's replies
            s.send(new DatagramPacket(req, 18, req.length - 18));
            s.setSoTimeout(2000);
            byte[] buf = new byte[65535];
            while (true) {
                DatagramPacket r = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(r);
                } catch (SocketTimeoutException e) {
                    return;
                }
                byte[] b = new byte[18 + r.getLength()];
                System.arraycopy(FWD_RESP, 0, b, 0, 13);
                System.arraycopy(req, 13, b, 13, 5);
                System.arraycopy(r.getData(), 0, b, 18, r.getLength());
                forwardSocket.send(new DatagramPacket(b, b.length, from));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
