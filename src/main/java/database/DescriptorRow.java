/*
 * Holds one descriptor record as package-visible fields set by the constructor. DescriptorTable
 * reads and writes these fields directly, and lastupdate holds milliseconds, which it converts
 * from and to Timestamp.
 */
package database;

public class DescriptorRow {
	
	int descid;
	int networkid;
	int type;
	int scanstatus;
	int connectionstate;
	long lastupdate;
    String desctype;
	
	public DescriptorRow(int descid, int networkid, int type, int scanstatus, int connectionstate, long lastupdate, String desctype) {
		this.descid = descid;
		this.networkid = networkid;
		this.type = type;
		this.scanstatus = scanstatus;
		this.connectionstate = connectionstate;
		this.lastupdate = lastupdate;
		this.desctype = desctype;
	}
	
	/**
	 * Joins all seven fields with colons.
	 */
	public String toString() {
		return ""+descid+":"+networkid+":"+type+":"+scanstatus+":"+connectionstate+":"+lastupdate+":"+desctype;
	}
	

}
