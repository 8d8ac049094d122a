package IvUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import Util.IvserverProperties;

/**
 * The process's one shared database connection. Where the database is comes from the system
 * properties db.host (127.0.0.1), db.port (3306), db.name (elrovex), db.user (elrovex) and
 * db.password (elrovex); elrovex.properties in the working folder overrides them, as in the service.
 */
public class DatabaseConnection {
    static Connection con = null;
    static Statement stmt = null;

    /** The system properties with the entries of elrovex.properties, where there is one, over them. */
    static Properties settings() {
        Properties p = new Properties(System.getProperties());
        try {
            p.putAll(IvserverProperties.asProperties());
        }
        catch (IOException e) {}
        return p;
    }

    static String url(Properties p) {
        // Non-strict sql_mode: over-long text is cut to the column instead of losing the row.
        return "jdbc:mariadb://" + p.getProperty("db.host", "127.0.0.1") + ":"
            + p.getProperty("db.port", "3306") + "/" + p.getProperty("db.name", "elrovex")
            + "?sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION";
    }

    /** The shared connection, or null while there is none. Never connects. */
    public static synchronized Connection getOpenConnection() {
        return con;
    }

    /** One Statement on the shared connection, kept for every caller; null without a connection. */
    public static synchronized Statement getOpenStatement() {
        if (con == null) return null;
        try {
            if (stmt == null || stmt.isClosed()) stmt = con.createStatement();
            return stmt;
        }
        catch (SQLException e) {
            Log.logTrace(e);
            return null;
        }
    }

    /** Replaces the shared connection with a new one; null when the database cannot be reached. */
    public static synchronized Connection openNewConnection() {
        closeConnection();
        try {
            con = openLocalConnection();
        }
        catch (SQLException e) {
            Log.log("cannot connect to database " + url(settings()) + " - " + e.getMessage());
        }
        return con;
    }

    /** A private connection that the caller closes. */
    public static Connection openLocalConnection() throws SQLException {
        Properties p = settings();
        return DriverManager.getConnection(url(p), p.getProperty("db.user", "elrovex"),
            p.getProperty("db.password", "elrovex"));
    }

    /** Closes and forgets the shared connection. */
    public static synchronized void closeConnection() {
        Connection c = con;
        con = null;
        stmt = null;
        if (c == null) return;
        try {
            c.close();
        }
        catch (Exception e) {}
    }

    /** All tables are InnoDB: there is nothing to refill. */
    public static boolean syncMemoryTables() {
        return true;
    }

    /** An empty zzmarker means a restore is under way: the shared connection is dropped. */
    public static void closeConnectionIfDatabaseBeingRestored() {
        Connection c = getOpenConnection();
        if (c == null) return;
        try {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("select * from zzmarker");
            boolean complete = rs.next();
            s.close();
            if (complete) return;
            Log.log("database being restored - connection closed");
        }
        catch (Exception e) {
            Log.log("database check failed - connection closed: " + e.getMessage());
        }
        closeConnection();
    }
}
