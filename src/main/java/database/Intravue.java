package database;

import IvUtil.DatabaseConnection;
import IvUtil.EmailTask;
import IvUtil.Ip;
import IvUtil.IpG;
import IvUtil.Log;
import IvUtil.Mac;
import IvUtil.Mib;
import IvUtil.Oid;
import IvUtil.Predispose;
import IvUtil.SwitchPortXlator;

import elrovex.MacAndPort;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

public class Intravue
{
    DesclinkTable desclink = new DesclinkTable();
    DescriptorTable descriptor = new DescriptorTable();
    DevicedescTable devicedesc;
    DeviceviewTable deviceview = new DeviceviewTable();
    IfdescTable ifdesc;
    JobTable job = new JobTable();
    public NetworkTable network = new NetworkTable();
    PortdescTable portdesc;
    public PropertiesTable properties = new PropertiesTable();
    ScanportTable scanport = new ScanportTable();
    public ScanrangeTable scanrange = new ScanrangeTable();
    public StringsTable strings = new StringsTable();
    ThresholdTable threshold = new ThresholdTable();
    
    // useful state signalling
    public Set<IpG> ipsToForget = new HashSet<IpG>();

    /**
     * Set by predispose changes and interface removal; this class never clears it.
     */
    boolean needScannerReset = false;
    /**
     * Until set, updateInterfaces keeps interfaces that SNMP no longer reports.
     */
    boolean snmpScanComplete = false;
    
    // constructor
    // the following tables depend on the descriptor table
    public Intravue()
    {
	devicedesc = new DevicedescTable( descriptor );
	ifdesc = new IfdescTable( descriptor );
	portdesc = new PortdescTable( descriptor );
    }

    /**
     * Loads all tables from the database. descriptor is loaded before devicedesc, ifdesc and
     * portdesc, which the constructor built around it. The largest DescId in the event table is
     * passed to descriptor; on an empty event table, getInt reads SQL NULL as 0.
     */
    public void importFromSQL( Statement stmt )
	throws SQLException
    {
	ResultSet rs = stmt.executeQuery( "select max(e.DescId) from event as e" );
	rs.next();
	int maxDescid = rs.getInt( 1 );

	desclink.importFromSQL( stmt );
	descriptor.importFromSQL( stmt, maxDescid );

	devicedesc.importFromSQL( stmt );
	deviceview.importFromSQL( stmt );
	ifdesc.importFromSQL( stmt );
	job.importFromSQL( stmt );
	network.importFromSQL( stmt );
	portdesc.importFromSQL( stmt );
	properties.importFromSQL( stmt );
	scanport.importFromSQL( stmt );
	scanrange.importFromSQL( stmt );
	strings.importFromSQL( stmt );
	threshold.importFromSQL( stmt );

	// back populate corresponding fields in devicedesc with those from properties
	syncDevicedescProperties();
	
	// execute once per database only to comply with predispose.txt
	PropertiesRow predisposedRow = properties.getPropertyRow("System",0,"SNMP","predisposed");
	// The marker row is written after the pass, so this block runs once per database.
	if (predisposedRow == null)
	{
	    for (Map.Entry<Integer, IfdescRow> entry : ifdesc.descidIdx.entrySet())
	    {
	        IfdescRow row = entry.getValue();
	        // Only pinged interfaces are checked against the predispose entries.
	        if (row.ifwaspinged == 0)
	            continue;
	        String ipTxt = row.ipaddress;
	        int netgroup = findNetGroup( row.descid );
	        IpG ipg = IpG.createIpG( ipTxt, netgroup );
	        Integer ipSupp = Predispose.getSNMPSuppress( ipg );
	        String macTxt = row.macaddress;
	        Integer macSupp = Predispose.getSNMPSuppress( macTxt );

	        if ((ipSupp == null) && (macSupp == null))
	            continue;
	
	        Integer devDescidInt = findParent( row.descid );
	        if (devDescidInt == null)
	            continue;

	        addEventLogEntry( devDescidInt, 2,
	    		"Device " + ipTxt + " SNMP.suppress changed via predispose.txt" );
	        setNeedScannerReset();
	
	        // An IP match takes precedence over a MAC match when both exist.
	        if (ipSupp == null)
	            ipSupp = macSupp;

	        addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", ipSupp.toString() );
	    }
	    properties.addRow("System",0,"SNMP", "predisposed", "1");
	}
    }

    /**
     * Copies each device's "Desc" property records into its devicedesc row, where lookups such as
     * SNMP.suppress read them. Records whose descid has no devicedesc row are logged and skipped.
     */
    void syncDevicedescProperties()
    {
	Map<Integer,Map<String,String>> map = properties.getAllDescRecords();
	for ( Integer descid : map.keySet() ) {
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if ( row == null ) {
		Log.log( "error - no devicedesc for descid " + descid );
		continue;
	    }
	    row.properties.props.putAll( map.get( descid ));
	}
    }

    /**
     * Any exception from the export is logged and swallowed here, including an SQLException from
     * the commit.
     */
    public void exportToSQL(Statement stmt, boolean force)
	throws SQLException
    {
	try {
	    exportToSQLUnsafe( stmt, force );
	} catch (Exception e) {
	    Log.logTrace( e );
	}
    }
    
    /**
     * Writes every table with pending changes, or all of them when force is set, inside one
     * transaction. A table's updateCount and pending sets are cleared only after its own export
     * returns. If an export throws, that table and every later one keep their pending changes for
     * the next call. The commit in the finally block still runs, so tables written before the
     * exception are committed.
     */
    private void exportToSQLUnsafe(Statement stmt, boolean force)
	throws SQLException
    {
	// check for empty changeset
	if ((! force) &&
	    (desclink.updateCount == 0) &&
	    (descriptor.updateCount == 0) &&
	    (devicedesc.updateCount == 0) &&
	    (deviceview.updateCount == 0) &&
	    (ifdesc.updateCount == 0) &&
	    (job.updateCount == 0) &&
	    (network.updateCount == 0) &&
    	    (portdesc.updateCount == 0) &&
	    (properties.updateCount == 0) &&
	    (scanport.updateCount == 0) &&
	    (scanrange.updateCount == 0) &&
	    (strings.updateCount == 0) &&
	    (threshold.updateCount == 0) &&
	    (strings.updateCount == 0) )
	{
	    // Nothing has changed since the last export, so no transaction is opened.
	    return;
	}
	
	try {
	    String sql = "start transaction";
	    stmt.executeUpdate( sql );

	    if ( force || (desclink.updateCount > 0) ) {
		desclink.exportToSQL( stmt );
		desclink.updateCount = 0;
		desclink.deleteSet.clear();
		desclink.replaceSet.clear();
	    }

	    if ( force || (descriptor.updateCount > 0) ) {
		descriptor.exportToSQL( stmt );
		descriptor.updateCount = 0;
		descriptor.deleteSet.clear();
		descriptor.replaceSet.clear();
	    }

	    if ( force || (devicedesc.updateCount > 0) ) {
		devicedesc.exportToSQL( stmt );
		devicedesc.updateCount = 0;
		devicedesc.deleteSet.clear();
		devicedesc.replaceSet.clear();
	    }

	    if ( force || (deviceview.updateCount > 0) ) {
		deviceview.exportToSQL( stmt );
		deviceview.deviceidChangedDataSet.clear();
		deviceview.updateCount = 0;
	    }

	    if ( force || (ifdesc.updateCount > 0) ) {
		ifdesc.exportToSQL( stmt );
		ifdesc.updateCount = 0;
		ifdesc.deleteSet.clear();
		ifdesc.replaceSet.clear();
	    }

	    if ( force || (job.updateCount > 0) ) {
		job.exportToSQL( stmt );
		job.updateCount = 0;
		job.deleteSet.clear();
		job.replaceSet.clear();
	    }

	    if ( force || (network.updateCount > 0) ) {
		network.exportToSQL( stmt );
		network.updateCount = 0;
		network.deleteSet.clear();
		network.replaceSet.clear();
	    }

	    if ( force || (portdesc.updateCount > 0) ) {
		portdesc.exportToSQL( stmt );
		portdesc.updateCount = 0;
		portdesc.deleteSet.clear();
		portdesc.replaceSet.clear();
	    }

	    if ( force || (properties.updateCount > 0) ) {
		properties.exportToSQL( stmt );
		properties.updateCount = 0;
		properties.deleteSet.clear();
		properties.replaceSet.clear();
	    }

	    if ( force || (scanport.updateCount > 0) ) {
		scanport.exportToSQL( stmt );
		scanport.updateCount = 0;
		scanport.deleteSet.clear();
		scanport.replaceSet.clear();
	    }

	    if ( force || (scanrange.updateCount > 0) ) {
		scanrange.exportToSQL( stmt );
		scanrange.updateCount = 0;
	    }

	    if ( force || (strings.updateCount > 0) ) {
		strings.exportToSQL( stmt );
		strings.updateCount = 0;
		strings.deleteSet.clear();
		strings.replaceSet.clear();
	    }

	    if ( force || (threshold.updateCount > 0) ) {
		threshold.exportToSQL( stmt );
		threshold.updateCount = 0;
		threshold.deleteSet.clear();
		threshold.replaceSet.clear();
	    }
	    
	} catch (Exception e) {
	    Log.logTrace( e );
	} finally {
	    // Runs on both the normal and the exception path. An SQLException from the commit leaves
	    // this method and is logged by exportToSQL.
	    stmt.executeUpdate( "commit" );
	}
    }

    public void exportToSQL(Statement stmt)
	throws SQLException
    {
	exportToSQL( stmt, true );
    }

    public ArrayList<ScanrangeRow> getScanrangeList(Integer networkInt)
    {
	return scanrange.networkidIdx.get( networkInt );
    }

    // lookup by network and IP
    public Integer findIpRec( Ip ip, Integer networkidInt )
    {
	return ifdesc.findIpRec( ip, networkidInt );
    }

    public Integer findParent( Integer descidInt )
    {
	return desclink.findParent(descidInt);
    }
    
    /**
     * Climbs two levels per step, from a node to its parent and then to its grandparent, until
     * isTopoParent accepts the node. Every visited descid is recorded, and a revisit returns null
     * instead of looping. Any exception also returns null.
     */
    public Integer findTopologicalParentOfPortOrInterface( Integer descidInt )
    {
	Integer topoInt = descidInt;
	// walk upwards, guarding against loops
	HashSet<Integer> visitedAlready = new HashSet<Integer>();
	while ( !isTopoParent( topoInt )) {

	    visitedAlready.add( topoInt );
	    try {
		Integer parentD = findParent( topoInt );
		
		// advance up to G level
		if ( visitedAlready.contains( parentD )) {
		    Log.log( "error - apparent infinite loop in findTopologicalParentOfPortOrInterface("+descidInt+")" );
		    return null;
		}
		visitedAlready.add( parentD );

		topoInt = findParent( parentD );
		
		// advance up to PDIP/WDIP level
		if ( visitedAlready.contains( topoInt )) {
		    Log.log( "error - apparent infinite loop in findTopologicalParentOfPortOrInterface("+descidInt+")" );
		    return null;
		}

	    } catch ( Exception e ) {
		Log.logTrace( e );
		return null;
	    }
	}
	return topoInt;
    }

    /**
     * A port qualifies only when its number is positive. An interface qualifies when its
     * grandparent is descid 1; otherwise it qualifies when it has a nonzero ifindex and was not
     * pinged.
     */
    boolean isTopoParent( Integer descidInt )
    {
	// is it a port record ?
	Integer portNoInt = portdesc.getPortNo( descidInt );
	if (null != portNoInt)
	{
	    if (portNoInt > 0)
		return true; // is a switch (PDIP)
	    return false; // is a port in a non-switch (WDIP)
	}

	// must be an interface record at this point
	IfdescRow row = ifdesc.descidIdx.get( descidInt );
	if (row == null)
	{
	    Log.log( "error - parent is not an interface or port at descid " + descidInt );
	    return false;
	}

	try {
	    // is it at G level and can you ping it ?
	    Integer parentD = findParent( descidInt );
	    Integer grandParentD = findParent( parentD );
	    // Descid 1 is the root whose children findUnresolved treats as top parents.
	    if (grandParentD == 1) // is at G level ?
		return true; // must be a router interface (without ifix) or Unresolved stub
	}
	catch ( Exception e ) {
	    Log.logTrace( e );
	}

	if (row.ifindex == 0)
	    return false; // disconnected router interface

	if (row.ifwaspinged == 0)
	    return true; // router directly below parent G

	return false; // must be a general purpose interface
    }
    
    /**
     * Returns null when the immediate parent is descid 1.
     */
    public Integer findTopologicalParent( Integer descidInt )
    {

	// immediate parent will not be a topological parent
	Integer parent = findParent( descidInt );
	if (parent == 1)
	    return null; // top parent
	
	return findTopologicalParentOfPortOrInterface( parent );
    }

    public Integer addIfRec( Integer networkidInt, String ipaddress, String mac )
    {
	return ifdesc.addRec( networkidInt, ipaddress, mac );
    }

    public Integer addIfRec( Integer networkidInt, String ipaddress )
    {
	return ifdesc.addRec( networkidInt, ipaddress );
    }

    public Integer addDevRec( Integer networkidInt )
    {
	return devicedesc.addRec( networkidInt );
    }

    public Integer addPortRec( Integer networkidInt, Integer uplinkPortInt, boolean isUplinkPort )
    {
	return portdesc.addRec( networkidInt, uplinkPortInt, isUplinkPort );
    }

    /**
     * All overloads end in desclink.setLink with an int parent.
     */
    public void setLink( int parent, int child )
    {
	setLink( parent, new Integer( child ));
    }

    public void setLink( Integer parentInt, Integer childInt )
    {
	setLink( parentInt.intValue(), childInt );
    }
    
    public void setLink( int parent, Integer childInt )
    {
	desclink.setLink( parent, childInt );
    }

    public void clearLink( Integer parent, Integer child )
    {
	desclink.clearLink( parent, child );
    }
    
    void adjustDevForTopParent(Integer devDescidInt )
    {
	devicedesc.adjustDevForTopParent( devDescidInt );
    }
    
    void adjustDevForAutoInsert(Integer devDescidInt )
    {
	devicedesc.adjustDevForAutoInsert( devDescidInt );
    }

    void adjustDevForManualInsert(Integer devDescidInt )
    {
	devicedesc.adjustDevForManualInsert( devDescidInt );
    }
    
    void adjustIfForManualInsert(Integer ifDescidInt )
    {
	ifdesc.adjustIfForManualInsert( ifDescidInt );
    }

    /**
     * Creates one deviceview row for each view id 0 through 8; copyDevice walks the same range.
     */
    void addDeviceviewRecs( Integer devDescidInt, String name )
    {
	DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	Integer deviceidInt =  new Integer( row.deviceid );
	for (int i=0; i < 9; i++) {
	    deviceview.addRow( i, deviceidInt, name );
	}
    }
    
    void addDeviceviewRecs( Integer devDescidInt )
    {
	addDeviceviewRecs( devDescidInt, "" );
    }
    
    /**
     * Clones the master device's view rows onto the copy's deviceid.
     */
    void copyDeviceviewRecs( Integer devDescidInt, Integer masterDescidInt )
    {
	Integer masterDeviceId = devicedesc.findDeviceid( masterDescidInt );
	Integer copyDeviceId = devicedesc.findDeviceid( devDescidInt );
	deviceview.cloneRows( copyDeviceId, masterDeviceId );
    }
    
    /**
     * Writes the property both to the properties table and to the device's props map under
     * "type.subType", for example "SNMP.suppress", so both stay in step.
     */
    void addDescPropertiesRecs( Integer devDescidInt, String type, String subType, String value )
    {
	// sql operations, reflect in two maps
	properties.addRow( "Desc", devDescidInt, type, subType, value );
	
	devicedesc.addDevicedescProperty( devDescidInt, type+"."+subType, value );
    }
    
    /**
     * Uses job type 7. addBandwidthJobThreshold uses 5, the type that syncPortThresholds and
     * adjustForSnmpSuppress look up.
     */
    void addPingJobThreshold( Integer ifDescidInt )
    {
	// add a job record
	Integer jobnoInt = job.addRow( 7, ifDescidInt, 900, 2000000000, 0, 0 ); // param=0
	
	// add a threshold record
	threshold.addRow(ifDescidInt,jobnoInt,2,1,0,0,0,0,0,0,0,0,0);
    }
    
    void addBandwidthJobThreshold( Integer ifDescidInt )
    {
	// add a job record
	Integer jobnoInt = job.addRow( 5, ifDescidInt, 900, 2000000000, 0, 0 ); // param=0
	
	// add a threshold record
	threshold.addRow(ifDescidInt,jobnoInt,2,1,0,0,0,0,0,0,0,0,0);
    }

    /**
     * Seeds the four scanned services with their well-known port numbers and all flags at zero.
     * updateSnmpStatus and adjustForSnmpSuppress later look up the "SNMP" row by that name.
     */
    void addScanportRecs( Integer devDescidInt )
    {
	scanport.addRow( devDescidInt, "SNMP", 161, 0, 0, 0 );
	scanport.addRow( devDescidInt, "HTTP", 80, 0, 0, 0 );
	scanport.addRow( devDescidInt, "FTP", 21, 0, 0, 0 );
	scanport.addRow( devDescidInt, "Telnet", 23, 0, 0, 0 );
    }

