/*
 * HttpsSetup runs in a child JVM over a temporary directory laid out like a Tomcat installation.
 * WEB and SERVER hold the comment marker lines that the tool rewrites. install writes them
 * together with https.config and a keystore that opens only with the chosen password. The tests
 * check several behaviours: enable turns the markers into one-line comments, sets the keystore
 * file and password on the Connector, and keeps .bkh copies; disable brings web.xml back; special
 * XML characters in the password are escaped; and a keystore the password does not open leaves
 * web.xml alone with exit status 1.
 */
package SetupUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class HttpsSetupTest {
    @TempDir Path dir;

    /**
     * The two marker lines wrap the security-constraint inside one comment. Enabling replaces both
     * of them with self-closing comments, which leaves the element active.
     */
    static final List<String> WEB = List.of("<web-app>",
            "  <!-- remove this line to enable automatic forwarding and then restart Tomcat",
            "  <security-constraint/>",
            "       remove this line to enable automatic forwarding  -->",
            "</web-app>");
    static final List<String> SERVER = List.of("<Server>",
            "  <!-- remove this line to enable HTTPS",
            "    <Connector port=\"443\" SSLEnabled=\"true\"",
            "           keystoreFile=\"../https/intravue.keystore\" keystorePass=\"intravue\" />",
            "       remove this line to enable HTTPS     -->",
            "</Server>");

    /** A Tomcat tree, https.config naming password secret1, and a keystore that opens with storePass. */
    void install(String storePass) throws Exception {
        Files.createDirectories(dir.resolve("tomcat8/conf"));
        Files.createDirectories(dir.resolve("https"));
        Files.write(dir.resolve("tomcat8/conf/web.xml"), WEB);
        Files.write(dir.resolve("tomcat8/conf/server.xml"), SERVER);
        // The first line is a comment; the second, secret1, is the password the tool uses when
        // none is given on the command line.
        Files.write(dir.resolve("https/https.config"), List.of("<!-- keystore password -->", "secret1"));
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        // The kind of entry does not matter to these tests. What varies is the password that
        // protects both the entry and the store.
        ks.setEntry("tomcat", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection(storePass.toCharArray()));
        try (OutputStream os = Files.newOutputStream(dir.resolve("https/https.keystore"))) {
            // Stored with storePass, so install("other") gives a keystore that does not open with
            // secret1 from https.config.
            ks.store(os, storePass.toCharArray());
        }
    }

    List<String> read(String name) throws Exception {
        return Files.readAllLines(dir.resolve("tomcat8/conf/" + name));
    }

    @Test
    void enableThenDisable() throws Exception {
        install("secret1");
        String on = "  <!--                     enable automatic forwarding                     -->";
        String https = "  <!--                     enable HTTPS                                   -->";
        String keystore = "           keystoreFile=\"../https/https.keystore\" keystorePass=\"secret1\"";

        // No password argument is given, so secret1 from https.config ends up in the Connector
        // line (see keystore above).
        assertEquals(0, ChildJvm.run(dir, "SetupUtil.HttpsSetup", "enable").status());
        assertEquals(List.of("<web-app>", on, "  <security-constraint/>", on, "</web-app>"), read("web.xml"));
        // Only the keystore line of the Connector changes: its file becomes https.keystore and its
        // password secret1; the port line is left as it was.
        assertEquals(List.of("<Server>", https, SERVER.get(2), keystore, https, "</Server>"), read("server.xml"));
        assertEquals(WEB, read("web.xml.bkh"));
        assertEquals(SERVER, read("server.xml.bkh"));

        assertEquals(0, ChildJvm.run(dir, "SetupUtil.HttpsSetup", "disable").status());
        assertEquals(WEB, read("web.xml"));
        // web.xml returns exactly to WEB. server.xml gets its marker lines back, but the closing
        // one is indented differently from SERVER, and the keystore line set by enable stays.
        assertEquals(List.of("<Server>", SERVER.get(1), SERVER.get(2), keystore,
                "         remove this line to enable HTTPS     -->", "</Server>"), read("server.xml"));
    }

    @Test
    void passwordWithQuoteAmpersandAndLessThanIsEscapedInServerXml() throws Exception {
        install("pa\"ss&wo<rd");
        // The password is passed on the command line after "-". It matches the keystore, unlike
        // secret1 in https.config.
        assertEquals(0, ChildJvm.run(dir, "SetupUtil.HttpsSetup", "enable", "-", "pa\"ss&wo<rd").status());
        // Each special character becomes its XML entity: the quote becomes &quot;, the ampersand
        // &amp; and the less-than sign &lt;.
        assertEquals("           keystoreFile=\"../https/https.keystore\" keystorePass=\"pa&quot;ss&amp;wo&lt;rd\"",
                read("server.xml").get(3));
    }

    @Test
    void keystoreThatDoesNotOpenLeavesFilesAlone() throws Exception {
        install("other");
        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.HttpsSetup", "enable");
        assertEquals(1, r.status());
        // Besides the message and status 1, web.xml is neither rewritten nor backed up.
        assertEquals(true, r.out().contains("Issue loading https.keystore!!"), r.out());
        assertEquals(WEB, read("web.xml"));
        assertEquals(false, Files.exists(dir.resolve("tomcat8/conf/web.xml.bkh")));
    }
}
