/*
 * Builds lists of ping, SNMP and network-status requests from an XML configuration document, and
 * optionally from script functions, then uses them to send poll requests and write results to the
 * state table. The constructor reads the ping, snmp and networkstatus elements, then appends items
 * returned by the script functions selectPingItems and selectSnmpItems. sendRequests issues one
 * request per ping and SNMP item through PollTaskComms. performUpdates later reads the replies
 * PollTaskComms has gathered, keyed by IpG or by an "ip:oid" string, and passes paired
 * register/value vectors to host.updateStateTable. updateTimers asks EventLogMonitor which event
 * kinds are new and arms EventTimer bits for each network-status register.
 */
package elrovex;

import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.script.Invocable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigAnalysis{
	String mysqlData;

	/**
	 * Filled only by the constructor, with XML items before script items; that order fixes the
	 * order of requests and of state-table registers in each cycle.
	 */
	ArrayList<PingReq> pingList = new ArrayList<PingReq>();
	ArrayList<SnmpReq> snmpList = new ArrayList<SnmpReq>();
	ArrayList<NetstatReq> netstatList = new ArrayList<NetstatReq>();

	/**
	 * A host to ping and the state-table register, as text, that receives 1 when a reply was seen
	 * and 0 otherwise.
	 */
	class PingReq{
		IpG ipg;
		String reg;
		PingReq(IpG ipg,String reg){
			this.ipg=ipg;
			this.reg=reg;
		}
	}
	/**
	 * One SNMP read: target, OID, community (public when not given), an optional register for the
	 * value, and a label written with the value into sqlReq.
	 */
	class SnmpReq{
		IpG ip;
		String oid;
		String community;
		String reg;
		String dispText;
		SnmpReq(IpG ip,String oid,String community,String reg,String dispText){
			this.ip=ip;
			this.oid=oid;
			this.community=community;
			this.reg=reg;
			this.dispText=dispText;
		}
	}
	/**
	 * A numeric register whose bits 0 to 3 follow the four event kinds of EventLogMonitor, each
	 * held for at least duration milliseconds.
	 */
	class NetstatReq{
		int register;
		int duration;
		NetstatReq(int register,int duration){
			this.register=register;
			this.duration=duration;
		}
	}
	public List getPingList(){ return pingList; }

	/**
	 * Only sends; the replies are picked up later by performUpdates from the maps kept in
	 * PollTaskComms.
	 */
	public void sendRequests(PollTaskComms pollTaskComms){
		for(PingReq pingReq : pingList){
			pollTaskComms.sendPing(pingReq.ipg);
		}
		for(SnmpReq snmpReq : snmpList){
			Ip ivAgent = null;
			pollTaskComms.sendSNMP(snmpReq.ip,snmpReq.oid,snmpReq.community,ivAgent);
		}
	}

	/**
	 * Builds two parallel vectors of register names and string values in list order, then writes
	 * them in one call. A ping counts as up if the host is in either the current or the previous
	 * timed ping list, so a reply from the prior round still gives 1.
	 */
	void performUpdates(PollTaskComms pollTaskComms,dataserver host){
		Vector<String> upReg = new Vector<String>();
		Vector<String> upVal = new Vector<String>();

		for(PingReq pingReq : pingList){
			upReg.add(pingReq.reg);
			if(pollTaskComms.timedPingList.containsKey(pingReq.ipg))upVal.add("1");
			else if(pollTaskComms.oldTimedPingList.containsKey(pingReq.ipg))upVal.add("1");
			else{
				upVal.add("0");
			}
		}
		// dispOrder is the 1-based position in snmpList and counts every item, including those
		// with no reg or no reply, so a given item keeps the same number each cycle.
		int dispOrder=0;
		for(SnmpReq snmpReq : snmpList){
			dispOrder++;
			// Only SNMP items with a non-empty reg go to the state table (a script item may have
			// none). The register and its value are both added under this same flag, which keeps
			// the two vectors paired by index.
			boolean doModbus = snmpReq.reg!=null && snmpReq.reg.length()>0;
			// The key joins the address text and the OID with a colon, the form used for the keys
			// of pollTaskComms.snmpList and snmpTypeList.
			String ipoid = snmpReq.ip.toOidvalString()+":"+snmpReq.oid;
			if(doModbus)upReg.add(snmpReq.reg);
			if(pollTaskComms.snmpList.containsKey(ipoid)){
				String valStr = pollTaskComms.snmpList.get(ipoid);
				String typeStr = pollTaskComms.snmpTypeList.get(ipoid);
				if(typeStr.equals("[OctetString]")){
                    // strip quotes, where used
                    if (valStr.startsWith("\"") && valStr.endsWith("\"")){
                        valStr=valStr.substring(1,valStr.length()-1);
                    }
				}
				// Each value found adds one VALUES tuple, ending in a comma, with every text field
				// passed through sqlQuote.
				sqlReq.append("('"+snmpReq.ip.toOidvalString()+"','"+sqlQuote(snmpReq.oid)+"','"+dispOrder+"','"+sqlQuote(snmpReq.dispText)+"','"+sqlQuote(typeStr)+"','"+sqlQuote(valStr)+"',now()),");

				if(doModbus)upVal.add(valStr);
			}
			else{
				// A missing reply still writes 0, so the register and value vectors stay the same
				// length.
				if(doModbus)upVal.add("0");
			}
		}

		host.updateStateTable(upReg,upVal);
	}
	StringBuffer sqlReq = new StringBuffer();
	public void performUserUpdates(dataserver host){	}
	/**
	 * Reads the event table only when at least one networkstatus item exists. Each flagged kind j
	 * sets bit j of every networkstatus register; for example a disconnected event with a register
	 * of 40 sets bit 1 of register 40.
	 */
	public void updateTimers(ConfigAnalysis configAnalysis,EventLogMonitor eventLogMonitor){
		if(netstatList.size()>0){
			boolean b[] = eventLogMonitor.checkForEvents(configAnalysis.mysqlData);
			if(b==null)return;
			for(NetstatReq netstatReq:netstatList){
				for(int j=0;j<4;j++){
					if(b[j]){
						eventLogMonitor.eventTimer.setTimer(netstatReq.register,j,netstatReq.duration);
					}
				}
			}
		}
	}

    /**
     * Puts a backslash before each single quote, double quote and backslash; for example it's
     * becomes it\'s.
     */
    static String sqlQuote(String s){
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<s.length();i++){
			char c = s.charAt(i);
			if(c=='\''||c=='"'||c=='\\')sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
    }
	/**
	 * With no document mysqlData is empty, so usingMysql returns false, and only script items are
	 * loaded.
	 */
	public ConfigAnalysis(Document doc,boolean demoMode,Invocable userHook){
		if(doc!=null){
			Element e=doc.getDocumentElement();
			mysqlData=e.getAttribute("mysql");
			NodeList nl = doc.getElementsByTagName("ping");
			int pingCount = nl.getLength();
			// In demo mode only the first three ping elements are read; the snmp loop below has
			// the same limit.
			for(int i=0;i<pingCount && (!demoMode || i<3);i++){
				Element n = (Element) nl.item(i);
				String ipTxt = n.getAttribute("ip");
				Ip ip = Ip.createIp(ipTxt);
				int netGroup = 0;
				IpG ipg = IpG.createIpG(ip,netGroup);
				String reg = n.getAttribute("reg");
				pingList.add(new PingReq(ipg,reg));

			}
			nl = doc.getElementsByTagName("snmp");
			int snmpCount = nl.getLength();
			for(int i=0;i<snmpCount && (!demoMode || i<3);i++){
				Element n = (Element) nl.item(i);
				String ipTxt = n.getAttribute("ip");
				Ip ip = Ip.createIp(ipTxt);
				int netGroup = 0;
				IpG ipg = IpG.createIpG(ip,netGroup);
				String oid = n.getAttribute("oid");
				String community = n.getAttribute("c");
				// getAttribute returns an empty string for a missing attribute, so an absent c
				// falls back to public.
				if(community.length()==0)community="public";
				String reg = n.getAttribute("reg");
				String dispText = n.getAttribute("disptext");
				snmpList.add(new SnmpReq(ipg,oid,community,reg,dispText));
			}
			//add network status devices
			nl = doc.getElementsByTagName("networkstatus");
			int netstatCount = nl.getLength();
			for(int i=0;i<netstatCount;i++){
				Element n = (Element) nl.item(i);
				String reg = n.getAttribute("reg");
				String durationMsec = n.getAttribute("durationmsec");
				// A missing durationmsec means 10000 ms; a reg or duration that is not an integer
				// drops that element without a message.
				if(durationMsec.length()==0)durationMsec = "10000";
				try{
					int register=Integer.parseInt(reg);
					int duration=Integer.parseInt(durationMsec);
					netstatList.add(new NetstatReq(register,duration));
				}
				catch(NumberFormatException nfe){

				}
			}
		}
		else{
			mysqlData="";
			Log.log('3',"warning - no valid elrovex.xml file");
		}
		// Script items are appended after the XML ones and are not limited by demo mode. Each
		// function must return an ArrayList of string maps; a script error or a result of another
		// type is logged, and items added before the failure are kept.
		if(userHook!=null){
			try{
				Object pingListFromScriptO = userHook.invokeFunction("selectPingItems");
				ArrayList<HashMap<String,String>> pingListFromScript = acceptScriptResult(pingListFromScriptO);
				for(HashMap<String,String> h:pingListFromScript){
					String ipTxt = h.get("ip");
					Ip ip = Ip.createIp(ipTxt);
					int netGroup = 0;
					IpG ipg = IpG.createIpG(ip,netGroup);
					String reg = h.get("reg");
					pingList.add(new PingReq(ipg,reg));
				}
			}
			catch(Exception se){Log.logTrace(se);}
			try{
				Object snmpListFromScriptO = userHook.invokeFunction("selectSnmpItems");
				ArrayList<HashMap<String,String>> snmpListFromScript = acceptScriptResult(snmpListFromScriptO);
				for(HashMap<String,String> h:snmpListFromScript){
					String ipTxt = h.get("ip");
					Ip ip = Ip.createIp(ipTxt);
					int netGroup = 0;
					IpG ipg = IpG.createIpG(ip,netGroup);
					String oid = h.get("oid");
					String community = h.get("c");
					// Script maps give null for a missing key, so the defaults here test for null
					// rather than for an empty string.
					if(community==null)community="public";
					String reg = h.get("reg");
					String dispText = h.get("disptext");
					if(dispText==null)dispText="";
					snmpList.add(new SnmpReq(ipg,oid,community,reg,dispText));
				}
			}
			catch(Exception se){Log.logTrace(se);}
		}
	}
	ArrayList<HashMap<String,String>> acceptScriptResult(Object resObj){
		return (ArrayList<HashMap<String, String>>) resObj;
	}
	/**
	 * True when the root element had a non-empty mysql attribute.
	 */
	public boolean usingMysql(){
		return mysqlData.length()>0;
	}
}
