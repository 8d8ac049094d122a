package IvUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * SNMP.suppress codes given ahead of discovery in predispose.txt, one entry a line:
 * an IP address (any network group) or a MAC address (xx:xx:xx:xx:xx:xx), then the code
 * (1 = no SNMP, 2 = no switch tables). '#' starts a comment. A missing file means no overrides.
 */
public class Predispose {
    static Map<Ip, Integer> ipMap = new HashMap<Ip, Integer>();
    static Map<Mac, Integer> macMap = new HashMap<Mac, Integer>();

    /** Reads the file afresh; a relative name is taken in the folder named by user.dir. */
    public static void loadFromFile(String fileName) {
        Map<Ip, Integer> ips = new HashMap<Ip, Integer>();
        Map<Mac, Integer> macs = new HashMap<Mac, Integer>();
        readEntries(fileName, f -> {
            if (f.length != 2) throw new IllegalArgumentException();
            Integer code = Integer.valueOf(f[1]);
            Mac mac = Mac.createMac(f[0]);
            if (mac != null) macs.put(mac, code);
            else ips.put(new Ip(f[0]), code);
        });
        ipMap = ips;
        macMap = macs;
    }

    public static boolean hasOverrides() {
        return !ipMap.isEmpty() || !macMap.isEmpty();
    }

    public static boolean hasMacOverrides() {
        return !macMap.isEmpty();
    }

    /** The code for this address, or null. */
    public static Integer getSNMPSuppress(IpG ipg) {
        return ipMap.get(ipg.ip);
    }

    public static Integer getSNMPSuppress(Mac mac) {
        return macMap.get(mac);
    }

    /** The code for a MAC in database text, or null. */
    public static Integer getSNMPSuppress(String macText) {
        return getSNMPSuppress(Mac.createMac(macText));
    }

    /**
     * Hands each line of a file of one entry a line, split at white space, to take; comments ('#')
     * and blank lines are skipped, and so is a line that take throws on, with a warning. A missing
     * file has no lines. A relative name is taken in user.dir.
     */
    static void readEntries(String fileName, Consumer<String[]> take) {
        File file = new File(fileName);
        if (!file.isAbsolute()) file = new File(System.getProperty("user.dir"), fileName);
        if (!file.exists()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
                if (f[0].isEmpty()) continue;
                try {
                    take.accept(f);
                }
                catch (Exception e) {
                    Log.log('3', "warning - " + fileName + ": cannot read line: " + String.join(" ", f));
                }
            }
        }
        catch (Exception e) {
            Log.logTrace(e);
        }
    }
}
