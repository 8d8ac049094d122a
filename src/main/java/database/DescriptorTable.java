/*
 * Keeps descriptor rows in memory keyed by descid and tracks edits for writing back. importFromSQL
 * loads every row after init sets the next id from maxDescid. addRec, deleteRec and
 * updateConnectionstate change the map and note descids in replaceSet or deleteSet. exportToSQL
 * then deletes first and writes the rest in one parameterised replace.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class DescriptorTable {
	
	int autoInc;
	Hashtable<Integer,DescriptorRow> descidIdx;
	
	public int updateCount=0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();
	
	DescriptorTable() {
		init(0);
	}

	void init(int maxDescid) {
		// autoInc starts one past maxDescid; e.g. 10 gives 11, and import raises it only if a
		// larger descid appears.
		autoInc=1+maxDescid;
		descidIdx = new Hashtable<Integer,DescriptorRow>();
	}

	public void importFromSQL(Statement stmt, int maxDescid) throws SQLException {
		
		init(maxDescid);
		// import the descriptor table rows.
		
		String sql = "select descid,networkid,type,scanstatus,connectionstate,lastupdate,desctype from descriptor order by descid";
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int descid = rs.getInt(1);
			int networkid = rs.getInt(2);
			int type = rs.getInt(3);
			int scanstatus = rs.getInt(4);
			int connectionstate = rs.getInt(5);
			Timestamp ts = rs.getTimestamp(6);
			// The Timestamp becomes milliseconds for the long field; exportToSQL turns it back
			// into a Timestamp.
			long lastupdate = ts.getTime();
			String desctype = rs.getString(7);
			Integer descidInt = new Integer(descid);
			
			DescriptorRow row = new DescriptorRow(descid, networkid, type, scanstatus, connectionstate,lastupdate,desctype);

			// A duplicate is only logged; the later row replaces the earlier one.
			if (descidIdx.containsKey(descidInt)) {
				Log.log('3',"warning: duplicate descid at "+descid );
			}
			descidIdx.put(descidInt, row);
			
			if( autoInc <= descid ) {
				autoInc = descid+1;
			}
		}
		
		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
		
	}
	

	public void exportToSQL(Statement stmt) throws SQLException {
		if( !deleteSet.isEmpty() ) {
			String sql1 = "delete from descriptor where descid in ("+ Utils.commaList(deleteSet)+ ")";
			stmt.executeUpdate(sql1);
		}
		
		StringBuffer sb = new StringBuffer();
		List<Integer> descidList = new ArrayList<Integer>(replaceSet);
		// Descids that were also deleted are left out of the replace.
		descidList.removeAll(deleteSet);
		if( descidList.size()==0 ) {
			return;
		}
		Collections.sort(descidList);
		
		for( int i=0; i<descidList.size(); i++ ) {
			// One group of seven placeholders per row, in column order.
			sb.append("(?,?,?,?,?,?,?),");
		}
		sb.setLength(sb.length()-1);

		String sql = "replace into descriptor (descid,networkid,type,scanstatus,connectionstate,lastupdate,desctype) values "+sb;
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try {
			// n runs across all rows, so row i starts at parameter 7*i+1; e.g. the second row's
			// descid is parameter 8.
			int n = 1;
			for( int i=0; i<descidList.size(); i++ ) {
				Integer descidInt = descidList.get(i);
				DescriptorRow row = descidIdx.get(descidInt);
				ps.setInt(n++, row.descid);
				ps.setInt(n++, row.networkid);
				ps.setInt(n++, row.type);
				ps.setInt(n++, row.scanstatus);
				ps.setInt(n++, row.connectionstate);
				ps.setTimestamp(n++, new Timestamp(row.lastupdate));
				ps.setString(n++, row.desctype);
			}
			ps.executeUpdate();
		} finally {
			// Closes the statement even when binding or the update throws.
			ps.close();
		}
	}

	
	/**
	 * Takes the next descid and queues the new row; scanstatus, connectionstate and lastupdate
	 * start at 0x81, 0x82 and 0.
	 */
	public Integer addRec( int networkid, String desctype, int type ) {
		int descid = autoInc++;
		DescriptorRow row = new DescriptorRow(descid, networkid, type, 0x81, 0x82, 0L, desctype);
		descidIdx.put(new Integer(descid), row);
		updateCount++;		
		replaceSet.add(descid);
		return new Integer(descid);
	}

	/**
	 * Counts and queues the delete even if the descid was not in the map.
	 */
	public void deleteRec(Integer descidInt) {
		descidIdx.remove(descidInt);
		updateCount++;
		deleteSet.add(descidInt);
	}
	
	/**
	 * Returns null for an unknown descid.
	 */
	public Integer getNetworkIntFromDescid(Integer descidInt) {
		DescriptorRow row = descidIdx.get(descidInt);
		if( row==null ) return null;
		return new Integer( row.networkid );
	}
	
	public void updateConnectionstate(int descid, int val) {
		DescriptorRow row = descidIdx.get(new Integer(descid));
		// An unknown descid is logged and nothing is counted or queued.
		if( row==null ) {
			Log.log('3', "error - no descriptor for descid "+descid );
			return;
		}
		row.connectionstate = val;
		updateCount++;
		replaceSet.add(descid);		
	}
	
}
