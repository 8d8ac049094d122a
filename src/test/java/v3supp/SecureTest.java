/*
 * Checks that Secure.localizeMD5 and localizeSHA turn a password and an engine ID into the known
 * localised keys: 16 bytes for MD5 and 20 bytes for SHA. Secure's hex helpers convert in both
 * directions.
 */
package v3supp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SecureTest {
    /** RFC 3414 appendix A.3: password "maplesyrup", engine ID 000000000000000000000002. */
    @Test
    void keysAreLocalisedAsRfc3414Publishes() throws Exception {
        byte[] pass = "maplesyrup".getBytes();
        byte[] engine = Secure.fromHex("000000000000000000000002");
        assertEquals("526f5eed9fcce26f8964c2930787d82b", Secure.toHex(Secure.localizeMD5(pass, engine)));
        assertEquals("6695febc9288e36282235fc7151f128497b38f3f", Secure.toHex(Secure.localizeSHA(pass, engine)));
    }
}
