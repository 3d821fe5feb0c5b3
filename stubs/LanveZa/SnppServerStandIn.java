// Stand-in for an SNPP paging gateway (RFC 1861, usually port 444) that SnppClient talks to. Loopback,
// ephemeral port. Greets with 220; LOGI/CALL/MESS/RESE -> 250, PAGE -> 250 (550 for the rejected pager id),
// DATA -> 354 then lines up to "." -> 250, SEND -> 250 and records the page, QUIT -> 221 and closes,
// anything else -> 500. Run alone: java LanveZa.SnppServerStandIn (prints its port).
package LanveZa;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SnppServerStandIn extends LoopbackStandIn {
    public static final String REJECTED_PAGER = "0000";
    /** Each sent page as "pagerId|message", plus every command line received. */
    public final List<String> pages = new CopyOnWriteArrayList<>();
    public final List<String> commands = new CopyOnWriteArrayList<>();

    public SnppServerStandIn() throws Exception {}

    @Override
    void serve(Socket s) {
        try (Socket sock = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
            out.print("220 SNPP stand-in ready\r\n");
            out.flush();
            String pager = "", message = "", line;
            while ((line = in.readLine()) != null) {
                commands.add(line);
                String cmd = line.split(" ", 2)[0].toUpperCase();
                String arg = line.length() > cmd.length() ? line.substring(cmd.length() + 1) : "";
                String answer;
                if (cmd.equals("PAGE")) {
                    answer = arg.equals(REJECTED_PAGER) ? "550 Error, invalid pager ID" : "250 Pager ID accepted";
                    if (!arg.equals(REJECTED_PAGER)) pager = arg;
                } else if (cmd.equals("MESS")) {
                    message = arg;
                    answer = "250 Message OK";
                } else if (cmd.equals("DATA")) {
                    out.print("354 Begin input; end with <CRLF>'.'<CRLF>\r\n");
                    out.flush();
                    StringBuilder sb = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) sb.append(sb.length() > 0 ? "\n" : "").append(line);
                    message = sb.toString();
                    answer = "250 Message OK";
                } else if (cmd.equals("SEND")) {
                    pages.add(pager + "|" + message);
                    answer = "250 Message Sent Successfully";
                } else if (cmd.equals("QUIT")) {
                    out.print("221 OK, Goodbye\r\n");
                    out.flush();
                    return;
                } else if (cmd.equals("LOGI") || cmd.equals("CALL") || cmd.equals("RESE")) {
                    answer = "250 OK";
                } else {
                    answer = "500 Command Not Implemented";
                }
                out.print(answer + "\r\n");
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    public static void main(String[] args) throws Exception {
        System.out.println("SNPP stand-in on port " + new SnppServerStandIn().port());
        Thread.currentThread().join();
    }
}
