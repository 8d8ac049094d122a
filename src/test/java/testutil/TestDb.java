package testutil;

import java.io.File;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test databases made from db/schema.sql with the mysql client, on the server that the db.*
 * system properties name (defaults as in IvUtil.DatabaseConnection).
 */
public class TestDb {
    /**
     * Creates database prefix_PID afresh from db/schema.sql, sets db.name to it and returns the
     * name. The database is dropped when the JVM ends.
     */
    public static String fresh(String prefix) throws Exception {
        String name = prefix + "_" + ProcessHandle.current().pid();
        String drop = "drop database if exists " + name;
        mysql(null, drop + "; create database " + name);
        mysql(name, null);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {mysql(null, drop);} catch (Exception e) {}
        }));
        System.setProperty("db.name", name);
        return name;
    }

    /** The first column of the first row that the query sql gives. */
    public static int count(Statement s, String sql) throws Exception {
        ResultSet rs = s.executeQuery(sql);
        rs.next();
        return rs.getInt(1);
    }

    /** Runs sql (or, when null, db/schema.sql) with the mysql client in database db. */
    static void mysql(String db, String sql) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("mysql", "-h", System.getProperty("db.host", "127.0.0.1"),
            "-P", System.getProperty("db.port", "3306"), "-u", System.getProperty("db.user", "elrovex")));
        if (sql != null) cmd.addAll(Arrays.asList("-e", sql));
        if (db != null) cmd.add(db);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("MYSQL_PWD", System.getProperty("db.password", "elrovex"));
        if (sql == null) pb.redirectInput(new File("db/schema.sql").getAbsoluteFile());
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("mysql failed: " + out);
    }
}
