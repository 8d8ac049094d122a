/*
 * Mirrors the strings table as rows keyed by rowindex. Rows come only from importFromSQL.
 * updateRow edits an existing string and marks its rowindex in replaceSet. exportToSQL sends any
 * pending deletes, then one replace for the changed rows in rowindex order.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StringsTable 
{
	int autoInc;
	Hashtable<Integer,StringsRow> rowindexIdx;
	public int updateCount = 0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();

	StringsTable()
	{
		init();
	}

	void init()
	{
		autoInc = 1;
		rowindexIdx = new Hashtable<Integer,StringsRow>();
	}

	public void importFromSQL(Statement stmt) throws SQLException
	{
		init();

		String sql = "select rowindex,string from strings order by rowindex";
		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {

			int c = 0;
			int rowindex = rs.getInt(++c);
			String string = rs.getString(++c);

			// A NULL column is stored as an empty string, so later equals calls and quoting never
			// see null.
			if (string == null) {
				Log.log('3',"warning - NULL value detected in Strings table");
				string = "";
			}

			Integer rowindexInt = new Integer(rowindex);

			StringsRow row = new StringsRow(rowindex,string);

			// Rows arrive in rowindex order, so a duplicate replaces the earlier row after the
			// warning.
			if (rowindexIdx.containsKey(rowindexInt)) {
				Log.log('3',"warning: duplicate rowindex at " + rowindex);
			}

			rowindexIdx.put(rowindexInt,row);

			if (autoInc <= rowindex) {
				autoInc = rowindex+1;
			}
		}

		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
	}

	public void exportToSQL(Statement stmt) throws SQLException
	{
		if (! deleteSet.isEmpty()) {
			String sql = "delete from strings where rowindex in ("
				+ Utils.commaList(deleteSet) + ")";
			stmt.executeUpdate(sql);
		}

		StringBuffer sb = new StringBuffer();

		List<Integer> rowindexList = new ArrayList<Integer>(replaceSet); 
		rowindexList.removeAll(deleteSet);
		Collections.sort(rowindexList);

		for (int i = 0; i < rowindexList.size(); ++i)
		{
			Integer rowindexInt = rowindexList.get(i);
			StringsRow row = rowindexIdx.get(rowindexInt);

			sb.append("(" + row.rowindex);
			// The string is quoted into the SQL text through Utils.sqlQuote rather than bound.
			sb.append(",'" + Utils.sqlQuote(row.string,255) + "'");
			sb.append("),");
		}

		if (sb.length() == 0) { return; }
		sb.setLength(sb.length()-1);

		String sql = "replace into strings (rowindex,string) values " + sb;
		stmt.executeUpdate(sql);
	}

	/**
	 * Returns a fresh map of rowindex to string, so changes to the map do not reach the rows.
	 */
	public Map<Integer,String> asMap()
	{
		HashMap<Integer,String> r = new HashMap<Integer,String>();
		for (Integer ix : rowindexIdx.keySet()) {
			r.put(ix,rowindexIdx.get(ix).string);
		}
		return r;
	}

	public boolean updateRow(int ix,String newVal) 
	{
		// Null is treated as an empty string, matching how import stores NULL.
		if (newVal == null) { newVal = ""; }
		
		StringsRow row = rowindexIdx.get(new Integer(ix));
		if (row == null) {
			Log.log("warning - string row not present in database: " + ix);
			return false;
		}
		// An unchanged value returns false without counting an update or queuing a write. A true
		// result means the row will be replaced on export.
		if (row.string.equals(newVal)) { return false; }
		row.string = newVal;
		++updateCount;
		replaceSet.add(row.rowindex);
		return true;
	}

	public String getStringByRowindex(int ix) 
	{
		// The int is autoboxed for the lookup; a null result means there is no such rowindex.
		StringsRow row = rowindexIdx.get(ix);
		if (row == null) { return null; }
		return row.string;
	}
}