    /**
     * Returns the IPs of SNMP-known interfaces (nonzero ifindex) that have at least one child
     * link. Returns null, not an empty set, when the device has no child list. Texts that do not
     * parse as an IP are logged and left out.
     */
    Set<Ip> findChildIfsWithChildren( Integer parentDevDescid )
    {
	Set<Ip> r = new HashSet<Ip>();

	// find the children - could be a switch or a router
	List<DesclinkRow> list = desclink.findChildLinks( parentDevDescid );
	if ( list == null ) {
	    Log.log( "cannot find children of " + parentDevDescid );
	    return null;
	}
	
	for (DesclinkRow row : list)
	{
	    Integer ifInt = new Integer( row.child );
	    IfdescRow ifdescRow = ifdesc.descidIdx.get( ifInt );
	    if (ifdescRow == null)
		continue;
	    
	    if (ifdescRow.ifindex == 0)
		continue;
	    
	    List childLinks = desclink.parentIdx.get( ifInt );
	    if (childLinks == null)
		continue;
	    if (childLinks.size() > 0) {
		String ipAdrs = ifdescRow.ipaddress;
		try {
		    Ip ip = new Ip( ipAdrs );
		    r.add( ip );
		} catch ( Exception e ) {
		    Log.log( "error - bad ip address: " + ipAdrs );
		}
	    }
	}
	return r;
    }

    /**
     * Children that are not interfaces give a null ifindex and are skipped.
     */
    Integer findChildIfByIfIx( Integer parentDevDescid, long ifIx )
    {
	// find the children - could be a switch or a router
	List<DesclinkRow> list = desclink.findChildLinks( parentDevDescid );
	if ( list == null ) {
	    Log.log( "cannot find children of " + parentDevDescid );
	    return null;
	}
	
	for (DesclinkRow row : list)
	{
	    Integer thisIfIxInt = ifdesc.getIfIx( row.child );
	    if (thisIfIxInt == null)
	    {
		continue;
	    }
	    
	    if (thisIfIxInt.intValue() == ifIx)
		return new Integer( row.child );
	}
	return null;
    }

    /**
     * Returns the child port descids in link order, or null when the device has no child list.
     */
    List<Integer> findChildPorts( Integer parentDevDescid )
    {
	List<Integer> r = new ArrayList<Integer>();
	
	// find the children - could be a switch or a router
	List<DesclinkRow> list = desclink.findChildLinks( parentDevDescid );
	if ( list == null ) {
	    Log.log( "cannot find children of " + parentDevDescid );
	    return null;
	}
	
	for (DesclinkRow row : list)
	{
	    Integer thisPortInt = portdesc.getPortNo( row.child );
	    if (thisPortInt != null)
		r.add( new Integer( row.child ));
	}
	return r;
    }

    Integer findChildPort( Integer parentDevDescid, int port )
    {
	// find the children - could be a switch or a router
	List<DesclinkRow> list = desclink.findChildLinks( parentDevDescid );
	if ( list == null ) {
	    Log.log( "cannot find children of " + parentDevDescid );
	    return null;
	}
	
	for (DesclinkRow row : list)
	{
	    Integer thisPortInt = portdesc.getPortNo( row.child );
	    if (thisPortInt == null)
		continue;
	    
	    if (thisPortInt.intValue() == port)
		return new Integer( row.child );
	}
	return null;

    }

    /**
     * Reconciles the interfaces below a device with the list SNMP reported. Each ifList entry
     * holds, in order, the Ip, the netmask Ip, the ifindex Integer and the Mac of one interface.
     * Stored interfaces that were not reported are removed only when snmpScanComplete is set and
     * the report is non-empty. Even then, a pinged interface or one with ifindex 0 is kept.
     * Reported interfaces that are not yet present are added, and this may merge in another device
     * that already owns the IP.
     */
    public void updateInterfaces( Integer devDescidInt, List<List<Object>> ifList )
    {
	Integer networkidInt = descriptor.getNetworkIntFromDescid(devDescidInt);
	findNetGroup(devDescidInt);
	
	Set<Ip> reportedIpSet = new HashSet<Ip>();
	for (List<Object> ifRec : ifList) {
	    Ip ifIp = (Ip) ifRec.get( 0 );
	    reportedIpSet.add( ifIp );
	}

	/*
	 * we are going to pre-build a map which contains the child Ips of D already in table
	 * so that we can perform a quick lookup to avoid actually adding to table more than once
	 * note that we need to be able to modify this table
	 */
	Hashtable<Ip,IfdescRow> interfaces = new Hashtable<Ip,IfdescRow>();

	// This map lets the loop below find an existing child by IP, so a reported interface is never
	// added twice.
	List<DesclinkRow> children = desclink.findChildLinks(devDescidInt);
	for (DesclinkRow desclinkRow : children)
	{
	    Integer childDescid = new Integer( desclinkRow.child );
	    IfdescRow row = ifdesc.descidIdx.get( childDescid );
	    if (row == null)
		continue;
	    Ip ip = Ip.createIp( row.ipaddress );
	    if (ip == null)
		continue;
	    
	    interfaces.put(ip, row);
	}

	// An empty report removes nothing, so an empty SNMP walk cannot strip a device of its
	// interfaces.
	if (! reportedIpSet.isEmpty())
	{
	    Map<Ip,IfdescRow> orphans = new HashMap<Ip,IfdescRow>();
	    for (Ip interfaceIp : interfaces.keySet())
	    {
		if (! reportedIpSet.contains(interfaceIp))
		{
		    IfdescRow row = interfaces.get(interfaceIp);
		    if (row.ifwaspinged != 0) {
			Log.log( "ignoring attempt to remove upstream interface " + row.ipaddress + " from device " + reportedIpSet );
			continue; // keep uplink at all costs
		    }
		    if (row.ifindex == 0) {
			Log.log( "ignoring attempt to remove interface " + row.ipaddress + " of device " + reportedIpSet
					+ " because it was not found using SNMP" );
			continue; // keep downlink if not found by SNMP
		    }
		    orphans.put(interfaceIp,row);
		}
	    }

	    // Removal waits until an SNMP scan has completed.
	    if (snmpScanComplete && ! orphans.isEmpty())
	    {
		try {
		    for (Ip orphanIp : orphans.keySet())
		    {
			Log.log( "removing obsolete interface " + orphanIp + " from device " + findUpstreamIpG( devDescidInt ));
			IfdescRow orphanRow = orphans.get(orphanIp);
			int ifDescid = orphanRow.descid;

			// Step 1a: move children of the orphan interface

			List<Integer> ifChildren = findChildren( ifDescid );
			for (Integer childInt : ifChildren)
			{
			    // Step 1b: determine the uplink interface of this device

			    Integer primaryIf = findUpstreamIpDescid( devDescidInt );
			    // Children of the removed interface move to the device's upstream interface. If
			    // that upstream interface is the one being removed, they stay where they are.
			    if ((primaryIf != null) &&
				(primaryIf.intValue() != ifDescid)) {
				Integer targetIf = findUpstreamIpDescid( childInt );
				String targetIpTxt = getIpTxt( targetIf );
				String primaryIpTxt = getIpTxt( primaryIf );
				addEventLogEntry( childInt, 2,
					"Device " + targetIpTxt + " moved to interface " + primaryIpTxt + " because parent interface removed" );
				setLink( primaryIf, childInt );
			    }
			}

			// Step 2: remove orphan interface and all of its relationships

			List<Integer> childPart = new ArrayList<Integer>();
			// Thresholds are deleted before jobs, the same order doDeleteProper uses.
			childPart.add( ifDescid );
			threshold.deleteByDescid( childPart );
			job.deleteByDescid( childPart );
			ifdesc.deleteRec( ifDescid );
			desclink.clearLink( devDescidInt, ifDescid );
		    }
		    // Set once, after all orphans are gone.
		    setNeedScannerReset();
		}
		catch (Exception e) {
		    Log.logTrace( e );
		}
	    }
	}

	for (List<Object> ifRec : ifList)
	{
	    Ip ifIp = (Ip) ifRec.get( 0 );
	    Ip netmask = (Ip) ifRec.get( 1 );
	    Integer ifIx = (Integer) ifRec.get( 2 );
	    Mac mac = (Mac) ifRec.get( 3 );

	    // sandbox precanonical interface
	    IfdescRow row = interfaces.get( ifIp );
	    if (row == null)
	    {
		// is row already in interfaces list on another device ?
		Integer existingIfDescid = findIpRec(ifIp,networkidInt); 
		// The IP already belongs to an interface elsewhere on this network.
		if ( existingIfDescid != null ) {
				
		    // if so, merge old device into new device with this IP as parent
		    Integer existingIfParent = findParent(existingIfDescid);
		    if (existingIfParent == null) {

			Log.log( "error - interface " + existingIfDescid + " has no parent" );
		    
		    }  else {

			// take a cue from above by concession to weak signals - if ifwaspinged is true
			if ((getIfWasPinged( existingIfDescid )) &&
				((deviceInUnresolved( existingIfParent )) ||
				 (deviceAtSubnetParent( existingIfParent )) ||
				 ( deviceIsPrimitive( existingIfParent )))) {
			    
			    // A merge happens only when the existing interface was pinged and its device is in
			    // Unresolved, sits directly at a subnet parent, or has a single child. In every
			    // case a new interface record is still added below this device afterwards.
			    Log.log( '2', "merging previously discovered interface " + ifIp );

			    // if old MAC possibly fixed by hand, use it
			    IfdescRow existingRow = ifdesc.descidIdx.get( existingIfDescid );
			    String existingMacText = existingRow.macaddress;
			    Mac existingMac = Mac.createMac( existingMacText );
			    // A MAC already stored on the existing interface takes precedence over the
			    // reported one.
			    if ((existingMac != null) && (! existingMac.equals( mac ))) {
				Log.log( '2', "using previously discovered MAC for interface " + ifIp );
				mac = existingMac;
			    }
				
			    // merge the old device into this one
			    if ( existingIfParent.equals( devDescidInt )) {
				Log.log( "error - interface " + ifIp + " to be merged is already part of device " + devDescidInt );
			    } else {
				addEventLogEntry( devDescidInt, 2,
					 "merging device " + findUpstreamIpG( existingIfParent ) + " into device " + findUpstreamIpG( devDescidInt	));
				// Deleting the old device relinks its descendant devices to the old device's own
				// parent interface, not to this device.
				processDeleteNode( existingIfParent, false );
			    }

			} else {
			    // fairly strong signals
			    Log.log( '2', "suppress merge on interface " + ifIp + " because device not in Unresolved" );
			}
		    }
		}

		// add it under this device and mark it as precanonical
		Integer ifDescidInt = addIfRec( networkidInt, ifIp.toString() );
		// New interfaces start unpinged and are linked directly below this device.
		setIfWasPinged( ifDescidInt, false );
		setLink( devDescidInt, ifDescidInt );
		row = ifdesc.descidIdx.get( ifDescidInt );
	    }

	    // update ifix
	    if (row.ifindex != ifIx) {
		row.ifindex = ifIx;
		ifdesc.updateCount++;
		ifdesc.replaceSet.add( row.descid );
	    }

	    // update netmask
	    if ((netmask != null) && ( ! row.netmask.equals( netmask.toString() ))) {
		row.netmask = netmask.toString();
		ifdesc.updateCount++;
		ifdesc.replaceSet.add( row.descid );
	    }

	    // update MAC if row has not yet been pinged or has no MAC yet
	    String macTxt = mac.asIntravueFormat();
	    // A text shorter than 17 characters, the length of a six-byte colon-separated MAC such as
	    // the all-zero one tested in mergeDevicesWithSameMac, counts as a dummy. A dummy never
	    // overwrites a stored MAC.
	    if (macTxt.length() < 17) // dummy MAC
	    {
		// skip mac address entirely
		Log.log( "warning - no mac for interface at " + ifIp );
	    }
	    else {

		// A stored MAC is replaced only on an interface that was never pinged or has no MAC yet.
		if ((! row.macaddress.equals( macTxt )) &&
			((row.ifwaspinged==0) || (row.macaddress.length()==0))) {
		    row.macaddress = macTxt;
		    ifdesc.updateCount++;
		    ifdesc.replaceSet.add( row.descid );
		}
	    }
	}
    }
    
    /**
     * Falls back to "(ifdesc=N)" so event text always names something.
     */
    String getIpTxt( int ifDescid )
    {
	String name = ifdesc.getIpTxt( ifDescid );
	if (name != null)
	    return name;
	return "(ifdesc=" + ifDescid + ")";
    }

    public static boolean foundInRanges( Ip ip, List<ScanrangeRow> ranges )
    {
	for ( ScanrangeRow range : ranges ) {

	    Ip ipFrom = Ip.createIp( range.ipaddressfrom );
	    Ip ipTo = Ip.createIp( range.ipaddressto );
	    if ((ip.compareTo( ipFrom ) >= 0) &&
		    (ip.compareTo( ipTo ) <= 0)) {
	        return true;
	    }
	}
	return false;
    }
    
    /**
     * A null gateway stores an empty string.
     */
    public void recordGatewayForDevice( Integer devDescidInt, Ip gatewayIp )
    {
	// get the D record
	DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	if ( row == null ) {
	    Log.log( "error - descid " + devDescidInt + " not a D record" );
	    return;
	}
	
	// set the defaultgw attribute
	String ipTxt = "";
	if ( gatewayIp != null )
	    ipTxt = gatewayIp.toString();
	if ( ! ipTxt.equals( row.defaultgw ) ) {
	    row.defaultgw = ipTxt;
	    devicedesc.updateCount++;
	    devicedesc.replaceSet.add( devDescidInt );
	}
    }

    public void setIfWasPinged( Integer ifDescidInt, boolean wasPinged )
    {
	ifdesc.setIfWasPinged( ifDescidInt, wasPinged );
    }

