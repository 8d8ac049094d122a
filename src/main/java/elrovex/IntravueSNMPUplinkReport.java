package elrovex;

import IvUtil.IpG;
import IvUtil.Mac;

import java.util.Set;

/**
 * <H1>IntravueSNMPUplinkReport</H1>
 * records a switch ip at port has a set of uplinks to other switches
 */
public class IntravueSNMPUplinkReport {
		IpG ip; // ip of the switch which is downstream 
		/**
		 * This is taken from the first MacAndPort returned, and other entries may name other
		 * ports.
		 */
		int uplinkPort; // port of switch that is uplink (from ip)
		/**
		 * Because this is a set, a repeated MAC is kept only once.
		 */
		Set<Mac> uplinkList; // macs of the hops to other switches
		
		public String toString() {
			return "("+ip+","+uplinkPort+","+uplinkList+")";
		}
}
