package LanveZa;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import belvomex.dynamicscrm.RSBException;

/**
 * HTTP client over java.net.HttpURLConnection. Auth schemes: 0 basic (preemptive), 1 digest, 3 none, 4 ntlm,
 * 5 negotiate (the last three through java.net.Authenticator). Status, headers, cookies and body go to the listener;
 * a status of 400 or more raises after the body is kept.
 */
public class HttpTransport {
	private final ResponseListener listener;
	private HttpURLConnection conn;
	private String url, user, password, method, contentType, otherHeaders, ifModifiedSince, referer;
	private String userAgent, authorization, proxyAuthorization, recordToFile, kerberosSpn, kerberosLog = "";
	private String proxyHost, proxyUser, proxyPassword, firewallHost, firewallUser, firewallPassword;
	private int authScheme = 0, followRedirects = 0, timeout = 60, proxyPort, proxyAuthScheme = 0, proxyMode = 0;
	private int firewallPort, firewallType = 0;
	private boolean trackRedirects;
	private long startPosition;
	private byte[] postData, sslCert, sentBody = new byte[0], responseBody = new byte[0];
	private String sentHeaders = "", responseHeaders = "";
	private final StringBuilder cookies = new StringBuilder();

	public HttpTransport(ResponseListener listener) {
		this.listener = listener;
	}

	/** Sets "Key=Value" (quotes optional) or, for a bare key, returns the queried value. Unknown keys are ignored. */
	public String config(String setting) {
		int eq = setting.indexOf('=');
		String key = (eq < 0 ? setting : setting.substring(0, eq)).trim().toLowerCase();
		if (eq < 0) {
			return key.equals("sentheaders") ? sentHeaders : key.equals("kerberoslog") ? kerberosLog : "";
		}
		String value = setting.substring(eq + 1).trim();
		if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		switch (key) {
			case "useragent": userAgent = value; break;
			case "authorization": authorization = value; break;
			case "proxyauthorization": proxyAuthorization = value; break;
			case "recordtofile": recordToFile = value; break;
			case "kerberosspn": kerberosSpn = value; break;
			case "kerberoskdc": System.setProperty("java.security.krb5.kdc", value); break;
			case "kerberosrealm": System.setProperty("java.security.krb5.realm", value); break;
			default: break; // buffer sizes, HTTPVersion etc. have no HttpURLConnection counterpart
		}
		return "";
	}

	public void setTrackRedirects(boolean track) { trackRedirects = track; }
	public void setUrl(String url) { this.url = url; }
	public String getUrl() { return url; }
	public void setAuthScheme(int scheme) { authScheme = scheme; }
	public int getAuthScheme() { return authScheme; }
	public void setUser(String user) { this.user = user; }
	public String getUser() { return user; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }
	public void setFollowRedirects(int mode) { followRedirects = mode; }
	public void setOtherHeaders(String headers) { otherHeaders = headers; }
	public void setIfModifiedSince(String date) { ifModifiedSince = date; }
	public void setTimeout(int seconds) { timeout = seconds; }
	public void setReferer(String referer) { this.referer = referer; }
	public void setProxyAuthScheme(int scheme) { proxyAuthScheme = scheme; }
	public void setProxyUser(String user) { proxyUser = user; }
	public void setProxyPassword(String password) { proxyPassword = password; }
	public void setProxyMode(int mode) { proxyMode = mode; }
	public void setFirewallHost(String host) { firewallHost = host; }
	public void setFirewallPort(int port) { firewallPort = port; }
	public void setFirewallUser(String user) { firewallUser = user; }
	public void setFirewallPassword(String password) { firewallPassword = password; }
	public void setFirewallType(int type) { firewallType = type; }
	public void setHttpMethod(String method) { this.method = method; }
	public void setContentType(String type) { contentType = type; }
	public String getContentType() { return contentType; }
	public void setPostData(byte[] data) { postData = data; }
	public void setStartPosition(long position) { startPosition = position; }
	public byte[] getResponseBody() { return responseBody; }
	public byte[] getSentBody() { return sentBody; }
	public String getResponseHeaders() { return responseHeaders; }

	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public void resetFirewall() {
		firewallHost = firewallUser = firewallPassword = null;
		firewallPort = firewallType = 0;
	}

	public void addCookie(String name, String value) {
		cookies.append(cookies.length() > 0 ? "; " : "").append(name).append('=').append(value);
	}

