package IvUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * What is known of one device: values (Integer, Long, Ip, Mac, String) by OID, in OID order.
 * equals is identity: Mibs shared between aliases are recognised by it.
 */
public class Mib {
    public TreeMap<Oid, Object> oidMap = new TreeMap<Oid, Object>();

    public Mib() {
    }

    public Mib(Mib mib) {
        oidMap.putAll(mib.oidMap);
    }

    public Object get(Oid oid) {
        return oidMap.get(oid);
    }

    public void put(Oid oid, Object val) {
        oidMap.put(oid, val);
    }

    public void remove(Oid oid) {
        oidMap.remove(oid);
    }

    public void putAll(Map<Oid, Object> map) {
        oidMap.putAll(map);
    }

    /** A copy of the entries at or under prefix (arc-wise: 4.2 does not hold 4.20). */
    public TreeMap<Oid, Object> subTree(Oid prefix) {
        TreeMap<Oid, Object> sub = new TreeMap<Oid, Object>();
        for (Map.Entry<Oid, Object> e : oidMap.tailMap(prefix, true).entrySet()) {
            if (!e.getKey().isUnder(prefix)) break;
            sub.put(e.getKey(), e.getValue());
        }
        return sub;
    }

    public void clearSubTree(Oid prefix) {
        Iterator<Oid> it = oidMap.tailMap(prefix, true).keySet().iterator();
        while (it.hasNext() && it.next().isUnder(prefix)) it.remove();
    }

    /** Removes the keys from from (inclusive) to to (exclusive). */
    public void removeKeyRange(Oid from, Oid to) {
        oidMap.subMap(from, to).clear();
    }

    public String toString() {
        return oidMap.toString();
    }
}
