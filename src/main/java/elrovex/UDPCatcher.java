/*
 * Receives datagrams of up to 1500 bytes on a thread and appends each one to a shared list,
 * locking on the list itself.
 */
package elrovex;

import IvUtil.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.List;

public class UDPCatcher implements Runnable {

	final List<DatagramPacket> inputFifo;
	DatagramSocket cs;

	public void run() {
		while (true) {
			// A new buffer for each packet, because the queued packet keeps a reference to it.
			byte[] buf = new byte[1500];
			DatagramPacket inPkt = new DatagramPacket(buf, buf.length);
			try {
				cs.receive(inPkt);
			} catch (SocketException e) {
				// A SocketException on an open socket is retried; once the socket is closed, the
				// loop ends.
				if (cs.isClosed()) {
					Log.log("UDP receive thread closing due to Exception " + e);
					break;
				}
				continue;
			} catch (Exception e) {
				Log.logTrace(e);
				break;
			}
			synchronized (inputFifo) {
				inputFifo.add(inPkt);
			}
		}
	}

	UDPCatcher(DatagramSocket cs, List<DatagramPacket> inputFifo) {
		this.cs = cs;
		this.inputFifo = inputFifo;
	}
}
