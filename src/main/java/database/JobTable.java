package database;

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

/**
 * In-memory job table with at most one job per descid and tpl. Changes are tracked per descid, so
 * an export rewrites all jobs of that descid.
 */
public class JobTable {
    int autoInc;
    // descid -> (tpl -> job row)
    Hashtable<Integer, Hashtable<Integer, JobRow>> descidIdx;

    public int updateCount = 0;
    public java.util.Set<Integer> deleteSet = new java.util.HashSet<Integer>();
    // for replace, the list may have deletes also. these need to be filtered.
    public java.util.Set<Integer> replaceSet = new java.util.HashSet<Integer>();

    JobTable() {
	init();
    }

    void init() {
	autoInc = 1; 
	
	descidIdx = new Hashtable();
    }

    public void importFromSQL(Statement stmt) throws SQLException {
	init();
	
	String sql = "select jobno,tpl,descid,period,nextexec,flags,created,value from job order by descid";
	ResultSet rs = stmt.executeQuery(sql);
	while (rs.next()) {
	    int jobno = rs.getInt(1);
	    int tpl = rs.getInt(2);
	    int descid = rs.getInt(3);
	    int period = rs.getInt(4);
	    int nextexec = rs.getInt(5);
	    int flags = rs.getInt(6);
	    long created = 0;
	    try {
		created = Utils.datetime(rs.getTimestamp(7));
	    }
	    catch (SQLException sqle) {
		created = 0;
	    }
	    int value = rs.getInt(8);
	    
	    Integer descidInt = new Integer(descid);
	    Integer tplInt = new Integer(tpl);
	    JobRow row = new JobRow(jobno,tpl,descid,period,nextexec,flags,created,value);
	    Hashtable<Integer,JobRow> rows = descidIdx.get(descidInt);
	    if (null == rows) {
		rows = new Hashtable();
		descidIdx.put(descidInt, rows);
	    }
	    rows.put(tplInt, row);
	    if (autoInc <= jobno) { autoInc = jobno + 1; }
	}
	// rebuilt in full from sql, so nothing is pending.
	updateCount = 0;
	deleteSet.clear();
	replaceSet.clear();
    }

    public void exportToSQL(Statement stmt) throws SQLException {
	if (!deleteSet.isEmpty()) {
	    // Removes every job of each listed descid, whatever its tpl.
	    String sql1 = "delete from job where descid in ("+Utils.commaList(deleteSet)+")";
	    stmt.executeUpdate(sql1);
	}

	// sql 'replace' used for updates - it deletes first then inserts - so no
	// need for separate update sql.
	StringBuffer sb = new StringBuffer();
	List<Integer> descidList = new ArrayList(replaceSet);
	// Only descids that still have jobs are written. deleteByDescid removed the maps of deleted
	// ones, and a descid given jobs again after its delete is written after the delete above.
	descidList.retainAll(descidIdx.keySet());
	Collections.sort(descidList);
	for (int i=0; i<descidList.size(); i++) {
	    Integer descidInt = descidList.get(i);
	    Hashtable<Integer, JobRow> rows = descidIdx.get(descidInt);
	    List<Integer> tplList = new ArrayList(rows.keySet());
	    java.util.Collections.sort(tplList);
	    for (int j=0; j<tplList.size(); j++) {
		Integer tplInt = tplList.get(j);
		JobRow row = rows.get(tplInt);
	    
		sb.append("("+row.jobno);
		sb.append(","+row.tpl);
		sb.append(","+row.descid);
		sb.append(","+row.period);
		sb.append(","+row.nextexec);
		sb.append(","+row.flags);
		sb.append(",'"+Utils.datetime(row.created)+"'");
		sb.append(","+row.value);
		sb.append("),");
	    }
	}
	// The buffer is still empty when no descid is left to replace. In that case no statement is
	// sent.
	if (sb.length() == 0) {
	    return;
	}
	// Removes the trailing comma after the last tuple.
	sb.setLength(sb.length()-1);
	
	String sql = "replace into job (jobno,tpl,descid,period,nextexec,flags,created,value) values "+sb;
	
	stmt.executeUpdate(sql);
    }

    /**
     * Takes the next jobno and sets created to the current time in milliseconds. A job with the
     * same tpl on the same descid is replaced in memory.
     */
    Integer addRow(int tpl, Integer descidInt, int period, int nextexec, int flags, int value) {
	Integer jobnoInt = new Integer(autoInc++);
	long created = System.currentTimeMillis();
	JobRow row = new JobRow(jobnoInt,tpl,descidInt,period,nextexec,flags,created,value);
	Hashtable<Integer,JobRow> hash = descidIdx.get(descidInt);
	if (null == hash) {
	    hash = new Hashtable();
	    descidIdx.put(descidInt, hash);
	}
	hash.put(new Integer(tpl), row);
	updateCount++;
	replaceSet.add(row.descid);
	return jobnoInt;
    }

    /**
     * Returns a new set of descids that have a job for this tpl. The set is empty if none do.
     */
    Set<Integer> getKnownDescids(Integer tplInt) {
	Set<Integer> r = new java.util.HashSet<Integer>();
	for (Integer descidInt : descidIdx.keySet()) {
	    Hashtable<Integer, JobRow> jobThisDescid = descidIdx.get(descidInt);
	    if (jobThisDescid.containsKey(tplInt)) {
		r.add(descidInt);
	    }
	}
	return r;
    }

    /** removes all jobs of the given descids.
     * @param descids - descids whose jobs are to be removed
     */
    public void deleteByDescid(List<Integer> descids) {
	// Descids without jobs are skipped and count no change.
	for (Integer descid : descids) {
	    if (null != descidIdx.remove(descid)) {
		        updateCount++;
			deleteSet.add(descid);
	    }
	}
    }
}