    /**
     * Makes two passes over the link structure. In the first pass, several children below a
     * numbered port are regrouped under one hub device. This happens when the port's device sits
     * directly under descid 1, or when that device has an uplink port with a nonzero number. An
     * existing child of type 4608 is reused as the hub. Otherwise a new "n/a" device with one
     * interface and one port is created, and the candidate children are relinked below its port.
     * In the second pass, leaf devices carrying an "n/a" interface are deleted when their port has
     * fewer than two children.
     */
    public void adjustAutoInsertedNodes()
    {
	/*
	 * First pass
	 * identify weaker paths and demote them
	 * for every parent, where port is uplink
	 * if there is more than one child, with one or more childless router records in P/I
	 * remove them from E-P/I<--->G and insert hub relationship
	 */
	// copy the keys before links are changed below
	List<Integer> parentList = new ArrayList<Integer>( desclink.parentIdx.keySet() );
	for (Integer parentInt : parentList)
	{
	    List<DesclinkRow> children = desclink.parentIdx.get( parentInt );

	    boolean wouldUseAutoInsert = false;
	    Integer parDInt = null;

	    // port relationship, with switch on same network at G level ?
	    Integer parentPortNo = portdesc.getPortNo( parentInt );
	    // Only numbered ports are considered as places to regroup children.
	    if ((parentPortNo != null) && (parentPortNo != 0)) {

		// search G for records parented by possible switches on same network
		parDInt = findParent( parentInt );
		if (parDInt == null) {
		    Log.log( "error - no parent of port descid " + parentInt );
		} else {
		    Integer gParent = findParent( parDInt ); // resolve Unresolved concern
		    if (gParent == null || gParent != 1) {

			// search P/I for uplink port
			List<Integer> portsToSearch = findChildPorts( parDInt );
			for ( Integer peerPort : portsToSearch ) {
			    PortdescRow row = portdesc.descidIdx.get( peerPort );
			    if (row == null) {
				continue;
			    }
			    if (row.isuplinkport != 0) {
				if (row.portno != 0) {
				    // this is a switch, it would be not unusual to have a child relationship
				    wouldUseAutoInsert = true;
				    break;
				}
			    }
			}
		    } else {
			wouldUseAutoInsert = true;
		    }
		}
	    }

	    if ( wouldUseAutoInsert ) {

		// A single child never needs a hub.
		if (children.size() > 1) {
		    
		    Integer autoHubDescid = null;
		    Integer portDescidInt = null;
		    
		    // is the correct auto hub already in the structure ?
		    List<DesclinkRow> copyChildren = new ArrayList<DesclinkRow>();
		    for (DesclinkRow autoRow : children)
		    {
			Integer childInt = new Integer( autoRow.child );
			DevicedescRow devRow = devicedesc.descidIdx.get( childInt );
			if ( devRow == null ) {
			    Log.log( "error - child not a D at " + childInt );
			    continue;
			}
			// Devices at level 0 or above are always candidates to move.
			if (devRow.level >= 0) {
			    copyChildren.add( autoRow ); // child of P/I and parent of G
			    continue;
			}

			// A leaf device moves only when its descriptor type is 0. One of type 4608 is taken as
			// the hub and stays put, and any other type also stays.
			if (devRow.level == -1) {

			    DescriptorRow descRow = descriptor.descidIdx.get( childInt );

			    // is autoHub labelled as a hub ?
			    if (descRow.type == 4608) {

				// will use this
				autoHubDescid = childInt;
			    }

			    // is this parented by P/I
			    if ( descRow.type == 0 ) {
				copyChildren.add( autoRow ); // not a hub
				continue;
			    }
			}
		    }
		    
		    // With no candidates, nothing moves.
		    if ((copyChildren.size() == 0))
			continue; // no links are candidates to move, deadlock
		    
		    if (autoHubDescid == null)
		    {
	    		// if there are less than three entities at same level, no need for n/a
			if (copyChildren.size() == 1)
			    continue;
			
			// A new hub is created only when there are at least two candidates.
			Log.log( '2', "need to add n/a at " + describeNode( parentInt ));
			
			// add 'n/a' devicedesc rec with an interface and a port record
			Integer networkidInt = descriptor.getNetworkIntFromDescid(parDInt);
			Integer devDescidInt = addDevRec( networkidInt );
			Log.log( '2', "add n/a D=" + devDescidInt );

			Integer ifDescidInt = addIfRec( networkidInt, "n/a_" + devDescidInt );
			setIfWasPinged( ifDescidInt, false );
			Log.log( '2', "add n/a I=" + ifDescidInt );
			
			portDescidInt = addPortRec( networkidInt, 0, false );
			Log.log( '2', "add n/a P=" + portDescidInt );

			setLink( devDescidInt, ifDescidInt );
			setLink( devDescidInt, portDescidInt );

			// The new hub hangs directly on the port being processed. The candidates go below the
			// hub's own port further down.
			setLink( parentInt, devDescidInt );

			adjustDevForAutoInsert( devDescidInt );
			
			addDeviceviewRecs( devDescidInt, "n/a" );
			addScanportRecs( devDescidInt );
			
			autoHubDescid = devDescidInt;
			
		    }
		    else
		    {
		    
			// 'auto hub' already in the structure
			// find corresponding port rec
			List<DesclinkRow> autoHubList = desclink.findChildLinks( autoHubDescid );
			// When the hub has several ports, the last one found is the target.
			for (int i=0;i<autoHubList.size();i++)
			{
			    DesclinkRow autoRow = autoHubList.get( i );
			    Integer portInt = new Integer( autoRow.child );
			    Integer portNoInt = portdesc.getPortNo( portInt );
			    // is this a port record ?
			    if (portNoInt != null) {
				portDescidInt = portInt;
			    }
			}
		    }
		    
		    // move mapping if no deadlock encountered
		    for (DesclinkRow row : copyChildren)
		    {
			Integer childInt = new Integer( row.child );

			// conservative check to make sure 'n/a' not in list of copied entities
			// just in case this routine is run twice
			if (childInt.equals(autoHubDescid)) {
			    Log.log( "error - n/a found in demoteList" );
			    continue;
			}

			setLink( portDescidInt, childInt );
		    }
		} // size > 1

	    } // if to use auto insert
	    
	} // for each parent

	/*
	 * Second pass
	 * remove existing non-switch n/a interfaces when transition to non-switch
	 */
	List<Integer> portList = new ArrayList<Integer>( portdesc.descidIdx.keySet() );
	// Port keys are copied because processDeleteNode removes port records while this loop runs.
	for (Integer portDescidInt : portList)
	{
	    Integer devDescidInt = desclink.findParent( portDescidInt );
	    Integer level = devicedesc.getLevel( devDescidInt );
	    if (level.intValue() >= 0) // leave device alone if not leaf node
		continue;
	    
	    // if port already has at least two children, skip it
	    List portChildren = desclink.findChildLinks( portDescidInt );
	    if ((portChildren != null) && (portChildren.size() >= 2))
		continue;
	    
	    // search below descid list for 'n/a'
	    List<DesclinkRow> children = new ArrayList<DesclinkRow>(desclink.findChildLinks( devDescidInt ));
	    // The children were copied above because deleting the device clears these links. A second
	    // "n/a" interface leads to a second call, which returns early because the device record is
	    // already gone.
	    for (int i=0;i<children.size();i++)
	    {
		DesclinkRow row = children.get( i );
		int child = row.child;
		IfdescRow ifdescRow = ifdesc.descidIdx.get( new Integer( child ));
		if (ifdescRow != null) { // interface exists ?
		    if (ifdescRow.ipaddress.startsWith( "n/a" )) {
			String parentDescription = describeParent( devDescidInt );
			Log.log( '2', "will remove n/a at " + parentDescription );
			processDeleteNode( devDescidInt, false ); // no Client notification here
		    }
		}
	    }
	}
    }
    
    /**
     * Applies each device's SNMP.suppress code; a missing or non-numeric code counts as 0. If
     * either of the two low bits is set, numbered ports are removed and their children are
     * relinked to the upstream interface. If bit 0x01 is set, several more steps follow.
     * Interfaces lose their ifindex and netmask. Unpinged interfaces other than the upstream one
     * are removed after their children are relinked. Bandwidth jobs (type 5) go for those
     * interfaces and the upstream one. Finally the SNMP scan flags are cleared.
     */
    public void adjustForSnmpSuppress()
    {
	// Keys are copied because links change inside the loop.
	List<Integer> parentList = new ArrayList<Integer>( desclink.parentIdx.keySet() );
	for (Integer devDescid : parentList )
	{
	    DevicedescRow row = devicedesc.descidIdx.get( devDescid );
	    if (row == null)
		continue;

	    int code = 0;

	    String codeTxt = row.properties.props.get( "SNMP.suppress" );
	    if (codeTxt != null) {
		if ( codeTxt.matches( "\\d+" )) {
		    code = Integer.parseInt( codeTxt );
		}
	    }

	    // For example, a code of 2 enters this block but not the 0x01 block below, while 1 or 3
	    // enters both.
	    if (0 != (code & 0x03)) {
		
		/*
		 * if a device flagged as hub or endpoint has children ports having been found using SNMP,
		 * transfer those to an uplink, delete them and forget about the ports for the lifetime
		 */
		List<Integer> children = findChildren( devDescid );
		boolean needAdjust = false;
		for (Integer child : children)
		{
		    PortdescRow portRow = portdesc.descidIdx.get( child );
		    if (portRow == null) {
			continue; // not a port
		    }
		    if (portRow.portno != 0) {
			needAdjust = true;
			break;
		    }
		}
		
		if ( needAdjust ) {
		    
		    Integer uplinkIfDescid = findUpstreamIpDescid( devDescid );
		    
		    List<Integer> portsToRemove = new ArrayList<Integer>();
		    for (Integer child : children)
		    {
			PortdescRow portRow = portdesc.descidIdx.get( child );
			if (portRow == null)
			    continue;
			if (portRow.portno != 0) {

			    // transfer children of port to the uplink ip
			    List<Integer> childDevList = findChildren( child );
			    for (Integer childDev : childDevList)
			    {
				setLink( uplinkIfDescid, childDev );
			    }

			    // record port to be removed
			    portsToRemove.add( child );
			}
		    }

		    // remove thresholds and jobs associated with ports
		    threshold.deleteByDescid( portsToRemove );
		    // Thresholds go before jobs, matching doDeleteProper.
		    job.deleteByDescid( portsToRemove );

		    // remove these port records
		    for (Integer childPort : portsToRemove) {
			// The link is cleared before the port record is deleted.
			desclink.clearLink( devDescid, childPort );
			portdesc.deleteRec( childPort );
		    }
		}
	    }
	    
	    // I flag
	    if (0 != (code & 0x01)) {
		
		/*
		 * disconnect internal interfaces of device
		 * if device has been flagged to suppress interface information
		 */
		Integer uplinkIfDescid = findUpstreamIpDescid( devDescid );
		List<Integer> children = findChildren( devDescid );
		List<Integer> ifsToRemove = new ArrayList<Integer>();
		for (Integer child : children)
		{
		    IfdescRow ifRow = ifdesc.descidIdx.get( child );
		    if (ifRow == null) {
			continue;
		    }

		    // clear SNMP data of the interface
		    if (ifRow.ifindex != 0) {
			// With ifindex 0 these interfaces are skipped by addDataToMib, determineRouterIfs and
			// findChildIfsWithChildren.
			ifRow.ifindex = 0;
			ifRow.netmask = "";
			ifdesc.updateCount++;
			ifdesc.replaceSet.add( ifRow.descid );
		    }
		    
		    if ((ifRow.ifwaspinged == 0) &&
			    (uplinkIfDescid != null) && 
			    (! uplinkIfDescid.equals( child ))) {
			List<Integer> childDevList = findChildren( child );
			for (Integer childDev : childDevList)
			{
			    setLink( uplinkIfDescid, childDev );
			}
			
			// mark interface as to be removed later
			ifsToRemove.add( child );
		    }
		}
		
		/*
		 * remove the bandwidth jobs and their thresholds of the interfaces
		 * being disconnected and of the upstream interface
		 */
		Set<Integer> allIfsToRemove = new HashSet<Integer>( ifsToRemove );
		// The upstream interface is added only so its bandwidth job goes too; the interface itself
		// is kept.
		allIfsToRemove.add( uplinkIfDescid );
		List<Integer> jobList = new ArrayList<Integer>(); 
		for (Integer ifDescid : allIfsToRemove)
		{
		    Hashtable<Integer, JobRow> jobrowHash = job.descidIdx.get( ifDescid );
		    if (jobrowHash != null) {
			JobRow jobrow = jobrowHash.get( 5 ); // bandwidth
			if (jobrow != null) {
			    jobList.add( jobrow.jobno );
			    // This drops the job from descidIdx. The thresholds of the collected job numbers
			    // are removed by deleteByJob below.
			    jobrowHash.remove( 5 );
			}
		    }
		}
		threshold.deleteByJob( jobList );
		
		if (! ifsToRemove.isEmpty()) {
		
		    // disconnect child interfaces
		    for (Integer childIf : ifsToRemove)
		    {
			desclink.clearLink( devDescid, childIf );
			ifdesc.deleteRec( childIf );
		    }
		}
		
		// turn off SNMP flag
		Hashtable<String, ScanportRow> scanportHash = scanport.descidIdx.get( devDescid );
		if (scanportHash != null) {
		    ScanportRow scanportRow = scanportHash.get( "SNMP" );
		    if (scanportRow != null) {
			// Written only when a flag actually changes, so repeated runs cause no export.
			if ((scanportRow.flags != 0) ||
			    (scanportRow.isportopen != 0)) {
			    scanportRow.flags = 0;
			    scanportRow.isportopen = 0;
			    scanport.updateCount++;
			    scanport.replaceSet.add( scanportRow.descid );
			}
		    }
		}

	    } // I=1

	} // for each parent
    }

    /**
     * Works on each device whose Scan.hub property is "1" and which has no numbered port of its
     * own. It finds the port above the device, climbing past parent devices of type 4608. If that
     * port is numbered, the devices found below it are moved under the hub device. Devices below a
     * type-4608 device are reached through its internal children that themselves have children.
     */
    public void adjustForScanHub()
    {
	List<Integer> scanHubList = new ArrayList<Integer>();
	for (DevicedescRow row : devicedesc.descidIdx.values()) {

	    // does this device have the right property ?
	    String v = row.properties.props.get( "Scan.hub" );
	    if (v==null)
		continue;
	    if (v.equals("1")) {
		scanHubList.add( row.descid ); // device
	    }
	}
	
	for (Integer devDescid : scanHubList) {
	    
	    // is this an 'endpoint hub' (has port records recognized by SNMP) ?
	    List<Integer> children = findChildren( devDescid );
	    boolean isSwitch = false;
	    for (Integer child : children)
	    {
		// try to resolve via port table
		Integer portInt = findPortFromDescid( child );
		// A port numbered 0 does not count.
		if ((portInt != null) && (portInt != 0))
		{
		    isSwitch = true;
		    break;
		}
	    }
	    
	    // if the scanhub is already at G resolution below the port level,
	    // then we don't want to descend
	    if ( ! isSwitch ) {
		
		// find the first parent port which is grandparent to device
		// breaking out of this loop will give the first port with parent of G level
		Integer parentPort = findParent( devDescid );
		Set<Integer> alreadyDoneSet = new HashSet<Integer>();
		// alreadyDoneSet stops the climb on a cycle.
		while (true) // look for grandparent device
		{
		    alreadyDoneSet.add( parentPort );

		    Integer parentDev = findParent( parentPort );
		    if ( parentDev == null) // reached top of structure
			break; // out of while loop
		    
		    DescriptorRow descRow = descriptor.descidIdx.get( parentDev );
		    // Stops at the first parent device whose type is not 4608.
		    if ( descRow.type != 4608 )
			break; // out of while loop - want to stop at first port of resolution G
		    
		    // need to go deeper - move to port above
		    parentPort = findParent( parentDev );
		    
		    if (alreadyDoneSet.contains( parentPort )) {
			Log.log( "adjustForScanHub: circular structure at descid " + parentPort );
			break;
		    }
		}
		
		// is parent port a numbered switch port ?
		Integer portInt = findPortFromDescid( parentPort );
		// A null or zero port number leaves this hub untouched.
		if ((portInt == null) || (portInt == 0)) {
		    continue;
		}

		// walk the structure below to find the devices forming the hub netgroup
		Set<Integer> peerDevSet = new HashSet<Integer>();
		List<Integer> parentPortList = new ArrayList<Integer>();
		parentPortList.add( parentPort );
		Set<Integer> alreadyDonePortSet = new HashSet<Integer>();
		while ( ! parentPortList.isEmpty() )
		{
		    // remove(0) makes this a breadth-first walk.
		    Integer curParentPort = parentPortList.remove( 0 ); // process G record, at top initially
		    
		    // A repeated port ends the whole walk, not just this branch.
		    if (alreadyDonePortSet.contains( curParentPort )) {
			Log.log( "adjustForScanHub: circular structure at port descid " + parentPort );
			break;
		    }
		    alreadyDonePortSet.add( curParentPort );

		    List<Integer> curChildren = findChildren( curParentPort );
		    
		    for (Integer curChild : curChildren)
		    {
			// is this a DDIP device ?
			DescriptorRow descRow = descriptor.descidIdx.get( curChild );
			// Type-4608 devices are searched below but never moved themselves, and only children
			// whose level is not -1 join peerDevSet.
			if ( descRow.type == 4608 ) {

			    // descend below DDIP device
			    List<Integer> internalChildren = findChildren( curChild ); // internal ports of ddip router
			    for (Integer internalChild : internalChildren)
			    {
				List<Integer> internPortChildren = findChildren( internalChild ); // find devices below internal port
				if ( ! internPortChildren.isEmpty() )
				    parentPortList.add( internalChild );
			    }
			    continue;
			}
			
			// leaf node should be skipped for determination of parent device
			// just need to keep in mind whole device under DDIP will be demoted
			if (devicedesc.getLevel( curChild ) != -1)
			    peerDevSet.add( curChild );
		    }
		}

		// ... don't move the hub being processed
		// ... tell each peer to descend
		for (Integer moveChild : peerDevSet)
		{
		    // The hub itself is among the collected devices and is skipped.
		    if (moveChild.equals( devDescid ))
			continue;
		    
		    // When the hub is wireless, each peer is marked auto connect before it is moved.
		    adjustAutoConnectIfWireless( devDescid, moveChild );

		    processMoveNode( devDescid, moveChild, false );
		}
	    }
	}
    }

    /**
     * Only a change of autoconnect from 0 schedules a write. A missing row on either side does
     * nothing.
     */
    void adjustAutoConnectIfWireless(Integer parentDev, Integer childDev )
    {
	DevicedescRow parentRow = devicedesc.descidIdx.get( parentDev );
	DevicedescRow childRow = devicedesc.descidIdx.get( childDev );
	if ( (parentRow == null) ||
		(childRow == null) )
	    return;
	
	if (parentRow.iswireless != 0) {
	    if (childRow.autoconnect == 0) {
		Ip childIp = findUpstreamIp( childDev );
		if (childIp != null) {
		    Log.log( "marking " + childIp + " as auto connect because moved under WAP" );
		}
		childRow.autoconnect = 1; // make it automagic
		devicedesc.updateCount++;
		devicedesc.replaceSet.add( childRow.descid );
	    }
	}
    }
    
    /**
     * Returns null when the descid is not a port, so "not a port" differs from false.
     */
    public Boolean isPortUplink( Integer portDescidInt )
    {
	PortdescRow row = portdesc.descidIdx.get( portDescidInt );
	if ( row == null )
	    return null;
	
	return new Boolean( row.isuplinkport != 0 );
    }

    public void markPortUplink( Integer portDescidInt, boolean isUplink )
    {
	PortdescRow row = portdesc.descidIdx.get( portDescidInt );
	if ( row == null )
	    return;
	
	row.isuplinkport = ( isUplink ? 1 : 0 );
	portdesc.updateCount++;
	portdesc.replaceSet.add( row.descid );
    }
    
