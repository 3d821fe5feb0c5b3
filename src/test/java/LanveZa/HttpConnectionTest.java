package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import belvomex.dynamicscrm.RSBException;

class HttpConnectionTest {
	static HttpServer server;
	static String base;
	static final Map<String, String> seen = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String h : new String[] { "Content-Type", "SOAPAction", "Authorization" }) seen.put(h, String.valueOf(ex.getRequestHeaders().getFirst(h)));
			seen.put("method", ex.getRequestMethod());
			reply(ex, 200, "<ok>" + body + "</ok>");
		});
		server.createContext("/fault", ex -> reply(ex, 500, "<Fault>no such entity</Fault>"));
		server.createContext("/slow", ex -> {
			try { Thread.sleep(2500); } catch (InterruptedException e) { }
			reply(ex, 200, "late");
		});
		server.start();
		base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	static void reply(HttpExchange ex, int status, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@AfterAll
	static void stop() { server.stop(0); }

	@Test
	void postSendsBodyTypeHeadersAndBasicAuthAndReturnsTheResponse() throws Exception {
		HttpConnection http = new HttpConnection();
		http.setContentType("text/xml; charset=utf-8");
		http.setData("<Create>é</Create>");
		http.addHeader("SOAPAction", "urn:Create");
		http.setUser("crm\\alice");
		http.setPassword("s3cret");
		assertEquals("<ok><Create>é</Create></ok>", http.post(base + "/echo"));
		assertEquals(200, http.getStatusCode());
		assertEquals("POST", seen.get("method"));
		assertEquals("text/xml; charset=utf-8", seen.get("Content-Type"));
		assertEquals("urn:Create", seen.get("SOAPAction"));
		assertEquals("Basic " + Base64.getEncoder().encodeToString("crm\\alice:s3cret".getBytes(StandardCharsets.UTF_8)), seen.get("Authorization"));
	}

	@Test
	void errorStatusRaisesKeepingTheBodyAndTimeoutRaises() throws Exception {
		HttpConnection http = new HttpConnection();
		http.setData("<Retrieve/>");
		RSBException e = assertThrows(RSBException.class, () -> http.post(base + "/fault"));
		assertTrue(e.getMessage().contains("500"), e.getMessage());
		assertEquals(500, http.getStatusCode());
		assertEquals("<Fault>no such entity</Fault>", http.getResponseText());

		HttpConnection slow = new HttpConnection();
		slow.setTimeout(1);
		e = assertThrows(RSBException.class, () -> slow.get(base + "/slow"));
		assertTrue(e.getMessage().contains("timed out"), e.getMessage());
	}
}
