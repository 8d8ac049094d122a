package mib;

import v3supp.HiveData;

/** Credential look-up for the SNMP requests. */
public class MibQuery {
    /**
     * The credential store's entry for name. A name the store lacks is taken as a plain
     * community (such as the default "public"): a v2c entry that may fall back to v1.
     * null for no name or the rotate marker "@".
     */
    public static HiveData.HiveDataEntry getCredentials(String name) {
        HiveData.HiveDataEntry hde = HiveData.get(name);
        if (hde != null || name == null || name.isEmpty() || name.equals("@")) return hde;
        hde = new HiveData.HiveDataEntry();
        hde.version = 2;
        hde.community = name;
        hde.legacy = true;
        return hde;
    }
}
