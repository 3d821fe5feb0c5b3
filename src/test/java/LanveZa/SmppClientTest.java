package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

class SmppClientTest {
    static class Listener implements SmppListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        public void onConnected() { events.add("connected"); }
        public void onDisconnected(int code, String description) { events.add("disconnected " + code); }
        public void onError(int code, String description) { events.add("error " + code); }
        public void onStatus(int code, String description) { events.add("status " + code); }
        public void onMessage(String source, int statusReportCode, String messageId) { }
        public void onMessageStatus(String messageId, int statusCode, int networkError, String sourceAddress) { }
        public void onPdu(int action, byte[] b, int limit, int command, String name, String status, int sequence) { }
        public void onDeliver(String source, String scheduleDate, String expirationDate, String messageBody,
            int partIndex, int partCount, int messageReference, String recipient, int[] result) {
            events.add("deliver " + source + " " + recipient + " " + messageBody);
        }
    }

    private static SmppClient client(Listener listener, SmppServerStandIn server) {
        SmppClient smpp = new SmppClient(listener, null);
        smpp.setHost(InetAddress.getLoopbackAddress().getHostAddress());
        smpp.setPort(server.port());
        return smpp;
    }

    @Test
    void bindsSubmitsAndHandsDeliverSmToTheListener() throws Exception {
        try (SmppServerStandIn server = new SmppServerStandIn()) {
            Listener listener = new Listener();
            SmppClient smpp = client(listener, server);
            smpp.connect("esme", SmppServerStandIn.PASSWORD);
            smpp.addRecipient(0, "5551234");
            assertEquals("msg-1", smpp.sendText("hello"));
            assertEquals("[bind 9 esme, submit_sm 5551234 hello]", server.received.toString());

            server.deliver("5550001", "5551234", "incoming");
            for (int i = 0; i < 50 && server.deliverStatuses.isEmpty(); i++)
                smpp.doEvents();
            assertTrue(listener.events.contains("deliver 5550001 5551234 incoming"), listener.events.toString());
            assertEquals(List.of(0), server.deliverStatuses);

            smpp.disconnect();
            assertEquals("unbind", server.received.get(2));
            assertFalse(smpp.isSocketOpen());
            assertEquals("connected", listener.events.get(0));
        }
    }

    @Test
    void badPasswordFailsTheBindAndASilentServerTimesOut() throws Exception {
        try (SmppServerStandIn server = new SmppServerStandIn()) {
            SmppClient smpp = client(new Listener(), server);
            EncodingException e = assertThrows(EncodingException.class, () -> smpp.connect("esme", "wrong"));
            assertEquals(620, e.getCode());
            assertTrue(e.getMessage().startsWith("SMPP protocol error"), e.getMessage());

            server.silent = true;
            smpp.setTimeout(1);
            assertEquals(201, assertThrows(EncodingException.class,
                () -> smpp.connect("esme", SmppServerStandIn.PASSWORD)).getCode());
        }
    }

    @Test
    void cimd2LogsInSubmitsAndRejectsABadLogin() throws Exception {
        try (CimdServerStandIn server = new CimdServerStandIn()) {
            SmppClient cimd = new SmppClient(null, null);
            cimd.setProtocolMode(1);
            cimd.setHost(InetAddress.getLoopbackAddress().getHostAddress());
            cimd.setPort(server.port());
            EncodingException e = assertThrows(EncodingException.class, () -> cimd.connect("esme", "wrong"));
            assertEquals("100: Invalid login", e.getMessage());

            cimd.connect("esme", CimdServerStandIn.PASSWORD);
            cimd.addRecipient(0, "5551234");
            assertEquals("5551234:" + CimdServerStandIn.TIMESTAMP, cimd.sendText("hello"));
            cimd.enquireLink();
            cimd.disconnect();
            assertEquals("[01:001, 01:003, 03:005, 40:007, 02:009]",
                server.received.stream().map(f -> f.substring(0, 6)).toList().toString());
            assertTrue(server.received.get(2).contains("\t021:5551234\t") && server.received.get(2).contains("\t033:hello\t"));
        }
    }
}
