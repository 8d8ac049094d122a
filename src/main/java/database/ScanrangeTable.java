/*
 * Mirrors the scanrange table as lists of rows grouped by networkid, with no per-row change
 * tracking. importFromSQL reloads the groups, and addRow appends to one. exportToSQL writes the
 * whole table back by deleting every row and inserting all held rows in one statement. updateCount
 * counts additions since the last import.
 */
package database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class ScanrangeTable 
{
	/**
	 * Each list keeps rows in read or insertion order, and duplicate rows are allowed.
	 */
	public Hashtable<Integer,ArrayList<ScanrangeRow>> networkidIdx;
	public int updateCount = 0;

	ScanrangeTable()
	{
		init();
	}

	void init()
	{
		networkidIdx = new Hashtable<Integer,ArrayList<ScanrangeRow>>();
	}

	public void importFromSQL(Statement stmt) throws SQLException
	{
		init();

		String sql = "select networkid,ipaddressfrom,ipaddressto,topparent,netmask,isnew from scanrange order by networkid";
		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {
			int c = 0;

			int networkid = rs.getInt(++c);
			String ipaddressfrom = rs.getString(++c);
			String ipaddressto = rs.getString(++c);
			String topparent = rs.getString(++c);
			String netmask = rs.getString(++c);
			int isnew = rs.getInt(++c);

			Integer networkidInt = new Integer(networkid);
			ScanrangeRow row = new ScanrangeRow(networkid,ipaddressfrom,ipaddressto,topparent,netmask,isnew);

			ArrayList<ScanrangeRow> rows = networkidIdx.get(networkidInt); 
			if (rows == null) {
				rows = new ArrayList<ScanrangeRow>();
				networkidIdx.put(networkidInt,rows);
			}
			rows.add(row);
		}

		updateCount = 0;
	}

	public void exportToSQL(Statement stmt) throws SQLException
	{
		// This runs even when nothing is held, so exporting an empty index leaves the table empty.
		stmt.executeUpdate("delete from scanrange");

		StringBuffer sb = new StringBuffer();

		List<String> params = new ArrayList<String>();

		List<Integer> networkidList = new ArrayList<Integer>(networkidIdx.keySet());
		// Networks are written in ascending networkid and rows within each in list order, matching
		// the order params is appended.
		Collections.sort(networkidList);

		for (int i = 0; i < networkidList.size(); ++i)
		{
			Integer networkidInt = networkidList.get(i);
			ArrayList<ScanrangeRow> rows = networkidIdx.get(networkidInt); 

			for (int j = 0; j < rows.size(); ++j)
			{
				ScanrangeRow row = rows.get(j);

				sb.append("(" + row.networkid);
				// The four string columns are bound as parameters, giving four params per row.
				sb.append(",?,?,?,?");
				params.add(row.ipaddressfrom);
				params.add(row.ipaddressto);
				params.add(row.topparent);
				params.add(row.netmask);
				sb.append("," + row.isnew);
				sb.append("),");
			}
		}

		if (sb.length() == 0) { return; }
		sb.setLength(sb.length()-1);

		String sql = "insert into scanrange (networkid,ipaddressfrom,ipaddressto,topparent,netmask,isnew) values " + sb;
		executeUpdate(stmt,sql,params); 
	}

	/**
	 * Binds params from index 1 in list order, and closes the statement even if the update throws.
	 */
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

	public void addRow(int networkid,String ipaddressfrom,String ipaddressto,String topparent,String netmask)
	{
		// New ranges are always stored with isnew set to 0.
		int isnew = 0;

		Integer networkidInt = new Integer(networkid);
		ArrayList<ScanrangeRow> list = networkidIdx.get(networkidInt); 
		if (list == null) {
			list = new ArrayList<ScanrangeRow>();
			networkidIdx.put(networkidInt,list);
		}

		list.add(new ScanrangeRow(networkid,ipaddressfrom,ipaddressto,topparent,netmask,isnew));
		++updateCount; 
	}
}