    /**
     * updateCount is bumped once even when no port is found, which forces portdesc into the next
     * export.
     */
    public void clearAllUplinkPorts( Integer devDescidInt )
    {
	List<DesclinkRow> children = desclink.findChildLinks(devDescidInt);
	for (DesclinkRow desclinkRow : children)
	{
	    Integer childPortInt = new Integer( desclinkRow.child );
	    PortdescRow row = portdesc.descidIdx.get( childPortInt );
	    if (row == null)
		continue;
	    
	    row.isuplinkport = 0;
	    
	    portdesc.replaceSet.add( row.descid );
	}
	portdesc.updateCount++;
    }
    
    /**
     * Every descriptor descid should belong to one of devicedesc, ifdesc or portdesc, and every
     * row in those tables should have a descriptor. Leftovers on either side log one error;
     * nothing is repaired.
     */
    public void checkConsistency()
    {
	// Copies are taken so that removeAll leaves the indexes untouched.
	Set<Integer> descSet = new TreeSet<Integer>(descriptor.descidIdx.keySet());
	Set<Integer> devSet = new TreeSet<Integer>(devicedesc.descidIdx.keySet());
	Set<Integer> ifSet = new TreeSet<Integer>(ifdesc.descidIdx.keySet());
	Set<Integer> portSet = new TreeSet<Integer>(portdesc.descidIdx.keySet());
	
	/*
	 * eliminate managed nodes
	 */
	descSet.removeAll(devSet);
	descSet.removeAll(ifSet);
	descSet.removeAll(portSet);
	
	devSet.removeAll(descriptor.descidIdx.keySet());
	ifSet.removeAll(descriptor.descidIdx.keySet());
	portSet.removeAll(descriptor.descidIdx.keySet());
	
	if ((! descSet.isEmpty()) || (! devSet.isEmpty()) || (! ifSet.isEmpty()) || (! portSet.isEmpty()))
	{
	    Log.log( '3', "error - inconsistent descriptor table" );
	}
    }
    
    /**
     * Adds a bandwidth job (type 5) and its threshold for every port with a positive ifindex that
     * has no such job yet.
     */
    public void syncPortThresholds()
    {
	Set<Integer> knownDescidSet = job.getKnownDescids(5);
	for (PortdescRow row : portdesc.descidIdx.values())
	{
	    if (row.ifindex > 0) // ifindex can be zero for port descendent of a non-switch
	    {
		Integer descidInt = new Integer( row.descid );
		if ( ! knownDescidSet.contains( descidInt )) // no job ?
		{
		    Log.log( '2', "need to add port tpl=5 for descid " + descidInt );
		    addBandwidthJobThreshold(descidInt);
		}
	    }
	}
    }
    
    public String describeNode( Integer descidInt )
    {
	DescriptorRow descriptorRow = descriptor.descidIdx.get(descidInt);
	
	// not a synonym for dev - may be a G entity
	if (descriptorRow.desctype.equals("D")) {
	    
	    return "D at " + descidInt;
	    
	} else if (descriptorRow.desctype.equals("If")) {
	    
	    IfdescRow ifdescRow = ifdesc.descidIdx.get(descidInt);
	    if ( ifdescRow == null )
	    {
		return "error at " + descidInt;
	    }
	    return ifdescRow.ipaddress;
	    
	} else if (descriptorRow.desctype.equals("Port")) {
	    // must present IP-based names since RID not helpful
	    
	    Integer parentInt = desclink.findParent(descidInt);
	    List<DesclinkRow> children = desclink.findChildLinks(parentInt);
	    String ipTxt =  "(unknown IP)";
	    
	    for (DesclinkRow desclinkRow : children)
	    {
		IfdescRow ifdescRow = ifdesc.descidIdx.get( new Integer( desclinkRow.child ));
		if (ifdescRow == null)
		    continue;
		
		if (ifdescRow.ifwaspinged != 0)
		{
		    ipTxt = ifdescRow.ipaddress;
		    break;
		}
	    }
	    
	    PortdescRow portdescRow = portdesc.descidIdx.get(descidInt);
	    return ipTxt + ":" + portdescRow.portno;
	} else {
	    return "(unknown)";
	}
    }

    String describeParent( Integer descidInt )
    {
	Integer parentInt = desclink.findParent( descidInt );
	if ( parentInt == null )
	    return null;
	return describeNode( parentInt );
    }

    public boolean isCanonicalIp( Integer ifDescidInt )
    {
	return ifdesc.isCanonicalIp( ifDescidInt );
    }

    public boolean wouldCreateCircularStructure( Integer parentInt, Integer childInt )
    {
	return desclink.wouldCreateCircularStructure( parentInt, childInt );
    }

    public List<Integer> findChildren( Integer descidInt )
    {
	return desclink.findChildNodes( descidInt );
    }

    public Integer getNetworkIntFromDescid( Integer descidInt )
    {
	return descriptor.getNetworkIntFromDescid( descidInt );
    }

    /*
     * Find an upstream interface on a router, if one exists.
     * Prefers a pinged interface, otherwise falls back to another interface.
     */
    public Integer findUpstreamIpDescid( Integer devDescidInt )
    {
	// Returns the first pinged interface whose text parses as an IP. Failing that, it returns the
	// last interface visited, even one whose text does not parse. Returns null only when the
	// device has no interface child.
	Integer fallbackIfInt = null;
	
	List<Integer> children = findChildren( devDescidInt );
	
	for ( Integer ifInt: children )
	{
	    IfdescRow row = ifdesc.descidIdx.get( ifInt );
	    if (row == null)
		continue;
	    
	    String ipTxt = row.ipaddress;
	    Ip ip = null;
	    try {
	        ip = new Ip( ipTxt );
	    } catch ( Exception e ) {
		fallbackIfInt = ifInt;
	    }
	    if (ip == null)
		continue;
	    
	    if (row.ifwaspinged > 0)
		return ifInt;
	    fallbackIfInt = ifInt;
	}
	return fallbackIfInt;
    }

    /**
     * Lists SNMP-known interfaces that have children, plus those sharing the pinged interface's
     * ifindex. If none has children and fewer than two were collected, the list is emptied.
     * Example: A (pinged, ifindex 4) and B (ifindex 4), both childless, give [A, B], while A alone
     * gives [].
     */
    public List<Integer> determineRouterIfs( Integer devDescidInt )
    {
	int upstreamIfix = 0;

	List<Integer> routerIfs = new ArrayList<Integer>();
	
	List<Integer> children = findChildren( devDescidInt );
	
	// find ifix of reported interface - there should only be one
	for ( Integer ifDescidInt : children )
	{
	    IfdescRow row = ifdesc.descidIdx.get( ifDescidInt );
	    if (row == null)
		continue;
	    if (row.ifindex == 0)
		continue;
	    if (row.ifwaspinged != 0) {
		upstreamIfix = row.ifindex;
		break;
	    }
	}
	
	// prime list with children
	boolean hasChildren=false;
	for ( Integer ifDescidInt : children )
	{
	    IfdescRow row = ifdesc.descidIdx.get( ifDescidInt );
	    if (row == null)
		continue;
	    
	    // is this a disconnected interface ?
	    if (row.ifindex == 0)
		continue;

	    if (findChildren( ifDescidInt ).size() > 0) {
		hasChildren = true;
		routerIfs.add( ifDescidInt );
		continue;
	    }

	    // last resort - add interfaces matching uplink interface
	    if (row.ifindex == upstreamIfix) {
		routerIfs.add( ifDescidInt );
		continue;
	    }
	}

	// if unknown structure, no children, then clear list
	if (( ! hasChildren ) &&
	     ( routerIfs.size() < 2 ))
	{
	    routerIfs.clear();
	}
	return routerIfs;
    }

    public Ip findUpstreamIp( Integer devDescidInt )
    {
	Integer descidInt = findUpstreamIpDescid( devDescidInt );
	if (descidInt == null)
	    return null;
	IfdescRow row = ifdesc.descidIdx.get( descidInt );
	String ipTxt = row.ipaddress;
	Ip ip = null;
	try {
	    ip = new Ip( ipTxt );
	} catch (Exception e) {
	}
	return ip;
    }

    public IpG findUpstreamIpG(Integer devDescidInt)
    {
	Ip ip = findUpstreamIp( devDescidInt );
	if (ip == null)
	    return null;
	int netGrp = findNetGroup( devDescidInt );
	return IpG.createIpG( ip, netGrp );
    }
    
    /**
     * Both the descriptor row and its network row must exist, or this throws.
     */
    public int findNetGroup( Integer descidInt )
    {
	DescriptorRow row = descriptor.descidIdx.get( descidInt );
	int nwId = row.networkid;
	return findNetGroupFromNet( nwId );
    }
    
    public int findNetGroupFromNet( Integer netInt )
    {
	NetworkRow row = network.networkidIdx.get( netInt );
	return row.netgroup;
    }
    
    public Set<Ip> findAllIps( Integer devDescidInt )
    {
	Set<Ip> r = new HashSet<Ip>();
	
	List<Integer> children = findChildren( devDescidInt );
	
	for ( Integer ifInt: children )
	{
	    IfdescRow row = ifdesc.descidIdx.get( ifInt );
	    if (row == null)
		continue;
	    
	    String ipTxt = row.ipaddress;
	    Ip ip = null;
	    try {
	        ip = new Ip( ipTxt );
	    } catch ( Exception e ) {
	    }
	    if (ip == null)
		continue;
	    
	    r.add( ip );
	}
	return r;
    }

    /*
     * Idea is to walk the embedded switch and peer router levels
     * Never descend beyond a device which has already been discovered by SNMP
     */
    public void addDataToMib( Integer devDescidInt, Mib mib, List<MacAndPort> parentMacList )
    {
	// interate over children
	List<Integer> children = findChildren( devDescidInt );
	// Builds a MIB for the device from the stored structure. Each port with a nonzero ifindex gets
	// its dot1dBasePortTable entry. For the uplink port, the code also climbs upward and adds a
	// dot1dTpFdbPort entry for each parent MAC. That entry is keyed by the MAC as six decimals and
	// maps to the port number, and the pair is recorded in parentMacList. Each SNMP-known
	// interface then gets ifPhysAddress and ipAdEntIfIndex entries, plus ipAdEntNetMask when the
	// netmask parses.
	int numberedPortCount=0;
	int uplinkPort = 0;
	for (int i=0;i<children.size();i++)
	{
	    Integer childInt = children.get( i );
	    PortdescRow row = portdesc.descidIdx.get( childInt );
	    if (row == null)
		continue;
	    if (row.ifindex != 0) {
		int portNo = row.portno;
		if (portNo > 0) {
		    numberedPortCount++; // router or (termsrvr or switch)
		}
		
		// dot1dBasePortTable: contains ifix for each port
		Oid portOid = new Oid( "1.3.6.1.2.1.17.1.4.1.2."+portNo );
		mib.put( portOid, new Integer( row.ifindex ));
		
		if (row.isuplinkport != 0)
		{
		    uplinkPort = row.ifindex;
		    
		    /*
		     * Do parents as far as they can be determined.
		     * 
		     * Want to walk the path upstream, but translate the MAC
		     * as it appears downstream.
		     */
		    Integer thisDevInt = devDescidInt;
		    // Climbs device by device. When the parent is an interface, its MAC is added, and the
		    // climb continues only if that interface is the upstream interface of the device
		    // above. A parent that is not an interface is stepped over. A null parent ends the
		    // climb.
		    while (true) { // search uplink layers until we reach a parent not in device table
			
			// find the downlink mac of this device
			Integer thisParentIfInt = findParent( thisDevInt );
			if (thisParentIfInt == null) {
			    Log.log( "error - no parent for " + thisDevInt );
			    break;
			}
			
			// figure out if interface is in table
			IfdescRow thisIfRow = ifdesc.descidIdx.get( thisParentIfInt );
			if ( thisIfRow != null ) { // parent is in ifintinfo table
			    
			    Mac mac = findMacFromDescid( thisParentIfInt );
			    if (mac != null) {

				// noting that port numbers of peer L2's underneath not considered
				// this means we assume that parents MAC is on port being examined

				// get the uplink port# of the current device and add entry for this downlink MAC

				IpG ipg = findUpstreamIpG( thisDevInt );
				int downlinkPortNo = SwitchPortXlator.group2PortInt( ipg, portNo );

				Oid oid = new Oid( "1.3.6.1.2.1.17.4.3.1.2." + mac.asDecimal6() );
				Log.log( '3', "Intravue: " + devDescidInt + " " + oid + " " + portNo );
				mib.put( oid, new Integer( portNo ));

				parentMacList.add( new MacAndPort( mac, portNo ));
			    }

			    // advance up further if grandparent is a master iface which was SNMP'ed
			    thisDevInt = findParent( thisParentIfInt ); // E P/I
			    if (thisDevInt == null) {
				Log.log( "error - no parent for " + thisParentIfInt );
				break;
			    }
			    
			    // the structure is too complicated to resolve, leave as is
			    Integer upstreamIfInt = findUpstreamIpDescid( thisDevInt );
			    if ((upstreamIfInt==null) ||
				    (! upstreamIfInt.equals( thisParentIfInt ))) {
				break;
			    }

			} else { // parent is not in table, then it is the next device
			    // advance up one level
			    thisDevInt = findParent( thisParentIfInt );
			    if (thisDevInt == null)
				break;
			}
		    }
		}
	    } // if port is numbered
	}
	
	// WAP ?
	Oid wapOid = Oid.OID_WAP;
	// An existing WAP entry is never overwritten.
	if (null == mib.get( wapOid )) // attribute already assigned ?
	{
	    // Example: a device with three numbered ports, none marked uplink, gets the WAP entry with
	    // value 0.
	    if ((uplinkPort == 0) && // no other uplink ?
		    (numberedPortCount > 0) // but has at least one switch port ?
		    ) {
		// might be a WAP
		Log.log( '3', "marking WAP at descid=" + devDescidInt );
		mib.put( wapOid, new Integer( 0 ));
	    }
	}
	
	for (int i=0;i<children.size();i++)
	{
	    Integer childInt = children.get( i );
	    IfdescRow row = ifdesc.descidIdx.get( childInt );
	    if (row == null)
		continue;
	    
	    // evaluate for each interface
	    if (row.ifindex != 0) {

		// note that mac will not be correct if topology has been manually corrupted by user

		Mac mac = null;
		String macTxt = row.macaddress;
		mac = new Mac( macTxt );
		
		// OID uses ifix as arg
		// MAC is VALUE
		Oid oid;
		// Keyed by ifindex, so ifindex 5 gives the suffix ".5".
		oid = new Oid( "1.3.6.1.2.1.2.2.1.6." + row.ifindex );
		mib.put( oid, mac );
		
		// OID is IP address
		// ifix is VALUE
		Ip ip = new Ip( row.ipaddress );
		oid = new Oid( "1.3.6.1.2.1.4.20.1.2." + ip.toString() );
		mib.put( oid, new Integer( row.ifindex ));
		    
		// OID is IP address
		// netmask is VALUE
		Ip netmask = Ip.createIp( row.netmask );
		if (netmask != null) {
		    oid = new Oid( "1.3.6.1.2.1.4.20.1.3." + ip.toString() );
		    mib.put( oid, netmask );
		}
	    }
	}
    }

    /**
     * Climbs to the top and returns the highest SNMP-known interface on the path whose subnet, per
     * isSeenBy, includes the device's upstream IP. Returns null when none does.
     */
    public Integer findSubnetParentDescid( Integer devDescidInt )
    {
	Integer parentDescid = null;

	Ip ip = findUpstreamIp( devDescidInt );
	Integer nodeInt = devDescidInt;
	while (true)
	{
	    nodeInt = findParent( nodeInt ); // advance one level upstream
	    if (nodeInt == null)
		break;

	    IfdescRow row = ifdesc.descidIdx.get( nodeInt );
	    if ((row == null) ||
		(row.ifindex == 0))
		continue;

	    String parentIpTxt = row.ipaddress;
	    String parentNetmaskTxt = row.netmask;
	    Ip parentIp = new Ip( parentIpTxt );
	    Ip parentNetmask = new Ip( parentNetmaskTxt );
	    if (ip.isSeenBy( parentIp, parentNetmask ))
		parentDescid = nodeInt;
	}
	return parentDescid;
    }

    public Mac findMacFromDescid( Integer ifDescidInt )
    {
	try {
	    IfdescRow row = ifdesc.descidIdx.get( ifDescidInt );
	    if (row == null) {
		Log.log( '3', "error - no mac at descid " + ifDescidInt );
		return null;
	    }

	    if (row.macaddress.length()==0) {
		return null;
	    }

	    return new Mac( row.macaddress );
	    
	} catch (Exception e) {

	    Log.logTrace( e );
	    return null;
	}
    }
    
    /**
     * pingtime 0xFFFFFFFF is the marker set by updateConnectionStatus. A missing row counts as
     * disconnected.
     */
    public boolean findIsDisconnectedFromDescid( Integer ifDescidInt )
    {
	try {
	    IfdescRow row = ifdesc.descidIdx.get( ifDescidInt );
	    if (row == null) {
		Log.log( '3', "error - no ifdesc at descid " + ifDescidInt );
		return true;
	    }
	    
	    return (row.pingtime == 0xFFFFFFFFL);
	    
	} catch (Exception e) {
	    
	    Log.logTrace( e );
	    return true;
	}
    }

    public boolean findWasPingedFromDescid( Integer ifDescidInt )
    {
	IfdescRow row = ifdesc.descidIdx.get( ifDescidInt );
	return (row.ifwaspinged != 0);
    }

