/*
 * Configures an SSLSocket's cipher suites and client mode, drives its TLS handshake and reports
 * the outcome under a shared lock object. createSocket calls prepareSocket, applyCipherSuites and
 * handshake in that order, so the socket fields must be set before the cipher suites are applied.
 * Cipher suites come from a semicolon-separated setting in which a leading "*" means every suite
 * the socket supports, and they can be filtered by a minimum strength estimated from each suite
 * name. The handshake runs on a new thread when a parent handler exists and synchronously
 * otherwise, and both paths report through onHandshakeDone.
 */
package LanveZa;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;

  class SslSocketHandler extends BaseSocketHandler {

    static final String[] PROTOCOLS = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello",""};
    static final int[] CIPHER_STRENGTHS = {192, 768, 3072, 48, 12, 3};
    protected String protocol = "TLS";
    protected String keyStore = "";
    protected String keyManagerAlgorithm = "SunX509";
    /**
     * Takes keyManagerAlgorithm's initial value; changing one field later does not change the
     * other.
     */
    protected String trustManagerAlgorithm = keyManagerAlgorithm;
    protected String keyStoreType = "";
    /**
     * A value of zero turns off strength filtering in filterCipherSuites.
     */
    protected int minStrength;
    protected int timeout = 240;
    /**
     * A single "*" entry stands for every suite the socket supports.
     */
    protected String[] cipherSuites = {"*"};
    protected SslEventListener clientListener = null;
    protected SslEventListener sslListener = null;
    protected Socket socket;
    protected SSLSocket sslSocket;
    protected SslEventListener serverListener = null;
    /**
     * When set, the handshake runs on its own thread and the acknowledge loop polls the parent;
     * failures are also passed to the parent's fail method.
     */
    protected BaseSocketHandler parent;

    SslSocketHandler(BaseSocketHandler parent, Object lock) {
      super(lock);
      this.parent = parent;
    }

    SslSocketHandler() throws Exception {
      super(null);
      parent = null;
    }

    // Estimates the key strength of a cipher suite from its name; the last numeric
    // token after the cipher name wins over the cipher's default strength.
    private int cipherStrength(String cipherSuite) {
      // Uppercasing makes the matching case-insensitive; a name without "_WITH_" yields 0.
      String cs = cipherSuite.toUpperCase();
      int p1 = cs.indexOf("_WITH_");
      int base = 0;
      int mask = 0;
      StringTokenizer st;
      if (p1 != -1) {
        // mask marks where the key-size tokens begin, just after the matched cipher name.
        mask = p1 + "_WITH_".length();
        String rest = cs.substring(mask);
        if (rest.startsWith("FORTEZZA_CBC")) {
          base = 96;
          mask += "FORTEZZA_CBC".length();
        } else 
        if (rest.startsWith("IDEA_CBC")) {
          base = 128; 
          mask += "IDEA_CBC".length();
        } else 
        if (rest.startsWith("RC2_CBC")) {
          mask += "RC2_CBC".length();
        } else
        if (rest.startsWith("RC4")) {
          mask += "RC4".length();
        } else 
        if (rest.startsWith("DES40_CBC")) {
          base = 40; 
          mask += "DES40_CBC".length();
        } else 
        if (rest.startsWith("DES_CBC")) {
          base = 56;
          mask += "DES_CBC".length();
        } else 
        if (rest.startsWith("3DES_EDE_CBC")) {
          base = 168; 
          mask += "3DES_EDE_CBC".length();
        } else 
        {
          // An unknown cipher sets mask to -1, so the scan below covers the whole name; e.g.
          // TLS_RSA_WITH_AES_128_CBC_SHA yields 128 from its "128" token.
          mask = -1;
        }
        // Every underscore-separated token that parses as an integer replaces base, so the last
        // one wins; e.g. SSL_RSA_WITH_RC4_128_MD5 scans "128_MD5" and returns 128, while
        // SSL_RSA_WITH_3DES_EDE_CBC_SHA finds no number and keeps 168.
        st = new StringTokenizer(cs.substring(mask + 1), "_");
        while (st.hasMoreTokens()) {
          try {
            base = Integer.parseInt(st.nextToken());
          } catch (Exception x) {}
        }
      }
      return base;
    }

    private String[] filterCipherSuites() {
      // An empty list is returned as it is, without consulting the socket.
      if (cipherSuites.length == 0) return cipherSuites;
      // When "*" is used, sslSocket must already be set.
      String[] scs = cipherSuites[0].equals("*") ? sslSocket.getSupportedCipherSuites() : cipherSuites;
      // Keep only suites that reach the minimum strength.
      if (minStrength != 0) {
        Vector v = new Vector();
        for (int i = 0; i != scs.length; i++) {
          String cipherSuite = scs[i];
          int cs = cipherStrength(cipherSuite);
          if (cs >= minStrength) {
            v.addElement(cipherSuite);
          }
        }
        // The result is empty if no suite reaches minStrength.
        scs = (String[])v.toArray(new String[v.size()]);
      }
      return scs;
    }

    void refresh() {
    }

    void initialize() throws EncodingException{
    }

    void prepareSocket(Socket s, boolean client, boolean wrapped) throws EncodingException {
    }

    protected void applyCipherSuites(boolean clientMode) {
      String[] scs = filterCipherSuites();
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i != scs.length; i++) {
        sb.append(scs[i]);
        // The suites are joined with "; " only for the log line; the array itself goes to the
        // socket.
        if (i < scs.length-1) sb.append("; ");
      }
      log("Enabling requested cipher suites [" + sb + "]");
      sslSocket.setEnabledCipherSuites(scs);
      // Client mode is set after the suites, just before createSocket starts the handshake.
      sslSocket.setUseClientMode(clientMode);
    }

    void checkError() throws EncodingException {
      // The stored error is cleared before it is thrown, so the same error is raised only once.
      if (pendingError != null) {
        log(pendingError.getMessage());
        EncodingException ex = pendingError;
        pendingError = null;
        throw ex;
      }
    }

    void setProtocol (String value) {
      protocol = Base64.normalize(value);
      // "*" is accepted as a wildcard and mapped to the generic "TLS" protocol name.
      if (protocol.equals("*")) protocol = "TLS";
    }

    String getProtocol() {
      return protocol;
    }

    void setKeyStore(String value) throws EncodingException {
      keyStore = Base64.normalize(value);
      // Each change reruns refresh and then initialize, both empty here.
      refresh();
      initialize();
    }

    String getKeyStore() {
      return keyStore;
    }

    void setSslListener(SslEventListener listener) throws EncodingException {
      sslListener = listener;
      refresh();
      initialize();
    }

    public void setClientListener(SslEventListener eventListener) throws EncodingException {
      clientListener = eventListener;
    }

    SslEventListener getServerListener() {
      return serverListener;
    }

    void setMinStrength(int value) {
      minStrength = value;
    }

    int getMinStrength() {
      return minStrength;
    }

    void setTimeout(int value) {
      timeout = value;
    }

    int getTimeout() {
      return timeout;
    }

    void setCipherSuites(String value) {
      StringTokenizer st;
      Vector v = new Vector();
      st = new StringTokenizer(Base64.normalize(value), ";");
      while (st.hasMoreTokens()) {
       // Each entry is trimmed, so "A; B" and "A;B" give the same list; getCipherSuites joins the
       // entries back with "; ".
       v.addElement(st.nextToken().trim());
      }
      cipherSuites = (String[])v.toArray(new String[v.size()]);
      return;
    }

    String getCipherSuites() {
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i != cipherSuites.length; i++) {
        sb.append(cipherSuites[i]);
        if (i < cipherSuites.length-1) sb.append("; ");
      }
      return sb.toString();
    }

    Socket createSocket(Socket s, boolean client, boolean clientAuth, boolean ack, boolean handshake, boolean wrapped) throws EncodingException {
      socket = s;
      prepareSocket(s, handshake, wrapped);
      applyCipherSuites(client);
      // Client authentication is configured only in server mode.
      if (!client) sslSocket.setNeedClientAuth(clientAuth);
      handshake(ack);
      return sslSocket;
    }

    // Runs once per handshake; later calls are ignored through the shared flag.
    private void onHandshakeDone(HandshakeCompletedEvent e, EncodingException ex, boolean[] b) {
      // The shared flag stops a second report, e.g. when both the completion listener and the
      // thread's catch block fire.
      if (b[0]) return;
      b[0] = true;
      if (ex == null) {
        log("Ending handshake sequence. Negotiated SSL parameters: " + e.getCipherSuite()) ;
      } else {
        log("Handshake failed. " + ex.getMessage());
        Exception x = (Exception)ex;
        fail(x);
        if (parent != null) parent.fail(x);
      }
      // notifyAll requires holding the lock's monitor, and both callers synchronize on lock first;
      // it wakes any acknowledge loop waiting in handshake.
      onError(ex,socket,sslSocket);
      lock.notifyAll();
    }

    void handshake(boolean acknowledge) throws EncodingException {
      // A one-element array lets the anonymous listener and the thread set the done flag that this
      // method reads.
      final boolean[] b = {false};
      // The listener is added before the handshake starts, so a fast completion is not missed.
      sslSocket.addHandshakeCompletedListener(new HandshakeCompletedListener() {
        public void handshakeCompleted(HandshakeCompletedEvent e) {
          synchronized (lock) {
            onHandshakeDone(e,null,b);
          }
        }
      });
      log("Starting handshake sequence.") ;
      if (parent != null) {
        Thread t = new Thread() {
          @Override
          public void run() {
            try {
              sslSocket.startHandshake();
            } catch(IOException io) {
              synchronized (lock) {
                String s = "Cannot conclude ssl handshake. Cause: " + io.getMessage() + ".";
                EncodingException ex = new EncodingException(13003,s);
                onHandshakeDone((HandshakeCompletedEvent)null, ex, b);
              }
            }
          }
        };
        t.start();
      } else {
        try {
          sslSocket.startHandshake();
        } catch(IOException io) {
          synchronized (lock) {
            String s = "Cannot conclude ssl handshake. Cause: " + io.getMessage() + ".";
            EncodingException ex = new EncodingException(13003,s);
            onHandshakeDone((HandshakeCompletedEvent)null, ex, b);
            }
        }
      }
      // Rethrows any error recorded so far, even when acknowledge is false.
      checkError();
      if (!acknowledge) return;
      synchronized (lock) {
        while (true) {
          checkError();
          // lock.wait releases the monitor, which lets onHandshakeDone enter and set b[0]; the 100
          // ms timeout bounds how long each check of pendingError waits.
          if (b[0]) break;
          if (parent != null) {
            parent.poll();
          } else {
            try {
              lock.wait(100);
            } catch (InterruptedException e) {}
          }
        }
      }
      log("Finishing handshake sequence.");
    }

    protected String fingerprint(X509Certificate cert) {
      try {
        // Returns the hex form of a digest over the certificate's encoded bytes, or an empty
        // string if encoding or hashing fails.
        return Base64.toHex(Base64.digest(cert.getEncoded()));
      } catch(Exception ex) {
        return "";
      }
    }

    boolean isSslSocket(Socket s) {
      return (s instanceof SSLSocket);
    }

    void onAlert(byte[] alert, String sender, String dialect, String code, boolean[] b) {
    }

    void onRecord(byte[] record, String sender, String dialect, String contentType, boolean[] b) {
    }

    void log(String s) {
    }

    void onError(EncodingException ex, Object plainSocket, Object sslSocket) {
    }

  }
