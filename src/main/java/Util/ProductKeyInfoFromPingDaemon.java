package Util;

import elrovex.elrovexAuth;

/**
 * The product key as the ping daemon at Daemon.getIp() reports it, asked for at construction.
 */
public class ProductKeyInfoFromPingDaemon {
    public String productKey = "";
    public String regnCode = "";
    public String keyCode = "";
    /** 1 = verified; stays 0xfe when the daemon does not answer. */
    public int verifies = 0xfe;

    public ProductKeyInfoFromPingDaemon() {
        synchronized (elrovexAuth.class) {
            // doAuth keeps the previous answer when none comes, so start it from the defaults
            elrovexAuth.productKey = productKey;
            elrovexAuth.regnCode = regnCode;
            elrovexAuth.keyCode = keyCode;
            elrovexAuth.verifies = verifies;
            elrovexAuth.doAuth(Daemon.getIp());
            productKey = elrovexAuth.productKey;
            regnCode = elrovexAuth.regnCode;
            keyCode = elrovexAuth.keyCode;
            verifies = elrovexAuth.verifies;
        }
    }

    /** The daemon's answer carries no end date: only a verified key counts as a running subscription. */
    public boolean expiredSubscription() {
        return verifies != 1 || productKey.isEmpty();
    }
}
