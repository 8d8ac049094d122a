/*
 * Holds one deviceview row in package-private fields. DeviceviewTable fills these fields from
 * query results and indexes the rows by deviceid and then by viewid. When cloning, it sets the
 * fields directly, and it passes each text field through Utils.sqlQuote with a limit of 40 or 128
 * before writing the rows back.
 */
package database;

/**
 * Represents a row in the 'deviceview' database table.
 */
public class DeviceviewRow
{
	int viewid; // primary key
	int deviceid; // index
	String viewname;
	String iconname;
	String thumbnailname;
	String weblink1name;
	String weblink1url;
	String weblink2name;
	String weblink2url;
	
	public DeviceviewRow(
			int viewid,
			int deviceid,
			String viewname,
			String iconname,
			String thumbnailname,
			String weblink1name,
			String weblink1url,
			String weblink2name,
			String weblink2url){
		this.viewid = viewid;
		this.deviceid = deviceid;
		this.viewname = viewname;
		this.iconname = iconname;
		this.thumbnailname = thumbnailname;
		this.weblink1name = weblink1name;
		this.weblink1url = weblink1url;
		this.weblink2name = weblink2name;
		this.weblink2url = weblink2url;
	}
	
	@Override
	public String toString(){
		// Joins all nine fields with colons in declaration order; a null string shows as "null".
		return ""+viewid+":"+deviceid+":"+viewname+":"+iconname+":"+thumbnailname
				+":"+weblink1name+":"+weblink1url+":"+weblink2name+":"+weblink2url;
	}
}
