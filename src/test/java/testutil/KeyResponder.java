package testutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Answers product-key requests on 127.0.0.87:65402 (set as ping.daemon while open), first with a
 * datagram that is not a daemon reply and then with the given refusal (none when null); keeps the
 * requests it got. Like the ping daemon stand-in, it never verifies a key.
 */
public class KeyResponder implements AutoCloseable {
    public static final String IP = "127.0.0.87";
    public final List<byte[]> requests = new ArrayList<>();
    final DatagramSocket socket;

    /** A refusal: signature, command 7, status 0 (not verified), the three lengths and the three strings. */
    public static byte[] refusal(String productKey, String regnCode, String keyCode) {
        String s = "daemonRespons\7\0" + (char) productKey.length() + (char) regnCode.length()
            + (char) keyCode.length() + productKey + regnCode + keyCode;
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public KeyResponder(byte[] reply) throws Exception {
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true); // beside a ping daemon stand-in on all addresses
        socket.bind(new InetSocketAddress(IP, 65402));
        System.setProperty("ping.daemon", IP);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    socket.receive(p);
                    synchronized (requests) {
                        requests.add(java.util.Arrays.copyOf(p.getData(), p.getLength()));
                    }
                    socket.send(new DatagramPacket(new byte[20], 20, p.getSocketAddress()));
                    if (reply != null) socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        socket.close();
        System.clearProperty("ping.daemon");
    }
}
