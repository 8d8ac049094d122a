/*
 * Holds one device-description record as package-visible fields, one per constructor argument,
 * plus a properties object that is not one of the SQL columns. The constructor copies every
 * argument unchanged, so any range or format rules for these fields must be applied by whoever
 * builds the row.
 */
package database;

public class DevicedescRow {

	int deviceid;
	int descid;
	int level;
	int noofifs;
	String defaultgw;
	int uptime;
	String name;
	String description;
	String location;
	int category;
	int autoconnect;
	int verifiedmove;
	int sendalarms;
	int sendtodefaultuser;
	int autobootp;
	int iswireless;
	String alarmemailaddress;
	int verified;
	int readindex;
	int writeindex;
	int lastupdate;
	int alarmlevel;
	int manuallyinserted;
	int automoving;
	int ifscannerhost;
	int parentifport;
	int newparentifport;
	
	// non-sql 
	DevicedescProperties properties;
	
	public DevicedescRow(int deviceid, int descid, int level, int noofifs,
			String defaultgw, int uptime, String name, String description,
			String location, int category, int autoconnect, int verifiedmove,
			int sendalarms, int sendtodefaultuser, int autobootp,
			int iswireless, String alarmemailaddress, int verified,
			int readindex, int writeindex, int lastupdate, int alarmlevel,
			int manuallyinserted, int automoving, int ifscannerhost,
			int parentifport, int newparentifport) {
		super();
		this.deviceid = deviceid;
		this.descid = descid;
		this.level = level;
		this.noofifs = noofifs;
		this.defaultgw = defaultgw;
		this.uptime = uptime;
		this.name = name;
		this.description = description;
		this.location = location;
		this.category = category;
		this.autoconnect = autoconnect;
		this.verifiedmove = verifiedmove;
		this.sendalarms = sendalarms;
		this.sendtodefaultuser = sendtodefaultuser;
		this.autobootp = autobootp;
		this.iswireless = iswireless;
		this.alarmemailaddress = alarmemailaddress;
		this.verified = verified;
		this.readindex = readindex;
		this.writeindex = writeindex;
		this.lastupdate = lastupdate;
		this.alarmlevel = alarmlevel;
		this.manuallyinserted = manuallyinserted;
		this.automoving = automoving;
		this.ifscannerhost = ifscannerhost;
		this.parentifport = parentifport;
		this.newparentifport = newparentifport;
		
		
		// Every row gets its own empty properties object tagged with the same descid, so
		// properties is never null after construction.
		this.properties = new DevicedescProperties(descid);
	}

	
	/**
	 * Prints deviceid:descid followed by a fixed "...."; all other fields are left out.
	 */
	public String toString() {
		return ""+deviceid+":"+descid+":....";
	}
	
		
}
