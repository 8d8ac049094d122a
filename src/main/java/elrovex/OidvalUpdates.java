package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Log;
import IvUtil.Utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * <H1>OidvalUpdates</H1>
 * operations on oidval table of MySQL server
 */
class OidvalUpdates {
	boolean logSql;

	
	/**
	 * constructor for OidvalUpdates
	 * @param logSql true if the issued SQL statements are to be logged
	 */
	public OidvalUpdates(boolean logSql) {
		this.logSql = logSql;
	}
	
	/**
	 * update the oidval table with the request provided and purge stale entries
	 * @param sqlHost the database host
	 * @param reqPrefix the start of the SQL statement to be issued
	 * @param req the rest of the SQL statement, ending in a trailing comma
	 */
	void doSql(String sqlHost, String reqPrefix, StringBuffer req){
		// With nothing to write, the stale purge is skipped as well and no connection is opened.
		if(req.length()==0)
			return;
		Connection con = null;
		Statement stmt = null;
		String sqlQuery = "";
		try {
			con = DatabaseConnection.getOpenConnection();
			// Without a connection there is no update and no purge, and nothing is logged.
			if(con==null)
				return;
			stmt = con.createStatement();
			try {
				// The update, the purge and the commit all run in one transaction.
				sqlQuery = "start transaction";
				stmt.executeUpdate(sqlQuery);
				if(logSql)
					System.out.println(Utils.now() + sqlQuery);    
				// The cross join returns no row when either marker table is empty, and the update
				// is then suppressed.
				sqlQuery =   "select * from aamarker, zzmarker";
				ResultSet rs = stmt.executeQuery(sqlQuery);
				if(!rs.next()) {
					DatabaseConnection.closeConnection();
					Log.log("suppress oidval update because scanner offline");
					return;
				}
			} catch(java.sql.SQLException le) {
				// A failing marker check, such as a missing table, also suppresses the update.
				try {
					DatabaseConnection.closeConnection();
					Log.log("suppress oidval update because database being restored");
					return;
				} catch(Exception e) {
					Log.logTrace(e);
					if(logSql)
						Log.log("failed query:\n" + sqlQuery);
					return;
				}
			}
			String stmtText = "delete from oidval where ip=\"\"";
			if(req.length() > 0) {
				// This changes the caller's buffer in place, so "(a),(b)," becomes "(a),(b)".
				// Passing the same buffer again cuts one more character.
				req.setLength(req.length() - 1); //     remove last comma
				stmtText = reqPrefix + req.toString();
			}
			try {
				 sqlQuery = stmtText;
				 int rowCount = stmt.executeUpdate(sqlQuery);   
				 if(logSql)
					 Log.log(sqlQuery);
				 // The property text is pasted into the SQL, so it must be a number of seconds.
				 // With the default of 300, a row last updated 301 seconds ago is deleted.
				 String staleTimeoutTxt = System.getProperty("oidval.stale.timeout","300");
				 sqlQuery = "delete from oidval where timestampdiff(second,updated,now())>"+staleTimeoutTxt+";"; // purge entries not updated within the stale timeout (seconds)
				 rowCount = stmt.executeUpdate(sqlQuery);   
				 if(logSql)
			 		 Log.log(sqlQuery);
			} catch(java.sql.SQLException ex) {
				throw ex;
			} finally {
				// The commit runs even when a statement fails, and the exception then reaches the
				// outer handler.
				sqlQuery = "commit";
				stmt.executeUpdate(sqlQuery);
				if(logSql)
					Log.log(sqlQuery);
			}
		} catch(java.sql.SQLException ex) {
			Log.log("Cannot update MySQL table oidval - perhaps database being restored");
			Log.log("failed query:\n" + sqlQuery);
		} finally {
			try {
				if(stmt!=null)
					stmt.close();
			} catch(SQLException e) {
				Log.logTrace(e);
			}
		}
	}
	
}
