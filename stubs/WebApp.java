// Stand-in for the web application that runs beside the service (not part of this code): the
// endpoints on http://127.0.0.1:8765 that the service calls (AutoConfigure, Scanner).
//   GET  /ivConfig/ivConfig?getData=systemInfo        <hostIp value="a.b.c.d"/> per IPv4 address of
//                                                     this machine (loopback left out)
//   POST /ivConfig/ivConfig  <FileAction mode="saveDb" file="F"/>     dumps the database to F (mysqldump)
//                            <FileAction mode="restore" file="clean_db"/>  empties the database and
//                                                     loads db/schema.sql (the shipped clean database)
//                                                     without its sample network and scan range, which
//                                                     AutoConfigure then writes for this machine
//        both answer <results file="F" taskno="N"/> and run in the background
//   GET  /ivConfig/ivConfig?action=checkFileTask&taskno=N   <status result="busy|complete|failed" message="..."/>
//   GET  /cipscan/notify.jsp                          OK
// Database: system properties db.host (127.0.0.1), db.port (3306), db.name (elrovex), db.user (elrovex),
// db.password (elrovex). Run from the project folder: java [-Ddb.name=...] stubs/WebApp.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebApp {
    static final AtomicInteger lastTask = new AtomicInteger();
    /** taskno -> "" while busy, then "complete" or "failed: ..." */
    static final Map<String, String> tasks = new ConcurrentHashMap<>();
    static final String DB = System.getProperty("db.name", "elrovex");

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/ivConfig/ivConfig", WebApp::ivConfig);
        server.createContext("/cipscan/notify.jsp", ex -> answer(ex, "text/plain", "OK"));
        server.start();
        System.out.println("web application stand-in on http://127.0.0.1:8765 (database " + DB + ")");
    }

    static void answer(HttpExchange ex, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static String attr(String text, String name) {
        Matcher m = Pattern.compile(name + "\\s*=\\s*\"([^\"]*)\"").matcher(text);
        return m.find() ? m.group(1) : null;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    static void ivConfig(HttpExchange ex) throws java.io.IOException {
        try {
            String q = ex.getRequestURI().getQuery() == null ? "" : ex.getRequestURI().getQuery();
            if (ex.getRequestMethod().equals("POST")) {
                String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String mode = attr(req, "mode"), file = attr(req, "file");
                String taskno = String.valueOf(lastTask.incrementAndGet());
                tasks.put(taskno, "");
                new Thread(() -> runTask(taskno, mode, file)).start();
                answer(ex, "text/xml", "<response><results file=\"" + esc(String.valueOf(file)) + "\" taskno=\"" + taskno + "\"/></response>");
            } else if (q.contains("getData=systemInfo")) {
                StringBuilder sb = new StringBuilder("<systemInfo>");
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!ni.isUp() || ni.isLoopback()) continue;
                    for (InetAddress a : Collections.list(ni.getInetAddresses()))
                        if (a instanceof Inet4Address) sb.append("<hostIp value=\"" + a.getHostAddress() + "\"/>");
                }
                answer(ex, "text/xml", sb.append("</systemInfo>").toString());
            } else if (q.contains("action=checkFileTask")) {
                Matcher m = Pattern.compile("taskno=(\\d+)").matcher(q);
                String state = m.find() ? tasks.get(m.group(1)) : null;
                String result = state == null ? "failed" : state.isEmpty() ? "busy" : state.startsWith("failed") ? "failed" : "complete";
                String message = state == null ? "no such task" : state;
                answer(ex, "text/xml", "<response><status result=\"" + result + "\" message=\"" + esc(message) + "\"/></response>");
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    static void runTask(String taskno, String mode, String file) {
        String state;
        try {
            if ("saveDb".equals(mode) && file != null) {
                File out = new File(file);
                if (out.getParentFile() != null) out.getParentFile().mkdirs();
                client("mysqldump", null, out, "--routines", DB);
            } else if ("restore".equals(mode) && "clean_db".equals(file)) {
                client("mysql", null, null, "-e", "drop database if exists `" + DB + "`; create database `" + DB + "`");
                client("mysql", new File("db/schema.sql"), null, DB);
                client("mysql", null, null, "-e", "delete from scanrange; delete from network", DB);
            } else {
                throw new IllegalArgumentException("unknown file action " + mode + " " + file);
            }
            state = "complete";
        } catch (Exception e) {
            state = "failed: " + e.getMessage();
        }
        System.out.println("task " + taskno + " " + mode + " " + file + ": " + state);
        tasks.put(taskno, state);
    }

    /** Runs a MariaDB/MySQL client program on the db.* server; in/out redirect stdin/stdout when given. */
    static void client(String program, File in, File out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(program, "-h", System.getProperty("db.host", "127.0.0.1"),
            "-P", System.getProperty("db.port", "3306"), "-u", System.getProperty("db.user", "elrovex")));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.environment().put("MYSQL_PWD", System.getProperty("db.password", "elrovex"));
        if (in != null) pb.redirectInput(in);
        pb.redirectOutput(out != null ? ProcessBuilder.Redirect.to(out) : ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String err = new String(p.getErrorStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(program + " failed: " + err.trim());
    }
}
