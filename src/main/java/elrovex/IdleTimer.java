/*
 * Calls probe on each registered Worker every 100 ms on its own thread; addThread, removeThread
 * and probeAll share one lock, so the list cannot change during a round of probes.
 */
package elrovex;

import java.util.Vector;

class IdleTimer  implements Runnable {
	Vector<Worker> v = new Vector<Worker>();

	synchronized void addThread(Worker w){
		v.addElement(w);
	}
	synchronized void removeThread(Worker w){
		v.removeElement(w);
	}
	synchronized void probeAll(){
		for(int i=0;i<v.size();i++){
			Worker w = v.elementAt(i);
			w.probe();
		}
	}
	public void run() {
		try{
			while(true){
		    	Thread.sleep(100);
		    	probeAll();
		    }
		}
		catch(InterruptedException e){
			System.out.println(e);
		}
    }
}
