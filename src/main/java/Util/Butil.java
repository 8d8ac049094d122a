package Util;

/**
 * Byte helpers.
 */
public class Butil {
    /** Two hex digits of the low byte. */
    public static String h2(int b) {
        return String.format("%02x", b & 0xff);
    }
}
