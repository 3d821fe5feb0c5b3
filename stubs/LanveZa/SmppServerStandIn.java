// Stand-in for an SMPP 3.4 SMSC (message centre) that SmppClient binds to. Loopback, ephemeral port.
// Answers bind_receiver/transmitter/transceiver (status 0x0E for a password other than PASSWORD), submit_sm,
// submit_multi, data_sm (message ids msg-1, msg-2, ...), query_sm (delivered), replace_sm, cancel_sm,
// enquire_link and unbind (then closes); anything else gets generic_nack. deliver(...) pushes a deliver_sm
// to the bound client and records the status of its response. silent = read but never answer.
// Run alone: java LanveZa.SmppServerStandIn (prints its port).
package LanveZa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmppServerStandIn extends LoopbackStandIn {
    public static final String PASSWORD = "secret";
    /** What the client sent, e.g. "bind 9 esme", "submit_sm 5551234 hello", "unbind". */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** command_status of each deliver_sm_resp. */
    public final List<Integer> deliverStatuses = new CopyOnWriteArrayList<>();
    public volatile boolean silent = false;
    private volatile DataOutputStream session;
    private int sequence = 1;
    private int messageIds = 0;

    public SmppServerStandIn() throws IOException {}

    @Override
    void serve(Socket s) {
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            DataOutputStream out = new DataOutputStream(sock.getOutputStream());
            session = out;
            while (true) {
                int length = in.readInt(), command = in.readInt(), status = in.readInt(), seq = in.readInt();
                byte[] body = new byte[length - 16];
                in.readFully(body);
                if (silent) {
                    received.add("ignored " + command);
                    continue;
                }
                int[] at = {0};
                int resp = command | 0x80000000;
                switch (command) {
                case 1: case 2: case 9: {
                    String systemId = cString(body, at), password = cString(body, at);
                    received.add("bind " + command + " " + systemId);
                    send(out, resp, PASSWORD.equals(password) ? 0 : 0x0E, seq, cStringBytes("standin"));
                    break;
                }
                case 4: {
                    cString(body, at);
                    at[0] += 2;
                    cString(body, at);
                    at[0] += 2;
                    String dest = cString(body, at);
                    at[0] += 3;
                    cString(body, at);
                    cString(body, at);
                    at[0] += 4;
                    int smLength = body[at[0]++] & 0xff;
                    received.add("submit_sm " + dest + " " + new String(body, at[0], smLength, StandardCharsets.UTF_8));
                    send(out, resp, 0, seq, cStringBytes("msg-" + (++messageIds)));
                    break;
                }
                case 0x21: case 0x103:
                    received.add(command == 0x21 ? "submit_multi" : "data_sm");
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    b.write(cStringBytes("msg-" + (++messageIds)));
                    if (command == 0x21) b.write(0);
                    send(out, resp, 0, seq, b.toByteArray());
                    break;
                case 3: {
                    String id = cString(body, at);
                    received.add("query_sm " + id);
                    ByteArrayOutputStream q = new ByteArrayOutputStream();
                    q.write(cStringBytes(id));
                    q.write(cStringBytes(""));
                    q.write(2);
                    q.write(0);
                    send(out, resp, 0, seq, q.toByteArray());
                    break;
                }
                case 7: case 8: case 0x15:
                    received.add(command == 7 ? "replace_sm" : command == 8 ? "cancel_sm" : "enquire_link");
                    send(out, resp, 0, seq, new byte[0]);
                    break;
                case 6:
                    received.add("unbind");
                    send(out, resp, 0, seq, new byte[0]);
                    return;
                case 0x80000005: case 0x80000015:
                    deliverStatuses.add(status);
                    break;
                default:
                    send(out, 0x80000000, 3, seq, new byte[0]);
                }
            }
        } catch (IOException closed) {
        }
    }

    /** Pushes a deliver_sm (short message text from source to dest) to the connected client. */
    public void deliver(String source, String dest, String text) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(cStringBytes(""));
        b.write(new byte[] {1, 1});
        b.write(cStringBytes(source));
        b.write(new byte[] {1, 1});
        b.write(cStringBytes(dest));
        b.write(new byte[] {0, 0, 0});
        b.write(cStringBytes(""));
        b.write(cStringBytes(""));
        b.write(new byte[] {0, 0, 0, 0});
        byte[] sm = text.getBytes(StandardCharsets.UTF_8);
        b.write(sm.length);
        b.write(sm);
        send(session, 5, 0, sequence++, b.toByteArray());
    }

    private static void send(DataOutputStream out, int command, int status, int seq, byte[] body)
        throws IOException {
        synchronized (out) {
            out.writeInt(16 + body.length);
            out.writeInt(command);
            out.writeInt(status);
            out.writeInt(seq);
            out.write(body);
            out.flush();
        }
    }

    private static String cString(byte[] b, int[] at) {
        int start = at[0];
        while (b[at[0]] != 0) at[0]++;
        return new String(b, start, at[0]++ - start, StandardCharsets.UTF_8);
    }

    private static byte[] cStringBytes(String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        return java.util.Arrays.copyOf(t, t.length + 1);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("SMPP stand-in on port " + new SmppServerStandIn().port());
        Thread.currentThread().join();
    }
}
