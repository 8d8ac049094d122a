package Util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IvserverPropertiesTest {
    @Test
    void readsTheFileInUserDirAfreshAndThrowsWithoutIt(@TempDir Path dir) throws Exception {
        String old = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.toString());
        try {
            assertThrows(Exception.class, IvserverProperties::asProperties);
            Path f = dir.resolve("elrovex.properties");
            Files.writeString(f, "xmit.burst.nominal=5\n");
            assertEquals("5", IvserverProperties.asProperties().getProperty("xmit.burst.nominal"));
            Files.writeString(f, "xmit.burst.nominal=7\n");
            assertEquals("7", IvserverProperties.asProperties().getProperty("xmit.burst.nominal"));
        }
        finally {
            System.setProperty("user.dir", old);
        }
    }
}
