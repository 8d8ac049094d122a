/*
 * Holds one job template record of four ints; toString prints tpl, minperiod and type, but not
 * templno.
 */
package database;

public class JobtemplateRow {
    int templno;
    int tpl;
    int minperiod;
    int type;

    public JobtemplateRow(int templno,int tpl,int minperiod,int type) {
	this.templno = templno;
	this.tpl = tpl;
	this.minperiod = minperiod;
	this.type = type;
    }

    @Override
    public String toString() {
	return ""+tpl+":"+minperiod+":"+type;
    }
}
