// Stand-in for the vendor's licence server (www.license-vendor.example/download/lic.aspx) that
// ProviderDynamicsCRMV2LicenseInstaller asks for a licence. It always refuses: it answers with a
// manual-activation URL line and the refusal text, never a licence. Reach it through the JDK proxy
// settings: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port it prints>.
package belvomex.jdbc.dynamicscrm;

import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServerStandIn {
    public static final String REFUSAL = "Licence refused: this licence server issues no licences.";
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public LicenseServerStandIn() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            requests.add(ex.getRequestURI().toString());
            byte[] body = ("http://www.license-vendor.example/activate.aspx?" + query + "\r\n" + REFUSAL + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("Licence server stand-in (always refuses) on port " + new LicenseServerStandIn().port());
    }
}
