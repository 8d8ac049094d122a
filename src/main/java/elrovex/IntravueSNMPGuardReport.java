package elrovex;

import IvUtil.IpG;
import IvUtil.Mac;

/**
 * <H1>IntravueSNMPGuardReport</H1>
 * records a station mac plugged into an access switch ip at port
 */
public class IntravueSNMPGuardReport {
    /**
     * descendChildren fills this only for leaf devices and only with ports above zero.
     */
    Mac mac;
    IpG switchIp;
    int port;

	public String toString() {
		return "("+mac+","+switchIp+","+port+")";
	}
}
