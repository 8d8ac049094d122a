package IvUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Switch port overrides from the trunk file (property scanner.trunk.data.file), one entry a line:
 * "switch-ip port shown-port" shows the switch's bridge port as another port number (several
 * ports of a trunk may share one; 0 hides the port), and "switch-ip vlan 1,10,20" gives the
 * switch's VLAN list. '#' starts a comment. Ports not listed, and every port without a file,
 * keep their own number.
 */
public class SwitchPortXlator {
    static Map<Ip, TreeMap<Integer, Integer>> portMap = new HashMap<Ip, TreeMap<Integer, Integer>>();
    static Map<Ip, List<Integer>> vlanMap = new HashMap<Ip, List<Integer>>();

    /** Reads the file afresh; a relative name is taken in the folder named by user.dir. */
    public static void loadFromFile(String fileName) {
        Map<Ip, TreeMap<Integer, Integer>> ports = new HashMap<Ip, TreeMap<Integer, Integer>>();
        Map<Ip, List<Integer>> vlans = new HashMap<Ip, List<Integer>>();
        Predispose.readEntries(fileName, f -> {
            if (f.length != 3) throw new IllegalArgumentException();
            Ip ip = new Ip(f[0]);
            if (f[1].equals("vlan")) {
                List<Integer> list = new ArrayList<Integer>();
                for (String v : f[2].split(",")) list.add(Integer.valueOf(v));
                vlans.put(ip, list);
            }
            else {
                ports.computeIfAbsent(ip, k -> new TreeMap<Integer, Integer>()).put(Integer.valueOf(f[1]), Integer.valueOf(f[2]));
            }
        });
        portMap = ports;
        vlanMap = vlans;
    }

    public static boolean hasOverrides() {
        return !portMap.isEmpty() || !vlanMap.isEmpty();
    }

    /** The switch's port entries, or null (also when no switch was found). */
    static TreeMap<Integer, Integer> ports(IpG sw) {
        return sw == null ? null : portMap.get(sw.ip);
    }

    /** The port number shown for the switch's bridge port; 0 = leave the port out. */
    public static int port2Group(IpG sw, int port) {
        TreeMap<Integer, Integer> map = ports(sw);
        Integer group = map == null ? null : map.get(port);
        return group == null ? port : group;
    }

    public static Integer port2GroupInt(IpG sw, Integer port) {
        return port == null ? null : port2Group(sw, port);
    }

    /** The switch's own (lowest) bridge port shown as this number. */
    public static int group2Port(IpG sw, int group) {
        TreeMap<Integer, Integer> map = ports(sw);
        if (map != null) {
            for (Map.Entry<Integer, Integer> e : map.entrySet()) {
                if (e.getValue() == group) return e.getKey();
            }
        }
        return group;
    }

    public static int group2PortInt(IpG sw, int group) {
        return group2Port(sw, group);
    }

    /** The VLANs listed for the switch, or null. */
    public static List<Integer> ip2vlan(IpG sw) {
        return vlanMap.get(sw.ip);
    }
}
