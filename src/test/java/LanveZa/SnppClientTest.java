package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import org.junit.jupiter.api.Test;

class SnppClientTest {
    @Test
    void sendsPagesAsDataAndSingleLineAndReportsErrorReplies() throws Exception {
        try (SnppServerStandIn server = new SnppServerStandIn()) {
            SnppClient snpp = new SnppClient(null, null);
            snpp.setRemoteHost(InetAddress.getLoopbackAddress().getHostAddress());
            snpp.setRemotePort(server.port());
            snpp.setTimeout(5);
            snpp.setCallerId("me");
            snpp.setPagerId("5551234");
            snpp.setMessage("line one\r\nline two");
            snpp.sendPage();
            assertEquals("5551234|line one\nline two", server.pages.get(0));
            assertEquals(250, snpp.getResponseCode());

            snpp.config("SingleLineMessage=true");
            snpp.setMessage("short");
            snpp.sendPage();
            assertEquals("5551234|short", server.pages.get(1));
            assertTrue(server.commands.contains("MESS short"));
            assertEquals("[CALL me, PAGE 5551234, DATA]", server.commands.subList(0, 3).toString());

            snpp.setPagerId(SnppServerStandIn.REJECTED_PAGER);
            EncodingException e = assertThrows(EncodingException.class, snpp::sendPage);
            assertEquals(321, e.getCode());
            assertTrue(e.getMessage().contains("550"), e.getMessage());

            snpp.disconnect();
            assertFalse(snpp.isConnected());
            assertEquals("QUIT", server.commands.get(server.commands.size() - 1));
        }
    }
}
