package elrovex;

import Util.ProductKeyInfoFromPingDaemon;

// Obtains the product key from the ping daemon and returns its options as exit status

public class ivpkregn {
    static final String VERSION = "V0.5";
    String productKey = null;
    void exec() {
        System.out.println("ivpkregn " + VERSION);
        ProductKeyInfoFromPingDaemon productKeyInfoFromPingDaemon = new ProductKeyInfoFromPingDaemon();
        productKey = productKeyInfoFromPingDaemon.productKey;// if present
        // A negative result yields 8192. Otherwise the status is options + 4096, for example 0x1F0
        // gives 4592.
        int options = findOptions();

        int status=0;
        if (options < 0)
            status = 8192; // invalid product key
        else
            status = options + 4096; // good product key

        System.out.println("PK=" + productKey + " status=" + status);
        System.exit(status);
    }

    int findOptions() {

        int options=0;

        // options are the hex chars 7..9, only if char 5 is in range A..X
        try {
            // A missing, short or non-hex key leaves options at 0. A key whose char 5 is outside
            // A..X does the same.
            char testChar = productKey.charAt(5);
            if (testChar>='A' && testChar<='X'){
                String optText = productKey.substring(7,10);
                options = Integer.parseInt(optText, 16);
            }
        }
        catch(Exception x){}// no productKey found
        return options;
    }
    public static void main(String[] args) {
        ivpkregn host = new ivpkregn();
        host.exec();
    }
}
