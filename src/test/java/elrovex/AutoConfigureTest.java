/*
 * Tests AutoConfigure's top-parent check against a separate web application process, started once
 * for the class, and a fresh database for each test. When the top parent stored in scanrange
 * differs from this machine's addresses and scanning is on, the database is dumped to dbbackup,
 * reset and given a scan range for each local interface. Otherwise nothing changes. user.dir is
 * pointed at a temp folder so backups land there, and it is restored after each test.
 */
package elrovex;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import IvUtil.DatabaseConnection;
import testutil.TestDb;

/** AutoConfigure against the web application stand-in (stubs/WebApp.java), which must get port 8765. */
class AutoConfigureTest {
    /**
     * Captured at class load, before any test moves user.dir, so restoreUserDir can put it back.
     */
    static final String USER_DIR = System.getProperty("user.dir");
    static Process webApp;
    static List<String> ifs;

    @BeforeAll
    static void startWebApp() throws Exception {
        TestDb.fresh("dbt_autocfg");
        // Runs the single-file source program with the same java executable, passing on whichever
        // db properties this JVM has so both processes use the same database.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        for (String k : List.of("db.host", "db.port", "db.name", "db.user", "db.password"))
            if (System.getProperty(k) != null) cmd.add("-D" + k + "=" + System.getProperty(k));
        cmd.add("stubs/WebApp.java");
        webApp = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader r = new BufferedReader(new InputStreamReader(webApp.getInputStream()));
        String line;
        while ((line = r.readLine()) != null && !line.contains("stand-in on")) ;
        assertNotNull(line, "web application stand-in did not start - is port 8765 taken?");
        ifs = (List<String>) AutoConfigure.getIfInfo().get("if");
        assumeFalse(ifs.contains("192.0.2.1"));
    }

    @AfterAll
    static void stopWebApp() {
        if (webApp != null) webApp.destroy();
        System.clearProperty("db.name");
    }

    @AfterEach
    void restoreUserDir() {
        System.setProperty("user.dir", USER_DIR);
    }

    /** Runs sql with args; a select answers its first column, anything else its update count. */
    static int sql(String sql, String... args) throws Exception {
        try (Connection con = DatabaseConnection.openLocalConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) ps.setString(i + 1, args[i]);
            // Anything not starting with lowercase select is run as an update and answers its row
            // count.
            if (!sql.startsWith("select")) return ps.executeUpdate();
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void topParentGoneBacksUpRestoresCleanAndScansThisMachine(@TempDir Path dir) throws Exception {
        TestDb.fresh("dbt_autocfg");
        // 192.0.2.1 (TEST-NET) is data only: nothing is sent to it
        sql("update scanrange set topparent='192.0.2.1'");
        sql("insert into modification (command) values ('old')");
        System.setProperty("user.dir", dir.resolve("run").toString());

        AutoConfigure.backupIfTopParentChanges(false);

        // user.dir is dir/run, yet the backup is found in dir/dbbackup, its sibling.
        File[] backups = dir.resolve("dbbackup").toFile().listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().startsWith("iv_192.0.2.1_"), backups[0].getName());
        assertTrue(Files.readString(backups[0].toPath()).contains("'192.0.2.1'"), "dump of the old database");
        assertEquals(0, sql("select count(*) from modification where command='old'"));
        assertEquals(1, sql("select count(*) from modification where command='start scanning'"));
        assertEquals(1, sql("select count(*) from network where networkid=1"));
        assertEquals(1, sql("select count(*) from aamarker"));
        assertEquals(ifs.isEmpty() ? 0 : 1, sql("select count(distinct topparent) from scanrange"));
        for (String ip : ifs) {
            String net = ip.substring(0, ip.lastIndexOf('.') + 1);
            assertEquals(1, sql("select count(*) from scanrange where ipaddressfrom=? and ipaddressto=? and topparent=?",
                net + "1", net + "254", ifs.get(0)), ip);
        }
    }

    @Test
    void oneCurrentTopParentScanningOffOrUnreadableMarkersLeaveTheDatabase(@TempDir Path dir) throws Exception {
        assumeFalse(ifs.isEmpty());
        TestDb.fresh("dbt_autocfg");
        sql("update scanrange set topparent='192.0.2.1'");
        // A range whose top parent is this machine's first address counts as a current top parent,
        // so this call changes nothing.
        sql("insert into scanrange (networkid,ipaddressfrom,ipaddressto,topparent) values (1,?,?,?)", ifs.get(0), ifs.get(0), ifs.get(0));
        sql("insert into modification (command) values ('old')");
        System.setProperty("user.dir", dir.resolve("run").toString());

        AutoConfigure.backupIfTopParentChanges(false);
        // with aamarker empty (scanning off, as forceOffline leaves it) nothing is done either
        sql("delete from aamarker");
        sql("update scanrange set topparent='192.0.2.1'");
        AutoConfigure.backupIfTopParentChanges(false);
        // nor when the markers cannot be read
        sql("drop table zzmarker");
        AutoConfigure.backupIfTopParentChanges(false);

        assertFalse(dir.resolve("dbbackup").toFile().exists());
        assertEquals(1, sql("select count(*) from modification where command='old'"));
        assertEquals(2, sql("select count(*) from scanrange"));
    }
}
