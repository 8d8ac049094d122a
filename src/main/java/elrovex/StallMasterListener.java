/*
 * Listens on loopback UDP port 8765; each datagram that is exactly "stall" waits one StallMaster
 * slot and then gets "stall:ok" back. Requests are served one at a time, and any exception, such
 * as the port being in use, ends the thread after logging.
 */
package elrovex;

import IvUtil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;

public class StallMasterListener implements Runnable {

	private DatagramSocket ss = null;
	
	public void run() {
		try
		{	
			InetSocketAddress bindAddr = new InetSocketAddress("127.0.0.1", 8765);
			ss = new DatagramSocket(bindAddr);
			DatagramPacket rp = new DatagramPacket(new byte[1024], 1024);
			byte[] pattern = "stall".getBytes();
			StallMaster stallMaster = StallMaster.getInstance();
			for (;;) {
				ss.receive(rp);

				// Compares only the received bytes, since the buffer is reused and can hold bytes
				// from earlier, longer datagrams.
				if (rp.getLength() == 5 && Arrays.equals(Arrays.copyOfRange(rp.getData(), rp.getOffset(), rp.getOffset() + rp.getLength()), pattern)) {

					SocketAddress sa = rp.getSocketAddress();
					stallMaster.stall();
					byte[] sb = "stall:ok".getBytes();
					DatagramPacket sp = new DatagramPacket(sb,sb.length,sa);
					ss.send(sp);
				}
			}
		} catch (Exception e) {
			Log.logTrace(e);
		}
	}
}
