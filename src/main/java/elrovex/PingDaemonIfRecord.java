/*
 * Holds one interface-table row: an address tagged with its net group, plus netmask, MAC and
 * interface index, all filled by the constructor.
 */
package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Mac;

/**
 * <H1>PingDaemonIfRecord</H1>
 * stores one row of an interface table
 */
public class PingDaemonIfRecord {
	IpG ip;
	Ip netmask;
	Mac mac;
	int ifix;
	public PingDaemonIfRecord(IpG ip,Ip netmask,Mac mac, int ifix) {
		this.ip = ip;
		this.netmask = netmask;
		this.mac = mac;
		this.ifix = ifix;
	}
	public String toString() {
		// Joins the fields with colons in declaration order.
		return ip+":"+netmask+": "+mac+" :"+ifix;
	}
}
