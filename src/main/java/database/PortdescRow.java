/*
 * Holds one port description record as ten ints set by its constructor; toString shows portid,
 * descid, isuplinkport and portno, followed by four dots.
 */
package database;

public class PortdescRow {
    int portid;
    int descid;
    int speed;
    int mode;
    int isuplinkport;
    int ifindex;
    int portno;
    int uptime;
    int readindex;
    int writeindex;

    public PortdescRow(int portid,int descid,int speed,int mode,
		       int isuplinkport, int ifindex, int portno,
		       int uptime, int readindex, int writeindex) {
	this.portid = portid;
	this.descid = descid;
	this.speed = speed;
	this.mode = mode;
	this.isuplinkport = isuplinkport;
	this.ifindex = ifindex;
	this.portno = portno; // i.e. network port number.
	this.uptime = uptime;
	this.readindex = readindex;
	this.writeindex = writeindex;
    }

    @Override
    public String toString() {
	return ""+portid+":"+descid+":"+isuplinkport+":"+portno+":....";
    }
}
