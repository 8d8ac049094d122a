/*
 * Holds one scanport row: the port recorded for one protocol of one descriptor. ScanportTable uses
 * its package-private fields directly, and toString prints every field separated by colons.
 */
package database;

public class ScanportRow
{
	int scanid;
	int descid;
	String protocol;
	int portno;
	int portnochanged;
	int isportopen;
	int flags;

	public ScanportRow(int scanid,int descid,String protocol,int portno,int portnochanged,int isportopen,int flags)
	{
		this.scanid = scanid;
		this.descid = descid;
		this.protocol = protocol; 
		this.portno = portno;
		this.portnochanged = portnochanged;
		this.isportopen = isportopen;
		this.flags = flags;
	}

	public String toString()
	{
		return "" + scanid + ":" + descid + ":" + protocol + ":" + portno + ":"
			+ portnochanged + ":" + isportopen + ":" + flags;
	}
}
