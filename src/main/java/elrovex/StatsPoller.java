/*
 * Polls network devices for interface bandwidth over SNMP and for ping response, and keeps one
 * sample per threshold per round in the SQL tables adjthr and adjthrsample. findIfsToPoll reloads
 * from the database which interfaces carry bandwidth thresholds (tpl 5) and which devices carry
 * ping thresholds (tpl 7), filling statTable, commTable, ipData and threshDetail and bringing
 * adjthr rows into line. buildStatsList and sendOutStats send SNMP gets whose xids
 * processResponses matches, and recordStat turns counter deltas into percent figures in
 * currentStats; sendOutPings and cachePingValues accumulate ping results in pingCache.
 * updateStatValues and updatePingValues write the samples, generateEventLogReports raises and
 * clears events against the limits, and pruneValues thins old samples one bucket per call.
 * findIfsToPoll must run before buildStatsList, and buildStatsList before processResponses, since
 * each reads the tables the earlier one fills.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mib.MibInteger;
import mib.MibItem;
import mib.MibList;
import mib.MibOID;
import mib.MibPkt;
import mib.MibQuery;

import v3supp.HiveData;
import v3supp.V3Data;
import v3supp.V3Util;

//
// the purpose of the stats poller is to deduce the percent
// bandwidth usage and ping log entries, using, and maintaining,
// sql records to ensure old data is discarded, and the data average
// is suitably decayed.
//

public class StatsPoller {
	/**
	 * Sender and receiver of SNMP and ping traffic; its statsXid2Ip map and timedPingList are read
	 * here to match replies to devices.
	 */
	PollTaskComms pollTaskComms;
	/**
	 * Per-device ping accumulator built by cachePingValues since the last clearPingCache: peak and
	 * sum hold reply times, fails counts rounds without a reply and count counts all rounds.
	 */
	class PingCacheRec {
		float peak;
		float sum;
		int   fails;
		int   count;
	}
	/**
	 * Latest accepted bandwidth sample for one threshold: val1 is receive percent, val2 transmit
	 * percent, val3 the speed in bits per second, timestamp in epoch seconds.
	 */
	class StatThreshRec {
		int   timestamp;
		float val1;
		float val2;
		float val3; // interface speed
	}
	/**
	 * Previous raw counter reading per threshold, kept so recordStat can form deltas; uptime is in
	 * hundredths of a second and speed in bits per second.
	 */
	class StatCacheRec {
		int  uptime;
		long speed;
		long inoctets;
		long outoctets;
	}
	/**
	 * Text used to word event rows and log lines for one threshold; a new set is built on each
	 * findIfsToPoll.
	 */
	class ThreshDetailRec {
		IpG    ip;
		int    devDescid;
		String thresholdType; // "Bandwidth", "Ping Response"
		String port;          // "", "Port nn"
		ThreshDetailRec(IpG ipX, int devDescid, String thresholdType, String port) {
			ip = ipX;
			this.devDescid = devDescid;
			this.thresholdType = thresholdType;
			this.port = port;
		}
	}
	/**
	 * Ping state of one ping threshold on a device; currentPingFailCount runs from 0 to 3, and 3
	 * puts the device in currentDisconnectedIps.
	 */
	class StatsData {
		Integer pingThreshid;
		int currentPingFailCount = 0;
	}
	/**
	 * Per-device protocol choice for bandwidth polling, set by buildStatsList and
	 * processResponses: useV1 and useHiSpeed pick the packet form and the OIDs, and the Failed and
	 * OK flags record what the device has or has not answered, so a failed mode is not chosen
	 * again.
	 */
	class BWCtrlRec {
		boolean protoV2Failed = false;
		boolean protoV2OK     = false;

		boolean useHiSpeed    = false;
		boolean hiSpeedFailed = false;

		boolean useV1         = false;
		boolean protoV1Failed = false;
		boolean protoV1OK     = false;
	}

	int runsDone;
	/**
	 * Pruning is skipped while the current timestamp is at or below this; pruneValues sets it once
	 * nothing remains to thin.
	 */
	int pruneCompleteTimestamp = 0;
	/**
	 * Alternates the idle-pass housekeeping in pruneValues: true means the next idle pass culls
	 * the event archive, false means it culls the sample archive.
	 */
	boolean prune_events = true;

	/**
	 * Device to (ping threshid to ping state); findIfsToPoll and setDisconnectedIps add entries
	 * and nothing here removes them, and its keys are the devices pinged.
	 */
	Hashtable<IpG, Map<Integer, StatsData>> ipData;
	/**
	 * Device to (SNMP ifIndex to the bandwidth threshids on that interface); one interface can
	 * carry several thresholds.
	 */
	Hashtable<IpG, Hashtable <Long,Set<Integer>>> statTable;
	/**
	 * Device to SNMP read community; a device absent from it uses defaultCommunity.
	 */
	Hashtable<IpG, String> commTable;
	/**
	 * Keyed by threshid rather than device, so each threshold on a shared interface keeps its own
	 * previous counters.
	 */
	Hashtable<Integer, StatCacheRec> statCache;
	Hashtable<IpG, PingCacheRec> pingCache;
	/**
	 * Bandwidth samples accepted since the last findIfsToPoll, which resets it; updateStatValues
	 * writes them out.
	 */
	Hashtable<Integer, StatThreshRec> currentStats;
	Hashtable<Integer, ThreshDetailRec> threshDetail;
	/**
	 * Not reset by findIfsToPoll, so protocol decisions persist across reloads.
	 */
	Hashtable<IpG, BWCtrlRec> bwCtrlTable;

	String defaultCommunity;
	boolean logSql;

	public StatsPoller(PollTaskComms pollTaskComms, boolean logSql) {
		runsDone        = 0;
		pruneCompleteTimestamp = 0;
		prune_events    = true;
		ipData          = new Hashtable<IpG,Map<Integer,StatsData>>();
		statTable       = new Hashtable<IpG,Hashtable <Long,Set<Integer>>>();
		commTable       = new Hashtable<IpG,String>();
		statCache       = new Hashtable<Integer,StatCacheRec>();
		pingCache       = new Hashtable<IpG,PingCacheRec>();
		currentStats    = new Hashtable<Integer,StatThreshRec>();
		threshDetail    = new Hashtable<Integer,ThreshDetailRec>();
		bwCtrlTable     = new Hashtable<IpG, BWCtrlRec>();

		this.pollTaskComms = pollTaskComms;
		this.logSql        = logSql;
	}

	void stimulus() {
	}

	void analysis() {
	}

	/**
	 * Runs on the shared open connection; with no connection it does nothing, and an SQL error is
	 * logged and not rethrown.
	 */
	void startSqlTransaction() {
		String sqlQuery = "start transaction";
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlQuery);
			stmt.close();
		}
		catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
	}

	/**
	 * Pairs with startSqlTransaction on the same shared connection; as there, a missing connection
	 * is a no-op and errors are logged, not thrown.
	 */
	void commitSqlTransaction() {
		String sqlQuery = "commit";
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			Statement stmt = con.createStatement();
			stmt.executeUpdate(sqlQuery);
			stmt.close();
		}
		catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
	}

	/**
	 * Reloads the polling plan: communities, interfaces with bandwidth thresholds and devices with
	 * ping thresholds, then deletes adjthr rows whose threshid is no longer present and inserts
	 * rows with default limits for new ones. commTable, statTable, currentStats and threshDetail
	 * are replaced, while ipData only gains entries.
	 */
	void findIfsToPoll() {
		String sqlQuery = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Threshids seen in this reload, bandwidth and ping kept apart so new ones are
			// inserted with the right tpl and limits.
			HashSet <Integer> statThreshidSet = new HashSet<Integer>();
			HashSet <Integer> pingThreshidSet = new HashSet<Integer>();
			commTable = new Hashtable<IpG,String>();
			statTable = new Hashtable<IpG,Hashtable <Long, Set<Integer>>>();
			currentStats = new Hashtable<Integer,StatThreshRec>();
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			stmt = con.createStatement();

			// find out default community
			rs = stmt.executeQuery("select p.value from properties as p "
					+ "where p.reftype='System' and p.refname='SNMP'"
					+ " and p.name='readCommunity';");
			// Only the first row is used; with none, defaultCommunity keeps its earlier value,
			// which is null before any row has been read.
			if (rs.next()) {
				defaultCommunity = rs.getString(1);
			}
			rs.close();

			// here we build a table that maps ip address and net group -> community

			rs = stmt.executeQuery("select i.ipaddress,p.value,n.NetGroup "
					+ "from threshold as t,job as j, desclink as l,"
					+ "properties as p,desclink as l2,ifdesc as i,"
					+ "network as n,descriptor as d "
					+ "where t.jobno=j.jobno and j.tpl=5 "
					+ "and l.child=t.descid and p.reftype='Desc' "
					+ "and p.refid=l.parent "
					+ "and l2.parent = l.parent "
					+ "and l2.child = i.descid "
					+ "and i.ifwaspinged = 1 "
					+ "and p.refname='SNMP' "
					+ "and p.name='readCommunity' "
					+ "and d.DescId=i.DescId "
					+ "and d.NetworkId=n.NetworkId");

			// Rows come for devices with a bandwidth threshold and a pinged interface, keyed by
			// the pinged interface's address and net group; a device with several rows keeps the
			// last value read.
			while (rs.next()) {
				String ipTxt = rs.getString(1);
				Ip ip = Ip.createIp(ipTxt);
				String value = rs.getString(2);
				int netGroup = rs.getInt(3);
				
				IpG ipg = IpG.createIpG(ip, netGroup);
				commTable.put(ipg, value);
			}

			// Built anew here, so makeEventLogValuesList and reportSpeed see only thresholds found
			// in this reload.
			threshDetail = new Hashtable<Integer,ThreshDetailRec>();
			rs.close();

			// ports on devices with a pinged interface
			rs = stmt.executeQuery("SELECT threshid,i.ipaddress,p.ifindex,p.portno,l2.parent,n.netgroup "
					+ "from threshold as t,job as j,portdesc as p,"
					+ "desclink as l1,desclink as l2, ifdesc as i,"
					+ "descriptor as d,network as n "
					+ "where t.jobno=j.jobno and tpl in (5) "
					+ "and t.descid=p.descid "
					+ "and l1.child=t.descid "
					+ "and l2.parent=l1.parent "
					+ "and i.descid=l2.child "
					+ "and d.DescId=i.DescId "
					+ "and n.NetworkId=d.NetworkId "
					+ "and i.ifwaspinged=1");

			// Port thresholds: each is filed under the port's ifIndex and the device's
			// pinged-interface address, and labeled with its port number for events.
			while (rs.next()) {
				int    threshid = rs.getInt(1);
				String ipTxt = rs.getString(2);
				Ip ip = Ip.createIp(ipTxt);
				long   ifIndex = rs.getLong(3);
				int    portNo = rs.getInt(4);
				int    devDescid  = rs.getInt(5);
				int netGroup = rs.getInt(6);

				IpG ipg = IpG.createIpG(ip, netGroup);
				Hashtable <Long, Set<Integer>> h = statTable.get(ipg);

				if (h == null) {
					h = new Hashtable<Long, Set<Integer>>();
					statTable.put(ipg, h);
				}

				Set<Integer> threshidSet = h.get(ifIndex);
				if (threshidSet == null) {
					threshidSet = new HashSet<Integer>();
					h.put(ifIndex,threshidSet);
				}

				// A threshid met twice is only logged; the later put replaces its details, while
				// set membership is unchanged.
				if (threshDetail.containsKey(threshid)) {
					Log.log('3', "debug: threshDetail already contains threshid=" + threshid);
				}
				threshidSet.add(threshid);
				statThreshidSet.add(threshid);
				threshDetail.put(threshid, new ThreshDetailRec(ipg, devDescid, "Bandwidth", "Port " + portNo));
			}
			rs.close();

			// interfaces with their own bandwidth thresholds
			rs = stmt.executeQuery("SELECT threshid,i.ipaddress,i.ifindex,l.parent,n.netgroup "
					+ "from threshold as t, "
					+ "job as j,ifdesc as i,desclink as l, "
					+ "descriptor as d,network as n "
					+ "where t.jobno=j.jobno and tpl in (5) "
					+ "and t.descid=i.descid "
					+ "and t.descid=l.child "
					+ "and d.DescId=i.DescId "
					+ "and d.NetworkId=n.NetworkId");

			// Thresholds set directly on an interface descriptor, filed under that interface's own
			// address and ifIndex, with an empty port label.
			while (rs.next()) {
				int    threshid = rs.getInt(1);
				String ipTxt = rs.getString(2);
				Ip ip = Ip.createIp(ipTxt);
				long   ifIndex = rs.getLong(3);
				int    devDescid  = rs.getInt(4);
				int netGroup = rs.getInt(5);

				IpG ipg = IpG.createIpG(ip, netGroup);
				Hashtable <Long, Set<Integer>> h = statTable.get(ipg);

				if (h == null) {
					h = new Hashtable<Long, Set<Integer>>();
					statTable.put(ipg, h);
				}

				Set<Integer> threshidSet = h.get(ifIndex);
				if (threshidSet == null) {
					threshidSet = new HashSet<Integer>();
					h.put(ifIndex,threshidSet);
				}

				if (threshDetail.containsKey(threshid)) {
					Log.log('3', "debug: threshDetail already contains threshid=" + threshid);
				}
				threshidSet.add(threshid);
				statThreshidSet.add(threshid);
				threshDetail.put(threshid, new ThreshDetailRec(ipg, devDescid, "Bandwidth", ""));
			}
			rs.close();

			//
			// now find all ping items
			//

			rs = stmt.executeQuery("SELECT threshid,ipaddress,l.parent,n.netgroup "
					+ "from threshold as t, "
					+ "job as j, ifdesc as i,"
					+ "desclink as l, descriptor as d,network as n "
					+ "where t.jobno=j.jobno and tpl in (7) "
					+ "and t.descid=i.descid "
					+ "and l.child=t.descid "
					+ "and d.DescId=i.DescId "
					+ "and n.NetworkId=d.NetworkId");
			// Ping thresholds: an existing StatsData is reused, so currentPingFailCount carries
			// over between reloads.
			while (rs.next()) {
				int    threshid = rs.getInt(1);
				String ipTxt = rs.getString(2);
				int    devDescid  = rs.getInt(3);
				int    netGroup = rs.getInt(4);

				Ip ip = Ip.createIp(ipTxt);
				// A row whose address Ip.createIp cannot parse (null) is skipped.
				if (ip == null) {
					continue;
				}
				IpG ipg = IpG.createIpG(ip, netGroup);

				Map<Integer, StatsData> statsDataMap = ipData.get(ipg);
				if (statsDataMap == null) {
					statsDataMap = new HashMap<Integer, StatsData>();
					ipData.put(ipg, statsDataMap);
				}
				StatsData pingStatsData = statsDataMap.get(threshid);
				if (pingStatsData == null) {
					pingStatsData = new StatsData();
					statsDataMap.put(threshid, pingStatsData);
				}
					
				pingThreshidSet.add(threshid);

				if (threshDetail.containsKey(threshid)) {
					Log.log('3', "debug: threshDetail already contains threshid=" + threshid);
				}
				threshDetail.put(threshid, new ThreshDetailRec(ipg, devDescid, "Ping Response", ""));
			}
			rs.close();

			// Threshids already present in adjthr.
			rs = stmt.executeQuery("select threshid from adjthr");
			HashSet <Integer> adjThrSet = new HashSet<Integer>();
			while (rs.next()) {
				int threshid = rs.getInt(1);
				adjThrSet.add(new Integer(threshid));
			}
			//
			// now delete any unwanted adjthr items
			//

			HashSet <Integer> deleteSet = new HashSet<Integer>(adjThrSet);
			// deleteSet ends as the adjthr threshids no longer backed by any tpl 5 or 7 threshold;
			// e.g. adjthr {1,2,3} with current {2,3,4} gives delete {1}.
			deleteSet.removeAll(statThreshidSet);
			deleteSet.removeAll(pingThreshidSet);
			//
			// now reduce interfaces to monitor to only that set that
			// is not in the adjthr set
			//
			statThreshidSet.removeAll(adjThrSet);
			pingThreshidSet.removeAll(adjThrSet);
			
			// After the removals the two sets hold only new threshids; in the example above, {4}
			// is inserted.
			sqlQuery = "";

			// Sample rows go with their adjthr row; both deletes use the same IN list from
			// singleList.
			if (!deleteSet.isEmpty()) {
				sqlQuery = "delete from adjthr where threshid in " + singleList(deleteSet);
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
				sqlQuery = "delete from adjthrsample where threshid in " + singleList(deleteSet);
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}
			sqlQuery = "select name,value from properties where reftype='System' and refname='Threshold' and name in ('defaultPingFailLimit','defaultPingResponseLimit','defaultRecvLimit','defaultXmitLimit') order by name;";
			String defaultPingFailLimit    = "";
			String defaultPingResponseLimit = "";
			String defaultRecvLimit = "";
			String defaultXmitLimit = "";
			rs.close();
			rs = stmt.executeQuery(sqlQuery);
			// The values are matched by name; an absent one takes its default below.
			while (rs.next()) {
				String name = rs.getString(1);
				if (name.equalsIgnoreCase("defaultPingFailLimit")) defaultPingFailLimit    = rs.getString(2).trim();
				if (name.equalsIgnoreCase("defaultPingResponseLimit")) defaultPingResponseLimit = rs.getString(2).trim();
				if (name.equalsIgnoreCase("defaultRecvLimit")) defaultRecvLimit = rs.getString(2).trim();
				if (name.equalsIgnoreCase("defaultXmitLimit")) defaultXmitLimit = rs.getString(2).trim();
			}
			// Each value is parsed as a double, so a stored 20 is written as 20.0; blank or
			// non-numeric text takes the given default as it stands. The response limit is
			// multiplied by 1000, so a stored 0.05 becomes 50.0, while the fallback 30 is used
			// unscaled.
			defaultPingFailLimit    = setDefaultIfNotNumeric(defaultPingFailLimit,   "20");
			defaultPingResponseLimit = setDefaultIfNotNumeric(defaultPingResponseLimit, "30", 1000.0);
			defaultRecvLimit = setDefaultIfNotNumeric(defaultRecvLimit, "100");
			defaultXmitLimit = setDefaultIfNotNumeric(defaultXmitLimit, "100");

			//
			// now we have remaining adjthr blocks to add
			//
			if (!statThreshidSet.isEmpty()) {
				// Bandwidth rows take receive and transmit limits as v1thr and v2thr, matching v1
				// and v2 as written by updateStatValues.
				sqlQuery = "insert into adjthr (threshid, tpl, v1thr, v2thr) values "
					+ quadList(statThreshidSet, "5", defaultRecvLimit, defaultXmitLimit);
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}

			if (!pingThreshidSet.isEmpty()) {
				// Ping rows take the response limit as v1thr and the fail limit as v2thr, matching
				// average response (v1) and failure percent (v2) from updatePingValues.
				sqlQuery = "insert into adjthr (threshid, tpl, v1thr, v2thr) values "
					+ quadList(pingThreshidSet, "7", defaultPingResponseLimit, defaultPingFailLimit);
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}
		} catch (SQLException sqle) {
			// An SQL failure ends the reload where it stands, so the tables replaced at the start
			// hold only what was read before it.
			Log.logTrace(sqle);
			if (logSql) System.out.println(Utils.now() + "failed query:\n" + sqlQuery);
		}
		finally {
			try {
				// Closing here covers both the normal path and an early exception; close errors
				// are ignored.
				if (rs   != null) rs.close();
				if (stmt != null) stmt.close();
			} catch (SQLException dontCare) {}
		}
	}

	/**
	 * Scale 1, so "100" comes back as "100.0".
	 */
	String setDefaultIfNotNumeric(String inVal, String def)
	{
		return setDefaultIfNotNumeric(inVal, def, 1.0);
	}
	/**
	 * Returns the parsed value times multiplier as Double.toString text, or def unchanged when
	 * parsing throws, as on an empty or null string.
	 */
	String setDefaultIfNotNumeric(String inVal, String def, Double multiplier)
	{
		try {
			double d = Double.parseDouble(inVal);
			return Double.toString(d*multiplier);
		} catch (Exception e) {
		}
		return def;
	}

	/**
	 * Builds an SQL IN list such as (3,7) in the set's iteration order; the trailing comma is
	 * overwritten by the closing parenthesis, so callers pass a non-empty set.
	 */
	String singleList(Set<Integer> s) {
		StringBuffer sb = new StringBuffer("(");
		for (Integer thr : s) {
			sb.append(Integer.toString(thr) + ",");
		}
		sb.replace(sb.length()-1,sb.length(),")");
		return sb.toString();
	}
	
	/**
	 * Builds comma-separated tuples for a multi-row insert, e.g. threshid 4 with 5, 100.0, 100.0
	 * gives (4,5,100.0,100.0); the last comma is removed, so the set must be non-empty.
	 */
	String quadList(Set<Integer> s, String s1, String s2, String s3) {
		StringBuffer sb = new StringBuffer();
		for (Integer thr : s) {
			sb.append("(" + Integer.toString(thr) + "," + s1 + "," + s2 + "," + s3 + "),");
		}
		sb.replace(sb.length()-1,sb.length(),"");
		return sb.toString();
	}

	//
	// build the stats requests and send each one out
	//
	void sendOutStats() {
		// All requests are built first, so their xids sit in statsXid2Ip before any is sent. A
		// null encoding is not sent, and an exception for one device is printed and the loop moves
		// on.
		List<PollTaskCommsStatReq> statsList = buildStatsList();
		for(PollTaskCommsStatReq statReq : statsList) {
			try {
				V3Data v3data = V3Data.ofTarget(statReq.ip);
				byte[] ber = V3Util.makeV3BerP(statReq.pkt, statReq.community, v3data, "");
				if (ber != null) {
					pollTaskComms.sendMibPkt(statReq.ip, ber);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	void sendOutPings() {
		// One ping per device in ipData; replies are read from timedPingList by cachePingValues.
		Enumeration<IpG> en = ipData.keys();
		while(en.hasMoreElements()) {
			IpG ip = en.nextElement();
			pollTaskComms.sendPing(ip);
		}
	}

	/**
	 * Consumes all queued SNMP replies, reads sysUpTime and one speed, inoctets, outoctets triple
	 * per interface and passes each to recordStat, adjusting the device's BWCtrlRec from what came
	 * back. Afterwards xids that got no reply mark the protocol then in use as failed.
	 */
	void processResponses() {
		List<Object> respList = pollTaskComms.getStatList();
		// A copy of the outstanding xids; each answered xid is removed, so what remains are
		// requests with no reply at all.
		Map<Integer, IpG> missingXidMap = new HashMap<Integer, IpG>(pollTaskComms.statsXid2Ip);

		while (!respList.isEmpty()) {
			PollTaskCommsStatResp statResp = (PollTaskCommsStatResp) respList.remove(0);
			IpG ip = statResp.ip;
			try {
				MibList resp = statResp.resp;
				// Element 2 of the message is the PDU, whose element 0 is the request id and
				// element 3 the variable bindings.
				MibList body = (MibList) resp.getValue().elementAt(2);
				int xid = (int) ((MibInteger) body.getValue().elementAt(0)).getValue();
				missingXidMap.remove(xid);
				BWCtrlRec bwRec = bwCtrlTable.get(ip);
				// Any reply proves the protocol used for this device works.
				if (!bwRec.useV1) { 
					bwRec.protoV2OK = true;
				} else {
					bwRec.protoV1OK = true;
				}

				MibList data = (MibList) body.getValue().elementAt(3);

				MibList uptimeBinding = (MibList) data.getValue().elementAt(0);
				int uptime = (int) ((MibInteger) uptimeBinding.getValue().elementAt(1)).getValue();

				// each interface returns speed, inoctets and outoctets
				boolean useHiSpeed = bwRec.useHiSpeed;
				// Bindings after the uptime come in threes, in the order buildStatsList added
				// them; two interfaces give indices 1 to 3 and 4 to 6.
				for (int i = 1; i < data.getValue().size(); i += 3) {
					try {
						MibList binding = (MibList) data.getValue().elementAt(i);

						MibOID speedOid = (MibOID) binding.getValue().elementAt(0);
						// The ifIndex is the last OID component: hi-speed OIDs under
						// 1.3.6.1.2.1.31.1.1.1.n have 12 components and lo-speed ones under
						// 1.3.6.1.2.1.2.2.1.n have 11, so the index sits at 11 or 10.
						if (speedOid.asIntArray().length == 12) {
							if (!useHiSpeed) Log.log("expected lo speed stats but got hi speed for ip " + ip);
							long ifIndex = ((MibOID) binding.getValue().elementAt(0)).getValue()[11];
							MibItem speedItem = binding.getValue().elementAt(1);
							if (speedItem instanceof MibInteger) {
								long speed = ((MibInteger) speedItem).getValue();
								// ifHighSpeed is in Mbps; the product is bits per second, like the
								// lo-speed ifSpeed.
								speed *= 1000000;
								binding = (MibList) data.getValue().elementAt(i + 1);
								// The 64-bit counters are kept whole: a fast link can pass 2^32
								// octets within one sample interval.
								long inoctets = ((MibInteger) binding.getValue().elementAt(1)).getValue();
								binding = (MibList) data.getValue().elementAt(i + 2);
								long outoctets = ((MibInteger) binding.getValue().elementAt(1)).getValue();
								recordStat(ip, ifIndex, uptime, speed, inoctets, outoctets);
							} else { // expected hispeed but got error
								// The device goes back to lo-speed OIDs, and hiSpeedFailed stops a
								// later large reading from switching it to hi-speed again.
								bwRec.hiSpeedFailed = true;
								bwRec.useHiSpeed = false;
							}
						} else {
							if (useHiSpeed) Log.log("expected hi speed stats but got lo speed for ip " + ip);
							long ifIndex = ((MibOID) binding.getValue().elementAt(0)).getValue()[10];
							MibItem speedItem = binding.getValue().elementAt(1);
							if (speedItem instanceof MibInteger) {
								long speed = ((MibInteger) speedItem).getValue();
								binding = (MibList) data.getValue().elementAt(i + 1);
								// Lo-speed counters are 32-bit and kept as int; recordStat masks
								// negative deltas to 32 bits, so a negative int value still yields
								// the right difference.
								int inoctets = (int) ((MibInteger) binding.getValue().elementAt(1)).getValue();
								binding = (MibList) data.getValue().elementAt(i + 2);
								int outoctets = (int) ((MibInteger) binding.getValue().elementAt(1)).getValue();
								
								// A lo-speed reading of 200 Mbps or more switches the device to
								// hi-speed OIDs for the next round and drops this sample, unless
								// hi-speed or V2 has failed; e.g. 1000000000 switches, 100000000
								// is recorded.
								if (speed >= 200000000 && !bwRec.hiSpeedFailed && !bwRec.protoV2Failed) {
									bwRec.useHiSpeed = true;
								} else {
									recordStat(ip, ifIndex, uptime, speed, inoctets, outoctets);
								}
							} else {
								// A non-integer speed, such as an SNMP error value, counts against
								// V1 only when V1 was in use.
								if (bwRec.useV1) bwRec.protoV1Failed = true;
							}
						}
					}
					catch (Exception e) {
						// One bad interface is logged and skipped; the rest of the reply is still
						// read.
						Log.log("warning - bad stats entry returned from " + ip);
					}
				}
			}
			catch (Exception e) {
				Log.logTrace(e);
				Log.log("previous exception while processing response from " + ip);
			}
		}
		// did any requests fail that were not rejected via snmp pkt?
		Iterator<IpG> iterator = missingXidMap.values().iterator();
		while (iterator.hasNext()) {
			IpG ip = iterator.next();
			// Devices with no bwRec, or with credentials absent or at version 3, are left as they
			// are.
			BWCtrlRec bwRec = bwCtrlTable.get(ip);
			if (bwRec == null) continue;
			String community = defaultCommunity;
			if (commTable.containsKey(ip)) community = commTable.get(ip);
			HiveData.HiveDataEntry hde = MibQuery.getCredentials(community);
			if (hde == null || hde.version == 3) continue;

			if (!bwRec.useV1 && !bwRec.protoV2OK) { // V2 has never answered
				bwRec.protoV2Failed = true;
				bwRec.useHiSpeed    = false;
			} else {
				// V1 request - test for V1
				if (bwRec.useV1 && !bwRec.protoV1OK) { bwRec.protoV1Failed = true; }
			}
		}
	}

	/**
	 * Turns a counter reading into receive and transmit percent for each threshold on the
	 * interface. The first reading only seeds statCache; later ones form deltas, and a result
	 * reaches currentStats only if samples are 15 to 120 seconds apart, speed is at least 10 Mbps
	 * and neither figure reaches 120%. The raw values become the new baseline in every case.
	 */
	void recordStat(IpG ip, long ifIndex, int uptime, long speed, long inoctets, long outoctets) {
		Hashtable <Long, Set<Integer>> h = statTable.get(ip);
		if (h == null) {
			Log.log("error - no threshids for " + ip);
			return;
		}

		Set<Integer> thrSet = h.get(new Long(ifIndex));
		if (thrSet == null) {
			Log.log("error - no threshid for " + ip + ":" + ifIndex);
			return;
		}

		for (Integer thr : thrSet) {
			StatCacheRec statCacheRec = statCache.get(thr);
			if (statCacheRec == null) {
				statCacheRec = new StatCacheRec();
				statCache.put(thr, statCacheRec);
			} else {
				// uptime is in hundredths of a second
				int timediff = uptime - statCacheRec.uptime;
				// A reboot resets uptime, so timediff turns negative and that reading only becomes
				// the new baseline.
				if (timediff <= 1500 || timediff >= 12000) { // only use samples 15 secs to 2 mins apart
				}
				else {
					if (speed < 10000000) { // 10 Mbps minimum for percent processing
					}
					else {
						long inoctetdiff = inoctets - statCacheRec.inoctets;
						if (inoctetdiff < 0) { // allow for 32 bit wrap event
							// Example: previous 4294967000 and current 200 give -4294966800, and
							// masking with 2^32-1 yields 496 octets.
							inoctetdiff &= ( 1L << 32) - 1;
						}
						long outoctetdiff = outoctets - statCacheRec.outoctets;
						if (outoctetdiff < 0) {
							outoctetdiff &= ( 1L << 32) - 1;
						}
						// 800*100/timediff turns octets per hundredth of a second into bits per
						// second and scales to percent: 75000000 octets in 6000 hundredths on a
						// 100000000 bps link give 800*75000000/100000000*100/6000 = 10%.
						float inbandwidth = (float) (800.0 * inoctetdiff / speed * 100 / timediff); // % BW
						float outbandwidth = (float) (800.0 * outoctetdiff / speed * 100 / timediff); // % BW
						if (inbandwidth >= 120 || outbandwidth >= 120) {
							// greater than 120%, we accept that something is wrong
							// the speed must have changed maybe but its a transient error
							Log.log('3', String.format("Rejected invalid bandwidth ip %s ifix %d recv %3.1f xmit %3.1f", ip, ifIndex, inbandwidth, outbandwidth));
						}
						else {
							StatThreshRec statThreshRec = currentStats.get(thr);
							if (statThreshRec == null) {
								statThreshRec = new StatThreshRec();
								currentStats.put(thr, statThreshRec);
							}
							// updateStatValues writes its own timestamp argument as sampleno, not
							// this value.
							int timestamp = (int)(System.currentTimeMillis()/1000);
							statThreshRec.timestamp = timestamp;
							statThreshRec.val1 = inbandwidth;
							statThreshRec.val2 = outbandwidth;
							statThreshRec.val3 = speed;
						}
					}
				} // end of has previous sample data
			}
		
			statCacheRec.inoctets  = inoctets;
			statCacheRec.outoctets = outoctets;
			statCacheRec.speed     = speed;
			statCacheRec.uptime    = uptime;
		}
	}
		
	/**
	 * Plans SNMP gets per device in statTable, each asking sysUpTime plus three OIDs for up to 18
	 * interfaces, so 40 interfaces give requests of 18, 18 and 4. The device's BWCtrlRec, created
	 * on first sight, picks packet form and lo- or hi-speed OIDs, and each xid is stored in
	 * statsXid2Ip for processResponses.
	 */
	List<PollTaskCommsStatReq> buildStatsList() {
		int maxIfsPerMsg = 18; // interfaces per request
		ArrayList<PollTaskCommsStatReq> statsList = new ArrayList<PollTaskCommsStatReq>();
		Enumeration<IpG> en = statTable.keys();
		while(en.hasMoreElements()) {
			IpG ip = en.nextElement();
			BWCtrlRec bwRec = bwCtrlTable.get(ip);
			if (bwRec == null) {
				bwRec = new BWCtrlRec();
				bwCtrlTable.put(ip, bwRec);
			}
			Hashtable <Long, Set<Integer>> h = statTable.get(ip);
			Enumeration <Long> en2 = h.keys();
			String community = defaultCommunity;
			if (commTable.containsKey(ip)) community = commTable.get(ip);

			while(en2.hasMoreElements()) {
				// Credentials are looked up per request; when none exist exactly one interface is
				// consumed and skipped, and the next pass draws a fresh xid.
				int thisXid = pollTaskComms.nextXid();
				HiveData.HiveDataEntry hivedata 
					= MibQuery.getCredentials(community);
				if (hivedata == null) { // no hive entry
					Log.log("No hive entry for: " + community + " in buildStatisList on " + ip);
					en2.nextElement(); // skip this interface
					continue;
				}			
				MibPkt req;
				// Version 1 credentials force V1 packets and lo-speed OIDs. With version 2, V1
				// packets (last argument 0) are used until the device is on hi-speed or V1 has
				// failed; other versions get last argument 1 and leave useV1 unchanged.
				if (hivedata.version == 1) {
					bwRec.useV1 = true;
					bwRec.hiSpeedFailed = true;
					bwRec.useHiSpeed = false;
					req = new MibPkt(0xa0, thisXid, hivedata.community, 0);
				} else if (hivedata.version == 2) {
					if (!bwRec.useHiSpeed && !bwRec.protoV1Failed) {
						req = new MibPkt(0xa0, thisXid, hivedata.community, 0);
						bwRec.useV1 = true;
					} else {
						req = new MibPkt(0xa0, thisXid, community, 1);
						bwRec.useV1 = false;
					}
				} else {
					req = new MibPkt(0xa0, thisXid, community, 1);
				}

				pollTaskComms.statsXid2Ip.put(new Integer(thisXid), ip);
				PollTaskCommsStatReq statReq = new PollTaskCommsStatReq();
				statReq.community = community;
				statReq.ip  = ip;
				statReq.pkt = req;

				String oid = "1.3.6.1.2.1.1.3.0";
				req.addOID(new MibOID(oid)); // sysUptime

				int ifsThisMsg = 0;
				// The counter is tested after hasMoreElements, so on the 19th pass the loop stops
				// without taking an element and that interface opens the next request.
				while(en2.hasMoreElements() && ++ifsThisMsg <= maxIfsPerMsg) {
					long ifIndex = en2.nextElement().longValue();
					// useHiSpeed does not change inside this loop, so all interfaces in one
					// request use the same OID set.
					if (!bwRec.useHiSpeed) {
						oid = "1.3.6.1.2.1.2.2.1.5." + ifIndex;
						req.addOID(new MibOID(oid)); // speed
						oid = "1.3.6.1.2.1.2.2.1.10." + ifIndex; // inoctets
						req.addOID(new MibOID(oid)); // inoctets
						oid = "1.3.6.1.2.1.2.2.1.16." + ifIndex; // outoctets
						req.addOID(new MibOID(oid)); // outoctets
					} else {
						oid = "1.3.6.1.2.1.31.1.1.1.15." + ifIndex;
						req.addOID(new MibOID(oid)); // highspeed
						oid = "1.3.6.1.2.1.31.1.1.1.6." + ifIndex;
						req.addOID(new MibOID(oid)); // inoctets
						oid = "1.3.6.1.2.1.31.1.1.1.10." + ifIndex;
						req.addOID(new MibOID(oid)); // outoctets
					}
				}
				statsList.add(statReq);
			}
		}
		return statsList;
	}

	/**
	 * Starts a new accumulation period; updatePingValues reports a device without an entry as 100%
	 * failures with zero times.
	 */
	void clearPingCache () {
		pingCache = new Hashtable<IpG,PingCacheRec>();
	}

	/**
	 * Adds one ping round to each device's accumulator: a reply time goes into sum and peak and
	 * resets each of its ping thresholds' fail count to 0; no reply bumps fails and each fail
	 * count.
	 */
	void cachePingValues()
	{
		Enumeration<IpG> en = ipData.keys();
		while (en.hasMoreElements()) {
			IpG ip = en.nextElement();
			Map<Integer, StatsData> statsDataMap = ipData.get(ip);
			PingCacheRec pingCacheRec = pingCache.get(ip);
			if (pingCacheRec == null) {
				pingCacheRec = new PingCacheRec();
				pingCache.put(ip, pingCacheRec);
			}

			if (pollTaskComms.timedPingList.containsKey(ip)) {
				float thisPing = (float) pollTaskComms.timedPingList.get(ip).intValue();
				// Only replies add to sum, while count grows on every round. The average in
				// updatePingValues therefore divides by the replies, count less fails.
				pingCacheRec.sum += thisPing;

				if (thisPing > pingCacheRec.peak) {
					pingCacheRec.peak = thisPing;
				}

				if (statsDataMap != null) {
					for (StatsData thisPingStatsData : statsDataMap.values()) {
						thisPingStatsData.currentPingFailCount = 0;
					}
				}
				else {
					Log.log('3',"error - no statsData for " + ip);
				}
			} else { // no ping response
				pingCacheRec.fails++;
				if (statsDataMap != null) {
					for (StatsData thisPingStatsData : statsDataMap.values()) {
						// The cap holds the count at 3, the exact value currentDisconnectedIps
						// tests for.
						if (thisPingStatsData.currentPingFailCount < 3) {
							thisPingStatsData.currentPingFailCount++;
						}
					}
				}
				else {
					Log.log('3', "error - no statsData for " + ip);
				}
			}
			pingCacheRec.count++;
		}
	}

	// copy this sample into the archive
	void syncAdjThrArchive(int timestamp)
	{
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con != null) {
				Statement stmt = con.createStatement();
				// Copies all columns of the sample rows at this sampleno, so the archive table
				// takes adjthrsample's column order.
				String sql = "insert into adjthrsample_arch select * from adjthrsample where sampleno=" + timestamp;
				stmt.executeUpdate(sql);
				stmt.close();
			}
		}
		catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
	}

	void purgeAdjThrArchive() {
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con != null) {
				Statement stmt = con.createStatement();
				stmt.close();
			}
		}
		catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
	}

	/**
	 * Writes one adjthrsample row per ping threshold at this timestamp: v1 average reply time, v2
	 * failure percent, v1pk peak time and v2pk the failure percent again, then moves
	 * adjthr.sampleno to it so generateEventLogReports compares against this sample.
	 */
	void updatePingValues(int timestamp) {
		StringBuffer req1 = new StringBuffer("replace into adjthrsample (threshid,sampleno,v1,v2,v1pk,v2pk) values ");
		StringBuffer req2 = new StringBuffer("update adjthr set sampleno=" + timestamp + " where threshid in (");

		Enumeration<IpG> en = ipData.keys();
		int numEls = 0;
		while(en.hasMoreElements()) {
			IpG ip = en.nextElement();
			Map<Integer, StatsData> statsDataMap = ipData.get(ip);
			// Every threshold on a device shares that device's pingCache figures.
			for (Integer thr : statsDataMap.keySet()) {
				numEls++;
				// find the cached ping results for this device
				PingCacheRec pingCacheRec = pingCache.get(ip);

				float avgRespTime = (float)0.0;
				float peakRespTime = (float)0.0;
				float failures = (float)100.0;
				if (pingCacheRec != null) {
					peakRespTime = pingCacheRec.peak;
					// count is at least 1 here, because a cache entry is only created in
					// cachePingValues, which always increments it. For example, 8 replies summing
					// 80 ms over 10 rounds give avg 10.0 and failures 20.0; no reply gives avg 0.
					if (pingCacheRec.count > pingCacheRec.fails) avgRespTime = pingCacheRec.sum/(pingCacheRec.count - pingCacheRec.fails);
					failures = (float) (pingCacheRec.fails*100.0/pingCacheRec.count);
				}

				req1.append("(" + thr + "," + timestamp + ","
						+ avgRespTime + "," + failures + "," 
						+ peakRespTime + "," + failures + "),");
				req2.append("" + thr + ",");
			}
		}
		// The trailing commas are dropped only when something was appended; with no ping
		// thresholds no SQL runs.
		if (numEls > 0) {
			req1.deleteCharAt(req1.length()-1);
			req2.deleteCharAt(req2.length()-1);
			req2.append(")");

			String sqlQuery = "";
			try {
				Connection con = DatabaseConnection.getOpenConnection();
				if (con != null) {
					Statement stmt = con.createStatement();
					sqlQuery = req1.toString();
					stmt.executeUpdate(sqlQuery);
					if (logSql) System.out.println(Utils.now() + sqlQuery);

					sqlQuery = req2.toString();
					stmt.executeUpdate(sqlQuery);
					if (logSql) System.out.println(Utils.now() + sqlQuery);
					stmt.close();
				}
			} catch(SQLException ex) {
				Log.logTrace(ex);
				Log.log("failed query:\n" + sqlQuery);
			}
		}
	}

	/**
	 * Writes this round's accepted bandwidth figures, receive percent in v1 and v1pk and transmit
	 * percent in v2 and v2pk, then points adjthr.sampleno here. pruneValues later averages v1 and
	 * v2 and keeps the peak maximum. A threshold with no accepted sample gets no row and keeps its
	 * old sampleno.
	 */
	void updateStatValues(int timestamp) {

		StringBuffer req1 = new StringBuffer("replace into adjthrsample (threshid,sampleno,v1,v2,v1pk,v2pk) values ");
		StringBuffer req2 = new StringBuffer("update adjthr set sampleno=" + timestamp + " where threshid in (");

		Enumeration<Integer> en = currentStats.keys();
		int numEls = 0;

		while(en.hasMoreElements()) {
			numEls++;
			Integer thr = en.nextElement();
			StatThreshRec statThreshRec = currentStats.get(thr);
			req1.append("(" + thr.toString() + "," + timestamp + ","
					+ statThreshRec.val1 + "," + statThreshRec.val2 + "," 
					+ statThreshRec.val1 + "," + statThreshRec.val2 + "),");
			req2.append("" + thr + ",");
		}
		if (numEls > 0) {
			req1.deleteCharAt(req1.length()-1);
			req2.deleteCharAt(req2.length()-1);
			req2.append(")");

			String sqlQuery = "";
			try {
				Connection con = DatabaseConnection.getOpenConnection();
				if (con != null) {
					Statement stmt = con.createStatement();
					sqlQuery = req1.toString();
					stmt.executeUpdate(sqlQuery);
					if (logSql) System.out.println(Utils.now() + sqlQuery);

					sqlQuery = req2.toString();
					stmt.executeUpdate(sqlQuery);
					if (logSql) System.out.println(Utils.now() + sqlQuery);
					stmt.close();
				}
			} catch(SQLException ex) {
				Log.logTrace(ex);
				Log.log("failed query:\n" + sqlQuery);
			}
		}
	}
	/**
	 * Removes every threshold's sample at this sampleno, through the shared open statement.
	 */
	void deleteAnyValues(int timestamp) {
		try {
			Statement stmt = DatabaseConnection.getOpenStatement();
			if (stmt != null) {
				String sql = "delete from adjthrsample where sampleno = " + timestamp;
				stmt.executeUpdate(sql);
			}
		}
		catch (SQLException sqle) {
			Log.logTrace(sqle);
		}
	}

	/**
	 * Compares each threshold's current sample with its limits and flips adjthr.reportedstate,
	 * writing one event per flip. A limit is crossed when v1 exceeds v1thr or, for tpl 5 only, v2
	 * exceeds v2thr. Only thresholds on devices from sql0 change state. Finally threshold.average
	 * becomes 9999 when reported, 0 otherwise.
	 */
	void generateEventLogReports() {
		String sql0 = "select k.parent from ifdesc as i,desclink as k where k.child=i.descid and i.ifwaspinged=1 and i.pingtime!=4294967295";
		String sql1 = "select a.threshid,k.parent from adjthr as a, adjthrsample as s, desclink as k, threshold as t where a.threshid=s.threshid and a.sampleno=s.sampleno and k.child=t.descid and t.threshid=a.threshid and a.tpl in (5,7) and a.enabled=1 and reportedstate=0 and (v1>v1thr or (a.tpl=5 and v2>v2thr))";
		String sql2 = "select a.threshid,k.parent from adjthr as a, adjthrsample as s, desclink as k, threshold as t where a.threshid=s.threshid and a.sampleno=s.sampleno and k.child=t.descid and t.threshid=a.threshid and a.tpl in (5,7) and reportedstate=1 and (a.enabled = 0 or (v1<=v1thr and (a.tpl!=5 or v2<=v2thr)))";

		String sqlQuery = "";
		Statement stmt = null;
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			stmt = con.createStatement();

			// Parent descriptors of pinged interfaces with a pingtime other than 4294967295; a
			// device outside this set keeps its thresholds' state this round.
			ResultSet rs = stmt.executeQuery(sql0);
			Set<Integer> aliveDescidSet = new HashSet<Integer>();
			while (rs.next()) {
				aliveDescidSet.add(new Integer(rs.getInt(1)));
			}

			rs = stmt.executeQuery(sql1);
			ArrayList<Integer> a = new ArrayList<Integer>();
			while (rs.next()) {
				if (aliveDescidSet.contains(new Integer(rs.getInt(2)))) {
					a.add(new Integer(rs.getInt(1)));
				}
			}
			// reportedsampleno records the sample that caused the change; the update and the event
			// insert use the same threshid list.
			if (a.size() > 0) {
				String inList = makeInList(a);
				String sql = "update adjthr set reportedstate=1, reportedsampleno=sampleno where threshid in (" + inList + ")";
				sqlQuery = sql;
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);

				String valuesList = makeEventLogValuesList(a, "Threshold Exceeded");
				sql = "insert into event(descid,occurred,ipaddress,description,type) values " + valuesList;
				sqlQuery = sql;
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}

			// Clearing also happens when a reported threshold has been disabled, not only when
			// values fall back within limits.
			rs = stmt.executeQuery(sql2);
			a = new ArrayList<Integer>();
			while (rs.next()) {
				if (aliveDescidSet.contains(new Integer(rs.getInt(2)))) {
					a.add(new Integer(rs.getInt(1)));
				}
			}
			if (a.size() > 0) {
				String inList = makeInList(a);

				String sql = "update adjthr set reportedstate=0, reportedsampleno=sampleno where threshid in (" + inList + ")";
				sqlQuery = sql;
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);

				String valuesList = makeEventLogValuesList(a, "Threshold Cleared");
				sql = "insert into event(descid,occurred,ipaddress,description,type) values " + valuesList;
				sqlQuery = sql;
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}

			// The update runs only when some threshold.average differs from 9999 times
			// reportedstate.
			String sql3 = "select count(*) from threshold as t, adjthr as a where a.threshid=t.threshid and t.Average!=9999*a.reportedstate";
			sqlQuery = sql3;
			rs = stmt.executeQuery(sqlQuery);
			rs.next();
			int numThrToUpdate = rs.getInt(1);
			if (numThrToUpdate > 0) {
				sql3 = "update threshold as t, adjthr as a set t.average=9999*a.reportedstate where a.threshid=t.threshid";
				sqlQuery = sql3;
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}
		} catch (SQLException ex) {
			Log.logTrace(ex);
			Log.log("failed query:\n" + sqlQuery);
		}
		finally {
			try {
				if (stmt != null) stmt.close();
			} catch (SQLException dontCare) {}
		}
	}

	/**
	 * Joins ids with commas, without parentheses, for use inside an IN clause; the list must be
	 * non-empty, as deleteCharAt on an empty buffer throws.
	 */
	String makeInList(List<Integer> a) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.size(); i++) {
			Integer in = a.get(i);
			sb.append(Integer.toString(in) + ",");
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	// this caters to events going from true to false and vice versa

	String makeEventLogValuesList(List<Integer> a, String m) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.size(); i++) {
			Integer threshid = a.get(i);
			// Each tuple holds the device descid, now(), the address, text such as Bandwidth
			// Threshold Exceeded Port 3, and type 3; details come from the last findIfsToPoll.
			ThreshDetailRec tdr = threshDetail.get(threshid);
			sb.append("(" + tdr.devDescid + ",now(),'" + tdr.ip + "','" + tdr.thresholdType + " " + m + " " + tdr.port + "',3),");

			Log.log("event: " + tdr.ip + " " + tdr.thresholdType + " " + m + " " + tdr.port);
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}

	void pruneValues(int timestamp) {
		// thin out old samples: the older they are, the coarser the
		// averaging, and after 6 days they are deleted

		if (timestamp <= pruneCompleteTimestamp) return; // nothing to do

		String sqlQuery = "";
		try {
			Connection con = DatabaseConnection.getOpenConnection();
			if (con == null) return;
			Statement stmt = con.createStatement();
			// The lowest threshid at the latest sampleno picks one threshold whose samples stand
			// for all when finding the oldest row still to thin.
			String sql = "select max(sampleno) from adjthr";
			sqlQuery = sql;
			ResultSet rs = stmt.executeQuery(sql);
			rs.next();
			int curSampleno = rs.getInt(1);
			sql = "select min(threshid) from adjthr where sampleno=" + curSampleno;
			sqlQuery = sql;
long startTime = System.currentTimeMillis();
			rs = stmt.executeQuery(sql);
Log.log('a', "select min(sampleno) time=" + (System.currentTimeMillis()-startTime));
			rs.next();
			int threshid = rs.getInt(1);
			// A sample needs work if older than 6 days, or older than 12 hours and off a 1440 s
			// boundary, or older than 1 hour and off 120 s, or older than 6 minutes and off 10 s;
			// rows on their bucket boundary are left.
			sql = "select min(sampleno) from adjthrsample where threshid=" + threshid
			+ " and ((sampleno < " + (timestamp - 6*3600*24) + ") or (sampleno < "
			+ (timestamp - 12*3600) + " and sampleno%1440>0) or (sampleno < "
			+ (timestamp - 3600) + " and sampleno%120>0) "
			+ "or (sampleno < " + (timestamp - 360) + " and sampleno%10>0))";
			sqlQuery = sql;
long startTime1 = System.currentTimeMillis();
			rs = stmt.executeQuery(sqlQuery);
Log.log('a', "select min(sampleno) time=" + (System.currentTimeMillis()-startTime1));
			rs.next();
			int minsample = rs.getInt(1);
			if (rs.wasNull()) {
				// nothing left to prune
				if (prune_events) {
					stmt.executeUpdate("call cull_event_archive()");
					prune_events = false;

					return;	// lock out possibility of 2 unrelated purges
				}
				stmt.executeUpdate("call cull_adjthrsample_archive()");
				// Rounds up to the next multiple of 10 above timestamp, e.g. 1234 gives 1240, so
				// pruning pauses until then.
				pruneCompleteTimestamp = 10*(timestamp/10+1); 
				prune_events = true;
				return;
			}
			
			// now we have our minimum sample to work on
			// if older than 6 days, just delete
			// if older than 12 hrs, average into 1440 sec steps
			// if older than 1 hr, average into 120 sec steps
			// if older than 6 mins, average into 10 sec steps
			int rangebegin = 0;
			int rangeend = 0;
			boolean deleteOnly = false;
			if (minsample < timestamp-6*3600*24) {
				// Delete-only covers all rows up to one second before the 6-day cutoff, with
				// rangebegin left at 0.
				rangeend = timestamp-6*3600*24-1;
				deleteOnly = true;
			} else if (minsample < timestamp - 12*3600) {
				rangebegin = 1440*(minsample/1440);
				rangeend = rangebegin+1440;
			} else if (minsample < timestamp - 3600) {
				// Example: minsample 1000050 gives rangebegin 999960 and rangeend 1000080; rows
				// with sampleno in (999960, 1000080] become one row at 1000080.
				rangebegin = 120*(minsample/120);
				rangeend = rangebegin+120;
			} else  if (minsample < timestamp - 360) {
				rangebegin = 10*(minsample/10);
				rangeend = rangebegin+10;
			} else {
				Log.log("internal error - invalid minsample");
			}
			// now we have our range
			// kill old table
{
long startTime2 = System.currentTimeMillis();
			sqlQuery = "drop temporary table if exists t";
Log.log('b', "drop temporary table time=" + (System.currentTimeMillis()-startTime2));
			stmt.executeUpdate(sqlQuery);
}	
			// Table t holds one averaged row per threshid for the bucket, stamped with rangeend;
			// v1 and v2 are averaged and the peaks take the maximum.
			if (!deleteOnly) {
				// create new table params
				sql = "CREATE temporary TABLE t storage memory select threshid," + rangeend + " as sampleno,avg(v1) as v1,avg(v2) as v2,max(v1pk) as v1pk,max(v2pk) as v2pk from adjthrsample WHERE sampleno>" + rangebegin + " and sampleno<=" + rangeend + " group by threshid";
				sqlQuery = sql;
{
long startTime3 = System.currentTimeMillis();
				stmt.executeUpdate(sqlQuery);
Log.log('b', "CREATE temporary TABLE t time=" + (System.currentTimeMillis()-startTime3));
}
			}

			// find samplenos to clean up; a t2 left by a pass that failed goes first
			stmt.executeUpdate("drop temporary table if exists t2");
			sql = "create temporary table t2(sampleno int, primary key(sampleno)) storage memory;";
			sqlQuery = sql;
{
long startTime3 = System.currentTimeMillis();
			stmt.executeUpdate(sqlQuery);
Log.log('b', "create temporary table t2 time=" + (System.currentTimeMillis()-startTime3));
}

			// The distinct samplenos in the range go into t2, and the delete then joins on them,
			// removing every threshold's rows there.
			sql = "insert into t2(sampleno) select distinct sampleno from adjthrsample where sampleno>" + rangebegin + " and sampleno<=" + rangeend + ";";
			sqlQuery = sql;
{
long startTime4 = System.currentTimeMillis();
			stmt.executeUpdate(sqlQuery);
Log.log('b', "insert into t2(sampleno) time=" + (System.currentTimeMillis()-startTime4));
}
			sql = "delete s from adjthrsample as s inner join t2 on s.sampleno=t2.sampleno;";
			sqlQuery = sql;
{
long startTime5 = System.currentTimeMillis();
			stmt.executeUpdate(sqlQuery);
Log.log('b', "delete s from adjthrsample time=" + (System.currentTimeMillis()-startTime5));
}
			sql = "drop temporary table t2";
			sqlQuery = sql;
{
long startTime6 = System.currentTimeMillis();
			stmt.executeUpdate(sqlQuery);
Log.log('b', "drop temporary table t2 time=" + (System.currentTimeMillis()-startTime6));
}
			// now update our min position in adjthr if required.
			sql = "update adjthr set sampleno=" + rangeend + " where sampleno>" + rangebegin + " and sampleno<" + rangeend;
			// Thresholds whose sampleno lay inside the bucket move to rangeend, where the averaged
			// row will be, so their join in generateEventLogReports still finds a sample.
			sqlQuery = sql;
{
long startTime7 = System.currentTimeMillis();
			stmt.executeUpdate(sqlQuery);
Log.log('b', "update adjthr set sampleno time=" + (System.currentTimeMillis()-startTime7));
}
			if (!deleteOnly) {

				sql = "delete from adjthrsample where sampleno = " + rangeend;
				sqlQuery = sql;
				stmt.executeUpdate(sqlQuery);
{
long startTime8 = System.currentTimeMillis();
				// Copies the averaged rows from t back into adjthrsample at rangeend.
				sql = "replace INTO adjthrsample(threshid,sampleno,v1,v2,v1pk,v2pk) SELECT threshid,sampleno,v1,v2,v1pk,v2pk from t";
				sqlQuery = sql;

				stmt.executeUpdate(sqlQuery);
Log.log('b', "replace INTO adjthrsample time=" + (System.currentTimeMillis()-startTime8));
}
				sqlQuery = "drop temporary table t";
				stmt.executeUpdate(sqlQuery);
				if (logSql) System.out.println(Utils.now() + sqlQuery);
			}
			stmt.close();
		} catch (SQLException ex) {
			Log.logTrace(ex);
			Log.log("failed query:\n" + sqlQuery);
		}
	}

	/**
	 * A device is listed when any of its ping thresholds has reached 3; the set drops duplicates.
	 */
	public List<IpG> currentDisconnectedIps() {
		Set<IpG> ipSet = new HashSet<IpG>();
		for (Map.Entry<IpG, Map<Integer, StatsData>> entry : ipData.entrySet()) {
			IpG ip = entry.getKey();
			Map<Integer, StatsData> statsDataMap = entry.getValue();

			for (StatsData thisPingStatsData : statsDataMap.values()) {
				if (thisPingStatsData.currentPingFailCount == 3) {
					ipSet.add(ip);
					break;
				}
			}
		}
		return new ArrayList<IpG>(ipSet);
	}

	/**
	 * Lists devices with at least one failed round in a row on any ping threshold, so it includes
	 * those from currentDisconnectedIps.
	 */
	public List<IpG> currentTransientDisconnectedIps() {
		Set<IpG> ipSet = new HashSet<IpG>();
		for (Map.Entry<IpG, Map<Integer, StatsData>> entry : ipData.entrySet()) {
			IpG ip = entry.getKey();
			Map<Integer, StatsData> statsDataMap = entry.getValue();

			for (StatsData thisPingStatsData : statsDataMap.values()) {
				if (thisPingStatsData.currentPingFailCount > 0) {
					ipSet.add(ip);
					break;
				}
			}
		}
		return new ArrayList<IpG>(ipSet);
	}

	/**
	 * A count of 0 means the latest round got a reply, or no failed round has been counted since
	 * the threshold was added.
	 */
	public List<IpG> currentConnectedIps() {
		Set<IpG> ipSet = new HashSet<IpG>();
		for (Map.Entry<IpG, Map<Integer, StatsData>> entry : ipData.entrySet()) {
			IpG ip = entry.getKey();
			Map<Integer, StatsData> statsDataMap = entry.getValue();

			for (StatsData thisPingStatsData : statsDataMap.values()) {
				if (thisPingStatsData.currentPingFailCount == 0) {
					ipSet.add(ip);
					break;
				}
			}
		}
		return new ArrayList<IpG>(ipSet);
	}

	/**
	 * Marks listed devices down by setting each known ping threshold's count to 3; an unknown
	 * device gets an empty map, which adds it to sendOutPings but gives it no thresholds to mark.
	 */
	void setDisconnectedIps(List<IpG> downIps) {
		for (IpG ip : downIps) {
			Map<Integer, StatsData> statsDataMap = ipData.get(ip);
			if (statsDataMap == null) {
				statsDataMap = new HashMap<Integer, StatsData>();
				ipData.put(ip, statsDataMap);
			}
			for (StatsData thisPingStatsData : statsDataMap.values()) {
				thisPingStatsData.currentPingFailCount = 3;
				Log.log('3', "trace: setDisconnectedIps(): pre-failing device " + ip);
			}
		}
	}

	// interface speed reported at initial discovery may change.
	// respond to it here.
	void reportSpeed() {

		if (statCache.isEmpty()) return; // nothing to report on

		// Every threshold that has had a counter reading is checked against the speed stored in
		// adjthr.
		List<Integer> threshidList = new ArrayList<Integer>(statCache.keySet());

		// now fetch associated speed values;
		String sql = "select threshid,speed from adjthr where threshid in (" + makeInList(threshidList) + ")";

		Statement stmt = DatabaseConnection.getOpenStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			Map<Integer,Integer> speedMap = new HashMap<Integer,Integer>();
			while (rs.next()) {
				int threshid = rs.getInt(1);
				float oldSpeed = rs.getFloat(2);
				StatCacheRec rec = statCache.get(threshid);
				// we accept a 1% margin of error
				if (((float) rec.speed > 1.01*oldSpeed) || ((float)rec.speed < 0.99*oldSpeed)) {
					// speedMap keeps the old speed in whole Mbps for the message; stored 100000000
					// and cached 1000000000 give changed speed from 100 to 1000 Mbps.
					speedMap.put(threshid, (int)(oldSpeed/1E06));
				}
			}

			// found some changes to report
			// use a temporary table to insert events
			// and also update speed values
			if (!speedMap.isEmpty()) {
				List <String> sqll = new ArrayList<String>();

				// Steps run in order on one statement: rebuild ix, fill it, copy the new speeds
				// into adjthr, insert one event per row, drop ix; an exception stops the sequence
				// and is only logged.
				sqll.add("drop temporary table if exists ix");
				sqll.add("create temporary table ix (threshid int, speed float, descid int, ipaddress varchar(16), description varchar(255)) storage memory;");
				StringBuilder sb3 = new StringBuilder("insert into ix values ");
				for (int threshid : speedMap.keySet()) {
					ThreshDetailRec td = threshDetail.get(threshid);
					StatCacheRec rec = statCache.get(threshid);
					float speed = rec.speed;
					int mbaud0 = speedMap.get(threshid);
					int mbaud1 = (int)(speed/1E06);
					String port = td.port;
					if (! port.isEmpty()) port += " ";
					
					String txt = "Device " + td.ip + " " + port + "changed speed from " + mbaud0 + " to " + mbaud1 + " Mbps";
					// Speed is written in bits per second, and the adjthr update copies it over.
					sb3.append("(" + threshid + "," + speed + "," + td.devDescid + ",'" + td.ip + "','" + txt + "'),");
				}
				sb3.deleteCharAt(sb3.length()-1);		
			
				sqll.add(sb3.toString());
				sqll.add("update adjthr,ix set adjthr.speed=ix.speed where adjthr.threshid=ix.threshid;");
				sqll.add("insert into event (descid,occurred,ipaddress,description,type) select descid,now(),ipaddress,description,3 from ix;");
				sqll.add("drop temporary table if exists ix;");
				
				for (String sq : sqll) {
					stmt.execute(sq);
				}
			}
		} catch (Exception ex) {
			Log.logTrace(ex);
		}
	}

} // StatsPoller
