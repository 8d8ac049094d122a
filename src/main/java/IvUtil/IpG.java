package IvUtil;

import java.util.Objects;

/**
 * An IP address in a network group: the same address may be used in several groups.
 */
public class IpG implements Comparable<IpG> {
    public Ip ip;
    public int netGrp;

    IpG(Ip ip, int netGrp) {
        this.ip = ip;
        this.netGrp = netGrp;
    }

    public static IpG createIpG(Ip ip, int netGrp) {
        return new IpG(ip, netGrp);
    }

    /** The ip is null when the text is not an address. */
    public static IpG createIpG(String ipTxt, int netGrp) {
        return new IpG(Ip.createIp(ipTxt), netGrp);
    }

    /** Group first, so one group's addresses form one range. */
    public int compareTo(IpG o) {
        if (netGrp != o.netGrp) return Integer.compare(netGrp, o.netGrp);
        return ip.compareTo(o.ip);
    }

    public IpG nextHigher() {
        return new IpG(ip.nextHigher(), netGrp);
    }

    /** The plain dotted address. */
    public String toString() {
        return String.valueOf(ip);
    }

    /** The address with its group, for logs. */
    public String toIpGString() {
        return ip + "/" + netGrp;
    }

    /** Key text of oidval.ip: the address, with its group when that is not 0. */
    public String toOidvalString() {
        return netGrp == 0 ? String.valueOf(ip) : toIpGString();
    }

    public boolean equals(Object o) {
        return (o instanceof IpG) && netGrp == ((IpG) o).netGrp && Objects.equals(ip, ((IpG) o).ip);
    }

    public int hashCode() {
        return Objects.hashCode(ip) * 31 + netGrp;
    }
}
