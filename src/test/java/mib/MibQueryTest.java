/*
 * Writes a HiveData credential store into the working folder, then checks how HiveData counts and
 * indexes the entries. It also checks how MibQuery.getCredentials turns a name into a stored entry
 * or into a plain community.
 */
package mib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import v3supp.HiveData;

class MibQueryTest {
    @Test
    void storedEntriesAndPlainCommunities() throws Exception {
        // the store is read from the working folder, here the project folder: removed at the end
        File store = new File(HiveData.FILE_NAME);
        // The test will not run over an existing store, because the finally block deletes the
        // file.
        assertFalse(store.exists());
        try {
            // Columns are tab-separated in the header's order. The old line gives only name,
            // version and community, so its other fields come back empty or false.
            Files.writeString(store.toPath(), "# name version community user auth authPass priv privPass legacy disable\n"
                    + "core\t3\t\tops\t2\tauth pass\t2\tprivpass\t0\t0\nold\t1\tsecret\n");
            assertEquals(2, HiveData.numEntries());
            assertEquals("old", HiveData.indexFromStart(1));
            // An index past the last entry gives an empty name, not an exception.
            assertEquals("", HiveData.indexFromStart(2));
            HiveData.HiveDataEntry core = MibQuery.getCredentials("core");
            assertEquals(3, core.version);
            assertEquals("ops", core.user);
            assertEquals(2, core.auth);
            assertEquals("auth pass", core.authPass);
            assertEquals(2, core.priv);
            assertEquals("privpass", core.privPass);
            HiveData.HiveDataEntry old = MibQuery.getCredentials("old");
            assertEquals("secret", old.community);
            assertEquals("", old.privPass);
            assertFalse(old.legacy || old.disable);
            // a name the store lacks is a community of its own, the default "public" too
            HiveData.HiveDataEntry pub = MibQuery.getCredentials("public");
            assertEquals(2, pub.version);
            assertEquals("public", pub.community);
            assertTrue(pub.legacy);
            // An empty name and "@" yield no credential at all.
            assertNull(MibQuery.getCredentials(""));
            assertNull(MibQuery.getCredentials("@"));
        } finally {
            store.delete();
        }
        // The count follows the file: once the file is deleted, the count is 0.
        assertEquals(0, HiveData.numEntries());
    }
}
