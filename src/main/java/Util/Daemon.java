package Util;

/**
 * Where the local ping daemon runs.
 */
public class Daemon {
    /** Property ping.daemon, or 127.0.0.1. */
    public static String getIp() {
        return System.getProperty("ping.daemon", "127.0.0.1");
    }
}