	/** Client certificate as a PKCS#12 store without password. */
	public void setSslCert(InputStream in) throws RSBException {
		try (InputStream cert = in) {
			sslCert = cert.readAllBytes();
		} catch (IOException e) {
			throw new RSBException("http", "Cannot read the SSL client certificate: " + e.getMessage());
		}
	}

	public void doGet(String url) throws RSBException { send("GET", url); }
	public void doHead(String url) throws RSBException { send("HEAD", url); }
	public void doPut(String url) throws RSBException { send("PUT", url); }
	public void doRequest(String url) throws RSBException { send(method != null ? method.toUpperCase() : postData != null ? "POST" : "GET", url); }

	public void dispose() {
		if (conn != null) conn.disconnect();
		conn = null;
	}

	private void send(String verb, String target) throws RSBException {
		url = target;
		responseBody = new byte[0];
		byte[] data = postData;
		try {
			for (int hops = 0; ; hops++) {
				URL u = new URL(url);
				conn = open(u, verb, data);
				trace(0, sentHeaders + "\r\n", sentBody);
				int status = conn.getResponseCode();
				String location = readResponse(conn, status);
				if (authScheme == 5) {
					kerberosLog = "Negotiate through JDK GSS for HTTP@" + u.getHost() + (kerberosSpn == null ? "" : " (SPN " + kerberosSpn + " requested)") + ": status " + status + "\r\n";
				}
				boolean[] accept = { followRedirects == 1 };
				if (status >= 300 && status < 400 && location != null && hops < 20) {
					if (trackRedirects) listener.clearHeaders(location, accept);
					if (accept[0]) {
						url = new URL(u, location).toString();
						if (status == 303 || (status < 303 && verb.equals("POST"))) {
							verb = "GET";
							data = null;
						}
						continue;
					}
				}
				if (status >= 400) {
					throw new RSBException(String.valueOf(status), "HTTP protocol error. " + status + " " + conn.getResponseMessage() + ".");
				}
				return;
			}
		} catch (IOException | java.security.GeneralSecurityException e) {
			throw new RSBException("http", e.getClass().getSimpleName() + ": " + e.getMessage());
		}
	}

