/*
 * Keeps the portdesc table in memory as one PortdescRow per descid, and tracks changes so that
 * only those are written back. importFromSQL rebuilds the index and clears the change sets. addRec
 * and deleteRec edit the index, keep the DescriptorTable in step, and record the descid in
 * replaceSet or deleteSet. exportToSQL then sends one delete for deleteSet, followed by one
 * multi-row replace for the changed descids that were not deleted. updateCount counts edits since
 * the last import, and export does not reset it or the sets.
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
import java.util.List;
import java.util.Set;

public class PortdescTable 
{
	DescriptorTable descriptor;

	/**
	 * Next portid to hand out, kept one above the highest portid seen on import; portids 3 and 9
	 * leave it at 10.
	 */
	int autoInc;
	Hashtable<Integer,PortdescRow> descidIdx;
	public int updateCount = 0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();

	PortdescTable(DescriptorTable descriptor)
	{
		init();
		this.descriptor = descriptor; 
	}

	void init()
	{
		autoInc = 1;
		descidIdx = new Hashtable<Integer,PortdescRow>();
	}

	public void importFromSQL(Statement stmt) throws SQLException
	{
		init();

		String sql = "select portid,descid,speed,mode,isuplinkport,ifindex,"
			+ "portno,uptime,readindex,writeindex from portdesc order by descid";

		ResultSet rs = stmt.executeQuery(sql);

		while (rs.next()) {

			int c = 0;
			int portid = rs.getInt(++c); 
			int descid = rs.getInt(++c); 
			int speed = rs.getInt(++c); 
			int mode = rs.getInt(++c); 
			int isuplinkport = rs.getInt(++c); 
			int ifindex = rs.getInt(++c); 
			int portno = rs.getInt(++c); 
			int uptime = rs.getInt(++c); 
			int readindex = rs.getInt(++c); 
			int writeindex = rs.getInt(++c);

			Integer descidInt = new Integer(descid); 

			PortdescRow row = new PortdescRow(portid,descid,speed,mode,
				isuplinkport,ifindex,portno,uptime,readindex,writeindex);

			// The later row overwrites the earlier one after the warning, so only one row per
			// descid survives.
			if (descidIdx.containsKey(descidInt)) {
				Log.log('3',"warning: duplicate descid at " + descid);
			}

			descidIdx.put(descidInt,row);

			if (autoInc <= portid) {
				autoInc = portid+1;
			}
		}

		// The freshly loaded state matches the database, so any pending edits are dropped.
		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
	}

	public void exportToSQL(Statement stmt) throws SQLException
	{
		if (! deleteSet.isEmpty()) {
			String sql = "delete from portdesc where descid in (" 
                        	 + Utils.commaList(deleteSet) + ")";
			stmt.executeUpdate(sql); 
		}

		StringBuffer sb = new StringBuffer();

		// A descid in both sets was deleted after being changed, so only the delete is sent for
		// it.
		List<Integer> descidList = new ArrayList<Integer>(replaceSet); 
		descidList.removeAll(deleteSet);
		if (descidList.size() == 0) { return; }
		Collections.sort(descidList);

		for (int i = 0; i < descidList.size(); ++i)
		{
			Integer descidInt = descidList.get(i);
			PortdescRow row = descidIdx.get(descidInt);

			sb.append("(" + row.portid);
			sb.append("," + row.descid);
			sb.append("," + row.speed);
			sb.append("," + row.mode);
			sb.append("," + row.isuplinkport);
			sb.append("," + row.ifindex);
			sb.append("," + row.portno);
			sb.append("," + row.uptime);
			sb.append("," + row.readindex);
			sb.append("," + row.writeindex);
			sb.append("),");
		}

		// Drops the trailing comma of the last tuple; the early return above guarantees at least
		// one tuple exists.
		sb.setLength(sb.length()-1);

		String sql = "replace into portdesc (portid,descid,speed,mode,"
			+ "isuplinkport,ifindex,portno,uptime,readindex,writeindex)"
			+ " values " + sb;

		stmt.executeUpdate(sql);
	}

	/**
	 * Registers a new port descriptor with the DescriptorTable, then stores a row for it with the
	 * next portid, uplinkPortInt as portno and fixed defaults for the other columns. Returns the
	 * new descid.
	 */
	Integer addRec(Integer networkidInt,Integer uplinkPortInt,boolean isUplink) 
	{
		Integer descidInt = descriptor.addRec(networkidInt,"Port",6); 

		PortdescRow row = new PortdescRow(
				autoInc++, 
				descidInt,
				0, // speed
				19, // mode
				isUplink ? 1 : 0,
				0,
				uplinkPortInt,
				0,
				0,0);

		descidIdx.put(descidInt,row);

		++updateCount;
		replaceSet.add(row.descid);

		return descidInt;
	}

	public void deleteRec(Integer descidInt)
	{
		// The descriptor entry is removed only when a port row existed, but the descid is queued
		// for delete and counted either way.
		if (null != descidIdx.remove(descidInt)) {
			descriptor.deleteRec(descidInt);
		}

		++updateCount;
		deleteSet.add(descidInt);
	}

	public Integer getPortNo(int descid) 
	{
		return getPortNo(new Integer(descid));
	}

	public Integer getPortNo(Integer descidInt) 
	{
		PortdescRow row = descidIdx.get(descidInt);
		// Null means no port row is held for this descid.
		if (row == null) { return null; }
		return new Integer(row.portno);
	}
}
