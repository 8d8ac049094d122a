package topology;

import IvUtil.Ip;
import IvUtil.Mac;
import IvUtil.Oid;

/* 
 * this class holds a single element of the reported raw data queue
 */
class ReportedRawQueueRec {
	Ip sourceIp;
	Oid oid;
	Object val;
	
	/**
	 * Integer values are kept as Integer, the unsigned Gauge32 and Counter32 ones as Long; values
	 * that do not parse throw NumberFormatException. An unknown type or OctetString form only
	 * prints a warning and leaves val null.
	 */
	public ReportedRawQueueRec(String ip, String oid, String type, String val) {
		this.sourceIp = new Ip(ip);
		this.oid = new Oid(oid);
		if (type.equals("Integer")) {
			this.val = new Integer(val);
		} else if (type.equals("Gauge32") || type.equals("Counter32")) {
			this.val = Long.valueOf(val);
		} else if (type.equals("IpAdrs")) {
			this.val = new Ip(val);
		} else if (type.equals("OctetString")) {
			if (val.startsWith("HEX:")) {
				this.val = new Mac(val);
			} else if (val.startsWith("\"")) {
				// Drops the first and last characters, so "\"eth0\"" becomes eth0.
				this.val = val.substring(1, val.length()-1);
			} else {
				System.out.println("warning - unknown OctetString: "+val);
			}
		} else {
			System.out.println("warning - unknown data type: "+type);
		}		
	}
}
