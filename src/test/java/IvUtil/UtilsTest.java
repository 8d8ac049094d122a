package IvUtil;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import testutil.TestDb;

class UtilsTest {
    @Test
    void sqlQuoteCutsThenEscapes() {
        // cutting after escaping could leave a lone backslash that swallows the closing quote
        assertEquals("ab\\'", Utils.sqlQuote("ab'cd", 3));
        assertEquals("a\\\\b", Utils.sqlQuote("a\\b", 10));
        assertEquals("", Utils.sqlQuote(null, 10));
    }

    @Test
    void datetimeReadsBackFromTheDatabase() throws Exception {
        TestDb.fresh("values_dt");
        long ms = 1700000000000L;
        try (Connection con = DatabaseConnection.openLocalConnection(); Statement st = con.createStatement()) {
            // written as the table exports do (IfdescTable), read back as the imports do
            st.executeUpdate("insert into ifdesc (ifid, descid, alarmstartdt) values (1, 1, '" + Utils.datetime(ms)
                + "'), (2, 2, '" + Utils.datetime(0) + "')");
            ResultSet rs = st.executeQuery("select alarmstartdt from ifdesc order by ifid");
            rs.next();
            assertEquals(ms, Utils.datetime(rs.getTimestamp(1)));
            rs.next();
            assertEquals(0, Utils.datetime(rs.getTimestamp(1)));
        }
        finally {System.clearProperty("db.name");}
    }
}
