package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SslAwareConnectionTest {
  @Test
  void sslStartModeIsSetAndReadByName() {
    SslAwareConnection conn = new SslAwareConnection(null, null);
    assertEquals("", conn.formatProperty(new ConnectionProperty("sslstartmode = \"2\"")));
    assertEquals("2", conn.formatProperty(new ConnectionProperty("SSLStartMode")));
    assertThrows(ProtocolException.class, () -> conn.formatProperty(new ConnectionProperty("SSLStartMode=7")));
    assertEquals("", conn.formatProperty(new ConnectionProperty("Other=1")));
  }
}
