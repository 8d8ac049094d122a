/*
 * Tests the dataserver's Modbus TCP handling in three ways: requests decoded and answered in place
 * by processCommand, a stop frame refused when it comes from another host, and a service in its
 * own JVM that answers on port 502 and stops on command. Frames follow the Modbus TCP layout:
 * transaction id, protocol id, length of what follows, unit id, function code, then the function's
 * fields.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class ModbusTest {
    static dataserver ds;
    /**
     * A frame whose length field is 4 and whose body after it is the text stop, ten bytes in all.
     */
    static final byte[] STOP = {0, 0, (byte) 0xDE, (byte) 0xAD, 0, 4, 's', 't', 'o', 'p'};

    @BeforeAll
    static void server() {
        // no listener in this JVM: the socket tests talk to a service in its own JVM
        System.setProperty("modbus.service", "false");
        ds = new dataserver();
    }

    /**
     * Zero-fills a 261-byte buffer after the given bytes, leaving room for processCommand to write
     * a reply longer than the request.
     */
    static byte[] req(int... b) {
        byte[] buf = new byte[261];
        for (int i = 0; i < b.length; i++) buf[i] = (byte) b[i];
        return buf;
    }

    @Test
    void requestAndReplyRules() {
        // write 0x0001, 0xABCD to registers 100-101, then read them back
        byte[] w = req(0, 1, 0, 0, 0, 11, 1, 0x10, 0, 100, 0, 2, 4, 0, 1, 0xAB, 0xCD);
        // Write multiple registers (0x10) at 100, count 2, with 4 data bytes: 6 header bytes plus
        // 11 make 17. The reply keeps unit, function, address and count, 12 bytes with length
        // field 6.
        assertEquals(12, ds.processCommand(w, 17));
        assertEquals(6, w[5]);
        byte[] r = req(0, 2, 0, 0, 0, 6, 1, 3, 0, 100, 0, 2);
        // Read holding registers (3) at 100 and 101: 9 bytes before the data plus 4 data bytes
        // make 13, with length field 7 and byte count 4.
        assertEquals(13, ds.processCommand(r, 12));
        assertArrayEquals(new byte[] {0, 7, 1, 3, 4, 0, 1, (byte) 0xAB, (byte) 0xCD}, Arrays.copyOfRange(r, 4, 13));

        byte[] fc = req(0, 3, 0, 0, 0, 6, 1, 5, 0, 0, 0, 1);
        // Function 5 is not handled, so the reply sets the high bit (0x85) with exception code 1,
        // 9 bytes with length field 3.
        assertEquals(9, ds.processCommand(fc, 12));
        assertArrayEquals(new byte[] {3, 1, (byte) 0x85, 1}, Arrays.copyOfRange(fc, 5, 9));
        // Start address 0x270F is 9999, and reading two registers from there gets exception code
        // 2.
        byte[] range = req(0, 4, 0, 0, 0, 6, 1, 3, 0x27, 0x0F, 0, 2);
        ds.processCommand(range, 12);
        assertArrayEquals(new byte[] {(byte) 0x83, 2}, Arrays.copyOfRange(range, 7, 9));
        // The count lacks its second byte, so the read gets exception code 3.
        byte[] shortRead = req(0, 5, 0, 0, 0, 5, 1, 3, 0, 100, 0);
        ds.processCommand(shortRead, 11);
        assertArrayEquals(new byte[] {(byte) 0x83, 3}, Arrays.copyOfRange(shortRead, 7, 9));
        // A byte count of 4 with only two data bytes and a count of 1 also gets exception code 3,
        // this time under 0x90.
        byte[] badCount = req(0, 6, 0, 0, 0, 9, 1, 0x10, 0, 100, 0, 1, 4, 0, 1);
        ds.processCommand(badCount, 15);
        assertArrayEquals(new byte[] {(byte) 0x90, 3}, Arrays.copyOfRange(badCount, 7, 9));
    }

    @Test
    void stopFrameIsIgnoredFromAnotherHost() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Socket remote = new Socket() {
            public InetAddress getInetAddress() {
                try {return InetAddress.getByAddress(new byte[] {10, 1, 2, 3});}
                catch (Exception e) {throw new RuntimeException(e);}
            }
            public InputStream getInputStream() {return new ByteArrayInputStream(STOP);}
            public OutputStream getOutputStream() {return out;}
        };
        new Worker(ds, remote).run();   // would exit this JVM if it honoured the frame
        assertEquals(0, out.size());
    }

    @Test
    void serviceAnswersOverTcpAndStopsOnCommand(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("elrovex.properties"), "trapmailer.service=false\n");
        Process service = ChildJvm.start(dir, dir.resolve("out.log"), "elrovex.dataserver");
        try {
            Socket s = null;
            for (int i = 0; s == null && i < 100; i++) {
                try {s = new Socket("127.0.0.1", 502);}
                catch (Exception e) {Thread.sleep(100);}
            }
            assertNotNull(s, "service listens on 502");
            try (Socket c = s) {
                OutputStream os = c.getOutputStream();
                DataInputStream is = new DataInputStream(c.getInputStream());
                // Writes 0x1234 into register 7: 15 bytes with length field 9, and the 12-byte
                // reply echoes function 0x10.
                os.write(Arrays.copyOf(req(0, 9, 0, 0, 0, 9, 1, 0x10, 0, 7, 0, 1, 2, 0x12, 0x34), 15));
                byte[] reply = new byte[12];
                is.readFully(reply);
                assertEquals(0x10, reply[7]);
                os.write(Arrays.copyOf(req(0, 10, 0, 0, 0, 6, 1, 3, 0, 7, 0, 1), 12));
                reply = new byte[11];
                is.readFully(reply);
                assertArrayEquals(new byte[] {2, 0x12, 0x34}, Arrays.copyOfRange(reply, 8, 11));
            }
            // A second JVM run with the argument stop must exit 0 and make the service end within
            // 10 seconds.
            assertEquals(0, ChildJvm.run(dir, "elrovex.dataserver", "stop").status());
            assertTrue(service.waitFor(10, TimeUnit.SECONDS), "service stopped");
            assertEquals(0, service.exitValue());
        }
        finally {service.destroyForcibly();}
    }
}
