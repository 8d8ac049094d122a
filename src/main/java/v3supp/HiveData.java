package v3supp;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import IvUtil.Log;

/**
 * The SNMP credential store: the file snmp.credentials in the working folder, one entry a line,
 * fields separated by tabs:
 * name, version (1, 2, 3), community, user, auth (0 none, 1 MD5, 2 SHA), authPass,
 * priv (0 none, 1 DES, 2 AES), privPass, legacy (1 = v2 may fall back to v1), disable (1 = skip
 * when rotating through the credentials). Missing trailing fields are empty or 0; lines starting
 * with # are comments. The file is read again when it changes.
 */
public class HiveData {
    public static final String FILE_NAME = "snmp.credentials";

    /** in file order */
    static LinkedHashMap<String, HiveDataEntry> entries = new LinkedHashMap<String, HiveDataEntry>();
    static long loadedStamp = -1;

    public static class HiveDataEntry {
        public int version;
        public String community = "";
        public String user = "";
        public int auth;
        public String authPass = "";
        public int priv;
        public String privPass = "";
        public boolean legacy;
        public boolean disable;
    }

    public static synchronized int numEntries() {
        load();
        return entries.size();
    }

    /** The name of entry i in file order, "" past the end. */
    public static synchronized String indexFromStart(int i) {
        load();
        return i >= 0 && i < entries.size() ? new ArrayList<String>(entries.keySet()).get(i) : "";
    }

    /** The entry stored under name, or null. */
    public static synchronized HiveDataEntry get(String name) {
        load();
        return entries.get(name);
    }

    /** Appends a v2c entry (v1 fallback allowed) for a community the store lacks. */
    public static synchronized void addCommunity(String community) throws IOException {
        File f = new File(FILE_NAME);
        boolean newLine = f.length() > 0 && !new String(Files.readAllBytes(f.toPath())).endsWith("\n");
        try (FileWriter w = new FileWriter(f, true)) {
            w.write((newLine ? "\n" : "") + community + "\t2\t" + community + "\t\t0\t\t0\t\t1\t0\n");
        }
        loadedStamp = -1;
    }

    static void load() {
        File f = new File(FILE_NAME);
        long stamp = f.lastModified() * 31 + f.length();
        if (stamp == loadedStamp) return;
        loadedStamp = stamp;
        entries.clear();
        if (!f.exists()) return;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] p = java.util.Arrays.copyOf(line.split("\t", -1), 10);
                for (int i = 0; i < p.length; i++) p[i] = p[i] == null ? "" : p[i];
                try {
                    HiveDataEntry e = new HiveDataEntry();
                    e.version = Integer.parseInt(p[1].trim());
                    e.community = p[2];
                    e.user = p[3];
                    e.auth = p[4].isEmpty() ? 0 : Integer.parseInt(p[4].trim());
                    e.authPass = p[5];
                    e.priv = p[6].isEmpty() ? 0 : Integer.parseInt(p[6].trim());
                    e.privPass = p[7];
                    e.legacy = "1".equals(p[8]);
                    e.disable = "1".equals(p[9]);
                    entries.put(p[0], e);
                } catch (Exception ex) {
                    Log.log("warning - bad line in " + FILE_NAME + ": " + p[0]);
                }
            }
        } catch (IOException ex) {
            Log.logTrace(ex);
        }
    }
}
