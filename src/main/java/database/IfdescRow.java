/*
 * Holds one ifdesc row in package-private fields that other classes in the database package read
 * and write directly. The constructor takes all seventeen values in declaration order and stores
 * each one unchanged. alarmstartdt and pingtime are long, and the other numeric columns are int.
 */
package database;

/**
 * Represents a row in the ifdesc table.
 */
public class IfdescRow
{
	int ifid;
	int descid;
	String ipaddress;
	String netmask;
	String macaddress;
	int ifindex;
	int iftogw;
	int ifwaspinged;
	int uptime;
	int readindex;
	int writeindex;
	int lastupdate;
	long alarmstartdt;
	int alarmstarttime;
	long pingtime;
	int pingsampleno;
	int pingsampletime;
	
	public IfdescRow(
			int ifid,
			int descid,
			String ipaddress,
			String netmask,
			String macaddress,
			int ifindex,
			int iftogw,
			int ifwaspinged,
			int uptime,
			int readindex,
			int writeindex,
			int lastupdate,
			long alarmstartdt,
			int alarmstarttime,
			long pingtime,
			int pingsampleno,
			int pingsampletime){
		this.ifid = ifid;
		this.descid = descid;
		this.ipaddress = ipaddress;
		this.netmask = netmask;
		this.macaddress = macaddress;
		this.ifindex = ifindex;
		this.iftogw = iftogw;
		this.ifwaspinged = ifwaspinged;
		this.uptime = uptime;
		this.readindex = readindex;
		this.writeindex = writeindex;
		this.lastupdate = lastupdate;
		this.alarmstartdt = alarmstartdt;
		this.alarmstarttime = alarmstarttime;
		this.pingtime = pingtime;
		this.pingsampleno = pingsampleno;
		this.pingsampletime = pingsampletime;	
	}
	
	@Override
	public String toString(){
		// Shows only ifid, descid and ipaddress, followed by a literal "....". Two rows that
		// differ only in their other columns therefore print the same.
		return ""+ifid+":"+descid+":"+ipaddress+":....";
	}

}
