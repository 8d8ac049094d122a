/*
 * Collects, over one scan pass, the uplink port each switch reports, each switch's MAC-to-port
 * table and the guard reports, then decides in doFinalize which guard reports to keep. The report
 * methods are called during a pass and doFinalize is called once at its end. doFinalize empties
 * the input tables, but validatedGuardReportMap survives until the next doFinalize, so
 * macsIgnoredByIpSet answers from the last finished pass. On the very first pass, every guard
 * report is kept without checks.
 */
package elrovex;

import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScannerMacMasker {

	/**
	 * Keyed by switch; only switches whose reports all agreed on one uplink port remain here.
	 */
	Map<IpG,IntravueSNMPUplinkReport> totalUplinkReportMap = new HashMap<IpG,IntravueSNMPUplinkReport>();
	Map<Mac,IntravueSNMPGuardReport> guardReportMap = new HashMap<Mac,IntravueSNMPGuardReport>();
	Map<Mac,IntravueSNMPGuardReport> validatedGuardReportMap = new HashMap<Mac,IntravueSNMPGuardReport>();
	
	/**
	 * Per-switch MAC-to-port tables, one table per switch ip, as given to reportLocationMap.
	 */
	Map<IpG,Map<Mac,Integer>> totalLocationMap = new HashMap<IpG,Map<Mac,Integer>>();
	boolean firstPassComplete = false;
	
	void clearTables() {
		guardReportMap.clear();
		totalLocationMap.clear();
		totalUplinkReportMap.clear();
	}
	
	
	/**
	 * Returns the MACs of the validated guard reports whose switch is not in ipSet; an empty set
	 * returns every validated MAC, and each MAC appears at most once because the map is keyed by
	 * MAC.
	 */
	public List<Mac> macsIgnoredByIpSet(Set<IpG> ipSet) {

		List<Mac> result = new ArrayList<Mac>();
		for (IntravueSNMPGuardReport report : validatedGuardReportMap.values()) {
			if (ipSet.contains(report.switchIp)) continue;
			result.add(report.mac);
		}
		
		return result;
	}
	
	public void doFinalize() {
		
		//	check to see if the port of each uplink is consistent with the
		//	MAC location table
		Set<IpG> validSwitches = new HashSet<IpG>();
		// A switch is valid when at least one uplink MAC appears in its table on the reported
		// uplink port; e.g. uplink port 24 with MACs {A,B} and a table A->3, B->24 is valid
		// through B.
		for (IpG ip : totalUplinkReportMap.keySet()) {
			IntravueSNMPUplinkReport report = totalUplinkReportMap.get(ip);
			Map<Mac,Integer> locationMap = totalLocationMap.get(ip);
			if (locationMap == null) continue;
			boolean found = false;
			for (Mac mac : report.uplinkList) {
				Integer reportedPort = locationMap.get(mac);
				if (reportedPort == null) continue;
				if (reportedPort.intValue() == report.uplinkPort) {
					found = true;
					break;
				}
			}
			if (found) {
				validSwitches.add(ip);
			}
		}
		
		//	check each guard report to see if it persists
		validatedGuardReportMap.clear();
		for (Mac mac : guardReportMap.keySet()) {
			IntravueSNMPGuardReport report = guardReportMap.get(mac);
			if (!firstPassComplete) {
				validatedGuardReportMap.put(mac,report);
			} else {
				IpG switchIp = report.switchIp;
				if (validSwitches.contains(switchIp)) {
					// validSwitches only holds ips that had a table, so locationMap is not null
					// here.
					Map<Mac,Integer> locationMap = totalLocationMap.get(switchIp);
					Integer port = locationMap.get(mac);
					if (port == null) continue;
					if (port.intValue() == report.port) {
						validatedGuardReportMap.put(mac,report);
					}
				}
			}
		}
		
		// Set only after the checks, so the pass just ended was accepted unchecked if it was the
		// first.
		firstPassComplete = true;
		
		Log.log('4',"totalUplinkReportMap=" + totalUplinkReportMap);
		Log.log('4',"totalLocationMap=" + totalLocationMap);
		Log.log('4',"validatedGuardReportMap=" + validatedGuardReportMap);
		
		// Clears the inputs for the next pass; the validated map is deliberately left in place.
		clearTables();
	}
	
	
	/**
	 * A second table for the same ip is logged and then replaces the first.
	 */
	public void reportLocationMap(IpG ip,Map<Mac,Integer> locMap) {
		if (totalLocationMap.containsKey(ip)) {
			Log.log("error - totalLocationMap already contains data for " + ip);
		}
		totalLocationMap.put(ip,locMap);
	}
	
	public void reportGuardReport(List<IntravueSNMPUplinkReport> uplinkReportList,List<IntravueSNMPGuardReport> guardReportList) {
		
		//	add to the total uplink report map
		Set<IpG> vetoIpSet = new HashSet<IpG>();
		for (IntravueSNMPUplinkReport report : uplinkReportList) {
			IntravueSNMPUplinkReport totalReport = totalUplinkReportMap.get(report.ip);
			if (totalReport != null) {
				
				//	conflicting uplink ports for the same switch veto that switch
				int existingUplink = totalReport.uplinkPort;
				// A switch seen with two different uplink ports is vetoed; matching reports merge
				// their uplink MACs.
				if (report.uplinkPort != existingUplink) {
					vetoIpSet.add(report.ip);
				} else {
					totalReport.uplinkList.addAll(report.uplinkList);
				}
			} else {
				totalReport = new IntravueSNMPUplinkReport();
				totalReport.ip = report.ip;
				totalReport.uplinkPort = report.uplinkPort;
				// Copied into a fresh set, so later merges do not change the caller's report.
				totalReport.uplinkList = new HashSet<Mac>(report.uplinkList);
				totalUplinkReportMap.put(report.ip,totalReport);
			}
		}
		
		//	remove vetoed ips from the total uplink report map
		for (IpG ip : vetoIpSet) {
			totalUplinkReportMap.remove(ip);
		}
		
		//	add to the total guard report map
		for (IntravueSNMPGuardReport guardReport : guardReportList) {
			// Guard reports are kept only for switches that still have an uplink after the vetoes;
			// a later report for the same MAC replaces an earlier one.
			if (totalUplinkReportMap.containsKey(guardReport.switchIp)) {
				guardReportMap.put(guardReport.mac, guardReport);
			} else {
				Log.log('4',"warning - guard does not have unique uplink at mac " + guardReport.mac);
			}
		}
	}
}
