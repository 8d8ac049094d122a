package v3supp;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mib.MibItem;
import mib.MibList;
import mib.MibOctetString;

/**
 * SNMPv3 user-based security model (RFC 3414, RFC 3826): key localisation, HMAC-96
 * authentication and DES / AES privacy.
 */
public class Secure {

    public static byte[] localizeMD5(byte[] pass, byte[] engineID) throws Exception {
        return localize("MD5", pass, engineID);
    }

    public static byte[] localizeSHA(byte[] pass, byte[] engineID) throws Exception {
        return localize("SHA-1", pass, engineID);
    }

    /** Hash one megabyte of the repeated password, then hash key + engine ID + key. */
    static byte[] localize(String alg, byte[] pass, byte[] engineID) throws Exception {
        MessageDigest md = MessageDigest.getInstance(alg);
        byte[] buf = new byte[64];
        for (int n = 0; n < 1048576; n += 64) {
            for (int i = 0; i < 64; i++) {
                buf[i] = pass[(n + i) % pass.length];
            }
            md.update(buf);
        }
        byte[] key = md.digest();
        md.update(key);
        md.update(engineID);
        md.update(key);
        return md.digest();
    }

    public static byte[] authMD5(byte[] key, byte[] msg) throws Exception {
        return auth("HmacMD5", key, msg);
    }

    public static byte[] authSHA(byte[] key, byte[] msg) throws Exception {
        return auth("HmacSHA1", key, msg);
    }

    /**
     * The message is built with empty authentication parameters: put 12 zero bytes there, take
     * the HMAC of the whole message and put its first 12 bytes in their place.
     */
    static byte[] auth(String alg, byte[] key, byte[] msg) throws Exception {
        MibList whole = (MibList) MibItem.decode(msg, 0);
        MibList usm = (MibList) MibItem.decode(((MibOctetString) whole.getValue().elementAt(2)).getValue(), 0);
        usm.getValue().set(4, new MibOctetString(new byte[12]));
        whole.getValue().set(2, new MibOctetString(usm.toBER()));
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, alg));
        usm.getValue().set(4, new MibOctetString(Arrays.copyOf(mac.doFinal(whole.toBER()), 12)));
        whole.getValue().set(2, new MibOctetString(usm.toBER()));
        return whole.toBER();
    }

    /** CBC-DES: key = first 8 bytes of the privacy key, IV = its next 8 bytes XOR the salt. */
    public static byte[] desEncrypt(byte[] privKey, byte[] salt, byte[] plain) throws Exception {
        return des(Cipher.ENCRYPT_MODE, privKey, salt, Arrays.copyOf(plain, (plain.length + 7) / 8 * 8));
    }

    static byte[] desDecrypt(byte[] privKey, byte[] salt, byte[] data) throws Exception {
        return des(Cipher.DECRYPT_MODE, privKey, salt, data);
    }

    static byte[] des(int mode, byte[] privKey, byte[] salt, byte[] data) throws Exception {
        byte[] iv = new byte[8];
        for (int i = 0; i < 8; i++) {
            iv[i] = (byte) (privKey[8 + i] ^ salt[i]);
        }
        Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
        c.init(mode, new SecretKeySpec(privKey, 0, 8, "DES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** AES-128 in CFB mode: key = first 16 bytes of the privacy key, IV = boots, time, salt. */
    public static byte[] aesEncrypt(long boots, long time, byte[] privKey, byte[] salt, byte[] plain) throws Exception {
        return aes(Cipher.ENCRYPT_MODE, boots, time, privKey, salt, plain);
    }

    static byte[] aesDecrypt(long boots, long time, byte[] privKey, byte[] salt, byte[] data) throws Exception {
        return aes(Cipher.DECRYPT_MODE, boots, time, privKey, salt, data);
    }

    static byte[] aes(int mode, long boots, long time, byte[] privKey, byte[] salt, byte[] data) throws Exception {
        byte[] iv = ByteBuffer.allocate(16).putInt((int) boots).putInt((int) time).put(salt, 0, 8).array();
        Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
        c.init(mode, new SecretKeySpec(privKey, 0, 16, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    public static byte[] fromHex(String s) {
        return HexFormat.of().parseHex(s);
    }

    public static String toHex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }
}