    public Integer findIfixFromIfDescid( Integer ifDescid )
    {
	IfdescRow row = ifdesc.descidIdx.get( ifDescid );
	if (row != null)
	    return new Integer( row.ifindex );
	return null;
    }
    
    public Ip findIpFromDescid( Integer ifDescid )
    {
	IfdescRow row = ifdesc.descidIdx.get( ifDescid );
	if (row != null)
	    return Ip.createIp( row.ipaddress );
	return null;
    }
    
    public Ip findNetmaskFromDescid( Integer ifDescid )
    {
	IfdescRow row = ifdesc.descidIdx.get( ifDescid );
	if (row != null)
	    return Ip.createIp( row.netmask );
	return null;
    }
    
    public Integer findPortFromDescid( Integer portDescid )
    {
	PortdescRow row = portdesc.descidIdx.get( portDescid );
	if (row == null)
	    return null;
	return new Integer( row.portno );
    }	  

    /**
     * Matches this IP on every network, ignoring netgroup.
     */
    public Set<Mac> findPeerMacsOfIp( Ip ip )
    {
	Set<Mac> r = new HashSet<Mac>();
	
	// don't care about the netgroup
	// take all matches on every network
	for (Hashtable<Ip,IfdescRow> h : ifdesc.networkidIdx.values())
	{
	    IfdescRow row = h.get( ip );
	    if (row != null)
	    {
		Integer ifDescid = new Integer( row.descid );
		Set<Mac> r2 = findPeerMacsOfIp( ifDescid );
		r.addAll( r2 );
	    }
	}
	
	return r;
    }

    // find all macs on uplink layer
    Set<Mac> findPeerMacsOfIp( Integer ifDescid )
    {
	// At each level, collects the upstream MACs of the other devices under the same parent. The
	// climb stops at the first parent with a nonzero ifindex; a parent without an ifdesc row never
	// stops it.
	Set<Mac> r = new HashSet<Mac>();

	// find next parent device upstream
	Integer devDescid = findParent( ifDescid );
	if (devDescid == null)
	    return r;

	Integer dev = devDescid;
	while ( true )
	{
	    if (dev == null) {
		Log.log( '3', "error - null dev" );
		return r;
	    }

	    Integer par = findParent( dev ); // pick up uplink interface

	    // at uplink layer now - collect the children of the parent other than this device
	    Set<Mac> r2 = findOtherPeerMacsOfParent( par, dev );
	    
	    r.addAll(r2);
	    
	    // stop at an interface known by SNMP
	    Integer ifix = findIfixFromIfDescid( par );
	    if ((ifix != null) && (ifix != 0))
	        break;
	    
	    // try to go up one more
	    dev = findParent( par );
	}
	return r;
    }

    Set<Mac> findOtherPeerMacsOfParent( Integer par, Integer child )
    {
	Set<Mac> r = new HashSet<Mac>();
	
	for (Integer dev : findChildren( par ))
	{
	    if ( ! dev.equals( child ))
	    {
		Integer ifDesc = findUpstreamIpDescid( dev );
		if (ifDesc == null) {
		    Log.log( '3', "no upstream ip at dev " + dev );
		    continue;
		}
		Mac mac = findMacFromDescid( ifDesc );
		if (mac != null) {
		    r.add( mac );
		}
	    }
	}

	return r;
    }
    
    /**
     * The IP comes from the node if it is an interface, else from its upstream interface, else
     * from its parent's upstream interface, else 0.0.0.0. Nothing is written when no connection is
     * open or zzmarker has no row, but the log line is still emitted. Errors are logged, never
     * thrown.
     */
    public void addEventLogEntry( Integer descidInt, int type, String description )
    {
	Log.log( "event: " + description );
	
	int descid = descidInt;
	String sql = "insert into event set descid=?, occurred=now(), ipaddress=?, description=?, type=?";

	Ip ip = findIpFromDescid( descidInt ); // easy way if an interface node
	if (ip==null) {

	    ip = findUpstreamIp( descidInt );
	    if (ip==null) {
	    
		Integer parDescid = findParent( descidInt ); // hard way if already orphaned
		if ( parDescid != null )
		    ip = findUpstreamIp( parDescid );
	    }
	}
	if (ip == null)
	    ip = new Ip( new int[] { 0, 0, 0, 0 } );

	PreparedStatement pStmt=null;
	try {
	    Connection con = DatabaseConnection.getOpenConnection();
	    if (con == null) {
		Log.log( "suppress event log update because database not available" );
		return;
	    }
		
	    pStmt = con.prepareStatement("select * from zzmarker");
	    
	    ResultSet rs = pStmt.executeQuery();
	    if (! rs.next()) {
		Log.log( "suppress event log update because database being restored" );
		DatabaseConnection.closeConnection();
		return;
	    }
	    pStmt.close();

	    // Events are stored against the device, so an interface descid is replaced by its parent.
	    Integer deviceDescid = findDeviceDescidFromDescid( descid );
	    if (deviceDescid == null)
		deviceDescid = descid;
	    
	    pStmt = con.prepareStatement(sql);
	    pStmt.setInt(1, deviceDescid);
	    pStmt.setString(2, ip.toString());
	    pStmt.setString(3, description);
	    pStmt.setInt(4, type);
	    pStmt.executeUpdate();
	    pStmt.close();

	} catch (Exception e) {
	    
	    Log.log( "warning - failed to write event to event log - database not ready" );
	}
	finally {
	    try {
		if (pStmt!=null)
		    pStmt.close();
	    } catch (SQLException e) {
	    }
	}
    }
	
    /**
     * Checks every pinged interface against the up and down sets. A disconnect sets pingtime to
     * 0xFFFFFFFF and starts alarmstartdt. Once the timeout has passed, the disconnect email is
     * sent and alarmstartdt drops to 0. A reconnect restores pingtime to 0, and sends the
     * reconnect email only when alarmstartdt is already 0, that is, when the disconnect email went
     * out.
     */
    public void updateConnectionStatus( List<IpG> upList, List<IpG> downList )
    {
	// Example: a timeout of 300 seconds gives 300000 ms, so an alarm started at 1000000 sends on
	// any check after 1300000.
	int emailTimeoutMsec = 1000*properties.getEmailTimeoutSecs();

	Set<IpG> upSet = new HashSet<IpG>( upList );
	Set<IpG> downSet = new HashSet<IpG>( downList );
	
	for (IfdescRow row : ifdesc.descidIdx.values())
	{
	    // if a master interface, its IP should be in one set or the other
	    if ( row.ifwaspinged == 0 )
		continue;
	    
	    int netGroup = findNetGroup(row.descid);
	    IpG ip = IpG.createIpG( row.ipaddress, netGroup );

	    if (row.pingtime == 0xFFFFFFFFL) {
		if (upSet.contains( ip )) { // previously disconnected

		    Log.log( "device " + ip.toIpGString() + " reconnected" );
		    addEventLogEntry( new Integer( row.descid ), 2, "Device " + ip + " reconnected" );
		    
		    row.pingtime = 0x00000000; // will be changed by scan
		    ifdesc.updateCount++;
		    ifdesc.replaceSet.add( row.descid );
		    
		    // update descriptor table
		    descriptor.updateConnectionstate( row.descid, 130 );

		    // disconnect email was sent, so report the reconnect
		    if (row.alarmstartdt == 0) {

			processReconnectEmail( row.descid, ip );
			
		    }

		    // reset alarm start timer
		    row.alarmstartdt = 0;
		    // The alarm reset is written together with the pingtime change queued above.
		    continue;
		}

		if (! downSet.contains( ip )) {
		    Log.log( '3', "debug: ip not in upSet or downSet: " + ip );
		}
		    
		// check if email timer has expired since first disconnect
		if ((row.alarmstartdt > 0) &&
		    (row.alarmstartdt + emailTimeoutMsec < System.currentTimeMillis())) {

		    // send email
		    processDisconnectEmail( row.descid, ip );
		    /*
		     * Note that this email event will occur only once if the timer is set to large interval
		     * If this periodically disconnects within a shorter interval, no emails will ever be sent
		     * which makes sense because if intermittent, the disconnect email timeout is too short
		     * User can set an email timeout period larger if this is the case.
		     */
		    
		    row.alarmstartdt = 0; // reset timer to prevent repetitive emails
		    ifdesc.updateCount++;
		    ifdesc.replaceSet.add( row.descid );
		}

	    } else {
		if (downSet.contains( ip )) { // newly disconnected device

		    Log.log( "device " + ip.toIpGString() + " disconnected" );
		    addEventLogEntry( new Integer( row.descid ), 2, "Device " + ip + " disconnected" );
		    
		    // findIsDisconnectedFromDescid, getCurrentDisconnectedIps and mergeDevicesWithSameMac
		    // all test for this marker.
		    row.pingtime = 0xFFFFFFFFL;
		    ifdesc.updateCount++;
		    ifdesc.replaceSet.add( row.descid );

		    // update descriptor table
		    descriptor.updateConnectionstate( row.descid, 132 );
		    
		    // start email timer - upon delay expiry, email alert will be sent
		    row.alarmstartdt = System.currentTimeMillis();
		}
	    }
	}
    }

    public void processEmail(Integer devDescidInt, String msgText)
    {
	Map<String,String> substMap = new HashMap<String,String>();
	substMap.put("msg", msgText );
	substMap.put("ip", String.valueOf( findUpstreamIp( devDescidInt ) ));
	processEmail(devDescidInt,substMap, EMAIL_TYPE.OTHER);
    }

    private enum EMAIL_TYPE { DISCONNECT, RECONNECT, OTHER };
    /**
     * java.util.Timer runs all tasks on one background thread, so emails go out in order and off
     * the caller's thread.
     */
    Timer mailTimer = new Timer();
    
    /**
     * Recipients are added only when the sendAlarms email property is "1". The device's own
     * comma-separated list is used when sendalarms is set, and the default list when
     * sendtodefaultuser is set. Addresses are trimmed but not deduplicated. With no recipient,
     * nothing is scheduled.
     */
    public void processEmail(Integer devDescidInt, Map<String,String> substMap, EMAIL_TYPE type)
    {
	Map<String, String> thisMap = new HashMap<String, String>( substMap );
	try 
	{
	    Properties props = properties.getEmailProperties();

	    // compute destination list
	    List<String> emailTo = new ArrayList<String>();
	    String defaultTo = props.getProperty( "emailAddress" );
	    String sendAlarmsTxt = props.getProperty( "sendAlarms" );
	    
	    DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	    if (sendAlarmsTxt.equals( "1" )) {
				
		// split into tokens to deal with whitespace and multiple destination addresses
		if (row.sendalarms > 0) {
		    String[] deviceUsers = row.alarmemailaddress.split( "," );
		    for (String s : deviceUsers)
			emailTo.add( s.trim() );
		}

		if (row.sendtodefaultuser > 0) {
		    String[] defaultUsers = defaultTo.split( "," );
		    for (String s : defaultUsers)
			emailTo.add( s.trim() );
		}
	    }
	    
	    if (! emailTo.isEmpty()) {
		
		// find host name or address for URL display
		Map<Integer, String> stringsMap = new HashMap<Integer, String>( strings.asMap() );
		String ipTxt = getLocalIP();
		if (ipTxt.isEmpty())
		    ipTxt = "127.0.0.1";

		// The link host is the email.hostname property, else the address from getLocalIP, else
		// 127.0.0.1. The port comes from tomcat.port, defaulting to 8765.
		String hostName = System.getProperty( "email.hostname" );
		if (hostName == null)
		    hostName = ipTxt;

		String portTxt = System.getProperty( "tomcat.port", "8765" );

		String url = "http://" + hostName + ":" + portTxt + "/iv3/#/network/topology/topology-graph?selected=" + devDescidInt;

		thisMap.put( "url", url );

		// report template
		String reportTxt = thisMap.get("msg"); // proces as template
		// email.subject.line only serves the OTHER type; disconnect and reconnect use their own
		// properties.
		String subject = System.getProperty( "email.subject.line" );
		switch (type) {
		case DISCONNECT:
		    subject = System.getProperty( "email.disconnect.subject.line" );
		    if (subject == null)
			subject = "Intravue disconnect alarm ip=$ip";
		    break;
		case RECONNECT:
		    subject = System.getProperty( "email.reconnect.subject.line" );
		    if (subject == null)
			subject = "Intravue reconnect notice ip=$ip";
		    break;
		default:
		    if (subject == null)
			subject = "Intravue alarm ip=$ip";
		    break;
		}

		subject = processTemplate(subject,thisMap); // subject is template for ip address
		reportTxt = processTemplate(reportTxt,thisMap);

		EmailTask task = new EmailTask( emailTo, props, stringsMap, reportTxt, subject );
		mailTimer.schedule( task, 0 );
	    }
	} catch (Exception e) {
	    Log.logTrace( e );
	}
    }
    
    String processTemplate(String base, Map<String,String> substMap)
    {
	String s=base;
	for (String a : substMap.keySet())
	{
	    String b = substMap.get(a);
	    s=s.replace("$"+a,b);
	}
	return s;
    }
    
    public void processEmailEvent(int descid, String msg)
    {
	Integer devDescidInt = new Integer(descid);
	processEmail(devDescidInt,msg);
    }

    /**
     * Receives an interface descid; the parent device's settings pick the recipients.
     */
    void processReconnectEmail( int ifDescid, IpG ip )
    {
	Integer devDescidInt = findParent( ifDescid );

	DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	Map<String,String> substMap = new HashMap<String,String>();
	substMap.put("ip", ip.ip.toString());
	substMap.put("name", row.name);

	String msg = System.getProperty( "email.reconnect.msg" );
	if (msg == null)
	    msg = "Intravue reports device $ip($name) has reconnected. Please see $url";

	substMap.put("msg", msg);
	processEmail(devDescidInt, substMap, EMAIL_TYPE.RECONNECT);
    }
    
    void processDisconnectEmail( int ifDescid, IpG ip )
    {
	Integer devDescidInt = findParent( ifDescid );
	
	DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	Map<String,String> substMap = new HashMap<String,String>();
	substMap.put("ip", ip.ip.toString());
	substMap.put("name", row.name);

	String msg = System.getProperty("email.disconnect.msg");
	if (msg == null)
	    msg = "Intravue reports device $ip($name) has disconnected. Please see $url";
	substMap.put("msg", msg);
	processEmail(devDescidInt,substMap, EMAIL_TYPE.DISCONNECT);
    }
    
    public List<IpG> getCurrentDisconnectedIps()
    {
	List<IpG> r = new ArrayList<IpG>();
	
	for (IfdescRow row : ifdesc.descidIdx.values())
	{
	    // if a master interface, its IP should be in one set or the other
	    if ( row.ifwaspinged == 0 )
		continue;
	    
	    int netGroup = findNetGroup(row.descid);
	    Ip ip = Ip.createIp(row.ipaddress);
	    IpG ipg = IpG.createIpG(ip, netGroup);

	    if (row.pingtime == 0xFFFFFFFFL) {
		r.add( ipg );
	    }
	}
	return r;
    }

    /**
     * Moves the device's "SNMP" scanport flags from 0 or 1 to 3 when the IP is in the up set, and
     * from 3 to 1 when it is in the down set. No other combination changes anything. isportopen
     * always mirrors flags.
     */
    public void updateSnmpStatus( List<IpG> upList, List<IpG> downList )
    {
	Set<IpG> upSet = new HashSet<IpG>( upList );
	Set<IpG> downSet = new HashSet<IpG>( downList );
	
	for (IfdescRow row : ifdesc.descidIdx.values())
	{
	    if ( row.ifwaspinged == 0 )
		continue;

	    ScanportRow scanportRow = null;
	    try
	    {
		Integer parDescid = findParent( new Integer( row.descid ));
		Hashtable<String,ScanportRow> devProps = scanport.descidIdx.get(parDescid);
		scanportRow = devProps.get("SNMP");
	    } catch (Exception e) {
		Log.logTrace( e );
	    }
	    // an interface whose device has no SNMP scanport row is skipped
	    if (scanportRow == null)
		continue;
	    Ip ip = Ip.createIp( row.ipaddress );
	    int netGroup = findNetGroup( row.descid );
	    IpG ipg = IpG.createIpG( ip, netGroup );

	      switch ( scanportRow.flags ) {
	
	      case 0: // SNMP not yet seen
		  
		  if (upSet.contains( ipg )) {
		      
		      Log.log( '2', "recording SNMP up on " + ipg.toIpGString() );
		      addEventLogEntry( new Integer( row.descid ), 2, "SNMP supported on " + ip );
		      
		      // set both flags
		      scanportRow.flags = 3;
		      scanportRow.isportopen = 3;
		      scanport.updateCount++;
		      scanport.replaceSet.add( scanportRow.descid );
		  }
		  break; // do nothing if downSet.contains( ipg )
		  
	      case 1: // SNMP lost
		  if (upSet.contains( ipg )) {

		      Log.log( "regained SNMP on " + ipg.toIpGString() );
		      addEventLogEntry( new Integer( row.descid ), 2, "SNMP returned on " + ip );
		      
		      scanportRow.flags = 3;
		      scanportRow.isportopen = 3;
		      scanport.updateCount++;
		      scanport.replaceSet.add( scanportRow.descid );
		  }
		  break; // do nothing if downSet.contains( ipg )
		  
	      case 3: // SNMP up
		  if (downSet.contains( ipg )) {

		      Log.log( "lost SNMP on " + ipg.toIpGString() );
		      addEventLogEntry( new Integer( row.descid ), 2, "SNMP lost on " + ip );
		      
		      // reset both flags
		      scanportRow.flags = 1;
		      scanportRow.isportopen = 1;
		      scanport.updateCount++;
		      scanport.replaceSet.add( scanportRow.descid );
		  }
		  break; // do nothing if upSet.contains( ipg )
		  
	      }
	}
    }

