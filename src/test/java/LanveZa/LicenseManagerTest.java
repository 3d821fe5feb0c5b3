package LanveZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {
    @TempDir
    Path home;
    private String savedHome;

    @BeforeEach
    void useEmptyHome() {
        savedHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    @Test
    void withoutLicenceFileTheRuntimeCheckRefuses() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> LicenseManager.checkRuntimeKey(0, null, "ABCDEFGHIJ", new int[1]));
        assertTrue(e.getMessage().contains("Could not find a valid license"), e.getMessage());
        assertTrue(e.getMessage().endsWith("[code: G, nodeid: " + LicenseBase.LIC_GETNODEID() + "]."), e.getMessage());
        int[] status = new int[1];
        assertThrows(RuntimeException.class, () -> LicenseManager.checkMachineKey(0, String.class, status));
        assertEquals(6, status[0]);
    }

    @Test
    void licenceFileThatDoesNotVerifyIsNotActivated() throws Exception {
        Path lic = Files.createDirectories(home.resolve(".BelvoMex")).resolve("belvomex.jdbc.dynamicscrm.lic");
        Files.writeString(lic, "REGEDIT4\r\n\r\n[HKEY_LOCAL_MACHINE\\SOFTWARE\\RSSBus\\RT\\RMR2V]\r\n\"@\"=\"ABCDETQQ\"\r\n\""
            + LicenseBase.LIC_GETNODEID() + "\"=\"SIGNATURE\"\r\n\r\n");
        int[] status = new int[1];
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> LicenseManager.checkMachineKey(0, null, status, new String[1], false, new int[1]));
        assertEquals(8, status[0]);
        assertTrue(e.getMessage().contains("installed but not activated") && e.getMessage().contains("[code: I,"), e.getMessage());
    }
}
