package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class BaseTransferChannelTest {
    private static final byte[] BODY = "report 2026".getBytes(StandardCharsets.UTF_8);

    private static String line(InputStream in) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    /** Peer: answers the command, takes the file, then checks the signed message's HMAC. */
    private static void peer(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        String cmd = line(in);
        out.write(("150 " + cmd + " ok\r\n").getBytes());
        byte[] file = new byte[BODY.length];
        new DataInputStream(in).readFully(file);
        out.write(("226 " + new String(file, StandardCharsets.UTF_8) + "\r\n").getBytes());
        String header = line(in);
        line(in);
        byte[] body = new byte[BODY.length];
        new DataInputStream(in).readFully(body);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("k3y".getBytes(), "HmacSHA1"));
        String want = "HMAC " + Base64.toHex(mac.doFinal(body)).toLowerCase();
        out.write((header.equals(want) ? "250 verified\r\n" : "535 bad " + header + "\r\n").getBytes());
    }

    private static BaseTransferChannel channel(Socket socket, AtomicLong progress) {
        return new BaseTransferChannel(null, socket, null) {
            @Override
            public void onProgress(int direction, long total, byte[] data) {
                progress.set(total);
            }
        };
    }

    @Test
    void sendsCommandFileAndHmacSignedMessageToPeer() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) { peer(s); } catch (Exception e) { throw new RuntimeException(e); }
            });
            AtomicLong progress = new AtomicLong();
            BaseTransferChannel ch = channel(new Socket(server.getInetAddress(), server.getLocalPort()), progress);
            ch.sendCommand("STOR report.txt", "\r\n");
            assertEquals("150 STOR report.txt ok", ch.getLastResponse());

            ch.setInputStream(new ByteArrayInputStream(BODY));
            ch.readFile("", 2, 0, false);
            ch.waitForResponse();
            assertEquals("226 report 2026", ch.getLastResponse());
            assertEquals(BODY.length, progress.get());

            byte[] signed = ch.computeSignature(BODY, "HMAC", "k3y");
            assertTrue(BaseTransferChannel.extractHeader(new String(signed, StandardCharsets.UTF_8)).startsWith("HMAC "));
            ch.sendBytes(signed);
            assertEquals("250 verified", ch.getLastResponse());
            done.get();
        }
    }

    @Test
    void readsLocalFileAsBase64IntoTargetStream(@org.junit.jupiter.api.io.TempDir File dir) throws Exception {
        File f = new File(dir, "a.bin");
        java.nio.file.Files.write(f.toPath(), BODY);
        AtomicLong progress = new AtomicLong();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        channel(null, progress).readFileTo(f.getPath(), 2, 1, false, out);
        assertEquals(java.util.Base64.getEncoder().encodeToString(BODY), out.toString().trim());
        assertEquals(out.size(), progress.get());
    }

    @Test
    void failsOnClosedPeerMissingFileAndUnwritableTarget() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Void> done = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) { line(s.getInputStream()); } catch (Exception e) { throw new RuntimeException(e); }
            });
            BaseTransferChannel ch = channel(new Socket(server.getInetAddress(), server.getLocalPort()), new AtomicLong());
            ProtocolException e = assertThrows(ProtocolException.class, () -> ch.sendCommand("NOOP", "\r\n"));
            assertEquals(32000, e.getCode());
            assertFalse(ch.isConnected());
            done.get();

            ch.setLocalFilePath(new File("no-such-file.bin").getAbsolutePath());
            assertEquals(303, assertThrows(ProtocolException.class, ch::getAvailableBytes).getCode());
            ch.setFileName(System.getProperty("java.io.tmpdir"));
            assertEquals(304, assertThrows(ProtocolException.class, () -> ch.openFile(0)).getCode());
        }
    }
}
