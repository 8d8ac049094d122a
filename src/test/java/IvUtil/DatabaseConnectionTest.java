package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testutil.TestDb;

class DatabaseConnectionTest {
    @AfterEach
    void close() {
        DatabaseConnection.closeConnection();
        System.clearProperty("db.name");
    }

    @Test
    void sharedConnectionIsDroppedWhileDatabaseIsRestored() throws Exception {
        TestDb.fresh("dbt_conn");
        DatabaseConnection.closeConnection();
        assertNull(DatabaseConnection.getOpenConnection());
        assertNull(DatabaseConnection.getOpenStatement());

        Connection con = DatabaseConnection.openNewConnection();
        assertSame(con, DatabaseConnection.getOpenConnection());
        Statement stmt = DatabaseConnection.getOpenStatement();
        assertSame(stmt, DatabaseConnection.getOpenStatement());
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        assertSame(con, DatabaseConnection.getOpenConnection());

        // over-long event texts are cut to the column, not lost
        PreparedStatement ps = con.prepareStatement("insert into event set descid=1, occurred=now(), ipaddress='', description=?, type=0");
        ps.setString(1, "x".repeat(300));
        ps.executeUpdate();

        stmt.executeUpdate("delete from zzmarker");
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        assertNull(DatabaseConnection.getOpenConnection());
        assertTrue(con.isClosed());
        DatabaseConnection.closeConnectionIfDatabaseBeingRestored();
        DatabaseConnection.closeConnection();
    }

    @Test
    void unreachableDatabaseGivesNoConnection() {
        System.setProperty("db.name", "dbt_conn_missing");
        assertNull(DatabaseConnection.openNewConnection());
        assertNull(DatabaseConnection.getOpenConnection());
    }
}
