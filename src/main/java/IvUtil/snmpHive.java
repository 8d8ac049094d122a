package IvUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashSet;
import java.util.Set;

import v3supp.HiveData;

/**
 * Fills the SNMP credential store (v3supp.HiveData) from the database.
 */
public class snmpHive {
    /**
     * Adds a v2c entry (v1 fallback allowed) for each read community the database holds, system
     * wide or per device, that the store lacks. Entries already stored are kept as they are.
     */
    public static void generateHiveEntries() throws Exception {
        Set<String> communities = new LinkedHashSet<String>();
        try (Connection con = DatabaseConnection.openLocalConnection();
                PreparedStatement ps = con.prepareStatement("select value from properties"
                        + " where reftype in (?, ?) and refname = ? and name = ? order by reftype desc, refid")) {
            ps.setString(1, "System");
            ps.setString(2, "Desc");
            ps.setString(3, "SNMP");
            ps.setString(4, "readCommunity");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) communities.add(rs.getString(1));
            }
        }
        // "@" is no community: it asks to rotate through every stored credential
        communities.remove("@");
        communities.remove("");
        for (String community : communities) {
            if (HiveData.get(community) == null) HiveData.addCommunity(community);
        }
    }
}
