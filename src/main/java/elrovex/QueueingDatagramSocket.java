/*
 * Defers outgoing datagrams: send() only appends each packet to an in-memory list, and
 * releaseQueue() later drains that list in insertion order, handing each packet to the real socket
 * send and then calling the shared StallMaster's stall() to pace output. Send errors are logged
 * per packet, so one failure does not stop the rest of the queue.
 */
package elrovex;

import IvUtil.Ip;
import IvUtil.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Overriding super class so we queue datagrams and stall between each one sent
 *
 */
public class QueueingDatagramSocket extends DatagramSocket {
  
  ArrayList<DatagramPacket> sendQueue = new ArrayList<DatagramPacket>();
  StallMaster stallMaster = null;
  
  public QueueingDatagramSocket() throws SocketException {
    super();
    stallMaster = StallMaster.getInstance();
  }

  @Override
  public void send(DatagramPacket dp) throws IOException {
    if (dp.getAddress() == null) {
      Log.log("error - null pointer in QueueingDatagramSocket.send)");
    }
    sendQueue.add(dp);
  }
  
  public void releaseQueue() {
    while (!sendQueue.isEmpty()) {
      DatagramPacket dp = sendQueue.remove(0);
      if (dp.getPort() == 65402) {
        byte[] buf = dp.getData();
        // Length 18 matches only ping requests without a net group; the 20-byte form with a net
        // group is sent but not logged.
        if (buf.length == 18 && buf[13] == 1) {
          Ip ip = new Ip(Arrays.copyOfRange(buf, 14, 18));
          Log.log('d',"sending ping to "+ip);
        }
      }
      // don't let exceptions prevent us from working through the whole list
      try {
        super.send(dp);
      } catch(NoRouteToHostException nre) {
        Log.log("could not find route when sending datagram to "+dp.getAddress()+" - check default gateway");
      } catch (IOException | IllegalArgumentException ioe) {
        Log.logTrace(ioe);
      }
      // Runs after failed sends too, so pacing is kept even when errors occur.
      stallMaster.stall();
    }
  }
  
}
