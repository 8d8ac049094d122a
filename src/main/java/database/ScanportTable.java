/*
 * Mirrors the scanport table as a two-level index, descid then protocol, so each descriptor holds
 * at most one row per protocol. Change tracking works per descid: addRow marks the descid in
 * replaceSet, and removeByDescid drops all its rows and marks it in deleteSet. exportToSQL deletes
 * whole descids, then rewrites every row of each changed descid that still exists. importFromSQL
 * rebuilds the index and clears the tracking.
 */
package database;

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

public class ScanportTable 
{
	/**
	 * Next scanid. It is set once in the constructor and not reset by init, then raised by
	 * importFromSQL past the highest scanid read.
	 */
	int autoInc;
	Hashtable<Integer,Hashtable<String,ScanportRow>> descidIdx;
	public int updateCount = 0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();

	ScanportTable()
	{
		autoInc = 1;
		init();
	}

	void init()
	{
		descidIdx = new Hashtable<Integer,Hashtable<String,ScanportRow>>();
	}

	public void importFromSQL(Statement stmt) throws SQLException
	{
		init();

		String sql = "select scanid,descid,protocol,portno,portnochanged,isportopen,flags from scanport order by descid,protocol";
		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {

			int c = 0;

			int scanid = rs.getInt(++c); 
			int descid = rs.getInt(++c); 
			String protocol = rs.getString(++c); 
			int portno = rs.getInt(++c); 
			int portnochanged = rs.getInt(++c); 
			int isportopen = rs.getInt(++c); 
			int flags = rs.getInt(++c); 

			Integer descidInt = new Integer(descid);
			ScanportRow row = new ScanportRow(scanid,descid,protocol,portno,portnochanged,isportopen,flags);

			Hashtable<String,ScanportRow> rows = descidIdx.get(descidInt);
			if (rows == null) {
				rows = new Hashtable<String,ScanportRow>();
				descidIdx.put(descidInt,rows);
			}
			// A second row with the same descid and protocol replaces the first in the index.
			rows.put(protocol,row);

			if (scanid >= autoInc) {
				autoInc = scanid+1;
			}
		}

		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
	}

	public void exportToSQL(Statement stmt) throws SQLException
	{
		if (! deleteSet.isEmpty()) {
			String sql = "delete from scanport where descid in (" 
				+ Utils.commaList(deleteSet) + ")";

			stmt.executeUpdate(sql);
		}

		StringBuffer sb = new StringBuffer();

		List<String> params = new ArrayList<String>();

		// Sorting by descid and then by protocol fixes the order of both the statement text and
		// the params list.
		List<Integer> descidList = new ArrayList<Integer>(replaceSet);
		// A removed descid has no rows left, but one given rows again is written after the delete.
		descidList.retainAll(descidIdx.keySet());
		Collections.sort(descidList);

		for (int i = 0; i < descidList.size(); ++i) 
		{
			Integer descidInt = descidList.get(i);
			Hashtable<String,ScanportRow> rows = descidIdx.get(descidInt);
			
			List<String> protocolList = new ArrayList<String>(rows.keySet());
			Collections.sort(protocolList);
			
			for (int j = 0; j < protocolList.size(); ++j) 
			{
				String protocol = protocolList.get(j);
				ScanportRow row = rows.get(protocol);

				sb.append("(" + row.scanid);
				sb.append("," + row.descid);
				// Protocol is bound as a parameter, and params is appended in the same order as
				// the placeholders.
				sb.append(",?");
				params.add(row.protocol);
				sb.append("," + row.portno);
				sb.append("," + row.portnochanged);
				sb.append("," + row.isportopen);
				sb.append("," + row.flags);
				sb.append("),");
			}
		}

		// There is nothing to replace when every changed descid has since been removed.
		if (sb.length() == 0) { return; }
		sb.setLength(sb.length()-1);

		String sql = "replace into scanport (scanid,descid,protocol,portno,"
			+ "portnochanged,isportopen,flags) values " + sb;

		executeUpdate(stmt,sql,params);
	}

	private static void executeUpdate(Statement stmt,String sql,List<String> params) throws SQLException
	{
		PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < params.size(); ++i) {
				ps.setString(i+1,params.get(i));
			}
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	void addRow(Integer descidInt,String protocol,int portno,int portnochanged,int isportopen,int flags)
	{
		// Each call takes a fresh scanid, even when it replaces an existing row for the same
		// protocol.
		int scanid = autoInc++;
		ScanportRow row = new ScanportRow(scanid,descidInt,protocol,portno,portnochanged,isportopen,flags);

		Hashtable<String,ScanportRow> rows = descidIdx.get(descidInt);
		if (rows == null) {
			rows = new Hashtable<String,ScanportRow>();
			descidIdx.put(descidInt,rows);
		}
		rows.put(protocol,row);

		++updateCount;
		replaceSet.add(descidInt);
	}

	public void removeByDescid(Integer descid)
	{
		// Only a descid that had rows counts as a change and is queued for delete.
		if (null != descidIdx.remove(descid)) {
			++updateCount;
			deleteSet.add(descid);
		}
	}
}
