package elrovex;

import IvUtil.Mac;

/**
 * <H1>MacAndPort</H1>
 * just a struct to store a mac and a port number
 */
public class MacAndPort {
	private Mac mac;
	private int port;
	public MacAndPort(Mac mac, int port) { 
		this.mac = mac; 
		this.port=port;
	}
	public Mac getMac() {return mac;}
	public int getPort() {return port;}
	/**
	 * A null mac makes this throw a NullPointerException.
	 */
	public String toString() { return mac.toString()+"<="+port; }
}
