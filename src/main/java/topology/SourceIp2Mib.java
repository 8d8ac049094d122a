package topology;

import IvUtil.Ip;
import IvUtil.Mib;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * this class is a fairly straightforward translation table that just allows 
 * passing in a Ip to get the Mib associated with that Ip
 */
public class SourceIp2Mib {
	/**
	 * Hashtable rejects null keys and values with a NullPointerException.
	 */
	Hashtable<Ip,Mib> hash;

	public SourceIp2Mib() {
		hash = new Hashtable<Ip,Mib>();
	}

	public boolean containsKey(Ip ip) {
		return (hash.containsKey(ip));
	}

	public void put(Ip ip, Mib mib) {
		hash.put(ip, mib);
	}

	/**
	 * Returns null when the ip has no Mib.
	 */
	public Mib get(Ip ip) {
		return hash.get(ip);
	}

	/**
	 * The set is a live view, so removing from it removes mappings.
	 */
	public Set<Ip> keySet() {
		return hash.keySet();
	}

	public void printContents() {
		Iterator it = hash.keySet().iterator();
		while (it.hasNext()) {
			Ip ip = (Ip)it.next();
			System.out.println("sourceIp2Mib: "+ip+" : "+hash.get(ip));
		}
	}

	public String toString() {
		return hash.toString();
	}

	/**
	 * Lists only the keys, each followed by "= (mib)" in place of the Mib, in hashtable order.
	 */
	public String toStringBrief() {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for (Map.Entry<Ip,Mib> e : hash.entrySet()) { // loop through entries
        	Ip key = e.getKey();
            buf.append("" + key + "= (mib)");
        }
        buf.append("}");
		return buf.toString();
	}
	
}
