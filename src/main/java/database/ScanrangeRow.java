/*
 * Holds one scanrange row for a network. The address range and topparent fields are public, so
 * code outside the package can read them; the rest stay package-private. toString prints only
 * networkid and the two addresses.
 */
package database;

public class ScanrangeRow
{
	int networkid;
	public String ipaddressfrom;
	public String ipaddressto;
	public String topparent;
	String netmask;
	int isnew;

	public ScanrangeRow(int networkid,String ipaddressfrom,String ipaddressto,String topparent,String netmask,int isnew)
	{
		this.networkid = networkid;
		this.ipaddressfrom = ipaddressfrom;
		this.ipaddressto = ipaddressto;
		this.topparent = topparent;
		this.netmask = netmask;
		this.isnew = isnew;
	}

	public String toString()
	{
		return "" + networkid + ":" + ipaddressfrom + ":" + ipaddressto + ":...."; 
	}
}
