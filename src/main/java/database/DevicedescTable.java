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
 * Represents 'devicedesc' database table.
 */
public class DevicedescTable
{
	/**
	 * Counts edits since the last import. Only importFromSQL resets it and the two sets below;
	 * exportToSQL leaves all three as they are.
	 */
	public int updateCount = 0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();
	/**
	 * Next deviceid that addRec hands out. It is kept one above the largest deviceid loaded.
	 */
	int autoInc;
	DescriptorTable descriptor;
	/**
	 * One row per descid. A later row with the same descid replaces the earlier one.
	 */
	Hashtable<Integer, DevicedescRow> descidIdx;

	/**
	 * init only touches autoInc and descidIdx, so it is safe to call before descriptor is
	 * assigned.
	 */
	DevicedescTable(DescriptorTable descriptor){
		init();
		this.descriptor = descriptor;
	}

	void init(){
		autoInc = 1;
		descidIdx = new Hashtable<Integer, DevicedescRow>();
	}

	/**
	 * Load the entire "devicedesc" table from the database.
	 * @param stmt a JDBC connection to the database
	 */
	public void importFromSQL(Statement stmt)
		throws SQLException{
		// Reset first so a reload drops all previous rows and autoInc starts again at 1 before
		// being raised below.
		init();
		// The column order here must match the getInt/getString indexes 1 to 27 below and the
		// DevicedescRow constructor arguments.
		String sql = "select deviceid,descid,level,noofifs,defaultgw,uptime,name,description,location,category"+
				",autoconnect,verifiedmove,sendalarms,sendtodefaultuser,autobootp,iswireless,alarmemailaddress,verified"+
				",readindex,writeindex,lastupdate,alarmlevel,manuallyinserted,automoving,ifscannerhost"+
				",parentifport,newparentifport"+
				" from devicedesc order by descid";
		ResultSet rs = stmt.executeQuery(sql);
		while(rs.next()){
			int deviceid = rs.getInt(1);
			int descid = rs.getInt(2);
			int level = rs.getInt(3);
			int noofifs = rs.getInt(4);
			String defaultgw = rs.getString(5);
			int uptime = rs.getInt(6);
			String name = rs.getString(7);
			String description = rs.getString(8);
			String location = rs.getString(9);
			int category = rs.getInt(10);
			int autoconnect = rs.getInt(11);
			int verifiedmove = rs.getInt(12);
			int sendalarms = rs.getInt(13);
			int sendtodefaultuser = rs.getInt(14);
			int autobootp = rs.getInt(15);
			int iswireless = rs.getInt(16);
			String alarmemailaddress = rs.getString(17);
			int verified = rs.getInt(18);
			int readindex = rs.getInt(19);
			int writeindex = rs.getInt(20);
			int lastupdate = rs.getInt(21);
			int alarmlevel = rs.getInt(22);
			int manuallyinserted = rs.getInt(23);
			int automoving = rs.getInt(24);
			int ifscannerhost = rs.getInt(25);
			int parentifport = rs.getInt(26);
			int newparentifport = rs.getInt(27);

			Integer descidInt = new Integer(descid);
			DevicedescRow row = new DevicedescRow(deviceid,descid,level,noofifs,defaultgw,uptime,name,description,
					location,category,autoconnect,verifiedmove,sendalarms,sendtodefaultuser,autobootp,iswireless,
					alarmemailaddress,verified,readindex,writeindex,lastupdate,alarmlevel,manuallyinserted,
					automoving,ifscannerhost,parentifport,newparentifport);
			// The query is ordered by descid, so the last duplicate read is the one kept.
			if (descidIdx.containsKey(descidInt)){
				Log.log('3',"warning: duplicate descid at "+descid);
			}
			descidIdx.put(descidInt, row);
			
			// Example: deviceids 3, 7, 5 leave autoInc at 8. An empty table leaves it at 1.
			if (autoInc <= deviceid){
				autoInc = deviceid + 1;
			}
		}
		// The freshly loaded state counts as unchanged, so any pending deletes and replaces are
		// dropped.
		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
	}

