package belvomex.jdbc.dynamicscrm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProviderDynamicsCRMV2LicenseInstallerTest {
    private LicenseServerStandIn server;

    @BeforeEach
    void startServer() throws Exception {
        server = new LicenseServerStandIn();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.port());
    }

    @AfterEach
    void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    private String install(String input) {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            ProviderDynamicsCRMV2LicenseInstaller ldp = new ProviderDynamicsCRMV2LicenseInstaller();
            ldp.setResponseReader(new StringReader(input));
            ldp.setLicenseWriter(new StringWriter());
            ldp.install();
        } finally {
            System.setOut(saved);
        }
        return out.toString();
    }

    @Test
    void trialKeyReachesTheServerWhichRefuses() {
        String out = install("Ann Lee\nann@example.org\nTRIAL\n\n");
        assertEquals(1, server.requests.size());
        String req = server.requests.get(0);
        assertTrue(req.startsWith("http://www.license-vendor.example/download/lic.aspx?prod=RMR2V&nodeid="
            + ProviderDynamicsCRMV2LicenseInstaller.LIC_GETNODEID() + "&name=Ann+Lee&email=ann%40example.org&a=itrial&setup=true"), req);
        assertTrue(out.contains("Error downloading license: " + LicenseServerStandIn.REFUSAL), out);
        assertTrue(out.contains("Please try to activate manually by going to: \n"
            + "http://www.license-vendor.example/activate.aspx?prod=RMR2V&nodeid="), out);
        assertFalse(new File(new ProviderDynamicsCRMV2LicenseInstaller().getLicenseFile()).exists());
    }

    @Test
    void badProductKeysStopBeforeAnyRequest() {
        String out = install("Ann\nann@example.org\nABCDE-12345-FGHIJ\n\n");
        assertTrue(out.contains("Error validating user input: Invalid product key [code: B nodeid: "
            + ProviderDynamicsCRMV2LicenseInstaller.LIC_GETNODEID() + "]."), out);
        out = install("Ann\nann@example.org\nX1234\n\n");
        assertTrue(out.contains("You must enter a valid Product Key in order to continue."), out);
        assertEquals(0, server.requests.size());
        assertFalse(out.contains("Downloading license data"));
    }
}
