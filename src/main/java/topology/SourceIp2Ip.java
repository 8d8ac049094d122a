package topology;

import IvUtil.Ip;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * this class is a fairly straightforward translation table that just allows
 * passing in source ip addrs and returning the ip addr mapped to that source
 */
public class SourceIp2Ip {
	/**
	 * Hashtable rejects null keys and values with a NullPointerException.
	 */
	private Hashtable<Ip,Ip> hash;
	
	public SourceIp2Ip() {
		hash = new Hashtable<Ip,Ip>();
	}

	public boolean containsKey(Ip ip) {
		return (hash.containsKey(ip));
	}

	public void put(Ip ip, Ip canIp) {
		hash.put(ip, canIp);
	}

	/**
	 * Returns null when the source ip has no mapping.
	 */
	public Ip get(Ip ip) {
		return hash.get(ip);
	}

	/**
	 * The set is a live view, so removing from it removes mappings.
	 */
	public Set<Ip> keySet() {
		return hash.keySet();
	}

	/**
	 * Order follows the hashtable and is not fixed.
	 */
	public void printContents() {
		Iterator it = hash.keySet().iterator();
		while (it.hasNext()) {
			Ip ip = (Ip)it.next();
			System.out.println("sourceIp2Ip: "+ip+" : "+hash.get(ip));
		}
	}

	public String toString() {
		return hash.toString();
	}

}
