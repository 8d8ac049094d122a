/*
 * Runs UserSetup in a child JVM inside a temporary directory. When the Realm in server.xml.bak
 * uses MD5 digest and tomcat-users.xml.bak exists, the old users file becomes tomcat-users.xml
 * again. The installed file is kept as tomcat-users.xml.new and the backup is removed. Without the
 * backup the tool prints a message, exits with status 0 and writes no .new file.
 */
package SetupUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testutil.ChildJvm;

class UserSetupTest {
    @TempDir Path dir;

    @Test
    void restoresUsersOfMd5Realm() throws Exception {
        // The old server.xml has an XML declaration and a comment before Server, and nests the MD5
        // Realm inside Service and Engine.
        Files.writeString(dir.resolve("server.xml.bak"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!-- old server.xml -->\n<Server port=\"8005\"><Service name=\"Catalina\"><Engine name=\"Catalina\">\n"
                + "  <Realm className=\"org.apache.catalina.realm.UserDatabaseRealm\" digest=\"MD5\"/>\n"
                + "</Engine></Service></Server>\n");
        Files.writeString(dir.resolve("tomcat-users.xml.bak"), "<tomcat-users>old</tomcat-users>");
        Files.writeString(dir.resolve("tomcat-users.xml"), "<tomcat-users>new</tomcat-users>");

        assertEquals(0, ChildJvm.run(dir, "SetupUtil.UserSetup").status());
        assertEquals("<tomcat-users>old</tomcat-users>", Files.readString(dir.resolve("tomcat-users.xml")));
        // The newly installed users file is moved aside rather than lost.
        assertEquals("<tomcat-users>new</tomcat-users>", Files.readString(dir.resolve("tomcat-users.xml.new")));
        assertFalse(Files.exists(dir.resolve("tomcat-users.xml.bak")));
    }

    @Test
    void missingUsersBackupChangesNothing() throws Exception {
        // Only an MD5 Realm is needed here, so the old server.xml is kept minimal.
        Files.writeString(dir.resolve("server.xml.bak"), "<Server><Realm digest=\"MD5\"/></Server>");
        Files.writeString(dir.resolve("tomcat-users.xml"), "<tomcat-users>new</tomcat-users>");

        ChildJvm.Result r = ChildJvm.run(dir, "SetupUtil.UserSetup");
        assertEquals("tomcat-users.xml.bak does not exist", r.out().trim());
        // A missing users backup is not an error: the exit status is still 0.
        assertEquals(0, r.status());
        assertFalse(Files.exists(dir.resolve("tomcat-users.xml.new")));
    }
}
