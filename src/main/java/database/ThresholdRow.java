/*
 * Holds one threshold row tied to a descid and job number, as fourteen package-private fields set
 * only through the constructor; toString prints only threshid, descid and jobno.
 */
package database;

public class ThresholdRow
{
	int threshid;
	int descid;
	int jobno;
	int execcount;
	int enabled;
	int thresholdexceeded;

	int lastin;
	int lastout;
	long lastexecdt;
	int lastexectime;
	double average;
	int lastsampleno;
	long alarmdt;
	int alarmtime;

	public ThresholdRow(
		int threshid,
		int descid,
		int jobno,
		int execcount,
		int enabled,
		int thresholdexceeded,
		int lastin,
		int lastout,
		long lastexecdt,
		int lastexectime,
		double average,
		int lastsampleno,
		long alarmdt,
		int alarmtime)
	{
		this.threshid = threshid;
		this.descid = descid;
		this.jobno = jobno;
		this.execcount = execcount;
		this.enabled = enabled;
		this.thresholdexceeded = thresholdexceeded;
		this.lastin = lastin;
		this.lastout = lastout;
		this.lastexecdt = lastexecdt;
		this.lastexectime = lastexectime;
		this.average = average;
		this.lastsampleno = lastsampleno;
		this.alarmdt = alarmdt;
		this.alarmtime = alarmtime;
	}

	public String toString()
	{
		return "" + threshid + ":" + descid + ":" + jobno + ":....";
	}
}
