/*
 * Holds one network row as NetworkTable reads and writes it, with nwid as its auto-number and
 * networkid as its key.
 */
package database;

public class NetworkRow {
    int nwid;
    int networkid;
    String name;
    int usecount;
    int netgroup;
    String agent;

    public NetworkRow(int nwid,int networkid,String name,
		      int usecount, int netgroup, String agent) {
	this.nwid = nwid;
	this.networkid = networkid;
	this.name = name;
	this.usecount = usecount;
	this.netgroup = netgroup;
	this.agent = agent;
    }

    @Override
    public String toString() {
	return ""+nwid+":"+networkid+":"+name+":....";
    }
}
