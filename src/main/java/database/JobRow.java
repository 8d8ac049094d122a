/*
 * Holds one job row whose fields match the columns of the job table; toString prints only jobno,
 * tpl and descid, followed by four dots.
 */
package database;

public class JobRow {
    int jobno;
    int tpl;
    int descid;
    int period;
    int nextexec;
    int flags;
    long created;
    int value;

    public JobRow(int jobno,int tpl,int descid,int period,int nextexec,int flags,long created,int value) {
	this.jobno = jobno;
	this.tpl = tpl;
	this.descid = descid;
	this.period = period;
	this.nextexec = nextexec;
	this.flags = flags;
	this.created = created;
	this.value = value;
    }

    @Override
    public String toString() {
	return ""+jobno+":"+tpl+":"+descid+":....";
    }
}
