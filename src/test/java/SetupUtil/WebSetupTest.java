/*
 * Runs WebSetup in a child JVM inside a temporary directory. When server.xml.bak holds the "Do not
 * modify this line" marker comment, it becomes server.xml again and the installed server.xml is
 * kept as server.xml.new. The same swap is made for tomcat-users.xml, and both backups are
 * removed. Fewer than three arguments give the usage text and exit status 1.
 */
package SetupUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class WebSetupTest {
    @TempDir Path dir;

    @Test
    void restoresMarkedServerXmlAndItsUsers() throws Exception {
        // The marker comment identifies this backup as a server.xml to be restored.
        String marked = "<Server><!-- Do not modify this line 31320190304 https ad --></Server>";
        Files.writeString(dir.resolve("server.xml.bak"), marked);
        Files.writeString(dir.resolve("server.xml"), "<Server/>");
        Files.writeString(dir.resolve("tomcat-users.xml.bak"), "old users");
        Files.writeString(dir.resolve("tomcat-users.xml"), "new users");

        // The arguments are origFile, refFile and resultFile; here the result is written over the
        // original server.xml.
        assertEquals(0, ChildJvm.run(dir, "SetupUtil.WebSetup", "server.xml", "server.xml.bak", "server.xml").status());
        assertEquals(marked, Files.readString(dir.resolve("server.xml")));
        assertEquals("<Server/>", Files.readString(dir.resolve("server.xml.new")));
        assertEquals("old users", Files.readString(dir.resolve("tomcat-users.xml")));
        assertEquals("new users", Files.readString(dir.resolve("tomcat-users.xml.new")));
        assertFalse(Files.exists(dir.resolve("server.xml.bak")));
        assertFalse(Files.exists(dir.resolve("tomcat-users.xml.bak")));
    }

    @Test
    void missingArgumentGivesUsage() throws Exception {
        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.WebSetup", "server.xml");
        assertEquals(1, r.status());
        // startsWith shows the usage line is the first thing the tool prints.
        assertTrue(r.out().startsWith("usage: WebSetup origFile refFile resultFile"), r.out());
    }
}
