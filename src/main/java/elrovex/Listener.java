package elrovex;

import IvUtil.Log;

import java.io.IOException;
import java.net.ServerSocket;

// Modbus/TCP server: accepts connections on TCP port 502 and hands each to a Worker

class Listener extends Thread {
    dataserver ds;
    Listener(dataserver ds) {this.ds=ds;}
    public void run() {
        try (ServerSocket ss = new ServerSocket(502)) {
            while (true) new Worker(ds, ss.accept()).start();
        }
        catch (IOException x) { Log.log ("cannot serve Modbus/TCP on port 502: " + x); }
    }
}
