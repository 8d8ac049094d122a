package IvUtil;

import java.io.InputStream;
import java.util.Properties;

/**
 * The program's version, written into version.properties by the build.
 */
public class Version {
    public static String getVersion() {
        try (InputStream in = Version.class.getResourceAsStream("version.properties")) {
            Properties p = new Properties();
            p.load(in);
            return p.getProperty("version");
        }
        catch (Exception e) {return "unknown";}
    }
}
