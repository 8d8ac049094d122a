package Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings file elrovex.properties in the folder named by user.dir.
 */
public class IvserverProperties {
    /** Reads the file afresh on every call; throws when it is missing. */
    public static Properties asProperties() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "elrovex.properties"))) {
            p.load(in);
        }
        return p;
    }
}
