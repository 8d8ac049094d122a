package elrovex;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashSet;

import IvUtil.DatabaseConnection;

/**
 * The poller's passes as PollTask.run takes them once the licence check allows nodes. The check
 * itself is left alone: the scanner and the stats poller are driven directly. Unlike PollTask,
 * a caller may run two stats passes within one minute (the archive copy of that minute's samples
 * then logs a duplicate key).
 * Also starts this machine's SNMP agent (snmpd) and the ping daemon stand-in for the tests.
 */
class PollPasses {
    static Process snmpd, daemon;

    final PollTask task = new PollTask();
    final int wait = Integer.getInteger("scanner.snmp.response.timeout", 2000);

    PollPasses() {
        DatabaseConnection.openNewConnection();
        task.statsPoller = new StatsPoller(task.pollTaskComms, false);
        task.scanner = new Scanner(false, null, "test", false);
    }

    /** One pass: a stats pass polls interface counters, any other pass scans. */
    void pass(boolean doStats) throws Exception {
        StatsPoller stats = task.statsPoller;
        Scanner scanner = task.scanner;
        PollTaskComms comms = task.pollTaskComms;
        int timestamp = (int) (System.currentTimeMillis() / 60000L);
        comms.preScan();
        comms.sendDaemonTestMessages();
        comms.setDaemonMap(scanner.intravue.getDaemonMap());
        if (!scanner.processModificationsTable()) throw new IllegalStateException("scanner offline");
        if (doStats) {
            stats.findIfsToPoll();
            stats.sendOutStats();
        } else {
            stats.pruneValues(timestamp);
            scanner.setTransientDownIpSet(new HashSet<>(stats.currentTransientDisconnectedIps()));
            scanner.stimulus();
            task.extractIntravueConnectionStatus();
        }
        comms.releaseQueue();
        scanner.pollTaskComms.releaseQueue();
        for (long end = System.currentTimeMillis() + 1000; !doStats && end > System.currentTimeMillis(); Thread.sleep(10)) {
            scanner.preAnalysis();
        }
        Thread.sleep(wait);
        comms.processFifo();
        if (doStats) {
            stats.processResponses();
        } else {
            scanner.analysis();
            task.refineEventLog();
            scanner.flushToSQL();
        }
        stats.sendOutPings();
        comms.releaseQueue();
        Thread.sleep(wait);
        comms.processFifo();
        stats.startSqlTransaction();
        stats.processResponses();
        stats.cachePingValues();
        task.updateIntravueConnectionStatus();
        if (doStats) {
            stats.deleteAnyValues(timestamp);
            stats.updateStatValues(timestamp);
            stats.updatePingValues(timestamp);
            stats.syncAdjThrArchive(timestamp);
            stats.clearPingCache();
            stats.generateEventLogReports();
            stats.reportSpeed();
        }
        stats.commitSqlTransaction();
    }

    /**
     * Scans (every third pass a stats pass) until the agent's system name is in the database and
     * a later pass has written the topology of the completed SNMP scan, with the agent's default
     * gateway: a late reply leaves it out of one scan, and a later one writes it.
     */
    boolean discover() throws Exception {
        boolean named = false;
        String gateway = gateway();
        for (int i = 0; i < 15; i++) {
            pass(i % 3 == 2);
            String stored = null;
            try (Connection con = DatabaseConnection.openLocalConnection();
                 ResultSet rs = con.createStatement().executeQuery("select defaultgw from devicedesc where name='discbox'")) {
                if (rs.next()) stored = rs.getString(1);
            }
            if (named && task.scanner.snmpScanComplete && gateway.equals(stored)) return true;
            named = stored != null;
        }
        return false;
    }

    /** The agent's default gateway: this machine's default route, or empty where it has none. */
    static String gateway() throws Exception {
        for (String line : Files.readAllLines(Path.of("/proc/net/route"))) {
            String[] f = line.trim().split("\\s+");
            if (f[1].equals("00000000") && !f[2].equals("00000000")) {
                long g = Long.parseLong(f[2], 16);
                return (g & 255) + "." + (g >> 8 & 255) + "." + (g >> 16 & 255) + "." + (g >> 24 & 255);
            }
        }
        return "";
    }

