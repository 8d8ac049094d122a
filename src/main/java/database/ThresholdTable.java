/*
 * Holds the threshold table in memory, keyed by job number, and tracks which job numbers changed
 * so they can be written back. importFromSQL reloads every row and clears the change tracking.
 * addRow, deleteByDescid and deleteByJob edit the index, add job numbers to replaceSet or
 * deleteSet, and count edits in updateCount. exportToSQL turns those sets into one delete and one
 * multi-row replace. New threshid values come from autoInc, which importFromSQL sets above the
 * highest stored id, so an import should come before any additions.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ThresholdTable {

    /**
     * Next threshid that addRow hands out; after an import it is one more than the largest
     * threshid read, so ids 3, 7 and 5 leave it at 8.
     */
    int autoInc;
    /**
     * Maps an Integer jobno to its ThresholdRow, one row per job number; a later row for the same
     * jobno replaces the earlier one.
     */
    Hashtable jobnoIdx;
    public int updateCount =0;
    /**
     * Job numbers to delete from, or rewrite into, the database on the next export; exportToSQL
     * reads these sets but does not clear them.
     */
    public Set<Integer> deleteSet = new HashSet<Integer>();
    public Set<Integer> replaceSet = new HashSet<Integer>();
    
    ThresholdTable()
    {
        init();
    }    
    
    void init()
    {
        autoInc = 1;        
        jobnoIdx = new Hashtable();        
    }
    
    public void importFromSQL(Statement stmt) throws SQLException
    {
        // Resetting first drops rows from an earlier import, along with unsaved edits, and
        // restarts autoInc at 1.
        init();
        
        // Rows come ordered by jobno, so when two rows share a jobno, the one read last stays in
        // the index after the warning below.
        String sql = "select threshid,descid,jobno,execcount,enabled,thresholdexceeded,lastin,lastout,lastexecdt,lastexectime,average,lastsampleno,alarmdt,alarmtime from threshold order by jobno";
        ResultSet rs = stmt.executeQuery(sql);
        while(rs.next())
        {
            int threshid = rs.getInt(1);
            int descid = rs.getInt(2);
            int jobno = rs.getInt(3);
            int execcount = rs.getInt(4);
            int enabled = rs.getInt(5);
            int thresholdexceeded = rs.getInt(6);
            int lastin = rs.getInt(7);
            int lastout = rs.getInt(8);
            long lastexecdt = 0;
            // A timestamp that cannot be read becomes 0 instead of aborting the import; alarmdt is
            // handled the same way.
            try {
                lastexecdt = Utils.datetime(rs.getTimestamp(9));
            } catch(SQLException sqle) {
                lastexecdt = 0;
            }
            int lastexectime = rs.getInt(10);
            double average = rs.getDouble(11);
            int lastsampleno = rs.getInt(12);
            long alarmdt = 0;
            try {
                alarmdt = Utils.datetime(rs.getTimestamp(13));
            } catch(SQLException sqle) {
                alarmdt = 0;
            }
            int alarmtime = rs.getInt(14);
            
            Integer jobnoInt = new Integer(jobno);
            
            ThresholdRow row = new ThresholdRow(threshid, descid, jobno, execcount, enabled, thresholdexceeded, lastin, lastout, lastexecdt, lastexectime, average, lastsampleno, alarmdt, alarmtime);
            
            if(jobnoIdx.containsKey(jobnoInt)){
                Log.log('3', "warning: duplicate jobno at " + jobno);
            }
            
            jobnoIdx.put(jobnoInt, row);
            
            if(autoInc <= threshid) {
                autoInc = threshid + 1;
            }
            
        }
        
        // The freshly loaded state matches the database, so no pending changes remain.
        updateCount=0;
        deleteSet.clear();
        replaceSet.clear();
        
    } 
    
    
    public void exportToSQL(Statement stmt) throws SQLException
    {
        if(!deleteSet.isEmpty()){
            // All deleted job numbers go out in one statement, as an IN list built from deleteSet.
            String sql1 = "delete from threshold where jobno in ("+Utils.commaList(deleteSet)+")";
            stmt.executeUpdate(sql1);
        }
        
        StringBuffer sb = new StringBuffer();
        
        List jobnoList = new ArrayList(replaceSet);
        // A deleted jobno has no row left, but one added again is written after the delete.
        jobnoList.retainAll(jobnoIdx.keySet());
        // Sorting writes the rows in ascending jobno order.
        Collections.sort(jobnoList);
        
        for(int i = 0; i < jobnoList.size(); i++ )
        {
            Integer jobnoInt = (Integer) jobnoList.get(i);
            ThresholdRow row =  (ThresholdRow) jobnoIdx.get(jobnoInt);
            
            // Each row becomes one parenthesised tuple followed by a comma; the two timestamps go
            // in as quoted strings from Utils.datetime.
            sb.append("("+row.threshid);
            sb.append(","+row.descid);
            sb.append(","+row.jobno);
            sb.append(","+row.execcount);
            sb.append(","+row.enabled);
            sb.append(","+row.thresholdexceeded);
            sb.append(","+row.lastin);
            sb.append(","+row.lastout);
            sb.append(",'"+Utils.datetime(row.lastexecdt)+"'");
            sb.append(","+row.lastexectime);
            sb.append(","+row.average);
            sb.append(","+row.lastsampleno);
            sb.append(",'"+Utils.datetime(row.alarmdt)+"'");
            sb.append(","+row.alarmtime);
            sb.append("),");
        }
        // When no row survives, no replace statement is sent.
        if(sb.length() == 0){
            return;
        }
        // Drops the comma after the last tuple, so "(a),(b)," becomes "(a),(b)".
        sb.setLength(sb.length()-1);
        String sql = "replace into threshold (threshid,descid,jobno,execcount,enabled,thresholdexceeded,lastin,lastout,lastexecdt,lastexectime,average,lastsampleno,alarmdt,alarmtime) values "+sb;
        stmt.executeUpdate(sql);
        
    }     
    
    void addRow(Integer descidInt,
    Integer jobnoInt,
    int execcount,
    int enabled,
    int thresholdexceeded,
    int lastin,
    int lastout,
    long lastexecdt,
    int lastexectime,
    double average,
    int lastsampleno,
    long alarmdt,
    int alarmtime)
    {
        // A new row always gets a fresh threshid, even when its jobno already has a row, which
        // this row then replaces.
        Integer threshidInt = new Integer(autoInc++);
        ThresholdRow row = new ThresholdRow(threshidInt, descidInt, jobnoInt, execcount, enabled, thresholdexceeded, lastin, lastout, lastexecdt, lastexectime, average, lastsampleno, alarmdt, alarmtime);
        jobnoIdx.put(jobnoInt, row);

        updateCount++;
        replaceSet.add(jobnoInt);
    }
    
    /**
     * Returns the threshid of each row whose descid is in the list, in the Hashtable's iteration
     * order; a descid listed twice does not duplicate any result.
     */
    ArrayList<Integer> findThreshidByDescid(List<Integer> descidList)
    {
        HashSet h = new HashSet(descidList);
        ArrayList<Integer> r = new ArrayList<Integer>();
        for(Iterator it = jobnoIdx.values().iterator(); it.hasNext();){
            ThresholdRow row = (ThresholdRow)it.next();
            if(h.contains( new Integer(row.descid) )){
                r.add(new Integer(row.threshid));
            }
        }
        return r;
    }

    
    public void deleteByDescid(List<Integer> descidList)
    {
        HashSet h = new HashSet(descidList);
        // Matching job numbers are collected first and removed in a second pass, because removing
        // from jobnoIdx while iterating over its values would break the fail-fast iterator.
        ArrayList jobList = new ArrayList();
        for(Iterator it = jobnoIdx.values().iterator(); it.hasNext();){
            ThresholdRow row = (ThresholdRow) it.next();
            if(h.contains(new Integer(row.descid))){
                jobList.add(new Integer(row.jobno));
            }
        }
 
        for(Iterator it = jobList.iterator(); it.hasNext();){
            Integer job = (Integer) it.next();
            jobnoIdx.remove(job);
            updateCount++;
            deleteSet.add(job);
        }
        
    }

    public void deleteByJob(List<Integer> jobList)
    {        
        // Each listed job number is removed, counted and queued for deletion, whether or not a row
        // exists for it.
        for(Iterator it = jobList.iterator(); it.hasNext();){
            Integer job = (Integer) it.next();
            jobnoIdx.remove(job);
            updateCount++;
            deleteSet.add(job);
        }
    }
}
