/*
 * Mirrors the properties table as a list of rows in propid order, each tying a name and value to a
 * (reftype, refid, refname) owner. importFromSQL reloads the list, resets change tracking and
 * snapshots the System/0/email rows into emailProps. addRow and removeByReftypeRefid record
 * propids in replaceSet and deleteSet. exportToSQL sends the deletes, then one replace for the
 * changed rows still in the list. Every lookup scans the whole list.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesTable 
{
	private int autoInc; 
	private ArrayList<PropertiesRow> table;
	protected int updateCount = 0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();
	/**
	 * Filled only by importFromSQL, so rows added later reach it only after the next import.
	 */
	private Properties emailProps = new Properties();

	PropertiesTable()
	{
		init();
	}

	private void init()
	{
		autoInc = 1;
		table = new ArrayList<PropertiesRow>();
	}

	public void importFromSQL(Statement stmt) throws SQLException
	{
		init();

		String sql = "select propid,reftype,refid,refname,name,value from properties order by propid";
		ResultSet rs = stmt.executeQuery(sql);
		
		while (rs.next()) {
			int propid = rs.getInt(1);
			String reftype = rs.getString(2);
			int refid = rs.getInt(3);
			String refname = rs.getString(4);
			String name = rs.getString(5);
			String value = rs.getString(6);

			PropertiesRow row = new PropertiesRow(
				propid,reftype,refid,refname,name,value);

			table.add(row); 

			if (autoInc <= propid) {
				autoInc = propid+1;
			}
		}

		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
		emailProps = recordEmailProperties();
	}	

	public void exportToSQL(Statement stmt) throws SQLException
	{
		if (! deleteSet.isEmpty()) {
			String sql = "delete from properties where propid in (" 
				+ Utils.commaList(deleteSet) + ")";
			stmt.executeUpdate(sql);
		}

		// A propid that was added and then removed sits in both sets; subtracting deleteSet keeps
		// it out of the replace.
		Set<Integer> propidSet = new HashSet<Integer>(replaceSet);
		propidSet.removeAll(deleteSet);

		StringBuffer sb = new StringBuffer();
		List<String> params = new ArrayList<String>();

		for (int i = 0; i < table.size(); ++i)
		{
			PropertiesRow row = table.get(i);

			// Rows are emitted in list order, and params is appended in the same order as the ?
			// placeholders it fills.
			if (propidSet.contains(row.propid)) {
				sb.append("(" + row.propid);
				sb.append(",?");
				params.add(row.reftype);
				sb.append("," + row.refid);
				sb.append(",?");
				params.add(row.refname);
				sb.append(",?");
				params.add(row.name);
				// The value is quoted into the SQL text through Utils.sqlQuote instead of being
				// bound like the other string columns.
				sb.append(",'" + Utils.sqlQuote(row.value,255) + "'");
				sb.append("),");
			}
		}

		if (sb.length() == 0) {
			return;
		}

		sb.setLength(sb.length()-1);

		String sql = "replace into properties (propid,reftype,refid,refname,"
			+ "name,value) values " + sb;

		executeUpdate(stmt,sql,params);
	}

	/**
	 * Binds params to the ? placeholders from index 1 in list order, and closes the prepared
	 * statement even when the update throws.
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

	public void addRow(String reftype,int refid,String refname,String name,String value)
	{
		// Takes the next propid, one above the highest seen on import or handed out since.
		int propid = autoInc++;
		PropertiesRow row = new PropertiesRow(propid,reftype,refid,refname,name,value);
		table.add(row);
		++updateCount;
		replaceSet.add(row.propid);
	}

	public String getSystemCommunity()
	{
		String r = null;

		for (PropertiesRow row : table)
		{
			// The first matching row in propid order wins. Without one, the method logs a warning
			// and returns "public".
			if (row.name.equals("readCommunity") 
                        	&& row.reftype.equals("System")
                        	&& row.refname.equals("SNMP")) {

				r = row.value;
				break;
                        }
		}

		if (r == null) { 
			Log.log('3',"warning - no system read community found");
			return "public";
		}
		return r;
	}

	public int getEmailTimeoutSecs()
	{
		// A missing property makes parseInt(null) throw NumberFormatException, so absent or
		// non-numeric values keep the 30 second default. For example, "-5" becomes 0 and "45"
		// gives 45.
		String timeout = emailProps.getProperty("sendEmailDelayTime");
		int timeoutInt = 30;
		try {
			timeoutInt = Integer.parseInt(timeout);
		} catch (NumberFormatException e) {}
		if (timeoutInt < 0) {
			timeoutInt = 0;
		}
		return timeoutInt;
	}

	public void removeByReftypeRefid(String reftype,int refid)
	{
		ArrayList<PropertiesRow> removes = new ArrayList<PropertiesRow>();
		
		for (PropertiesRow row : table)
		{
			if (row.reftype.equals(reftype) 
                                 && row.refid == refid) {

				removes.add(row);
				deleteSet.add(row.propid);
                        }
		}

		// updateCount rises once per call that removed anything, however many rows went.
		if (table.removeAll(removes)) {
			++updateCount;
		}
	}

	public Properties getEmailProperties()
	{
		return emailProps;
	}

	private Properties recordEmailProperties()
	{
		Properties p = new Properties();

		for (PropertiesRow row : table)
		{
			if (row.reftype.equals("System") 
                                      && row.refid == 0 
			              && row.refname.equals("email")) {

				p.setProperty(row.name,row.value);
			}
		}

		return p;
	}

	public PropertiesRow getPropertyRow(String reftype,int refid,String refname,String name)
	{
		for (PropertiesRow row : table)
		{
			if (row.refid == refid
			              && row.reftype.equals(reftype)
				      && row.refname.equals(refname)
				      && row.name.equals(name)) {

				return row;
			}
		}

		return null;
	}

	public Map<Integer,Map<String,String>> getAllDescRecords() 
	{
		Map<Integer,Map<String,String>> map = new HashMap<Integer,Map<String,String>>();

		for (PropertiesRow row : table) 
		{
			if (row.reftype.equals("Desc")) {
				Map<String,String> propMap = map.get(row.refid);
				if (propMap == null) { 
					propMap = new HashMap<String,String>(); 
					map.put(row.refid,propMap);
				}
				// Values are keyed by refname and name joined with a dot, so refid 7 with refname
				// "SNMP" and name "port" lands at map[7]["SNMP.port"]. A later row with the same
				// key overwrites the earlier one.
				propMap.put(row.refname + "." + row.name,row.value);
			}
		}

		return map;
	}
}