    /** A discovery in its own JVM, for a working folder with its own snmp.credentials: args db.name. */
    public static void main(String[] args) throws Exception {
        System.setProperty("db.name", args[0]);
        System.setProperty("scanner.snmp.response.timeout", "500");
        System.exit(new PollPasses().discover() ? 0 : 1);
    }

    /** Whether a UDP socket is bound to ip (null: any) and port; read from /proc, so no probe takes the port. */
    static boolean bound(String ip, int port) throws Exception {
        byte[] b = ip == null ? null : InetAddress.getByName(ip).getAddress();
        String local = (b == null ? "" : String.format("%02X%02X%02X%02X", b[3], b[2], b[1], b[0])) + String.format(":%04X 00000000", port);
        return (Files.readString(Path.of("/proc/net/udp")) + Files.readString(Path.of("/proc/net/udp6"))).contains(local);
    }

    /** Starts pb, its output to the file log, and waits until ip (null: any) and port are bound. */
    static Process start(ProcessBuilder pb, Path log, String ip, int port) throws Exception {
        Process p = pb.redirectErrorStream(true).redirectOutput(log.toFile()).start();
        for (int i = 0; i < 100 && !bound(ip, port); i++) Thread.sleep(100);
        return p;
    }

    /** snmpd in the foreground on dir/snmpd.conf, written from the given lines; it keeps its files in dir. */
    static ProcessBuilder snmpd(Path dir, String... conf) throws Exception {
        Files.writeString(dir.resolve("snmpd.conf"), String.join("\n", conf) + "\n");
        ProcessBuilder pb = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-Lo", "-C", "-c", dir.resolve("snmpd.conf").toString());
        pb.environment().put("SNMP_PERSISTENT_DIR", dir.toString());
        pb.environment().put("MIBS", "");
        return pb;
    }

    /** The ping daemon stand-in, run from the project's root. */
    static ProcessBuilder pingDaemon() {
        return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/PingDaemon.java");
    }

    /**
     * snmpd on 127.0.0.1:161 (community public; v3 user v3user, SHA v3authpass, AES v3privpass) and
     * the ping daemon stand-in, unless one already runs. Returns false when snmpd is missing or
     * 161 is taken by another agent.
     */
    static synchronized boolean startAgents() throws Exception {
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "elrovex-test-agents");
        Files.createDirectories(dir);
        if ((daemon == null || !daemon.isAlive()) && !bound(null, 65402)) {
            daemon = start(pingDaemon(), dir.resolve("daemon.log"), null, 65402);
            Runtime.getRuntime().addShutdownHook(new Thread(daemon::destroy));
        }
        if (snmpd == null) {
            if (!new File("/usr/sbin/snmpd").canExecute() || bound("127.0.0.1", 161) || bound("0.0.0.0", 161)) return false;
            // Debian's snmpd serves an empty ipRouteTable, so no default gateway, until its host has been up for 120 s
            while (Double.parseDouble(Files.readString(Path.of("/proc/uptime")).split(" ")[0]) < 125) Thread.sleep(1000);
            snmpd = start(snmpd(dir, "agentAddress udp:127.0.0.1:161", "rocommunity public 127.0.0.1",
                    "createUser v3user SHA v3authpass AES v3privpass", "rouser v3user priv", "sysName discbox",
                    "sysDescr disc test agent", "sysLocation lab"), dir.resolve("snmpd.log"), "127.0.0.1", 161);
            Runtime.getRuntime().addShutdownHook(new Thread(snmpd::destroy));
        }
        return snmpd.isAlive() && bound("127.0.0.1", 161) && bound(null, 65402);
    }

    /** Stops what startAgents started, freeing the ports for other tests. */
    static synchronized void stopAgents() throws Exception {
        for (Process p : new Process[] {snmpd, daemon}) {
            if (p != null) {
                p.destroy();
                p.waitFor();
            }
        }
        snmpd = daemon = null;
    }
}