	private HttpURLConnection open(URL u, String verb, byte[] data) throws IOException, java.security.GeneralSecurityException {
		Proxy proxy = proxy();
		HttpURLConnection c = (HttpURLConnection) (proxy == null ? u.openConnection() : u.openConnection(proxy));
		c.setInstanceFollowRedirects(false);
		c.setUseCaches(false);
		c.setConnectTimeout(timeout * 1000);
		c.setReadTimeout(timeout * 1000);
		if (verb.equals("PATCH")) { // HttpURLConnection knows no PATCH
			c.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			verb = "POST";
		}
		c.setRequestMethod(verb);
		header(c, "User-Agent", userAgent);
		header(c, "Referer", referer);
		header(c, "If-Modified-Since", ifModifiedSince);
		header(c, "Cookie", cookies.length() > 0 ? cookies.toString() : null);
		header(c, "Range", startPosition > 0 ? "bytes=" + startPosition + "-" : null);
		boolean withBody = data != null && !verb.equals("GET") && !verb.equals("HEAD");
		header(c, "Content-Type", withBody ? contentType : null);
		if (authorization != null) {
			c.setRequestProperty("Authorization", authorization);
		} else if (authScheme == 0 && user != null) {
			c.setRequestProperty("Authorization", basic(user, password));
		}
		if (proxyAuthorization != null) {
			c.setRequestProperty("Proxy-Authorization", proxyAuthorization);
		} else if (proxy != null && proxy != Proxy.NO_PROXY && proxyAuthScheme == 0 && proxyUser != null && firewallType == 0) {
			c.setRequestProperty("Proxy-Authorization", basic(proxyUser, proxyPassword));
		}
		if (otherHeaders != null) {
			for (String line : otherHeaders.split("\r?\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		final String serverUser = authScheme == 0 || authScheme == 3 ? null : user;
		final String pUser = firewallType != 0 ? firewallUser : proxyUser, pPass = firewallType != 0 ? firewallPassword : proxyPassword;
		if (serverUser != null || pUser != null) {
			c.setAuthenticator(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					boolean server = getRequestorType() == RequestorType.SERVER;
					String name = server ? serverUser : pUser, pass = server ? password : pPass;
					return name == null ? null : new PasswordAuthentication(name, pass == null ? new char[0] : pass.toCharArray());
				}
			});
		}
		if (sslCert != null && c instanceof HttpsURLConnection) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(sslCert), new char[0]);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, new char[0]);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			((HttpsURLConnection) c).setSSLSocketFactory(ssl.getSocketFactory());
		}
		StringBuilder sent = new StringBuilder(verb + " " + u.getFile() + " HTTP/1.1\r\nHost: " + u.getAuthority() + "\r\n");
		for (Map.Entry<String, List<String>> h : c.getRequestProperties().entrySet()) {
			for (String v : h.getValue()) sent.append(h.getKey()).append(": ").append(v).append("\r\n");
		}
		sentHeaders = sent.toString();
		sentBody = withBody ? data : new byte[0];
		if (withBody) {
			c.setDoOutput(true); // not streamed, so the JDK can resend it during a Digest/NTLM/Negotiate handshake
			try (OutputStream out = c.getOutputStream()) {
				out.write(data);
			}
		}
		return c;
	}

	/** Reports status, headers, cookies and body to the listener; returns the Location header. */
	private String readResponse(HttpURLConnection c, int status) throws IOException {
		String statusLine = c.getHeaderField(0), location = null;
		String[] parts = statusLine == null ? new String[0] : statusLine.split(" ", 2);
		listener.setVersionStatus(parts.length > 0 && parts[0].startsWith("HTTP/") ? parts[0].substring(5) : "1.1", status, c.getResponseMessage());
		StringBuilder raw = new StringBuilder();
		for (int i = 0; c.getHeaderField(i) != null; i++) {
			String name = c.getHeaderFieldKey(i), value = c.getHeaderField(i);
			String line = name == null ? value : name + ": " + value;
			raw.append(line).append("\r\n");
			listener.addResponseLine(line);
			if (name == null) continue;
			listener.addHeader2(name, value);
			if (name.equalsIgnoreCase("Set-Cookie")) setCookie(value);
			if (name.equalsIgnoreCase("Location")) location = value;
		}
		responseHeaders = raw.toString();
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		if (in != null) {
			try (InputStream body = in) {
				responseBody = body.readAllBytes();
			}
		}
		trace(1, responseHeaders + "\r\n", responseBody);
		if (recordToFile != null && !recordToFile.isEmpty()) Files.write(Paths.get(recordToFile), responseBody);
		String type = c.getContentType(), charset = "";
		for (String p : type == null ? new String[0] : type.split(";")) {
			if (p.trim().toLowerCase().startsWith("charset=")) charset = p.trim().substring(8).replace("\"", "");
		}
		listener.setBody(responseBody, recordToFile == null ? "" : recordToFile, type == null ? "" : type, charset, new boolean[] { false });
		return location;
	}

	private void setCookie(String header) {
		String[] parts = header.split(";");
		int eq = parts[0].indexOf('=');
		String expires = "", domain = "", path = "";
		boolean secure = false;
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim(), lower = p.toLowerCase(), v = p.substring(p.indexOf('=') + 1);
			if (lower.startsWith("expires=")) expires = v;
			else if (lower.startsWith("domain=")) domain = v;
			else if (lower.startsWith("path=")) path = v;
			else if (lower.equals("secure")) secure = true;
		}
		listener.addCookie((eq < 0 ? parts[0] : parts[0].substring(0, eq)).trim(), eq < 0 ? "" : parts[0].substring(eq + 1).trim(), expires, domain, path, secure);
	}

	private void trace(int direction, String head, byte[] body) {
		byte[] h = head.getBytes(StandardCharsets.ISO_8859_1);
		listener.beginTrace(direction);
		listener.appendTrace(direction, 0, h.length, h);
		listener.appendTrace(direction, h.length, body.length, body);
		listener.endTrace(direction);
	}

	/** Firewall (1 tunnel, 2 socks4, 3 socks5) before proxy; proxy mode 2 means never. */
	private Proxy proxy() {
		if (firewallType != 0 && firewallHost != null) {
			int port = firewallPort > 0 ? firewallPort : firewallType == 1 ? 80 : 1080;
			return new Proxy(firewallType == 1 ? Proxy.Type.HTTP : Proxy.Type.SOCKS, new InetSocketAddress(firewallHost, port));
		}
		if (proxyMode == 2) return Proxy.NO_PROXY;
		return proxyHost == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80));
	}

	private static String basic(String name, String pass) {
		return "Basic " + Base64.getEncoder().encodeToString((name + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
	}

	private static void header(HttpURLConnection c, String name, String value) {
		if (value != null && !value.isEmpty()) c.setRequestProperty(name, value);
	}
}