    /**
     * Skipped when bit 0x08 of SNMP.suppress is set. An event is logged only when both names are
     * real (not "no name") and differ beyond case. A difference in case alone still updates the
     * name, without an event.
     */
    public void updateSNMPName( IpG ip, String name )
    {
	List<Integer> descidList = getDescidsForIp(ip);
	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    int code = 0;
	
	    String codeTxt = row.properties.props.get( "SNMP.suppress" );
	    if (codeTxt != null) {
		if ( codeTxt.matches( "\\d+" )) {
		    code = Integer.parseInt( codeTxt );
		}
	    }
	    if (0 != (code & 0x08)) // N flag set
		continue;
	
	    if (row.name.equals( name ))
		continue;
	
	    if ((row.name != null) &&
		    (! row.name.equals( "no name" )) &&
		    (name != null) &&
		    (! name.equals( "no name" )) &&
		    (! row.name.equalsIgnoreCase( name ))) {
	        addEventLogEntry( descid, 2, "change name of " + ip + " from " + row.name + " to " + name );
	    }
	    
	    row.name = name;
	    devicedesc.updateCount++;
	    devicedesc.replaceSet.add( row.descid );
	}
    }
	
    public void updateSNMPLocation( IpG ip, String location )
    {
	List<Integer> descidList = getDescidsForIp( ip );
	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    int code = 0;

	    String codeTxt = row.properties.props.get( "SNMP.suppress" );
	    if (codeTxt != null) {
		if ( codeTxt.matches( "\\d+" )) {
		    code = Integer.parseInt( codeTxt );
		}
	    }
	    // Bit 0x04 keeps the stored location.
	    if (0 != (code & 0x04)) // L flag set
		continue;

	    if (row.location.equals( location ))
		continue;
	
	    row.location = location;
	    devicedesc.updateCount++;
	    devicedesc.replaceSet.add( row.descid );
	}
    }
	
    public void updateSysDesc( IpG ip, String sysDesc )
    {
	List<Integer> descidList = getDescidsForIp( ip );
	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    if (row.description.equals( sysDesc ))
		continue;
	
	    row.description = sysDesc;
	    devicedesc.updateCount++;
	    devicedesc.replaceSet.add( row.descid );
	}
    }

    /**
     * Fills only a missing or empty community; a different non-empty value is kept and a warning
     * logged. Returns true when at least one property was written.
     */
    public boolean updateSNMPCommunity( IpG ip, String community )
    {
	List<Integer> descidList = getDescidsForIp( ip );
	boolean dbupdated = false;
	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    String curComm = row.properties.props.get("SNMP.readCommunity");
	    
	    if ((curComm != null) && curComm.equals( community ))
		continue;

	    if ( curComm == null ) {

		// common case - add and update hash in one shot
		addDescPropertiesRecs( descid, "SNMP", "readCommunity", community );
		dbupdated = true;
		
	    } else if (curComm.length() > 0) {

		Log.log( '3', "warning - readCommunity for " + ip + " does not match database" );
		
	    } else {
		
		// empty community, replace it
		addDescPropertiesRecs( descid, "SNMP", "readCommunity", community );
		dbupdated = true;
	    }
	}
	return dbupdated;
    }

    public void updateScanExtTwoVLANFlag(IpG ip, String value)
    {
	if ((value == null))
	    return;
	
	List<Integer> descidList = getDescidsForIp( ip );

	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    String curVal = row.properties.props.get("scanext.twovlan");
	    
	    if ((curVal != null) && curVal.equals( value ))
		continue;

	    if ( curVal == null ) {

		// common case - add and update hash in one shot
		addDescPropertiesRecs( descid, "scanext", "twovlan", value );
		
	    } else {
		
		Log.log( '3', "warning - scanext.twovlan for " + ip + " exists and is not a '1'" );
	    }
	}
    }

    public List<IpG> getCurrentLostSnmpIps()
    {
	List<IpG> r = new ArrayList<IpG>();
	for (IfdescRow row : ifdesc.descidIdx.values())
	{
	    if ( row.ifwaspinged == 0 )
		continue;

	    ScanportRow scanportRow = null;
	    try
	    {
		Integer parDescid = findParent( new Integer( row.descid ));
		Hashtable<String,ScanportRow> devProps = scanport.descidIdx.get(parDescid);
		scanportRow = devProps.get("SNMP");
	    } catch (Exception e) {
		Log.logTrace( e );
	    }
	    // an interface whose device has no SNMP scanport row is skipped
	    if (scanportRow == null)
		continue;
	    Ip ip = Ip.createIp( row.ipaddress );
	    int netGroup = findNetGroup( row.descid );

	    if (scanportRow.flags == 1) {
		IpG ipg = IpG.createIpG( ip, netGroup );
		r.add( ipg );
	    }
	}
	return r;
    }

    public List<IpG> getCurrentFoundSnmpIps()
    {
	List<IpG> r = new ArrayList<IpG>();
	for (IfdescRow row : ifdesc.descidIdx.values())
	{
	    if ( row.ifwaspinged == 0 )
		continue;

	    ScanportRow scanportRow = null;
	    try
	    {
		Integer parDescid = findParent( new Integer( row.descid ));
		Hashtable<String,ScanportRow> devProps = scanport.descidIdx.get(parDescid);
		scanportRow = devProps.get("SNMP");
	    } catch (Exception e) {
		Log.logTrace( e );
	    }
	    // an interface whose device has no SNMP scanport row is skipped
	    if (scanportRow == null)
		continue;
	    Ip ip = Ip.createIp( row.ipaddress );
	    int netGroup = findNetGroup( row.descid );

	    if (scanportRow.flags == 3) {
		IpG ipg = IpG.createIpG( ip, netGroup );
		r.add( ipg );
	    }
	}
	return r;
    }


    public void addUnresolved( Set<Ip> knownTargets, Integer networkId )
    {
	Integer unresolvedDescid = findUnresolved( networkId );
	if (unresolvedDescid == null) {

	    Log.log( "error - no unresolved node" );
	    return;
	}

	for (Ip ip : knownTargets)
	{
	    // See if this IP already exists in tree
	    Integer descidInt = ifdesc.findIpRec( ip, networkId );
	    if ( descidInt != null)
		continue; // yes - done for this IP

	    Log.log( '2', "need to add to unresolved: " + ip );
	    addDeviceToParentIf( ip, unresolvedDescid, networkId );
	}
	
    }

    /**
     * Creates a pinged device with its links, views, ping job and scanport rows. SNMP.suppress
     * comes from predispose by IP; without a match it is 2 when MAC overrides exist, else 0.
     */
    public void addDeviceToParentIf( Ip ip, Integer parentIfInt, Integer networkidInt )
    {
	Integer devDescidInt = null;

	devDescidInt = addDevRec( networkidInt );

	Integer ifDescidInt = addIfRec( networkidInt, ip.toString() );
	setIfWasPinged( ifDescidInt, true );
	
	setLink( devDescidInt, ifDescidInt );
	
	setLink( parentIfInt, devDescidInt );
	
	addDeviceviewRecs( devDescidInt );
	addPingJobThreshold( ifDescidInt );
	addScanportRecs( devDescidInt );

	Log.log( '2', "event: Device " + ip + " joined network" );
	addEventLogEntry( devDescidInt, 2, "Device " + ip + " joined network" );

	// find matching predispose entry and update SNMP.suppress as necessary
	int netgroup = findNetGroup( devDescidInt );
	IpG ipg = IpG.createIpG( ip, netgroup );
	Integer suppress = Predispose.getSNMPSuppress( ipg );

	if (suppress != null) {
	    addEventLogEntry( devDescidInt, 2,
		    "Device " + ip + " SNMP.suppress changed via predispose.txt" );
	    setNeedScannerReset();

	}

	if (suppress == null) {

	    // set property to be dependent on MAC overrides
	    suppress = 0;
	    if (Predispose.hasMacOverrides())
		suppress = 2;
	}
	addDescPropertiesRecs( devDescidInt, "SNMP", "suppress", suppress.toString() );
    }

    /**
     * Returns the interface, not the device, whose IP text is "Unresolved". It is found on a leaf
     * device hanging off an interface of a top parent of this network, and each leaf's first child
     * is taken as its interface.
     */
    Integer findUnresolved( Integer networkId )
    {
	List<Integer> topParents = findChildren( new Integer(1) );
	for ( Integer topParentDev : topParents)
	{
	    Integer topParentNetwork = descriptor.getNetworkIntFromDescid( topParentDev );
	    if (topParentNetwork.equals( networkId )) // network match ?
	    {
		List<Integer> topParentIfList = findChildren( topParentDev );
		for ( Integer topParentIf : topParentIfList )
		{
		    List<Integer> ifChildList = findChildren( topParentIf );
		    for ( Integer unresD : ifChildList )
		    {
			DevicedescRow row = devicedesc.descidIdx.get( unresD );
			if ( row == null )
			    continue;
			if ( row.level < 0 )
			{
			    Integer unresIf = findChildren( unresD ).get(0);
			    String unresIpTxt = ifdesc.getIpTxt( unresIf );
			    if (unresIpTxt == null) {
				Log.log( "error - unresolved node " + unresIf + " has no IP" );
				continue;
			    }
			    if (unresIpTxt.equals("Unresolved")) {
				return unresIf;
			    }
			}
		    }
		}
	    }
	}
	return null;
    }

    // not a great fit - this is a housekeeping iv routine truly
    public void adjustDevForUnresolved(Integer devDescid) {
	DescriptorRow descRow = descriptor.descidIdx.get( devDescid );
	descRow.scanstatus = 128;
	DevicedescRow row = devicedesc.descidIdx.get( devDescid );
	row.level = -1; // endpoint
	row.name = "Unresolved Devices";
	row.location = "Unresolved Devices";
	row.description = "";
    }

    // not a great fit - this is a housekeeping iv routine truly
    public void adjustIfForUnresolved(Integer ifDescid) {
	DescriptorRow descRow = descriptor.descidIdx.get( ifDescid );
	descRow.scanstatus = 128;
	descRow.type = 0;
	IfdescRow row = ifdesc.descidIdx.get( ifDescid );
	row.ifwaspinged = 0;
	row.iftogw = 0;
    }

    /**
     * When several communities exist, the set's first element is returned; "" when there are none.
     */
    public String getCommunityForIp( IpG ip )
    {
	Log.log( '3', "getCommunityForIp: returning default value" );
	
	Set<Integer> descidSet = new HashSet<Integer>();
	descidSet.addAll(getDescidsForIp(ip));

	Set<String> commSet = devicedesc.getCommunitiesForDescidSet( descidSet );
	
	if (commSet.size() > 1)
	{
	    Log.log( '3', "warning - multiple community names for IP " + ip );
	}
	if (commSet.size() > 0)
	    return commSet.iterator().next();
	return "";
    }
    
    public int getSnmpSuppressCodeForIp( IpG ip )
    {
	Set<Integer> descidSet = new HashSet<Integer>();
	descidSet.addAll(getDescidsForIp(ip));

	Set<Integer> commSet = devicedesc.getSnmpSuppressForDescidSet( descidSet );
	if (commSet.isEmpty())
	    return 0;
	return new ArrayList<Integer>(commSet).get(0);
    }
    
    /**
     * Returns one device descid per network in the IP's netgroup that knows the IP. Networks
     * without a netgroup are skipped.
     */
    List<Integer> getDescidsForIp(IpG ip)
    {
	List<Integer> r = new ArrayList<Integer>();

	Hashtable<Integer,Hashtable<Ip,IfdescRow>> networkidIdx = ifdesc.networkidIdx;
	Enumeration<Integer> en = networkidIdx.keys();
	while ( en.hasMoreElements() )
	{
	    // network number => netgroup
	    Integer netNo = en.nextElement();
	    Integer netGroup = network.net2netGroup( netNo );
	    if (netGroup == null)
		continue; // skip this entry
		
	    if (netGroup != ip.netGrp)
		continue;
		
	    Integer descid = ifdesc.findIpRec( ip.ip, netNo ); // searching by ip
		    
	    if (descid == null)
		continue;

	    descid = desclink.findParent( descid ); // find parent device descid

	    if (descid == null)
		continue;

	    r.add(descid);
	}
	return r;
    }

    public boolean getNeedScannerReset()
    {
	return needScannerReset;
    }

    public void setNeedScannerReset()
    {
	needScannerReset = true;
    }

    public void setSnmpScanComplete()
    {
	snmpScanComplete = true;
    }

    public Set<Integer> findDeviceAndChildren( Integer devDescid )
    {
	Set<Integer> knownDescidSet = new HashSet<Integer>();
	return findDeviceAndChildren( devDescid, knownDescidSet );
    }
    
    /**
     * Collects the device plus every device two links down, recursively. The shared knownDescidSet
     * makes a device reached twice be logged and skipped.
     */
    Set<Integer> findDeviceAndChildren( Integer devDescid, Set<Integer> knownDescidSet )
    {
	Set<Integer> res = new HashSet<Integer>();
	
	res.add( devDescid );
	
	for (Integer compInt : findChildren( devDescid ))
        {
	    for (Integer childInt : findChildren( compInt ))
	    {
		if (knownDescidSet.contains( childInt )) {
		    Log.log( "error - apparent circularity at descid " + devDescid + " and " + childInt );
		    continue;
		}
		knownDescidSet.add( childInt );

		// include device
		res.addAll( findDeviceAndChildren( childInt, knownDescidSet ));
	    }
	    
	}
	
	return res;
    }

    public void removeDevicesWithoutNetwork()
    {

	// find the active networks
	Set<Integer> activeNets = network.networkidIdx.keySet();
	
	// find top parents whose network is no longer active
	List<DesclinkRow> topParentLinkList = desclink.parentIdx.get( 1 );
	// Only a positive network id missing from the network table counts; 0 or below is never
	// removed.
	Set<Integer> deleteTopParents = new HashSet<Integer>();	
	for (DesclinkRow row : topParentLinkList ) {
	    Integer nw = descriptor.getNetworkIntFromDescid( row.child );
	    if (( 0 < nw) && ( ! activeNets.contains( nw ))) {
		deleteTopParents.add( row.child );
	    }
	}
	
	Set<Integer> deleteNodes = new HashSet<Integer>();
	Set<Integer> allDevices = devicedesc.descidIdx.keySet();
	for (Integer descid : allDevices) {
	    Integer nw = descriptor.getNetworkIntFromDescid( descid );
	    if (( 0 < nw ) && ( ! activeNets.contains( nw ))) {
		deleteNodes.add( descid );
	    }
	}

	// Top parents are deleted once, last, after the other devices.
	deleteNodes.removeAll( deleteTopParents );
	for (Integer descid : deleteNodes ) {
	    addEventLogEntry( descid, 1, "deleted node because network removed" );
	    processDeleteNode( descid, true );
	}
	for (Integer descid : deleteTopParents ) {
	    addEventLogEntry( descid, 1, "deleted top parent node because network removed" );
	    processDeleteNode( descid, true );
	}
    }

    /*
     * Deletes the device whose descid is provided.
     * Descendent devices are moved to the parent of the deleted device.
     */
    public void processDeleteNode (int descid, boolean doReport)
    {
	Log.log('2',"processDeleteNode(" + descid+")");
	Integer dInt = new Integer( descid );
	// Non-devices are ignored. A deletable top parent takes its whole structure with it, and a
	// vetoed node stays.
	if ( ! devicedesc.descidIdx.containsKey( dInt ))
	    return;

	// if node is a deletable top parent, remove the whole structure
	if (isADeletableTopParent(dInt))
	{
	    deleteTopParent( dInt );
	    return;
	}
	
	if (vetoDeleteNode(dInt)) {

	    Log.log( "warning - veto attempted delete of node " + dInt );
	    return;
	}

	doDeleteProper( dInt, doReport );
    }

    /**
     * Order matters. The deviceid and the parent chain are read before any link is cleared, and
     * threshold ids are read before thresholds go. Thresholds are deleted before jobs. Descendant
     * devices are relinked to this device's parent interface before its own links and records are
     * removed.
     */
    void doDeleteProper( Integer dInt, boolean doReport )
    {
	Integer deviceId = devicedesc.findDeviceid( dInt );

	// get parent port descid or null if parent is G
	Integer topoParent = findParent( dInt );
	Integer topoParentDev = findParent( topoParent );
	String topoParentDescription = describeNode( topoParent );
	
	// find uplink device for provided node and get its ip address
	Integer parentNode = desclink.findParent( dInt );
	Ip ip = findUpstreamIp( dInt );
	
	// log the event to the database
	if (doReport) {
	    // A null topoParentDev is reported as the deletion of a top parent.
	    if (topoParentDev == null) {

		addEventLogEntry( dInt, 2, "deleted top parent" );
		
	    } else if (ip != null) {

		addEventLogEntry( dInt, 2, "deleted node "+ip );
		
	    } else if (topoParent.equals( parentNode )) {

		String childDescription="";
		Integer ifDescid = findUpstreamIpDescid( dInt );
		if (ifDescid != null)
		{
		    IfdescRow row = ifdesc.descidIdx.get( ifDescid );
		    childDescription = row.ipaddress;
		    if (childDescription.contains( "-" ))
			childDescription = "was " + childDescription.replaceAll( "-", "." );
		    childDescription = childDescription + " ";
		}
		addEventLogEntry( topoParentDev, 2, "deleted child node " + childDescription + "at " + topoParentDescription );

	    } else {

		addEventLogEntry( topoParentDev, 2, "deleted child node under " + topoParentDescription );
	    }
	}

	// find parent of immediate children
	List<Integer> childPart = desclink.findChildNodes( dInt );
	List<Integer> childNodes = new ArrayList<Integer>();
	for (Integer ch : childPart)
	{
	    // These grandchildren are the devices hanging on this device's interfaces and ports.
	    childNodes.addAll( desclink.findChildNodes(ch) );
	}

	// get the threshids before wiping out the tree structure
	List<Integer> threshidList = threshold.findThreshidByDescid( childPart );

	// to remove threshholds and jobs
	deviceview.deleteByDeviceid( deviceId );
	threshold.deleteByDescid( childPart ); // must go before jobs
	job.deleteByDescid( childPart );
	properties.removeByReftypeRefid("Desc", dInt);

	// remove any entries from scanport table
	scanport.removeByDescid(dInt);

	// move children to parent of upstream interface
	for ( Integer child : childNodes )
	{
	    // parentNode is the interface the deleted device hangs on.
	    desclink.setLink( parentNode, child );
	}
	
	// clear upstream links
	for (Integer child : childPart)
	    desclink.clearLink(dInt, child);
	
	// remove both uplink and downlink interfaces and ports
	for (Integer child : childPart) {
	    ifdesc.deleteRec(child);
	    portdesc.deleteRec(child);
	}
	
	// finally clear uplink link itself
	desclink.clearLink( parentNode, dInt );
	
	// remove mapping from devices table
	devicedesc.deleteRec( dInt );
    }

    /**
     * Refuses unknown devices, level 0 devices, devices without a parent, and the Unresolved leaf,
     * whose single child has the IP text "Unresolved".
     */
    boolean vetoDeleteNode(Integer descidInt)
    {
	// if a top level device, reject operation
	Integer level = devicedesc.getLevel( descidInt );
	if (level == null)
	    return true;
	
	if (level == 0)
	    return true;
	
	Integer parentInt = desclink.findParent(descidInt);
	if (parentInt == null)
	    return true;

	// if a user endpoint, check if it is the Unresolved entry
	if (level < 0) {
	    // no child devices ?
	    List<Integer> children = findChildren(descidInt);
	    if (children.size() == 1) {
		Integer childInt = children.get(0);

	    	// child is interface and interface has no children ?
		String ipTxt = ifdesc.getIpTxt(childInt);
		if (ipTxt == null) {
		    Log.log("error - no ip for descid " + childInt);
		    return true;
		}
		
		// child is the Unresolved entry ? if so, can't be deleted
		if (ipTxt.equals("Unresolved")) {
		    return true;
		}
	    }
	}
	
	return false;
    }
    
    /**
     * Adds a manual endpoint, "N/A_" plus its descid, under the device's upstream interface.
     * Refused below Unresolved.
     */
    public void processAddNode( int descid )
    {
	Log.log( '2', "processAddNode(" + descid+")" );
	Integer DInt = new Integer( descid );
	Integer deviceId = devicedesc.findDeviceid( DInt );
	if (deviceId == null) {
	    Log.log( "error - not a D node" );
	    return;
	}

	// find G interface which upstream device hangs off
	Integer parentInt = findUpstreamIpDescid( DInt );
	if (parentInt == null) {
	    Log.log( "error - no uplink If for descid " + DInt );
	    return;
	}
	
	Integer networkInt = descriptor.getNetworkIntFromDescid( DInt );
	if (networkInt == null) {
	    Log.log( "error - no network no for descid " + DInt );
	    return;
	}
	
	// if below Unresolved devices, not permitted to add
	if (isUnderUnresolved( DInt )) {

	    Log.log( "not permitted to add child to device under Unresolved at node " + DInt );
	    return;
	}

	// add child as endpoint
	Integer devDescid = addDevRec( networkInt );
	adjustDevForManualInsert( devDescid );
	
	Integer ifDescid = addIfRec( networkInt, "N/A_" + devDescid );
	adjustIfForManualInsert( ifDescid );
	
	// add links
	setLink( devDescid, ifDescid );
	setLink( parentInt, devDescid );
	
	// add deviceview and scanport rec
	addDeviceviewRecs( devDescid, "N/A" );
	addScanportRecs( devDescid );
	
	// report event
	Integer topoParent = findParent( devDescid );
	Integer topoParentDev = findParent( topoParent );
	String topoParentDescription = describeNode( topoParent );
	
	if (topoParent.equals( parentInt )) {
	    addEventLogEntry( topoParentDev, 2, "added child node at " + topoParentDescription );
	} else {
	    addEventLogEntry( topoParentDev, 2, "added child node under " + topoParentDescription );
	}
    }
    
    /**
     * Any irregularity, whether a cycle, a missing parent or an exception, answers true, so
     * callers refuse the operation.
     */
    boolean isUnderUnresolved( int descid )
    {
	try {
	    
	    Set<Integer> alreadySeen = new HashSet<Integer>();
	    
	    Integer node = descid;
	    while (true)
	    {
		if (alreadySeen.contains( node )) {
		    Log.log( "circularity detected at node " + node );
		    return true; // assuming true means don't continue
		}
		alreadySeen.add( node );

		// G=1
		if (node == 1)
		    return false;

		// at top level of Unresolved
		if (isUnresolvedNode(node)) {
		    return true;
		}

		// find parent, no parent would indicate an inconsistent structure
		// so treat device as being under Unresolved
		Integer pNode = findParent(node);
		if (pNode == null) {
		    Log.log( "error - node has no parent at node " + node );
		    return true;
		}

		// advance up one to parent
		node = pNode;
	    }
	    
	} catch (Exception e) {
	    
	    e.printStackTrace();
	}
	return true; // don't allow under any irregular circumstances
    }
    
    boolean isUnresolvedNode(int node)
    {
	// device level ?
	if (null != devicedesc.findDeviceid( node )) {
	    
	    // name on stem equals "Unresolved" ?
	    Integer ipNode = findUpstreamIpDescid( node );
	    String s = ifdesc.getIpTxt( ipNode );
	    if ("Unresolved".equals( s )) {
		return true;
	    }
	}
	return false;
    }

    public void processModName( int descid, String name )
    {
	devicedesc.adjustNames( descid, name, null );
    }

    public void processModLoc( int descid, String loc )
    {
	devicedesc.adjustNames( descid, null, loc );
    }

    /**
     * Before relinking, checks that both nodes are devices and the parent has an upstream
     * interface. It also checks that no cycle results and both share a network. The child must not
     * be Unresolved and the parent must not be under it.
     */
    public void processMoveNode( int parent, int child, boolean doLog )
    {
	if (doLog)
	    Log.log( "processMoveNode("+parent+","+child+")" );

	Integer parentInt = new Integer( parent );
	
	// check that destination node is a device in table
	Integer parDeviceId = devicedesc.findDeviceid( parentInt );
	if (parDeviceId == null) {
	    Log.log( "attempt to move to a non-D parent " + parent );
	    return;
	}

	// find the uplink interface of the parent device
	Integer connInt = findUpstreamIpDescid( parentInt );
	if (connInt == null) {
	    Log.log( "error - no uplink If for descid " + parentInt );
	    return;
	}
	
	// check to assure that source node is a device
	Integer childInt = new Integer( child );
	Integer childDeviceId = devicedesc.findDeviceid( childInt ); // locate device, return deviceid if it is one
	if (childDeviceId == null) {
	    Log.log( "attempt to move non-D child " + child );
	    return;
	}

	// do check on cyclical structure ?
	if (wouldCreateCircularStructure( parentInt, childInt )) {
	    Log.log( "rejecting move of " + childInt + " to " + parentInt + " because would cause circular structure" );
	    return;
	}
	
	// check for networkid mismatch
	if (! getNetworkIntFromDescid( parentInt ).equals( getNetworkIntFromDescid( childInt ))) {
	    Log.log( "rejecting move of " + childInt + " to " + parentInt + " because would cross network boundary" );
	    return;
	}
	
	// if move source is the Unresolved node, operation not allowed
	if (isUnresolvedNode( childInt )) {
	    Log.log( "rejecting move of " + childInt + " to " + parentInt + " because child is Unresolved" );
	    return;
	}
	
	if ( isUnderUnresolved( parentInt )) {
	    Log.log( "rejecting move of " + childInt + " to " + parentInt + " because parent under Unresolved" );
	    return;
	}
	
	// execute move
	setLink( connInt, childInt );
    }

    public boolean deviceIsPrimitive( Integer descidInt )
    {
	if (null == devicedesc.findDeviceid( descidInt )) {
	    Log.log("error: not D record at descid "+descidInt);
	    return false;
	}

	// only one child linked below ?
	List<Integer> childList = findChildren( descidInt );
	if (childList.size() == 1) // only one interface and no port ?
	    return true;
	return false;
    }

    public boolean deviceInUnresolved( Integer descidInt )
    {
	Integer networkInt = getNetworkIntFromDescid( descidInt );
	if (networkInt == null) {
	    Log.log( "error - network not known for descid " + descidInt );
	    return false;
	}

	Integer unresolvedIf = findUnresolved( networkInt );
	if (unresolvedIf == null) {
	    Log.log( "error - unresolved not found for network " +  networkInt );
	    return false;
	}
	
	Integer parentIf = findParent( descidInt );
	if (parentIf == null) {
	    Log.log( "error - parent not found for descid " + descidInt );
	    return false;
	}

	if (parentIf.equals( unresolvedIf ))
	    return true;
	return false;
    }
    
    /**
     * True whenever the topological parent's text parses as an IP. A port gives null from
     * findIpFromDescid, so it answers false.
     */
    public boolean deviceAtSubnetParent( Integer descidInt )
    {
	Integer parentInt = findTopologicalParent( descidInt );
	if (parentInt == null) {
	    Log.log( "error - device at descid " + descidInt + " has no parent" );
	    return false;
	}
	
	Ip ip = findIpFromDescid( parentInt );
	if (ip == null)
	    return false; // is a non-complying pseudo interface

	Log.log( '2', "determined that device at descid " + descidInt + " is at subnet parent when contemplating merge" );
	return true;
    }

    public boolean getIfWasPinged( Integer ifDescid )
    {
	return ifdesc.getIfWasPinged( ifDescid );
    }

    public Integer findDeviceDescidFromDescid( Integer descidInt )
    {
	if (null != devicedesc.findDeviceid( descidInt )) {
	    return descidInt;
	}
	return findParent( descidInt );
    }

    public boolean deviceWasVerified( Integer devDescidInt )
    {
	return devicedesc.deviceWasVerified( devDescidInt );
    }

    public boolean deviceIsAutoconnect( Integer devDescidInt )
    {
	return devicedesc.deviceIsAutoconnect( devDescidInt );
    }

    public void setVerifiedState( Integer devDescidInt, boolean state )
    {
	devicedesc.setVerifiedState( devDescidInt, state );
    }
    
    /**
     * The new device's single interface carries the ghost form of ip, which is how
     * findGhostIfPresentAt finds it again.
     */
    public Integer addGhostNode( Integer oldDescidInt, Ip ip, Integer curParentInt )
    {
	// goes to given network
	Integer networkInt = descriptor.getNetworkIntFromDescid( curParentInt );
	if (networkInt == null) {
	    Log.log( "error - no network no for descid " + curParentInt );
	    return null;
	}
	
	Integer devDescid = addDevRec( networkInt );
	adjustDevForManualInsert( devDescid );
	
	String ghostIp = makeGhostFormatIp( ip ); // ghost format
	Integer ifDescid = addIfRec( networkInt, ghostIp );
	adjustIfForManualInsert( ifDescid );

	setLink( devDescid, ifDescid );
	setLink( curParentInt, devDescid );
	
	devicedesc.copyRec( devDescid, oldDescidInt );
	copyDeviceviewRecs( devDescid, oldDescidInt );
	addScanportRecs( devDescid );
	
	return devDescid;
    }

    static String makeGhostFormatIp( Ip ip )
    {
	return ip.asGhostString();
    }

    /*
     * This method accomplishes the same objective as findChildren()
     * but it is looking specifically in paper switch (P/I).
     */
    public List<Integer> findTopoChildren( Integer parentPortIfDescid )
    {
	// Breadth-first. Every child is returned, and a grandchild is visited next unless it is an
	// interface with a nonzero ifindex. knownParentSet keeps nodes from being visited twice.
	List<Integer> topoChildren = new ArrayList<Integer>();
	
	Set<Integer> knownParentSet = new HashSet<Integer>(); // avoid recursion
	List<Integer> parentList = new ArrayList<Integer>();
	parentList.add( parentPortIfDescid );
	knownParentSet.add( parentPortIfDescid );

	while ( ! parentList.isEmpty() )
	{
	    Integer parent = parentList.remove( 0 );
	    List<Integer> childList = findChildren( parent );
	    
	    for (Integer child : childList)
	    {
		// add each device to possible children
		topoChildren.add( child );
		
		// descend below children without a known ifix
		List<Integer> grandChildList = findChildren( child );
		for (Integer grandChild : grandChildList)
		{
		    IfdescRow row = ifdesc.descidIdx.get( grandChild );
		    if ((row != null) && (row.ifindex != 0)) continue; // disallow already known ifix
		    if (knownParentSet.contains(grandChild)) continue; // avoid recursion
		    parentList.add( grandChild );
		    knownParentSet.add( grandChild );
		}
	    }
	}
	return topoChildren;
    }

    public Integer findGhostIfPresentAt( Integer parentPortDescid, Ip ip )
    {
	String ghostName = ip.asGhostString();
	List<Integer> children = findTopoChildren( parentPortDescid );
	for (Integer childInt : children)
	{
	    List<Integer> ifList = findChildren( childInt );
	    if (ifList.size() != 1) // only one interface
		continue;
	    Integer ifDescid = ifList.get( 0 );
	    
	    String ipTxt = ifdesc.getIpTxt( ifDescid ); // ghost format
	    if (ghostName.equals( ipTxt )) {
		return childInt;
	    }
	}
	return null;
    }

    /**
     * Sends to the default addresses regardless of sendAlarms and device settings.
     */
    public void processSendTestEmail()
    {
	Log.log( "send test email" );
	try 
	{
	    Properties props = properties.getEmailProperties();

	    // compute destination list
	    List<String> emailTo = new ArrayList<String>();
	    String defaultTo = props.getProperty( "emailAddress" );

	    String[] defaultUsers = defaultTo.split( "," );
	    for (String s : defaultUsers)
		emailTo.add( s.trim() );

	    Map<Integer, String> stringsMap = new HashMap<Integer, String>( strings.asMap() );
	    String ipTxt = getLocalIP();
	    if (ipTxt.isEmpty())
		ipTxt = "127.0.0.1";

	    String hostName = System.getProperty( "email.hostname" );
	    if (hostName == null)
		hostName = ipTxt;

	    String portTxt = System.getProperty( "tomcat.port", "8765" );

	    String url = "http://" + hostName + ":" + portTxt + "/";

	    // report template
	    String reportTxt = "Intravue has been instructed by the admin to send a test email. " +
		   "Please see " + url + "\n";
	    String subject =  "Intravue test email";
	    
	    EmailTask task = new EmailTask( emailTo, props, stringsMap, reportTxt, subject );
	    mailTimer.schedule( task, 0 );
	    
	} catch (Exception e) {
	    Log.logTrace( e );
	}
    }
    
    /**
     * A device with several pinged interfaces counts once.
     */
    public int getCurrentPingableDevicesInDatabase()
    {
	Set<Integer> nodeDescidSet = new HashSet<Integer>();
	for (Integer ifDescid : ifdesc.descidIdx.keySet())
	{
	    if (ifdesc.getIfWasPinged( ifDescid ))
	    {
		Integer devDescid = findParent( ifDescid );
		if (devDescid != null) {
		    nodeDescidSet.add( devDescid );
		}
	    }
	}
	return nodeDescidSet.size();
    }

    /**
     * Rows 1 to 4 of strings hold the last reported values, and the event is written only when one
     * of them changed. Example: nodesAllowed 250 and v 3 store "E250 V=3".
     */
    public void reportRegistrationData(String pk, String kc, String reg, int v, int nodesAllowed)
    {
	String version = "E"+nodesAllowed;
	String versionPlusV = version+" V="+v;
	String registrationString = "Registration: " + version + " PK="+pk+" KC="+kc+" V=" + v;
	
	// issue event only when reported change present
	String reportedPk = strings.getStringByRowindex(1);
	String reportedKc = strings.getStringByRowindex(2);
	String reportedVersion = strings.getStringByRowindex(3);
	String reportedReg = strings.getStringByRowindex(4);

	boolean needToReport = (! pk.equals( reportedPk ) || (! kc.equals( reportedKc )) || (! versionPlusV.equals( reportedVersion )) || (! reg.equals( reportedReg )));
				
	if (needToReport)
	{
	    addEventLogEntry( 0, 0, registrationString );
	    
	    strings.updateRow( 1, pk );
	    strings.updateRow( 2, kc );
	    strings.updateRow( 3, versionPlusV );
	    strings.updateRow( 4, reg );
	    
	    // record that the Burst ARP override is in use
	    if ( System.getProperty("unknown.devices.quota.max") != null )
	    {
		addEventLogEntry( 1, 0, "warning - using Burst ARP override unknown.devices.quota.max="+System.getProperty("unknown.devices.quota.max"));
	    }
	}
    }

    /**
     * Refuses a missing row and a copy onto itself. viewname is copied only from view 3 upward.
     */
    public void copyDevice( Integer fromDevDescid, Integer toDevDescid )
    {
	// get data
	DevicedescRow fromDevRow = devicedesc.descidIdx.get( fromDevDescid );
	DevicedescRow toDevRow = devicedesc.descidIdx.get( toDevDescid );
	if ((fromDevRow == null) ||
		(toDevRow == null) ||
		(fromDevDescid.equals( toDevDescid )))
	{
	    Log.log( "error - invalid descid in intravue.copyDevice" );
	    return;
	}

	// alter data elements
	{ // devicedesc
	    toDevRow.alarmemailaddress = fromDevRow.alarmemailaddress;
	    toDevRow.autobootp = fromDevRow.autobootp;
	    toDevRow.autoconnect = fromDevRow.autoconnect;
	    toDevRow.category = fromDevRow.category;
	    toDevRow.iswireless = fromDevRow.iswireless;
	    toDevRow.location = fromDevRow.location;
	    toDevRow.name = fromDevRow.name;
	    toDevRow.sendalarms = fromDevRow.sendalarms;
	    toDevRow.sendtodefaultuser = fromDevRow.sendtodefaultuser;

	    devicedesc.updateCount++;
	    devicedesc.replaceSet.add( toDevRow.descid );
	}
	{ // properties
	    {
		PropertiesRow fromPropRow = properties.getPropertyRow( "Desc", fromDevDescid, "SNMP", "readCommunity" );
		PropertiesRow toPropRow = properties.getPropertyRow( "Desc", toDevDescid, "SNMP", "readCommunity" );
		if (fromPropRow != null) {
		    if (toPropRow == null) {
			properties.addRow( "Desc", toDevDescid, "SNMP", "readCommunity", fromPropRow.value );
			// Re-read so the new row's propid can be queued.
			toPropRow = properties.getPropertyRow( "Desc", toDevDescid, "SNMP", "readCommunity"); // re-search
		    } else {
			toPropRow.value = fromPropRow.value;
		    }
		    
		    properties.updateCount++;
		    properties.replaceSet.add( toPropRow.propid );
		}
	    }
	}
	{ // deviceview
	    int fromDeviceid = fromDevRow.deviceid;
	    int toDeviceid = toDevRow.deviceid;
	    for (int viewId=0; viewId < 9; viewId++)
	    {
		DeviceviewRow fromViewRow = deviceview.deviceidIdx.get( fromDeviceid ).get( viewId );
		DeviceviewRow toViewRow = deviceview.deviceidIdx.get( toDeviceid ).get( viewId );
		if ((fromViewRow != null) &&
			(toViewRow != null)) {

		    toViewRow.iconname = fromViewRow.iconname;
		    toViewRow.thumbnailname = fromViewRow.thumbnailname;
		    if (viewId >= 3)
			toViewRow.viewname = fromViewRow.viewname;
		    toViewRow.weblink1name = fromViewRow.weblink1name;
		    toViewRow.weblink1url = fromViewRow.weblink1url;
		    toViewRow.weblink2name = fromViewRow.weblink2name;
		    toViewRow.weblink2url = fromViewRow.weblink2url;
		}
	    }
	    deviceview.deviceidChangedDataSet.add( toDeviceid );
	    deviceview.updateCount++;
	}
    }
    
    public void mergeDevicesWithSameMac()
    {
	Set<Integer> ipChangeBlacklist = findIPChangeBlacklist();

	// for each network
	for (Map.Entry<Integer,Hashtable<Ip,IfdescRow>> entry : ifdesc.networkidIdx.entrySet())
	{
	    // gather dead and live for each mac
	    HashMap<String, List<IfdescRow>> mac2Row = new HashMap<String, List<IfdescRow>>();
	    Integer networkNum = entry.getKey();
	    int networkGroup = -1;
	    // Negative network numbers keep netgroup -1.
	    if (networkNum >= 0)
		networkGroup = network.net2netGroup( networkNum );
	    Hashtable<Ip,IfdescRow> ip2Row = entry.getValue();
	    
	    // for each interface on the network
	    for (IfdescRow row : ip2Row.values())
	    {
		// only consider device-level interfaces
		if (row.ifwaspinged==0)
		    continue;
		
		// skip rows with no mac address or row is dummy zero mac
		if (row.macaddress.isEmpty() || row.macaddress.equals("00:00:00:00:00:00"))
		    continue;
		
		List<IfdescRow> rowList = mac2Row.get( row. macaddress );
		if (rowList == null) {
		    rowList = new ArrayList<IfdescRow>();
		    mac2Row.put(row.macaddress, rowList);
		}
		rowList.add( row );
	    }
	    
	    // now we have a hash lists of rows sharing same MAC address
	    // only inspect those with two or more rows
	    for (List<IfdescRow> rowList : mac2Row.values())
	    {
		if (rowList.size() < 2)
		    continue;
		List<IfdescRow> liveList = new ArrayList<IfdescRow>();
		List<IfdescRow> deadList = new ArrayList<IfdescRow>();
		boolean ipChangeVetoed = false;
		for (IfdescRow row : rowList) {

		    // skip group if it contains any vetoed devices
		    if (checkDeviceIPChangeVeto(row.descid))
			ipChangeVetoed = true;
		    
		    if ((row.pingtime == 0xFFFFFFFFL) && ! ipChangeBlacklist.contains( row.descid )) // disconnected
			deadList.add( row );
		    else
			liveList.add( row ); // default
		}
		if (ipChangeVetoed)
		    continue;
		// A group with no live row, or with two or more, is left alone.
		if (liveList.size() == 1) { // *** must be 1 ***

		    if (! deadList.isEmpty()) {
			
			// after determining which is dead and which is alive,
			// merge dead into live
			
			// compute the largest parent descid of the dead entries
			int deadDescid=0;
			for (IfdescRow row : deadList) {
			    if (deadDescid < findParent( row.descid ))
				deadDescid = findParent( row.descid );
			}

			// set the parent link to the found live descid
			int liveDescid = findParent( liveList.get( 0 ).descid );
			desclink.setLink( findParent( deadDescid ), liveDescid );
			
			// copy data such as any user assigned name and stuff like that
			copyDevice( deadDescid, liveDescid );
			
			for (IfdescRow row : deadList)
			{
			    String fromIpTxt = row.ipaddress;
			    String toIpTxt = liveList.get( 0 ).ipaddress;
			    String macTxt = liveList.get( 0 ).macaddress;
			    addEventLogEntry( liveDescid, 2, "Device " +
				           fromIpTxt + " (" + new Mac( macTxt ) + ") changed IP to " + toIpTxt );
			}
			
			StringBuilder sb = new StringBuilder();
			for (IfdescRow row : deadList)
			{
			    int fromDevDescid = findParent( row.descid );
			    if (sb.length() > 0)
				sb.append( ',' );
			    sb.append( fromDevDescid );
			}
			if (sb.length() > 0) {
			    String sql = "update event set descid="+liveDescid+" where descid in ("+sb+")";
			    submitSql(sql);
			}
			
			sb = new StringBuilder();
			for (IfdescRow row : deadList)
			{
			    int fromDevDescid = findParent( row.descid );
			    if (sb.length() > 0)
				sb.append( ',' );
			    sb.append( fromDevDescid );
			}
			if (sb.length() > 0) {
			    String sql = "update event_arch set descid="+liveDescid+" where descid in ("+sb+")";
			    submitSql(sql);
			}
			
			// with data out of dead structure, delete it and associate its IP data with new entity
			for (IfdescRow row : deadList)
			{
			    int fromDevDescid = findParent( row.descid );
			    // Deletion comes after the event rows are moved, so their history stays attached
			    // to the live device.
			    processDeleteNode( fromDevDescid, false/*doReport*/ );
			    
			    IpG ipg = IpG.createIpG( row.ipaddress, networkGroup );
			    ipsToForget.add( ipg );
			}
		    }
		}
	    }
	}
    }

    boolean checkDeviceIPChangeVeto( int ifDescid )
    {
	// find parent D
	Integer devInt = findParent( ifDescid );
	if (devInt == null)
	    return false;

	// find D record
	DevicedescRow row = devicedesc.descidIdx.get( devInt );
	if (row == null)
	    return false;

	// get property
	String veto = row.properties.props.get( "IPChange.veto" );
	if ("1".equals( veto)) {
	    return true;
	}
	
	return false;
    }

    Set<Integer> findIPChangeBlacklist()
    {
	String sql1 = "select max(sampleno) from adjthr into @samp;";
	String sql2 = "select distinct t.DescId from adjthr as a join adjthrsample as s on s.threshid=a.threshid and s.sampleno>@samp-5 and s.v2 < 99.9 join threshold as t on a.threshid=t.ThreshId order by t.descid ;";
	Set<Integer> res = new HashSet<Integer>();
	
	PreparedStatement pStmt=null;
	ResultSet rs=null;
	try {
	    Connection con = DatabaseConnection.getOpenConnection();
	    if (con == null) {
		Log.log( "cannot calculate blacklist because database not available" );
		return res;
	    }
		
	    pStmt = con.prepareStatement(sql1);
	    pStmt.execute();
	    pStmt.close();
	    
	    pStmt = con.prepareStatement(sql2);
	    rs = pStmt.executeQuery();
	    while (rs.next())
	    {
		int descid = rs.getInt(1);
		res.add(descid);
	    }
	} catch (Exception e) {
	    Log.log("failed to calculate blacklist");
	    return new HashSet<Integer>();
	}
	finally {
	    try {
		if (rs!=null)
		    rs.close();
		if (pStmt!=null)
		    pStmt.close();
	    } catch (SQLException e) {
	    }
	}
	return res;
    }
    
    /**
     * Uses the same zzmarker guard as addEventLogEntry, and also swallows errors.
     */
    void submitSql(String sql)
    {
	PreparedStatement pStmt=null;
	try {
	    Connection con = DatabaseConnection.getOpenConnection();
	    if (con == null) {
		Log.log( "suppress sql operation because database not available" );
		return;
	    }
		
	    pStmt = con.prepareStatement("select * from zzmarker");
	    
	    ResultSet rs = pStmt.executeQuery();
	    if (! rs.next()) {
		Log.log( "suppress sql operation because database being restored" );
		DatabaseConnection.closeConnection();
		return;
	    }
	    pStmt.close();
	    
	    pStmt = con.prepareStatement(sql);
	    pStmt.executeUpdate();
	    pStmt.close();

	} catch (Exception e) {
	    
	    Log.log( "warning - failed to perform update" );
	}
	finally {
	    try {
		if (pStmt!=null)
		    pStmt.close();
	    } catch (SQLException e) {
	    }
	}
    }

    /**
     * A child of descid 1 is deletable when it has no descendant devices, or exactly one of type
     * 4096 at level -1.
     */
    boolean isADeletableTopParent(Integer dInt)
    {
	Integer parentDescid = findParent(dInt);
	if (parentDescid == null)
	    return false;

	if (parentDescid != 1)
	    return false;

	Set<Integer> descendentSet = new HashSet<Integer>();
	lookForDescendents(dInt, descendentSet);
	if (descendentSet.isEmpty())
	    return true;
	if (descendentSet.size() > 1)
	    return false;

	Integer descid = new ArrayList<Integer>(descendentSet).get(0);
	DescriptorRow descRow = descriptor.descidIdx.get(descid);
	DevicedescRow devRow = devicedesc.descidIdx.get(descid);
	if ((descRow.type == 4096) &&
	    (devRow.level == -1))
	    return true;
	return false;
    }

    /**
     * The set doubles as the visited set.
     */
    void lookForDescendents( Integer dInt, Set<Integer> descendentSet )
    {
	List<Integer> children = findChildren(dInt);
	for (Integer child : children)
	{
	    List<Integer> gChildren = findChildren(child);
	    for (Integer gChild : gChildren)
	    {
		if (descendentSet.contains(gChild))
		    continue;

		descendentSet.add(gChild);
		lookForDescendents(gChild, descendentSet);
	    }
	}
    }

    /**
     * Deletes the devices directly below without reporting, then the top parent with reporting.
     * Deeper devices are relinked by doDeleteProper.
     */
    void deleteTopParent(Integer dInt)
    {
	List<Integer> children = findChildren(dInt);
	for (Integer child : children)
	{
	    List<Integer> gChildren = findChildren(child);
	    for (Integer gChild : gChildren)
	    {
		doDeleteProper(gChild, false);
	    }
	}
	doDeleteProper(dInt, true);
    }

    /**
     * A missing or non-numeric value reads as 0. The device row must exist.
     */
    public int snmpSuppressForDevice( Integer devDescidInt )
    {
	DevicedescRow row = devicedesc.descidIdx.get( devDescidInt );
	String val = row.properties.props.get( "SNMP.suppress" );
	
        if (val != null) {
	    try {
		int code = Integer.parseInt( val );
		if (code == 0)
		    return 0;
		
		return code;
	    } catch ( Exception e ) {
		Log.logTrace( e );
		return 0;
	    }
	}

	return 0;
    }
    
    /**
     * Example: code 3 with mask 0x01 gives true; with mask 0x04 it gives false.
     */
    public boolean snmpSuppressedForDevice( Integer devDescidInt, int mask )
    {
	return (0 != (mask & snmpSuppressForDevice( devDescidInt )));
    }

    /**
     * Skips devices that already have a read community. The properties set here are read by
     * adjustForScanHub and adjustForSnmpSuppress.
     */
    public void preconfigureAsWAP( IpG ip )
    {
	List<Integer> descidList = getDescidsForIp( ip );
	for (Integer descid : descidList)
	{
	    DevicedescRow row = devicedesc.descidIdx.get( descid );
	    if (row == null)
		continue;

	    String curComm = row.properties.props.get( "SNMP.readCommunity" );
	    
	    if (curComm != null)
		continue; // already configured in some way

	    addDescPropertiesRecs( descid, "Scan", "hub", "1" );

	    // put in property table so it can be found at start
	    addDescPropertiesRecs( descid, "SNMP", "suppress", "2" );

	    // and mark as wireless
	    devicedesc.setIsWirelessState( descid, true );
	}
    }

    /**
     * One entry per netgroup; when networks share a netgroup, the last one iterated wins.
     */
    public Map<Integer,Ip> getDaemonMap()
    {
	Map<Integer,Ip> daemonMap = new HashMap<Integer,Ip>();
	
	for (NetworkRow row : network.networkidIdx.values())
	{
	    Ip agentIp = Ip.createIp(row.agent);
	    daemonMap.put(row.netgroup, agentIp);
	}
	return daemonMap;
    }
    
    /**
     * Skips loopback, down and virtual interfaces, and link-local addresses except on
     * point-to-point links. Returns the first address whose lookup yields a host name, else the
     * last address seen, else "".
     */
    public static String getLocalIP()
    {
	String ipOnly = "";
	try
	{
	    Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
	    if (nifs == null)
		return "";

	    while (nifs.hasMoreElements())
	    {
		NetworkInterface nif = nifs.nextElement();

		// We ignore subinterfaces - as the parent interface is still available
		if (nif.isLoopback() || (!nif.isUp()) || nif.isVirtual())
		    continue;

		// prefer an address which resolves to a host name
		Enumeration<InetAddress> adrs = nif.getInetAddresses();
		while (adrs.hasMoreElements())
		{
		    InetAddress adr = adrs.nextElement();
		    if ((adr == null) || adr.isLoopbackAddress() || (!nif.isPointToPoint() && adr.isLinkLocalAddress()))
			continue;

		    String adrIP = adr.getHostAddress();
		    String adrName;
		    if (nif.isPointToPoint())
		        adrName = adrIP;
		    else
		        adrName = adr.getCanonicalHostName();

		    // getCanonicalHostName returns the address text itself when no name is found, so a
		    // difference means a name resolved.
		    if (!adrName.equals( adrIP ))
			return adrIP;

		    // otherwise remember the last address seen
		    ipOnly = adrIP;
		}
	    }
	} catch (SocketException ex) {
	    return "";
	}
	return ipOnly;
    }

}
