/*
 * Holds one row of the properties table; PropertiesTable reads its package-private fields
 * directly, and toString prints only reftype, refid and refname.
 */
package database;

public class PropertiesRow
{
	int propid;
	String reftype;
	int refid;
	String refname;
	String name;
	String value;

	public PropertiesRow(
		int propid,
		String reftype,
		int refid,
		String refname,
		String name,
		String value )
	{
		this.propid = propid;
		this.reftype = reftype;
		this.refid = refid;
		this.refname = refname;
		this.name = name;
		this.value = value;
	}

	public String toString()
	{
		return "" + reftype + ":" + refid + ":" + refname + ":...."; 
	}
}
