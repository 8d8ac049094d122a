/*
 * A process-wide pacer: each stall call reserves the next slot burstNominal ms after the last one
 * and sleeps until then. The first getInstance starts a listener thread, so other processes can
 * request slots too.
 */
package elrovex;

public class StallMaster {

	private static StallMaster _instance = null;
	private long deadline;

	private int burstNominal;
	/**
	 * The last 1024 stall times and delays are kept in a ring.
	 */
	private static final int now_size = 1024;
	private long[] now_vals;
	private long[] delay_vals;
	private int now_ix;
	
	private StallMasterListener listener;
	
	private StallMaster()
	{
		deadline = System.currentTimeMillis();
		
		now_vals = new long[now_size];
		delay_vals = new long[now_size];
		now_ix = 0;
	}
  
	private void init()
	{
		listener = new StallMasterListener();
		Thread t = new Thread(listener);
		t.setDaemon(true);
		t.start();
	}
	
	public static StallMaster getInstance()
	{
		synchronized (StallMaster.class)
		{
			// init runs while the lock is held, so the listener's own getInstance waits until the
			// instance is stored.
			if (_instance == null) {_instance = new StallMaster(); _instance.init();}
		}
		return _instance;
	}
	
	public void setStallBurstNominal(int burstNominal)
	{
		synchronized (StallMaster.class)
		{
			this.burstNominal = burstNominal;
		}
	}
	
	public void stall()
	{
		long delay = 0;
		synchronized (StallMaster.class)
		{
			int separation = burstNominal;
			long now = System.currentTimeMillis();
			// E.g. with a separation of 100 and a deadline of 1000, a call at 1050 gets deadline
			// 1100 and sleeps 50. A call at 1200 resets the deadline to 1200 and does not sleep.
			if (deadline + separation < now) 
			{
				deadline = now;
			}
			else
			{
				deadline += separation;
				delay = deadline - now;
			}
			
			now_vals[now_ix] = now;
			delay_vals[now_ix] = delay;
			now_ix = (now_ix + 1) % now_size;
		}
		
		try
		{
			// The sleep runs outside the lock, so other callers can reserve later slots meanwhile.
			if (delay > 0) Thread.sleep(delay);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
