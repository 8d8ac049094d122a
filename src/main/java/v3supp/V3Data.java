package v3supp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import IvUtil.IpG;

/**
 * SNMPv3 state of one target: the engine found by discovery and the keys localised for it.
 * The scanner, the stats poller and the reply path share one instance per target.
 */
public class V3Data {
    static final Map<IpG, V3Data> targets = new ConcurrentHashMap<>();

    public byte[] engineID = new byte[0];
    public byte[] localizedAuth;
    public byte[] localizedPriv;
    public int authType;
    public int privType;
    public long engineBoots;
    /** agent engine time minus local time, in seconds */
    public long enginetimeOffset;

    public static V3Data ofTarget(IpG ip) {
        return targets.computeIfAbsent(ip, k -> new V3Data());
    }
}
