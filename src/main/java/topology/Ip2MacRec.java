package topology;

import IvUtil.Ip;
import IvUtil.Mac;

/**
 * Links one mac seen on a child interface to the parent ip and ifIx that currently own it.
 */
public class Ip2MacRec {
	public Mac mac;		// mac for this rec
	long childIfIx;		// ifIx on the child this mac belongs to
	Ip parentIp;		// parent which currently owns this mac
	long parentIfIx;	// ifIx on parent which currently owns this mac
	
	Ip2MacRec(Mac mac, long childIfIx, Ip parentIp, long parentIfIx) {
		this.mac = new Mac(mac);
		this.childIfIx = childIfIx;
		this.parentIp = new Ip(parentIp);
		this.parentIfIx = parentIfIx;
	}

	public Ip getParentIp() {
		return parentIp;
	}

	public long getParentIfIx() {
		return parentIfIx;
	}

	/**
	 * Format is childIfIx:parentIp:parentIfIx; the mac is left out.
	 */
	public String toString() {
		return ""+childIfIx+":"+parentIp+":"+parentIfIx;
	}

}
