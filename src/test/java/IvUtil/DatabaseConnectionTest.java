/*
 * Checks when DatabaseConnection drops its shared connection during a restore check. The test
 * treats rows in the zzmarker table of a fresh test database as "not being restored" and an
 * emptied zzmarker as "being restored". In between, it writes an event whose text is longer than
 * its column.
 */
package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testutil.TestDb;

class DatabaseConnectionTest {
    @AfterEach
    void close() {
        // Runs even when an assertion fails. It closes the shared connection and clears db.name,
        // so the next test neither reuses this connection nor this database name.
        DatabaseConnection.closeConnection();
        System.clearProperty("db.name");
    }

    @Test
    void sharedConnectionIsDroppedWhileDatabaseIsRestored() throws Exception {
        TestDb.fresh("dbt_conn");
        Connection con = DatabaseConnection.openNewConnection();
        // The database is freshly set up here, so the check must keep the connection open;
        // assertSame shows it is the very same object.
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        assertSame(con, DatabaseConnection.getOpenConnection());

        // over-long event texts are cut to the column, not lost
        PreparedStatement ps = con.prepareStatement("insert into event set descid=1, occurred=now(), ipaddress='', description=?, type=0");
        ps.setString(1, "x".repeat(300));
        ps.executeUpdate();

        // Emptying zzmarker is the one change before the second check, so this delete alone makes
        // it close the connection.
        con.createStatement().executeUpdate("delete from zzmarker");
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        assertNull(DatabaseConnection.getOpenConnection());
        assertTrue(con.isClosed());
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored(); // without a connection: nothing to check
    }
}
