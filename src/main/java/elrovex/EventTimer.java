/*
 * Keeps one timestamp per bit for each register and, every 100 ms on its own thread, writes each
 * register's value with the bits set within its timeout. setTimer, called from
 * ConfigAnalysis.updateTimers, stamps a bit. run writes 0 once for a register whose bits have all
 * expired and then stops tracking it.
 */
package elrovex;

import IvUtil.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class EventTimer implements Runnable {
	dataserver host=null;

	Hashtable<Integer,EventTimerRecord> timers = new Hashtable<Integer,EventTimerRecord>();
	
	class EventTimerRecord{
		public int register;
		public int timeout;
		public long lastSet[];

		EventTimerRecord(int register){
			timeout=10000;
			// Sixteen bit slots; setTimer ignores bit numbers outside 0 to 15.
			lastSet = new long[16];
			this.register=register;
		}
		void setTimeout(int timeout){
			// The timeout only grows from its start of 10000, so a shorter request has no effect.
			if(timeout>this.timeout)this.timeout=timeout;
		}
	}
	EventTimer(dataserver host){
		this.host=host;
	}
	public void run() {
		try{
			while(true){
				try{
					Vector<String> upReg = new Vector<String>();
					Vector<String> upVal = new Vector<String>(); 

					Enumeration<Integer> en = timers.keys();
					// setTimer waits while a register is checked, so no bit lands on a removed record.
					synchronized(this){
						while(en.hasMoreElements()){
							Integer reg = en.nextElement();
							EventTimerRecord etr = timers.get(reg);
							int val=0;
							long now = System.currentTimeMillis();
							// Bit i is on when stamped after now minus timeout; for example, with
							// a timeout of 10000 a bit stamped 3000 ms ago is on.
							long then=now-etr.timeout;
							for(int i=0;i<16;i++){
								if(etr.lastSet[i]>then)val |= 1<<i;
							}					
							// Every tracked register is written on each pass, including the final
							// 0 on the pass that removes it.
							upReg.add(""+etr.register);
							upVal.add(""+val);
							if(val==0)timers.remove(reg);//all bits expired, stop tracking this register
						}
					}
					host.updateStateTable(upReg,upVal);

				}catch(Exception e){Log.logTrace(e);}
				// An exception within one pass is logged and the loop goes on; only an interrupted
				// sleep ends the thread.
				Thread.sleep(100);
			}
		}catch(Exception e){}
	}
	public synchronized void setTimer(int register,int bit,int timeout){
		Integer id = new Integer(register);
		EventTimerRecord etr = timers.get(id);

		// The timeout is applied only when the record is new; later calls for the same register
		// keep its existing timeout.
		if(etr==null){
			etr = new EventTimerRecord(register);
			etr.setTimeout(timeout);
			timers.put(id,etr);
		}
		if(bit>=0 && bit<=15)etr.lastSet[bit]=System.currentTimeMillis();


	}   
}
