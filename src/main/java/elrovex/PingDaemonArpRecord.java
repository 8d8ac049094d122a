package elrovex;

import IvUtil.IpG;
import IvUtil.Mac;

/**
 * <H1>PingDaemonArpRecord</H1>
 * stores one row of an arp table
 */
public class PingDaemonArpRecord {
	/**
	 * One ARP row holds the address with its net group, its MAC and an interface index.
	 */
	IpG ip;
	Mac mac;
	int ifix;
	public PingDaemonArpRecord(IpG ip,Mac mac, int ifix) {
		this.ip = ip;
		this.mac = mac;
		this.ifix = ifix;
	}
	public String toString() {
		return ip+": "+mac+" :"+ifix;
	}
}
