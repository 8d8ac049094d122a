/*
 * Holds one link as linkid, parent and child; toString joins them with colons.
 */
package database;

public class DesclinkRow {
	int linkid;
	int parent;
	int child;

	public DesclinkRow(int linkid, int parent, int child ) {
		this.linkid = linkid;
		this.parent = parent;
		this.child = child;
	}
	
	public String toString() {
		return ""+linkid+":"+parent+":"+child;
	}

}
