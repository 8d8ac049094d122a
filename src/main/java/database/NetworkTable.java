/*
 * Keeps an in-memory copy of the network table, keyed by networkid, with nwid handed out as an
 * auto-number. importFromSQL rebuilds the map and clears the pending sets. addRow queues changes,
 * and exportToSQL writes them as one delete followed by one multi-row replace. In that replace,
 * agent strings are passed as bound parameters.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class NetworkTable {
    int autoInc;
    public Hashtable<Integer, NetworkRow> networkidIdx;

    public int updateCount = 0;
    public Set<Integer> deleteSet = new java.util.HashSet<Integer>();
    // for replace, the list may have deletes also. these need to be filtered.
    public Set<Integer> replaceSet = new java.util.HashSet<Integer>();

    NetworkTable() {
	init();
    }

    void init() {
	autoInc = 1;
	networkidIdx = new Hashtable();
    }

    public void importFromSQL(Statement stmt) throws SQLException {
	init();
	String sql = "select nwid,networkid,name,usecount,netgroup,agent from network order by networkid";
	ResultSet rs = stmt.executeQuery(sql);
	while (rs.next()) {
	    int nwid = rs.getInt(1);
	    int networkid = rs.getInt(2);
	    String name = rs.getString(3);
	    int usecount = rs.getInt(4);
	    int netgroup = rs.getInt(5);
	    String agent = rs.getString(6);
	    Integer networkidInt = new Integer(networkid);
	    NetworkRow row = new NetworkRow(nwid,networkid,name,usecount,netgroup,agent);
	    if (networkidIdx.containsKey(networkidInt)) {
		Log.log('3', "warning: duplicate networkid at "+networkid);
	    }
	    networkidIdx.put(networkidInt, row);

	    // Keeps autoInc above every nwid loaded, so that addRow does not reuse one.
	    if (autoInc <= nwid) { autoInc = nwid + 1; }
	}
	// rebuilt in full from sql, so nothing is pending.
	updateCount = 0;
	deleteSet.clear();
	replaceSet.clear();
    }

    public void exportToSQL(Statement stmt) throws SQLException {
	if (!deleteSet.isEmpty()) {
	    // deleteSet holds networkids, as replaceSet and networkidIdx do.
	    String sql1 = "delete from network where networkid in ("+Utils.commaList(deleteSet)+")";
	    stmt.executeUpdate(sql1);
	}

	// sql 'replace' used for updates - it deletes first then inserts - so no
	// need for separate update sql.
	StringBuffer sb = new StringBuffer();
	// Holds one agent per tuple, in tuple order, so the i-th "?" is bound to the i-th agent.
	List<String> agents = new ArrayList<String>();
	List<Integer> networkidList = new ArrayList(replaceSet);
	// Networkids that were changed and then deleted are dropped, because they must not be written
	// back.
	networkidList.removeAll(deleteSet);
	Collections.sort(networkidList);
	for (int i=0; i<networkidList.size(); i++) {
	    Integer networkidInt = networkidList.get(i);
	    NetworkRow row = networkidIdx.get(networkidInt);
	    
	    sb.append("("+row.nwid);
	    sb.append(","+row.networkid);
	    sb.append(",'"+Utils.sqlQuote(row.name,40)+"'");
	    sb.append(","+row.usecount);
	    sb.append(","+row.netgroup);
	    sb.append(",?");
	    agents.add(row.agent);

	    sb.append("),");
	}
	// With no tuples, this returns before an empty "values" clause is built.
	if (sb.length() == 0) {
	    return;
	}

	sb.setLength(sb.length()-1);
	String sql = "replace into network (nwid,networkid,name,usecount,netgroup,agent) values "+sb;
	
	// The statement is closed in finally, even when binding or executeUpdate throws.
	PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
	try {
	    for (int i=0; i<agents.size(); i++) {
		// JDBC parameter indexes start at 1.
		ps.setString(i+1, agents.get(i));
	    }
	    ps.executeUpdate();
	} finally {
	    ps.close();
	}
    }

    /**
     * Adding an existing networkid replaces its row and gives it a new nwid.
     */
    public void addRow(int networkid, String name, int usecount, int netgroup, String agent) {
	Integer networkidInt = new Integer(networkid);
	int nwid = autoInc++;
	NetworkRow row = new NetworkRow(nwid,networkid,name,usecount,netgroup,agent);
	networkidIdx.put(networkidInt, row);
	updateCount++;
	replaceSet.add(row.networkid);
    }

    /** maps a network id to its netgroup, or null if the network is unknown.
     */
    public Integer net2netGroup(Integer nwInt) {
	NetworkRow row = networkidIdx.get(nwInt);
	if (null == row) {
	    return null;
	}
	return row.netgroup;
    }
}
