/*
 * Holds one record of nine numeric fields as package-visible values set by the constructor, with a
 * short text form for logging.
 */
package database;

public class AdjthrRow {
	int  threshid;
	int  tpl;
	int  enabled;
	int  sampleno;
	float   v1thr;
	float   v2thr;
	int  currentstate;
	int  reportedstate;
	int  reportedsampleno;

	public AdjthrRow(int threshid, int tpl, int enabled, int sampleno, float v1thr, float v2thr, int currentstate,
			int reportedstate, int reportedsampleno) {
		this.threshid = threshid;
		this.tpl = tpl;
		this.enabled = enabled;
		this.sampleno = sampleno;
		this.v1thr = v1thr;
		this.v2thr = v2thr;
		this.currentstate = currentstate;
		this.reportedstate = reportedstate;
		this.reportedsampleno = reportedsampleno;
	}

	/**
	 * Prints threshid:v1thr:v2thr followed by a fixed "...."; the other six fields are left out.
	 */
	public String toString() {
		return ""+threshid+":"+v1thr+":"+v2thr+":....";
	}
	
}
