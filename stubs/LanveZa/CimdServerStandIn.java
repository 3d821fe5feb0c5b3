// Stand-in for a Nokia CIMD2 SMS centre that SmppClient talks to in protocol mode 1. Loopback, ephemeral
// port. Frames are STX "CC:NNN" TAB "PPP:value" TAB ... checksum ETX; it checks the checksum and answers
// login 01 -> 51 (900:100 unless the password is PASSWORD), submit 03 -> 53 (021 destination, 060 time
// stamp), alive 40 -> 90, logout 02 -> 52 then closes; other operations get 98 with 900:1.
// Run alone: java LanveZa.CimdServerStandIn (prints its port).
package LanveZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CimdServerStandIn extends LoopbackStandIn {
    public static final String PASSWORD = "secret";
    public static final String TIMESTAMP = "261210120000";
    /** Each frame received, as "CC:NNN\tPPP:value\t...", or "bad checksum". */
    public final List<String> received = new CopyOnWriteArrayList<>();

    public CimdServerStandIn() throws IOException {}

    @Override
    void serve(Socket s) {
        try (Socket sock = s) {
            InputStream in = sock.getInputStream();
            OutputStream out = sock.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 2) frame.reset();
                else if (b != 3) frame.write(b);
                else {
                    String text = frame.toString(StandardCharsets.ISO_8859_1.name());
                    int last = text.lastIndexOf('\t') + 1;
                    String body = text.substring(0, last);
                    if (!checksum(body).equals(text.substring(last))) {
                        received.add("bad checksum");
                        continue;
                    }
                    received.add(body);
                    int op = Integer.parseInt(body.substring(0, 2));
                    String seq = body.substring(3, 6);
                    if (op == 1) {
                        send(out, 51, seq, body.contains("\t011:" + PASSWORD + "\t") ? "" : "900:100\t");
                    } else if (op == 3) {
                        int at = body.indexOf("\t021:") + 5;
                        send(out, 53, seq, "021:" + body.substring(at, body.indexOf('\t', at)) + "\t060:" + TIMESTAMP + "\t");
                    } else if (op == 40) {
                        send(out, 90, seq, "");
                    } else if (op == 2) {
                        send(out, 52, seq, "");
                        return;
                    } else {
                        send(out, 98, seq, "900:1\t");
                    }
                }
            }
        } catch (IOException closed) {
        }
    }

    private static String checksum(String body) {
        int sum = 2;
        for (byte c : body.getBytes(StandardCharsets.ISO_8859_1)) sum += c & 0xff;
        return String.format("%02X", sum & 0xff);
    }

    private static void send(OutputStream out, int op, String seq, String params) throws IOException {
        String body = String.format("%02d:%s\t%s", op, seq, params);
        out.write(("\u0002" + body + checksum(body) + "\u0003").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("CIMD2 stand-in on port " + new CimdServerStandIn().port());
        Thread.currentThread().join();
    }
}
