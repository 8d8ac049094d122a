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

/**
 * Represents the 'deviceview' database table.
 */
public class DeviceviewTable
{
	public int updateCount = 0;
	/**
	 * Deviceids whose views are rewritten in full on the next export.
	 */
	public Set<Integer> deviceidChangedDataSet = new HashSet<Integer>();
	/**
	 * Two-level index: deviceid to a map of viewid to row.
	 */
	Hashtable<Integer, Hashtable<Integer, DeviceviewRow>> deviceidIdx;

	DeviceviewTable(){
		init();
	}


	void init(){
		deviceidIdx = new Hashtable<Integer, Hashtable<Integer, DeviceviewRow>>();
	}

	/**
	 * Load the entire 'deviceview' table from the database
	 * @param stmt a JDBC connection to the database
	 */
	public void importFromSQL(Statement stmt)
		throws SQLException{
		init();
		String sql = "select viewid,deviceid,viewname,iconname,thumbnailname"+
			",weblink1name,weblink1url,weblink2name,weblink2url"+
			" from deviceview order by deviceid,viewid";
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()){
			int viewid = rs.getInt(1);
			int deviceid = rs.getInt(2);
			String viewname = rs.getString(3);
			String iconname = rs.getString(4);
			String thumbnailname = rs.getString(5);
			String weblink1name = rs.getString(6);
			String weblink1url = rs.getString(7);
			String weblink2name = rs.getString(8);
			String weblink2url = rs.getString(9);

			Integer deviceidInt = new Integer(deviceid);
			Integer viewidInt = new Integer(viewid);
			DeviceviewRow row = new DeviceviewRow(viewid,deviceid,viewname,
					iconname,thumbnailname,
					weblink1name,weblink1url,weblink2name,weblink2url);
			Hashtable<Integer, DeviceviewRow> rows = deviceidIdx.get(deviceidInt);
			if (rows == null){
				rows = new Hashtable<Integer, DeviceviewRow>();
				deviceidIdx.put(deviceidInt, rows);
			}
			// The duplicate is logged, and the later row replaces the earlier one.
			if (rows.containsKey(viewidInt)){
				Log.log('3',"warning - duplicate deviceid:viewid");
			}
			rows.put(viewidInt, row);
		}
		deviceidChangedDataSet.clear();
		updateCount = 0;
	}

	/**
	 * Write updated rows to the database.
	 * @param stmt a JDBC connection to the database
	 */
	public void exportToSQL(Statement stmt)
		throws SQLException{
		// compare against the deviceids currently in the database, so rows for
		// deviceids no longer held here are deleted even if not marked as changed
		ResultSet rs = stmt.executeQuery("select deviceid from deviceview");
		HashSet<Integer> currentDeviceidSet = new HashSet<Integer>();
		while(rs.next()){
			currentDeviceidSet.add(new Integer(rs.getInt(1)));
		}
		StringBuffer sb = new StringBuffer();
		Set<Integer> newDeviceidSet = new HashSet<Integer>(deviceidIdx.keySet());
		// Example: database {1,2,3}, held {2,3,4}, changed {3}. heldUnchangedSet = {2,4},
		// heldNotStoredSet = {4} (held but not in the database).
		Set<Integer> heldUnchangedSet = new HashSet<Integer>(newDeviceidSet); heldUnchangedSet.removeAll(deviceidChangedDataSet);
		Set<Integer> heldNotStoredSet = new HashSet<Integer>(newDeviceidSet); heldNotStoredSet.removeAll(currentDeviceidSet);
		// From the same example: deleteSet = {1,3} and deviceidSet = {3,4}. Deviceid 1 is dropped,
		// 3 is deleted and rewritten, 4 is added, and 2 is left as is.
		Set<Integer> deleteSet = new HashSet<Integer>(currentDeviceidSet); deleteSet.removeAll(heldUnchangedSet);
		Set<Integer> deviceidSet= new HashSet<Integer>(deviceidChangedDataSet); deviceidSet.addAll(heldNotStoredSet);
		List<Integer> deleteList = new ArrayList<Integer>(deleteSet);
		List<Integer> deviceidList = new ArrayList<Integer>(deviceidSet);
		Collections.sort(deviceidList);
		for(int i=0; i<deviceidList.size(); i++){
			Integer deviceidInt = deviceidList.get(i);
			// Every deviceid here is held, because deleteByDeviceid also removes it from the
			// changed set.
			Hashtable<Integer, DeviceviewRow> rows = deviceidIdx.get(deviceidInt);
			List<Integer> viewidList = new ArrayList<Integer>(rows.keySet());
			Collections.sort(viewidList);
			for(int j = 0; j<viewidList.size(); j++){
				Integer viewidInt = viewidList.get(j);
				DeviceviewRow row = rows.get(viewidInt);
				sb.append("("+row.viewid);
				sb.append(","+row.deviceid);
				sb.append(",'"+Utils.sqlQuote(row.viewname,40)+"'");
				sb.append(",'"+Utils.sqlQuote(row.iconname,40)+"'");
				sb.append(",'"+Utils.sqlQuote(row.thumbnailname,40)+"'");
				sb.append(",'"+Utils.sqlQuote(row.weblink1name,40)+"'");
				sb.append(",'"+Utils.sqlQuote(row.weblink1url,128)+"'");
				sb.append(",'"+Utils.sqlQuote(row.weblink2name,40)+"'");
				sb.append(",'"+Utils.sqlQuote(row.weblink2url,128)+"'");
				sb.append("),");
			}
		}
		
		// Deletes go first, so a changed deviceid loses views that are no longer held before its
		// full set is written again.
		if (!deleteList.isEmpty()){
			StringBuffer deleteString = new StringBuffer();
			for(Integer dInt:deleteList){
				deleteString.append(dInt);
				deleteString.append(",");
			}
			deleteString.setLength(deleteString.length()-1); // delete last comma
			stmt.executeUpdate("delete from deviceview where deviceid in ("+deleteString+")");			
		}
		
		// Nothing is left to write once the deletes are done.
		if (sb.length() == 0){
			return;
		}
		sb.setLength(sb.length()-1);
		String sql = "replace into deviceview (viewid,deviceid,viewname,iconname,thumbnailname"+
			",weblink1name,weblink1url,weblink2name,weblink2url"+
			") values "+sb;
		stmt.executeUpdate(sql);
	}

	/**
	 * Add deviceview rows for a device
	 * @param deviceidInt 
	 */
	void addRows(Integer deviceidInt){
		// Creates all nine views, viewids 0 to 8, each with an empty name.
		for(int i=0; i<9; i++){
			addRow(i,deviceidInt,"");
		}
	}
	/**
	 *
	 * @param viewid index 0-8, matches deviceview.viewid in database
	 * @param deviceidInt device to which this entry relates
	 * @param viewname name of this view
	 * @return new row
	 */
	DeviceviewRow addRow(int viewid, Integer deviceidInt, String viewname){
		DeviceviewRow row = new DeviceviewRow(viewid,deviceidInt,viewname,"","","","","","");
		Hashtable<Integer, DeviceviewRow> hash = deviceidIdx.get(deviceidInt);
		if (hash == null){
			hash = new Hashtable<Integer, DeviceviewRow>();
			deviceidIdx.put(deviceidInt, hash);
		}
		// Any existing row with this viewid for the device is replaced.
		hash.put(new Integer(viewid), row);

		deviceidChangedDataSet.add(deviceidInt);
		updateCount++;
		return row;
	}

	/**
	 * Clone deviceview rows to a new device
	 * @param newDeviceId deviceid of the new device
	 * @param oldDeviceId deviceid of the prototype device
	 */
	public void cloneRows(Integer newDeviceId, Integer oldDeviceId){
		Hashtable<Integer, DeviceviewRow> oldRows = deviceidIdx.get(oldDeviceId);

		// The prototype device must hold all nine viewids 0 to 8. addRow marks the new deviceid
		// changed.
		for(int i=0; i<9; i++){
			Integer rowInt = i;
			DeviceviewRow oldRow = oldRows.get(rowInt);
			DeviceviewRow newRow = addRow(i,newDeviceId,oldRow.viewname);
			
			newRow.iconname = oldRow.iconname;
			newRow.thumbnailname = oldRow.thumbnailname;
			newRow.weblink1name = oldRow.weblink1name;
			newRow.weblink1url = oldRow.weblink1url;
			newRow.weblink2name = oldRow.weblink2name;
			newRow.weblink2url = oldRow.weblink2url;
		}
	}

	/**
	 * Delete all rows for the specified deviceid
	 * @param deviceId deviceid to be deleted
	 */
	public void deleteByDeviceid(Integer deviceId){
		if (deviceId == null){
			return;
		}
		// Once a deviceid is no longer held, exportToSQL deletes its database rows. updateCount
		// rises only if rows were actually held.
		Hashtable<Integer, DeviceviewRow> rows = deviceidIdx.remove(deviceId);
		// no rows left to write for this deviceid
		deviceidChangedDataSet.remove(deviceId);
		if (rows != null){
			updateCount++;
		}
	}
}
