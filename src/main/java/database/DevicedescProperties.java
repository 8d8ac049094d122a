/*
 * Pairs a descid with an initially empty string-to-string map; toString shows descid:map.
 */
package database;

import java.util.HashMap;
import java.util.Map;

public class DevicedescProperties {
	int descid;
	Map <String, String> props;
	
	
	public DevicedescProperties(int descid) {
		this.descid = descid;
		props = new HashMap<String, String>();
	}
	
	public String toString() {
		return descid+":"+props;
	}

}
