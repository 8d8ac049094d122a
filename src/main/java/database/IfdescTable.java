/*
 * Keeps an in-memory copy of the ifdesc table, with rows indexed by descid and, per network, by
 * parsed IP address. importFromSQL rebuilds both indexes from the database and clears all pending
 * changes. addRec, deleteRec and setIfWasPinged change rows, count each change in updateCount and
 * queue the descid in replaceSet or deleteSet. exportToSQL then writes the queue back as one
 * delete followed by one multi-row replace. The DescriptorTable supplies each descid's network,
 * and it is also where interface descids are created and removed.
 */
package database;

import IvUtil.Ip;
import IvUtil.Log;
import IvUtil.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class IfdescTable {
    /**
     * Maps each descid to its network, and creates and removes the descriptor record that belongs
     * to each interface row.
     */
    DescriptorTable descriptor;
    /**
     * Next ifid to hand out; import lifts it above every ifid it sees, so ifids 3 and 7 leave it
     * at 8.
     */
    int autoInc;
    Hashtable<Integer, IfdescRow> descidIdx;
    /**
     * networkid -> (Ip -> row). A row is absent here when its address does not parse or when its
     * descid has no known network, so findIpRec cannot find it.
     */
    Hashtable<Integer, Hashtable<Ip, IfdescRow>> networkidIdx;

    /**
     * Counts changes since the last import; only importFromSQL resets it.
     */
    public int updateCount = 0;
    public Set<Integer> deleteSet = new java.util.HashSet<Integer>();
    // for replace, the list may have deletes also. these need to be filtered.
    public Set<Integer> replaceSet = new java.util.HashSet<Integer>();

    IfdescTable(DescriptorTable descriptor) {
	init();
	this.descriptor = descriptor;
    }

    void init() {
	autoInc = 1;

	descidIdx = new Hashtable();
	networkidIdx = new Hashtable();
    }

    public void importFromSQL(Statement stmt) throws SQLException {
	// Resets the indexes and autoInc so that the import replaces the current contents rather than
	// merging into them.
	init();
	
	String sql = "select ifid,descid,ipaddress,netmask,macaddress,ifindex,iftogw,ifwaspinged,uptime,readindex,writeindex,lastupdate,alarmstartdt,alarmstarttime,pingtime,pingsampleno,pingsampletime from ifdesc order by descid";
	ResultSet rs = stmt.executeQuery(sql);
	while (rs.next()) {
	    int ifid = rs.getInt(1);
	    int descid = rs.getInt(2);
	    String ipaddress = rs.getString(3);
	    String netmask = rs.getString(4);
	    String macaddress = rs.getString(5);
	    int ifindex = rs.getInt(6);
	    int iftogw = rs.getInt(7);
	    int ifwaspinged = rs.getInt(8);
	    int uptime = rs.getInt(9);
	    int readindex = rs.getInt(10);
	    int writeindex = rs.getInt(11);
	    int lastupdate = rs.getInt(12);
	    long alarmstartdt = 0;
	    // If reading or converting column 13 throws SQLException, the alarm start is stored as 0
	    // and the import goes on.
	    try {
		alarmstartdt = Utils.datetime(rs.getTimestamp(13));
	    }
	    catch (SQLException sqle) {
		alarmstartdt = 0;
	    }
	    int alarmstarttime = rs.getInt(14);
	    long pingtime = rs.getLong(15);
	    int pingsampleno = rs.getInt(16);
	    int pingsampletime = rs.getInt(17);

	    Integer descidInt = new Integer(descid);
	    IfdescRow row = new IfdescRow(ifid,descid,ipaddress,
					  netmask,macaddress,ifindex,iftogw,
					  ifwaspinged,uptime,readindex,writeindex,
					  lastupdate,alarmstartdt,alarmstarttime,
					  pingtime,pingsampleno,pingsampletime);
	    // A repeated descid only logs a warning; the later row overwrites the earlier one.
	    if (descidIdx.containsKey(descidInt)) {
		Log.log('3', "warning: duplicate descid at "+descid);
	    }
	    descidIdx.put(descidInt, row);

	    // Depends on the descriptor table already knowing this descid; if it does not, the row is
	    // reachable only by descid.
	    Integer networkidInt = descriptor.getNetworkIntFromDescid(descidInt);
	    if (null == networkidInt) {
		// no network id set for this descid - warn and go on.
		Log.log('3', "warning - networkid not known for descid "+descid);
	    } else {
		Hashtable<Ip, IfdescRow> ipaddressIdx = networkidIdx.get(networkidInt);
		if (null == ipaddressIdx) {
		    ipaddressIdx = new Hashtable();
		    networkidIdx.put(networkidInt, ipaddressIdx);
		}

		// behave gracefully with bad ip address in db
		Ip ip = null;
		// An unparseable address keeps the row in descidIdx but leaves it out of the IP index.
		try {
		    ip = new Ip(ipaddress);
		} catch (Exception e) {
		    ip = null;
		}
		if (null != ip) {
		    // Two rows with the same address in one network share a key, so the later row wins the
		    // IP entry.
		    ipaddressIdx.put(ip, row);
		}
		
	    }
	    if (autoInc <= ifid) { autoInc = ifid + 1; }
	}
	// rebuilt in full from sql, so nothing is pending.
	updateCount = 0;
	// Without clearing these sets, an export right after an import would rewrite rows that are
	// already stored.
	deleteSet.clear();
	replaceSet.clear();
  
    }

    public void exportToSQL(Statement stmt) throws SQLException {
	// The delete runs before the replace, so the replace below cannot be undone by it.
	if (!deleteSet.isEmpty()) {
	    String sql1 = "delete from ifdesc where descid in ("+Utils.commaList(deleteSet)+")";
	    stmt.executeUpdate(sql1);
	}

	// sql 'replace' used for updates - it deletes first then inserts - so no
	// need for separate update sql.
	StringBuffer sb = new StringBuffer();
	List<Integer> descidList = new ArrayList(replaceSet);
	// A descid that was added or changed and then deleted has no row left in descidIdx, so it is
	// dropped here to avoid a null row below.
	descidList.removeAll(deleteSet);

	// With nothing to write, this returns before building a "values" clause with no tuples.
	if (descidList.size() == 0) {
	    return;
	}
	Collections.sort(descidList);
	for (int i=0; i<descidList.size(); i++) {
	    Integer descidInt = descidList.get(i);
	    IfdescRow row = descidIdx.get(descidInt);

	    sb.append("("+row.ifid);
	    sb.append(","+row.descid);
	    // Text columns go through Utils.sqlQuote, with 16, 16 and 20 passed as its length
	    // arguments.
	    sb.append(",'"+Utils.sqlQuote(row.ipaddress,16)+"'");
	    sb.append(",'"+Utils.sqlQuote(row.netmask,16)+"'");
	    sb.append(",'"+Utils.sqlQuote(row.macaddress,20)+"'");
	    sb.append(","+row.ifindex);
	    sb.append(","+row.iftogw);
	    sb.append(","+row.ifwaspinged);
	    sb.append(","+row.uptime);
	    sb.append(","+row.readindex);
	    sb.append(","+row.writeindex);
	    sb.append(","+row.lastupdate);
	    sb.append(",'"+Utils.datetime(row.alarmstartdt)+"'");
	    sb.append(","+row.alarmstarttime);
	    sb.append(","+row.pingtime);
	    sb.append(","+row.pingsampleno);
	    sb.append(","+row.pingsampletime);

	    sb.append("),");
	}
	// Removes the comma after the last tuple, so "(1,..),(2,..)," becomes "(1,..),(2,..)".
	sb.setLength(sb.length()-1);
	
	String sql = "replace into ifdesc (ifid,descid,ipaddress,netmask,macaddress,ifindex,iftogw,ifwaspinged,uptime,readindex,writeindex,lastupdate,alarmstartdt,alarmstarttime,pingtime,pingsampleno,pingsampletime) values "+sb;
	
	stmt.executeUpdate(sql);
    }

    /**
     * Returns the descid of the interface with this address in this network, or null when the
     * network has no IP index or the address is not in it.
     */
    public Integer findIpRec(Ip ip, Integer networkidInt) {
	Hashtable<Ip, IfdescRow> ipaddressIdx = networkidIdx.get(networkidInt);
	if (null == ipaddressIdx) {
	    return null;
	}
	IfdescRow row = ipaddressIdx.get(ip);
	if (null == row) {
	    return null;
	}
	return new Integer(row.descid);
    }

    Integer addRec(Integer networkidInt, String ipaddress) {
	return addRec(networkidInt, ipaddress, "");
    }
    Integer addRec(Integer networkidInt, String ipaddress, String mac) {
	// The descriptor record is created first; its descid keys the new row.
	Integer descidInt = descriptor.addRec(networkidInt, "If", 6);
	// The new row takes the next ifid, an empty netmask, iftogw 1 and ifwaspinged 1, and zero for
	// the rest.
	IfdescRow row = new IfdescRow(autoInc++, descidInt, ipaddress, "", mac, 0, 1,
				      1, // ifwaspinged=1
				      0,0,0,0,0,0,0,0,0);
	descidIdx.put(descidInt, row);

	
	// The network's IP index is created on first use, as in importFromSQL.
	Hashtable<Ip, IfdescRow> ipaddressIdx = networkidIdx.get(networkidInt);
	if (null == ipaddressIdx) {
	    ipaddressIdx = new Hashtable();
	    networkidIdx.put(networkidInt, ipaddressIdx);
	}
	// behave gracefully with bad ip address in db
	Ip ip = null;
	try {
	    ip = new Ip(ipaddress);
	} catch (Exception e) {
	    ip = null;
	}
	if (null != ip) {
	    ipaddressIdx.put(ip, row);
	}

	updateCount++;
	replaceSet.add(row.descid);

	return descidInt;
    }

    /**
     * Does nothing for an unknown descid.
     */
    public void deleteRec(Integer descidInt) {
	IfdescRow row = descidIdx.get(descidInt);
	if (null == row) {
	    return;
	}
	// The network is looked up while the descriptor record still exists; descriptor.deleteRec runs
	// only at the end.
	Integer networkidInt = descriptor.getNetworkIntFromDescid(descidInt);
	Hashtable<Ip, IfdescRow> ipaddressIdx = (null == networkidInt) ? null : networkidIdx.get(networkidInt);
	Ip ip = null;
	try {
	    ip = new Ip(row.ipaddress);
	} catch (Exception e) {
	    ip = null;
	}
	// rows with an unknown network have no ip index
	if (null != ip && null != ipaddressIdx) {
	    ipaddressIdx.remove(ip);
	}
	
	descidIdx.remove(descidInt);
	descriptor.deleteRec(descidInt);
	updateCount++;
	// If the descid is also in replaceSet, exportToSQL filters it out of the replace.
	deleteSet.add(descidInt);
    }

    public void setIfWasPinged(Integer descidInt, boolean wasPinged) {
	IfdescRow row = descidIdx.get(descidInt);
	if (null == row) {
	    Log.log('3', "error - setIfWasPinged called with invalid descid "+descidInt);
	    return;
	}
	row.ifwaspinged = wasPinged ? 1 : 0;

	updateCount++;
	replaceSet.add(row.descid);
    }

    /**
     * Reads the same ifwaspinged flag that setIfWasPinged writes; an unknown descid logs an error
     * and gives false.
     */
    public boolean isCanonicalIp(Integer descidInt) {
	IfdescRow row = descidIdx.get(descidInt);
	if (null == row) {
	    Log.log('3', "error - isCanonicalIp called with invalid descid "+descidInt);
	    return false;
	}
	return (row.ifwaspinged != 0);
    }

    /**
     * Returns null for an unknown descid, otherwise the row's ifindex.
     */
    public Integer getIfIx(int descid) {
	Integer descidInt = new Integer(descid);
	IfdescRow row = descidIdx.get(descidInt);

	if (null == row) {
	    return null;
	}
	return new Integer(row.ifindex);
    }

    // stub - always reports false.
    public boolean confirmIpConnectionState(Ip ip, boolean up) {
	return false;
    }

    // clears the pinged flag of an interface that was inserted by hand.
    public void adjustIfForManualInsert(Integer ifDescidInt) {
	IfdescRow row = descidIdx.get(ifDescidInt);
	if (null == row) {
	    Log.log("error - no ifdesc row for descid "+ifDescidInt);
	    return;
	}
	row.ifwaspinged = 0;
    }

    public String getIpTxt(Integer ifDescidInt) {
	IfdescRow row = descidIdx.get(ifDescidInt);
	if (null == row) {
	    Log.log("error - no ifdesc row for descid "+ifDescidInt);
	    return null;
	}
	// Returns the stored text as it is, even when it did not parse as an Ip.
	return row.ipaddress;
    }

    public boolean getIfWasPinged(Integer ifDescidInt) {
	IfdescRow row = descidIdx.get(ifDescidInt);
	if (null == row) {
	    Log.log("error - no ifdesc row for descid "+ifDescidInt);
	    return false;
	}
	return row.ifwaspinged != 0;
    }


}