	/**
	 * Write updated rows to the database.
	 * @param stmt a JDBC connection to the database
	 */
	public void exportToSQL(Statement stmt)
		throws SQLException{
		/*
		 * delete any records destined for deletion (we won't bother replacing them)
		 */
		if (!deleteSet.isEmpty()){
			// Deletes run before the replace, and deleted descids are excluded from it below.
			String sql1 = "delete from devicedesc where descid in ("+Utils.commaList(deleteSet)+")";
			stmt.executeUpdate(sql1);
		}
		/*
		 * replace records that need updating
		 */
		StringBuffer sb = new StringBuffer();
		// This is a copy, so removing deleted descids does not alter replaceSet. A descid in both
		// sets is only deleted.
		List<Integer> descidList = new ArrayList<Integer>(replaceSet);
		descidList.removeAll(deleteSet);
		// Returning here avoids sending a replace with an empty values list.
		if (descidList.size() == 0){
			return;
		}
		// Ascending descid order makes the generated statement the same for the same pending set.
		Collections.sort(descidList);
		for(int i=0; i<descidList.size(); i++){
			Integer descidInt = descidList.get(i);
			// Each descid left here was put in descidIdx by import or addRec. deleteRec removes a
			// descid from the index and adds it to deleteSet, so it is filtered out above.
			DevicedescRow row = descidIdx.get(descidInt);
			sb.append("("+row.deviceid);
			sb.append(","+row.descid);
			sb.append(","+row.level);
			sb.append(","+row.noofifs);
			sb.append(",'"+row.defaultgw + "'");
			sb.append(","+row.uptime);
			sb.append(",'"+Utils.sqlQuote(row.name,255) + "'");
			sb.append(",'"+Utils.sqlQuote(row.description,255) + "'");
			sb.append(",'"+Utils.sqlQuote(row.location,255) + "'");
			sb.append(","+row.category);
			sb.append(","+row.autoconnect);
			sb.append(","+row.verifiedmove);
			sb.append(","+row.sendalarms);
			sb.append(","+row.sendtodefaultuser);
			sb.append(","+row.autobootp);
			sb.append(","+row.iswireless);
			sb.append(",'"+Utils.sqlQuote(row.alarmemailaddress,128) + "'");
			sb.append(","+row.verified);
			sb.append(","+row.readindex);
			sb.append(","+row.writeindex);
			sb.append(","+row.lastupdate);
			sb.append(","+row.alarmlevel);
			sb.append(","+row.manuallyinserted);
			sb.append(","+row.automoving);
			sb.append(","+row.ifscannerhost);
			sb.append(","+row.parentifport);
			sb.append(","+row.newparentifport + ")");
			
			// Every tuple is followed by a comma. The last one is trimmed after the loop, which is
			// safe because the list is non-empty here.
			sb.append(",");
		}
		sb.setLength(sb.length()-1); // delete last comma
		// MySQL "replace into" overwrites any existing row with the same key. The column list must
		// stay in the same order as the tuple fields above.
		String sql = "replace into devicedesc (deviceid,descid,level,noofifs,defaultgw,uptime,name,description,location,category"+
				",autoconnect,verifiedmove,sendalarms,sendtodefaultuser,autobootp,iswireless,alarmemailaddress,verified"+
				",readindex,writeindex,lastupdate,alarmlevel,manuallyinserted,automoving,ifscannerhost,parentifport,newparentifport"+
				") values "+sb;
		stmt.executeUpdate(sql);
	}
	
	/**
	 * Add a new (empty) row to the DevicedescTable
	 * @param networkidInt networkid to which this row relates
	 * @return reference to newly-added descid
	 */
	Integer addRec(Integer networkidInt){
		// make sure a matching descid is allocated in descriptor
		Integer descidInt = descriptor.addRec(networkidInt,"D",4096);
		// autoInc is post-incremented. Example: autoInc 8 gives this row deviceid 8 and leaves 9
		// for the next call.
		DevicedescRow row = new DevicedescRow(
				autoInc++,  // deviceid
				descidInt,
				1, // level
				0, // noofifs
				"", // defaultgw
				0, // uptime
				"no name", // name
				"", // description
				"", // location
				12, // category
				0, // autoconnect
				0, // verifiedmove
				0, // sendalarms
				0, // sendtodefaultuser
				0, // autobootp
				0, // iswireless
				"", // alarmemailaddress
				0, // verified
				0, // readindex
				0, // writeindex
				0, // lastupdate
				0, // alarmlevel
				0, // manuallyinserted
				1, // automoving
				0, // ifscannerhost
				0, // parentifport
				0); // newparentifport
		// Adding the new descid to replaceSet makes exportToSQL insert the row.
		descidIdx.put(descidInt, row);

		updateCount++;
		replaceSet.add(descidInt);
		return descidInt;
	}

