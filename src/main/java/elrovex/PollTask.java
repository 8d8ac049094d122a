/*
 * Runs the scanner's main polling loop. It opens the database connection, builds a StatsPoller and
 * a Scanner, then repeats a cycle: reread the config and licence files, send daemon and SNMP
 * requests, wait, process the replies and write the results inside one SQL transaction. Licensing
 * state decides how much of each cycle runs: demoMode comes from the dongle, registration file or
 * site licence, and nodeCountAllowed comes from the ping daemon's product key. A restart condition
 * breaks the inner loop so the outer loop rebuilds the Scanner, and stopService releases a latch
 * that each cycle checks before exiting the process.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Utils;

import Util.ProductKeyInfoFromPingDaemon;

import java.io.File;
import java.sql.Connection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.script.Invocable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PollTask implements Runnable 
{	
	/**
	 * Logs free and total memory before and after a forced System.gc(), at most once per
	 * wall-clock minute and only in that minute's second half. For example, at now=90,500 the
	 * remainder is 30,500, which is at least 30,000, so it probes and records 60,000; a call at
	 * now=95,000 then returns because prevTime already equals 60,000.
	 */
	class GCProbe 
	{ 
		/**
		 * Start, in milliseconds, of the minute last probed; 0 until the first probe.
		 */
		long prevTime = 0;
		public void probe() 
		{
		       long now = System.currentTimeMillis();
		       long prevMinute = now - (now % 60000L);
		       if ((now % 60000L) < 30000L) 
			   {
		    	   return;
			   }
			  if (prevMinute == prevTime) return;
			  prevTime = prevMinute;
			  long fm1 = Runtime.getRuntime().freeMemory(); 
		      long tm1 = Runtime.getRuntime().totalMemory();
			  System.gc();
		      long fm2 = Runtime.getRuntime().freeMemory(); 
		      long tm2 = Runtime.getRuntime().totalMemory();
		      Log.log('c',Utils.now()+"GCProbe: fm1 "+fm1+" tm1 "+tm1+" fm2 "+fm2+" tm2 "+tm2);
		}
	}
	dataserver host = null;
	String dataserverVersion = "unknown";
	String daemonHost = null;
	PollTaskComms pollTaskComms;
	EventLogMonitor eventLogMonitor;
	OidvalUpdates oidvalUpdates;
	Document doc;
	/**
	 * Compiled elrovex.js, or null while that file cannot be read; hookScriptTimestamp holds its
	 * lastModified so the script is recompiled only when the file changes.
	 */
	Invocable hookScript = null;
	long hookScriptTimestamp = 0;
	Scanner scanner = null;
	StatsPoller statsPoller = null;
	/**
	 * Starts true; each scanInputFiles call can clear it, and checkPingDaemonReportValid sets it
	 * back when the key limit drops to zero.
	 */
	boolean demoMode = true;
	/**
	 * 0 = nothing logged yet, 1 = demo message logged, 2 = registered message logged; the
	 * registered message can still follow a demo message, but state 2 is never left.
	 */
	int reportedDemoState = 0;
	boolean logSql;
	/**
	 * Both are minute numbers (epoch ms / 60000); a stats scan happens only when timestamp has
	 * moved past prevTimestamp.
	 */
	int prevTimestamp;
	int timestamp;
	int nodeCountAllowed = 0; /* zero = invalid registration */
	/**
	 * Consecutive checks that found no key limit; nodeCountAllowed drops to 0 only on the fourth
	 * one.
	 */
	int noDongleCount = 0;
	boolean countExceeded = false;
	/**
	 * Cycles left before the next product key check; 0 makes the next cycle check.
	 */
	int dongleDelayCount = 0;
	/**
	 * Counted down once by stopService; the main loop polls it with a 2-second timeout.
	 */
	CountDownLatch stopServerLatch = new CountDownLatch(1);
	
	/**
	 * A non-null pingDaemon sends daemon traffic to that host instead of the default; host must be
	 * non-null because resetPollTask reads host.version.
	 */
	public PollTask(dataserver host,boolean logSql,String pingDaemon)
	{
		this.host = host;
		this.logSql = logSql;
		if (pingDaemon!=null)
		{
			Log.log("warning - using remote ping.daemon="+pingDaemon);
			daemonHost = pingDaemon;
		}
		resetPollTask();
	}
	
	/**
	 * Clears the per-run fields and rebuilds comms, the event log monitor and the oidval updater
	 * from host and daemonHost.
	 */
	void resetPollTask()
	{
		dataserverVersion = "unknown";
		pollTaskComms = null;
		eventLogMonitor = null;
		oidvalUpdates = null;
		doc = null;
		scanner = null;
		statsPoller = null;
		demoMode = true;
		reportedDemoState = 0;
		prevTimestamp = 0;
		timestamp = 0;
		dataserverVersion = host.version;
		pollTaskComms = new PollTaskComms(daemonHost);
		eventLogMonitor = new EventLogMonitor(host);
		oidvalUpdates = new OidvalUpdates(logSql);
	}
	
	public PollTask(dataserver host,boolean logSql)
	{
		this(host,logSql,null);
	}
	
	/**
	 * Builds only loopback comms; host, scanner and statsPoller stay null.
	 */
	public PollTask()
	{
		pollTaskComms = new PollTaskComms("127.0.0.1");
	}
	
	/**
	 * Rereads the licence and config inputs from the working directory at the start of each cycle.
	 */
	void scanInputFiles()
	{
		String userDir = System.getProperty("user.dir");
		if (!userDir.endsWith("/") && !userDir.endsWith("\\"))
			userDir += "/";
		// The checks run in order (dongle, registration file, site licence), and each runs only
		// while demo mode still holds, so the first success skips the rest; a non-zero node limit
		// ends demo mode.
		if (demoMode) demoMode = 0 == checkPingDaemonReportValid(true); /* first check for dongle */ 
		if (demoMode) demoMode = checkRegnFile(userDir+"ivserverregn.xml"); 
		// Reread on every call, even when licensed, because each cycle's ConfigAnalysis is built
		// from it.
		doc = dataserver.readLocalXml(userDir+"elrovex.xml"); 
		if (demoMode) demoMode = !validSiteLicense(doc);		
		File hookFile = new File(userDir+"elrovex.js");
		if (hookFile.canRead())
		{
			if (hookFile.lastModified() != hookScriptTimestamp)
			{
				hookScript = Scripter.compile(hookFile);
				hookScriptTimestamp = hookFile.lastModified();
			}
		}
		else
		{
			hookScript = null;
			hookScriptTimestamp = 0;
		}
		// Logs the demo notice once, then logs the registered notice once if demo mode is later
		// lifted.
		if (reportedDemoState == 0 || (reportedDemoState == 1 && !demoMode))
		{
			if (demoMode)
			{
				Log.log("running in demo mode (limits number of ping and oid records) because no valid registration file found");
				reportedDemoState = 1;
			}
			else
			{
				Log.log("valid registration found - demo restrictions removed");
				reportedDemoState = 2;
			}
		}
	}
	
	/**
	 * Runs only when the reset.command system property is set; a failure to start or wait is
	 * logged and startup continues.
	 */
	void resetDatabase()
	{
		String cmd = System.getProperty("reset.command");
		if (cmd==null)
		{
			return;
		}
		Log.log("warning - resetting database to allow repetitive testing\n"+
							"reset.command="+cmd);
		try
		{
			// The command's words are its arguments; its output goes to reset.command.out.
			Process proc = new ProcessBuilder(cmd.trim().split("\\s+")).redirectOutput(new File("reset.command.out"))
					.redirectError(ProcessBuilder.Redirect.INHERIT).start();
			// Blocks run() until the command exits, so the database reset finishes before the
			// first connection.
			int retcode = proc.waitFor();
			Log.log("retcode = "+retcode);
		}
		catch (Exception e)
		{
			Log.logTrace(e);
		}
	}
	
	@Override
	public void run()
	{
		boolean needRestart = true;
		boolean startReported = false;
		try
		{
			String autoconfig = System.getProperty("scanner.autoconfig");
			// "1" or "2" enables backup; "2" passes lastOnly=true.
			if ("1".equals(autoconfig) || "2".equals(autoconfig))
			{
				boolean lastOnly = "2".equals(autoconfig);
				AutoConfigure.backupIfTopParentChanges(lastOnly);
			}
			resetDatabase();
			// Each pass opens a fresh connection and builds a new Scanner; the inner loop sets
			// needRestart and breaks to come back here.
			while (needRestart)
			{
				try
				{
					DatabaseConnection.openNewConnection();
					needRestart = false;
					Log.log("elrovex poller startup version "+dataserverVersion);
					DatabaseConnection.syncMemoryTables();
					statsPoller = new StatsPoller(pollTaskComms,logSql);
					// On restart, the previous Scanner is shut down before it is replaced.
					if (scanner!=null)
					{
						scanner.shutdown();
						scanner = null;
					}
					// startReported is false only for the first Scanner built, and true for every
					// rebuild.
					scanner = new Scanner(logSql,daemonHost,dataserverVersion,startReported);
					startReported = true;
					dongleDelayCount = 0; // check once at startup without delay
					System.clearProperty("reported.trunk.file");
					System.clearProperty("reported.predisp.file");
					scanner.writeScannerIdentToEventLog(dataserverVersion);
					// Startup check with reportInfo=true, so the registration data is passed to
					// the scanner.
					performIntravuePKNodeCountCheck(true);
				}
				catch (Exception e)
				{
					// Without a connection only a short notice is logged; other startup failures
					// log a trace. Either way it waits 20 s and retries the whole startup.
					Connection con = DatabaseConnection.getOpenConnection();
					if (con==null)
					{
						Log.log("failed to connect to MySQL database at scanner startup - will retry automatically");
					}
					else
					{
						Log.logTrace(e);
					}
					Thread.sleep(20000);
					needRestart = true;
					continue;
				}
				
				GCProbe gcProbe = new GCProbe();
				
				boolean databaseWasOK = true;
				boolean allowStatsNextScan = true;
				while (true)
				{
					gcProbe.probe();
					/* check limits */	
					if (Utils.evalLicenseDaysLeft()<0)
					{
						Log.log("scanner aborting because evaluation time limit expired");
						// Only counts the latch down; the process exits at the latch check later
						// in this same cycle.
						stopService();
					}
										
					ConfigAnalysis configAnalysis = null;
					boolean doStats = false;
					boolean scannerOnline = false;
					try
					{
						timestamp = (int)(System.currentTimeMillis()/60000L);
						DatabaseConnection.syncMemoryTables();
						scanInputFiles(); 
						pollTaskComms.preScan(); // request the daemon to do its pinging
						pollTaskComms.sendDaemonTestMessages();
						Map<Integer,Ip> daemonMap = scanner.intravue.getDaemonMap();
						pollTaskComms.setDaemonMap(daemonMap);
						configAnalysis = new ConfigAnalysis(doc,demoMode,hookScript);
						scannerOnline = scanner.processModificationsTable();
						// A scanner that comes back online after an offline cycle forces a full
						// restart.
						if (scannerOnline && !databaseWasOK)
						{
							Log.log("need to reset scanner due to restart");
							needRestart = true;
							break;
						}
						databaseWasOK = scannerOnline;
						if (scanner.getNeedScannerReset())
						{
							Log.log("need to reset scanner due to modification");
							needRestart = true;
							break;
						}
						// Requests go out when licensed and online, or whenever the config does
						// not use MySQL.
						if ((scannerOnline && nodeCountAllowed>0) || !configAnalysis.usingMysql())
						{
							configAnalysis.sendRequests(pollTaskComms);
						}
						if (scannerOnline && nodeCountAllowed>0)
						{
							// A stats cycle is always followed by at least one ping/flow cycle.
							// For example, a stats scan in minute 100 clears allowStatsNextScan,
							// so the next cycle takes the else branch and sets it again; further
							// cycles in minute 100 still fail timestamp>prevTimestamp; the first
							// cycle in minute 101 does stats.
							if (allowStatsNextScan && timestamp>prevTimestamp)
							{
								prevTimestamp = timestamp;
								doStats = true;
								allowStatsNextScan = false;
								statsPoller.findIfsToPoll(); 
								statsPoller.sendOutStats();
							}
							else
							{
								allowStatsNextScan = true;
								statsPoller.pruneValues(timestamp);
								statsPoller.stimulus();	// setup pings and (divert while allowStatsNextScan==false)
								// The transient-down list is copied into a new set before it is
								// handed to the scanner.
								Set<IpG> transientDownIpSet = new HashSet<IpG>(statsPoller.currentTransientDisconnectedIps());
								scanner.setTransientDownIpSet(transientDownIpSet);
								scanner.stimulus(); // do the flows
								extractIntravueConnectionStatus();
							}
						}
						// Starting from 0, the first cycle checks; afterwards the counter runs 6
						// down to 0 and the check comes on every seventh cycle.
						if (--dongleDelayCount<0)
						{
							performIntravuePKNodeCountCheck(false);
							dongleDelayCount = 6;
						}
						syncLicenseCountWithScanner();
											
					}
					catch (Exception e)
					{
						Log.logTrace(e);
					}
					
					// Releases queued requests on both comms channels, this one and the scanner's.
					pollTaskComms.releaseQueue();
					scanner.pollTaskComms.releaseQueue();
					
					/* wait a bit */
					if ((!doStats) && (scannerOnline && nodeCountAllowed>0))
					{
						long endTime = 1000+System.currentTimeMillis();
						
						String reissueTimeTxt = System.getProperty("scanner.snmp.reissuetime");
						int reissueTime = 10;
						if (reissueTimeTxt!=null)
						{
							try
							{
								reissueTime = Integer.parseInt(reissueTimeTxt);
							}
							catch (Exception e)
							{
								//do nothing
							}
						}
						while (endTime > System.currentTimeMillis())
						{
							Thread.sleep(reissueTime);
							scanner.preAnalysis(); // continuation of work
					    }
					}
						
					// Waits for SNMP replies; the default is 2000 ms.
					int sleepTime = Utils.getIntSystemProperty("scanner.snmp.response.timeout",2000);
					Thread.sleep(sleepTime);
					
					DatabaseConnection.closeConnectionIfDatabaseBeingRestored(); 
					
					try
					{
						pollTaskComms.processFifo();
						
						Log.log('e',"ping daemon test: loopback="+pollTaskComms.receivedLoopback
								+" daemon="+pollTaskComms.receivedStatus
								+" pingSent="+pollTaskComms.daemonPingsSent
								+" pingsRcvd="+pollTaskComms.daemonPingsRcvd);
						
						if (!pollTaskComms.receivedLoopback
								|| !pollTaskComms.receivedStatus)
						{
							Log.log("warning: ping daemon not responding"
									+" loopback="+pollTaskComms.receivedLoopback
									+" daemon="+pollTaskComms.receivedStatus
									+" pingSent="+pollTaskComms.daemonPingsSent
									+" pingsRcvd="+pollTaskComms.daemonPingsRcvd);
						}
						
						// Stats cycles only process replies. Other cycles analyse them and flush
						// the scanner to SQL, and that flush runs even when unlicensed or offline.
						if (doStats)
						{
							if ((scannerOnline && nodeCountAllowed>0)
								|| !configAnalysis.usingMysql())
							{
								statsPoller.processResponses(); 
							}
						}
						else
						{
							if (scannerOnline && nodeCountAllowed>0)
							{
								statsPoller.analysis(); // not when allowStatsNextScan==false 
								scanner.analysis(); // work up to but excluding flushing to SQL server
								Log.log('1',"Scanner.refineEventLog() start");
								refineEventLog(); 
							}
							
							Log.log('1',"Scanner.flushToSQL() start");
							scanner.flushToSQL();  // database-dependent work
						}
						
						if (scannerOnline && nodeCountAllowed>0)
						{
							statsPoller.sendOutPings();
						}
					}
					catch (Exception e)
					{
						Log.logTrace(e);
					}
					
					Log.log('1',"pollTaskComms.releaseQueue() start");
					pollTaskComms.releaseQueue();
					
                    // The 2-second wait doubles as the pause between cycles; after stopService,
                    // the scanner reports stopping and the JVM exits.
                    if (stopServerLatch.await(2000, TimeUnit.MILLISECONDS)) 
                    {
                    	scanner.reportStopping();
						System.exit(0);
                        break;
                    }
                    
					Log.log('1',"DatabaseConnection.closeConnectionIfDatabaseBeingRestored() start");
					DatabaseConnection.closeConnectionIfDatabaseBeingRestored(); // again
					
					// A second pass picks up replies that arrived during the pause, then does all
					// the database writes between startSqlTransaction and commitSqlTransaction.
					try
					{
						pollTaskComms.processFifo(); // again
						
						Log.log('1',"statsPoller.startSqlTransaction() start");
						statsPoller.startSqlTransaction();
						
						if (scannerOnline && nodeCountAllowed>0)
						{
							statsPoller.processResponses(); // again				
							statsPoller.cachePingValues();
							updateIntravueConnectionStatus();
						}
						
						if ((scannerOnline && nodeCountAllowed>0)
							|| (configAnalysis!=null && !configAnalysis.usingMysql()))
						{
							// Old values for this minute are deleted before the new stat and ping
							// values are written.
							if (doStats)
							{
								statsPoller.deleteAnyValues(timestamp);
								statsPoller.updateStatValues(timestamp);
								statsPoller.updatePingValues(timestamp);
								statsPoller.syncAdjThrArchive(timestamp);
								statsPoller.clearPingCache();
								statsPoller.generateEventLogReports();
								statsPoller.reportSpeed();
							}
							if (host != null)
							{
								configAnalysis.performUpdates(pollTaskComms,host);
							}
							if (configAnalysis.usingMysql())
							{
								oidvalUpdates.doSql(configAnalysis.mysqlData,"replace into oidval values ",configAnalysis.sqlReq);
							}
							Log.log('1',"statsPoller.commitSqlTransaction() start");
							statsPoller.commitSqlTransaction();
							// Timers and user updates run after the commit, so they are outside
							// the transaction.
							configAnalysis.updateTimers(configAnalysis,eventLogMonitor);
							configAnalysis.performUserUpdates(host);
						}
											
					}					
					catch (Exception e)
					{
						Log.logTrace(e);
					}
				}
			}
		}
		catch (InterruptedException ee)
		{
			Log.logTrace(ee); 
		} 
		catch (Exception uhe)
		{
			Log.logTrace(uhe);
		}
	}
	
	void refineEventLog()
	{
		Connection con = DatabaseConnection.getOpenConnection();
		if (con!=null)
		{
			RefineEventLog.execute(con);
		}
	}

	/**
	 * Zero readings are tolerated three times: with a limit of 64 and then four zero checks, the
	 * limit stays 64 through the third and drops to 0 on the fourth. Any non-zero reading resets
	 * the streak.
	 */
	void performIntravuePKNodeCountCheck(boolean reportInfo)
	{     
        int rawNodeCountAllowed = checkPingDaemonReportValid(reportInfo); 
        if (rawNodeCountAllowed==0)
        {           	
        	if (++noDongleCount>3)
        	{
        		nodeCountAllowed = 0;
        		noDongleCount = 0;
        	}
        }
        else
        {
        	nodeCountAllowed = rawNodeCountAllowed;
        	noDongleCount = 0;
        } 
	}
	
	/**
	 * The scanner returns the new exceeded flag from the current allowance and the previous flag,
	 * and that flag is then applied back to the scanner.
	 */
	void syncLicenseCountWithScanner()
	{
		countExceeded = scanner.reportLicencedNodeCount(nodeCountAllowed,countExceeded);
		scanner.setLicenseCountExceeded(countExceeded);
		Log.log('3',"nodeCountAllowed="+nodeCountAllowed+" noDongleCount="+noDongleCount);		
	}
	
	/**
	 * Pushes the poller's up, down and transient-down views into the scanner;
	 * extractIntravueConnectionStatus copies the scanner's down list the other way.
	 */
	void updateIntravueConnectionStatus()
	{
		List<IpG> upIps = statsPoller.currentConnectedIps();
		List<IpG> downIps = statsPoller.currentDisconnectedIps();
		List<IpG> transientDownIps = statsPoller.currentTransientDisconnectedIps();		
		scanner.updateConnectionStatus(upIps,downIps,transientDownIps);
	}
	
	void extractIntravueConnectionStatus()
	{
		List<IpG> downIps = scanner.intravue.getCurrentDisconnectedIps();
		statsPoller.setDisconnectedIps(downIps);
	}
		
	/**
	 * Returns 0 unless the daemon's key verifies. Otherwise the character at index 3 picks a limit
	 * from 16 to 2048 (any other character gives 0); index 1 must be 'A' and index 9 'E', and an
	 * expired subscription also gives 0. For example, a verified, unexpired key with 'S' at 3, 'A'
	 * at 1 and 'E' at 9 returns 64.
	 */
	int checkPingDaemonReportValid(boolean reportInfo)
	{
		ProductKeyInfoFromPingDaemon productKeyInfoFromPingDaemon = new ProductKeyInfoFromPingDaemon();
		int intravueNodeLimit = 0;
		
		if (productKeyInfoFromPingDaemon.verifies==1)
		{
			char countCode = productKeyInfoFromPingDaemon.productKey.charAt(3);
			switch (countCode)
			{
				case 'X':
				{
					intravueNodeLimit = 16;
					break;
				}
				case 'R':
				{
					intravueNodeLimit = 32;
					break;
				}
				case 'S':
				{
					intravueNodeLimit = 64;
					break;
				}
				case 'V':
				{
					intravueNodeLimit = 128;
					break;
				}
				case 'Z':
				{
					intravueNodeLimit = 256;
					break;
				}
				case 'Q':
				{
					intravueNodeLimit = 512;
					break;
				}
				case 'U':
				{
					intravueNodeLimit = 1024;
					break;
				}
				case 'T':
				{
					intravueNodeLimit = 2048;
					break;
				}
				default:
				{
					//do nothing
				}
			}
			if (productKeyInfoFromPingDaemon.productKey.charAt(1) != 'A' ||
				productKeyInfoFromPingDaemon.productKey.charAt(9) != 'E' )
			{
				intravueNodeLimit = 0;
			}
			if (productKeyInfoFromPingDaemon.expiredSubscription())
			{
				intravueNodeLimit = 0;				
			}
		}
		if (reportInfo)
		{
			String pk = productKeyInfoFromPingDaemon.productKey;
			String kc = productKeyInfoFromPingDaemon.keyCode;
			String reg = productKeyInfoFromPingDaemon.regnCode;
			int v = productKeyInfoFromPingDaemon.verifies;		
			scanner.reportRegistrationData(pk,kc,reg,v,intravueNodeLimit);
		}
		// Only switches a licensed run back to demo; resetting the delay makes the next cycle
		// check again.
		if (intravueNodeLimit==0 && !demoMode)
		{
			Log.log('2',"setting demo mode because dongle removed");
			demoMode = true;
			dongleDelayCount = 0; // check again at first scan
		}
		return intravueNodeLimit;
	}
	
	/**
	 * Returns true, meaning demo, when the file is missing, its regnKey attribute is empty, or the
	 * permission value shifted right by 40 bits is not 1.
	 */
	boolean checkRegnFile(String regnFile)
	{
		Document regnDoc = dataserver.readLocalXml(regnFile);
		boolean isDemoMode = false;
		if (regnDoc==null || regnDoc.getDocumentElement().getAttribute("regnKey").equals(""))
		{
			isDemoMode = true;
		}
		else
		{
			Element tle = regnDoc.getDocumentElement();
			String newKey = tle.getAttribute("regnKey");
			
			if (!newKey.equals(""))
			{
				String regnHash = newKey; 
				RegnCheck rc = new RegnCheck();
				rc.setRegnHash(regnHash);
				rc.recordMAC();
				rc.installCheck();
				long perm = rc.getPerm(); 		
				if (perm>>>40 != 1)
				{
					isDemoMode = true;
				}
			}
		}
		return isDemoMode;
	}
	
	/**
	 * Validity is decided entirely by SiteLicense from the elrovex.xml document.
	 */
	public static boolean validSiteLicense(Document doc)
	{
		SiteLicense siteLicense = new SiteLicense(doc);
		return siteLicense.isValid();
	}
	
	/**
	 * Safe to call from any thread; only the first call has an effect, since the latch count is 1.
	 */
	public void stopService()
	{
		stopServerLatch.countDown();
	}
	
}
