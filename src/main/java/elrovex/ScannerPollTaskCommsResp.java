/*
 * One decoded SNMP reply with its request id and the sender text.
 */
package elrovex;

import mib.MibList;

public class ScannerPollTaskCommsResp
{
	long xid;
	MibList resp;
	String fa;
}