	/**
	 * Delete row(s) from database were this descid is used
	 * @param descidInt descid
	 */
	public void deleteRec(Integer descidInt){
		// The row is removed from the index and queued for deletion. The descriptor row with the
		// same descid is deleted as well.
		descidIdx.remove(descidInt);

		updateCount++;
		deleteSet.add(descidInt);
		descriptor.deleteRec(descidInt);
	}

	/**
	 * Update DevicedescTable to reflect the fact that a device is now at the top level of a tree
	 * @param descidInt descid of the device
	 */
	void adjustDevForTopParent(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			Log.log('3', "warning - no devicedesc for "+descidInt);
			return;
		}
		// Per getLevel, 0 is the top of the device tree.
		row.level = 0;

		updateCount++;
		replaceSet.add(row.descid);
	}

	/**
	 * Update DevicedescTable to reflect converting a device to an auto-inserted
	 * @param descidInt
	 */
	void adjustDevForAutoInsert(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			Log.log('3', "warning - no devicedesc for "+descidInt);
			return;
		}
		row.level = -1;
		// The descid suffix makes each name distinct. Example: descid 42 becomes "n/a_42".
		row.name = "n/a_"+descidInt;
		row.location = "";
		row.description = "";

		updateCount++;
		replaceSet.add(row.descid);

		// also update descriptor table
		DescriptorRow descRow = descriptor.descidIdx.get(descidInt);
		// The descriptor row is changed in place and marked in the descriptor's own sets, so both
		// tables are written on export.
		descRow.type = 4608;
		descRow.scanstatus = 128;
		descriptor.updateCount++;
		descriptor.replaceSet.add(descidInt);
	}

	/**
	 * Update DevicedescTable to convert an auto-inserted device to manually-inserted
	 * @param descidInt
	 */
	void adjustDevForManualInsert(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			Log.log('3', "warning - no devicedesc for "+descidInt);
			return;
		}
		row.level = -1;
		// This uses an upper-case prefix, unlike adjustDevForAutoInsert. Example: descid 42
		// becomes "N/A_42".
		row.name = "N/A_"+descidInt;
		row.location = "";
		row.category = 13;
		row.manuallyinserted = 1;
		row.description = "";

		updateCount++;
		replaceSet.add(row.descid);

		// also update descriptor table
		DescriptorRow descRow = descriptor.descidIdx.get(descidInt);
		descRow.type = 0x0000;
		descRow.scanstatus = 128;
		descriptor.updateCount++;
		descriptor.replaceSet.add(descidInt);
	}

	/**
	 * Update the 'name' and/or 'location' fields
	 * @param descidInt descid to be updated
	 * @param name new name, or null to leave unchanged
	 * @param location new location, or null to leave unchanged
	 */
	void adjustNames(Integer descidInt, String name, String location){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			Log.log('3', "warning - no devicedesc for "+descidInt);
			return;
		}
		// Null leaves a field unchanged, while an empty string overwrites it. The row is marked
		// changed even when both arguments are null.
		if (name != null){
			row.name = name;
		}
		if (location != null){
			row.location = location;
		}
		updateCount++;
		replaceSet.add(row.descid);
	}
	
	/**
	 * Find level in the device tree for the specified descid
	 * @param descidInt descid to be searched for
	 * @return level, 0=top, 1=next etc, {@code null} if not found
	 */
	public Integer getLevel(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			return null;
		}
		return new Integer(row.level);
	}

	/**
	 * Find the deviceid for the specified descid
	 * @param descidInt descid to be searched for
	 * @return deviceid, {@code null} if not found
	 */
	public Integer findDeviceid(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			return null;
		}
		return new Integer(row.deviceid);
	}

	/**
	 * Return boolean indicating whether this device uses autoconnect
	 * @param descidInt descid for this device
	 * @return boolean true if autoconnect enabled
	 */
	public boolean deviceIsAutoconnect(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			return false;
		}
		return (row.autoconnect != 0);
	}

	/**
	 * Return boolean indicating whether this device has already been verified
	 * @param descidInt descid of the device
	 * @return boolean true if device has been verified
	 */
	public boolean deviceWasVerified(Integer descidInt){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			return false;
		}
		return (row.verified != 0);
	}

	/**
	 * Update the 'verified' field
	 * @param devDescidInt descid of the device
	 * @param state new verified state
	 */
	public void setVerifiedState(Integer devDescidInt, boolean state){
		DevicedescRow row = descidIdx.get(devDescidInt);
		if (row == null){
			return;
		}
		// Only a real change bumps updateCount and marks the row, so repeating the same state
		// causes no write.
		boolean curState = row.verified != 0;
		if (curState != state){
			row.verified = (state? 1 : 0);
			updateCount++;
			replaceSet.add(devDescidInt);
		}
	}

	/**
	 * Update the 'iswireless' field
	 * @param devDescidInt descid of the device
	 * @param state new iswireless state
	 */
	public void setIsWirelessState(Integer devDescidInt, boolean state){
		DevicedescRow row = descidIdx.get(devDescidInt);
		if (row == null){
			return;
		}
		boolean curState = row.iswireless != 0;
		if (curState != state){
			row.iswireless = (state? 1 : 0);
			updateCount++;
			replaceSet.add(devDescidInt);
		}
	}

	/**
	 * Copy core device info (category, name, location) from one row to another
	 * @param newDescidInt descid to copy entry to
	 * @param oldDescidInt descid to copy entry from
	 */
	public void copyRec(Integer newDescidInt, Integer oldDescidInt){
		DevicedescRow oldRow = descidIdx.get(oldDescidInt);
		DevicedescRow newRow = descidIdx.get(newDescidInt);
		newRow.category = oldRow.category;
		newRow.name = oldRow.name;
		newRow.location = oldRow.location;
	}

	/**
	 * Add property for the specified descid 
	 * @param descidInt descid for which property is being added
	 * @param key property key
	 * @param value property value
	 */
	public void addDevicedescProperty(Integer descidInt, String key, String value){
		DevicedescRow row = descidIdx.get(descidInt);
		if (row == null){
			Log.log("error - attempt to add device property to descid "+descidInt);
			return;
		}
		// Properties exist only on the in-memory row. exportToSQL does not write them, and this
		// call does not mark the row changed.
		row.properties.props.put(key, value);
	}

	/**
	 * Build a set of SNMP community strings used by the specified descids
	 * @param descidSet a set of descids
	 * @return a set of community strings, empty set if none found
	 */
	public Set<String> getCommunitiesForDescidSet(Set<Integer> descidSet){
		Set<String> communitySet = new HashSet<String>();
		// Unknown descids and rows without properties are logged and skipped, so the result may be
		// empty.
		for(Integer descid : descidSet){
			DevicedescRow row = descidIdx.get(descid);
			if (row == null){
				Log.log("error - failed to find devicedesc for descid "+descid);
				continue;
			}
			if (row.properties == null){
				Log.log("error - no DevicedescProperties for descid "+descid);
				continue;
			}
			// Descids without this property contribute nothing, and the set merges identical
			// community strings.
			String community = row.properties.props.get("SNMP.readCommunity");
			if (community != null){
				communitySet.add(community);
			}

		}
		return communitySet;
	}

	/**
	 * Build a set of SNMP status suppression codes use by the specified descids
	 * @param descidSet a set of descids
	 * @return returns a set of integer codes, empty set if none found
	 */
	public Set<Integer> getSnmpSuppressForDescidSet(Set<Integer> descidSet){
		Set<Integer> codeSet = new HashSet<Integer>();
		for(Integer descid : descidSet){
			DevicedescRow row = descidIdx.get(descid);
			if (row == null){
				Log.log("error - failed to find devicedesc for descid "+descid);
				continue;
			}
			if (row.properties == null){
				Log.log("error - no DevicedescProperties for descid "+descid);
				continue;
			}
			String codeTxt = row.properties.props.get("SNMP.suppress");
			// Only all-digit values are taken. Values such as "-1" or "12a" are ignored.
			if (codeTxt != null && codeTxt.matches("\\d+")){
				codeSet.add(Integer.parseInt(codeTxt));
			}
		}
		return codeSet;
	}

}
