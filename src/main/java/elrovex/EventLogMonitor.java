/*
 * Watches the event table for new rows and reports which of four kinds of event appeared since the
 * last check. The constructor also starts the EventTimer daemon thread, which
 * ConfigAnalysis.updateTimers feeds with the flags returned here. lastEventId keeps the highest
 * event id seen between calls.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EventLogMonitor{
	dataserver host;
	
	EventTimer eventTimer;
	int lastEventId=0;

	EventLogMonitor(dataserver host){
		this.host=host;


		eventTimer = new EventTimer(host);
		Thread eventDaemon = new Thread(eventTimer); 
		eventDaemon.setDaemon(true);
		eventDaemon.start();
	}
	boolean[] checkForEvents(String sqlHost){
		// Index i of the result is true when a new description fully matched pattern[i]: joined,
		// disconnected, reconnected or threshold exceeded.
		boolean setBit[] =  new boolean[4];
		Pattern[] pattern= new Pattern[4];
		pattern[0]=Pattern.compile("Device \\d+\\.\\d+\\.\\d+\\.\\d+ joined network.*");
		pattern[1]=Pattern.compile("Device \\d+\\.\\d+\\.\\d+\\.\\d+ disconnected.*");
		pattern[2]=Pattern.compile("Device \\d+\\.\\d+\\.\\d+\\.\\d+ reconnected.*");
		pattern[3]=Pattern.compile(".* Threshold Exceeded.*");
		Connection con = null;
		Statement stmt = null;
		try{
			con=DatabaseConnection.getOpenConnection();
			// With no open connection all flags are false and lastEventId does not move.
			if(con==null)return setBit;
			stmt = con.createStatement();
			String sql = "SELECT MAX(eventid) from event;";
			ResultSet rs=stmt.executeQuery(sql);
			if(rs.next()){
				int maxEvent=rs.getInt(1);
				// The first call only records the current maximum, so old events never raise
				// flags; for example lastEventId 0 and a maximum of 50 give all false and store
				// 50.
				if(lastEventId>0 && maxEvent>lastEventId){
					sql="SELECT eventid,description from event where eventid > "+lastEventId+";";
					rs= stmt.executeQuery(sql);
					while (rs.next()){
						String desc = rs.getString(2);
						for(int i=0;i<4;i++){
							// Once a kind has matched, its pattern is not tried again for later
							// rows.
							if(!setBit[i]){
								Matcher m = pattern[i].matcher(desc);
								boolean b=m.matches();
								if(b)setBit[i]=true;
							}
						}
					}
				}
				lastEventId=maxEvent;
			}
		}
		catch(SQLException ex)	{
			Log.log("Cannot update MySQL table event");
		}
		finally{
			try{
				// Only the statement is closed here; the connection is not closed.
				if(stmt!=null)stmt.close();
			}catch(SQLException ex){Log.logTrace(ex);}
		}
		return setBit;
	}
}
