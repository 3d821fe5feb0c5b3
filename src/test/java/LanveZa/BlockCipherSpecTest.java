package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BlockCipherSpecTest {
  @Test
  void ideaRoundTripWithGeneratedKeyAndIv() throws Exception {
    BlockCipherSpec spec = new BlockCipherSpec();
    byte[] msg = "thirteen byte".getBytes();
    byte[] ct = spec.createEncryptor().doFinal(msg, 0, msg.length);
    assertEquals(16, ct.length); // PKCS7 to two IDEA blocks
    assertArrayEquals(msg, spec.createDecryptor().doFinal(ct, 0, ct.length));
    spec.setPadding(3); // none: only whole blocks
    assertThrows(CryptoException.class, () -> spec.createEncryptor().doFinal(msg, 0, msg.length));
    assertThrows(CryptoException.class, () -> spec.setKey(new byte[8]));
  }

  @Test
  void keyMaterialJoinsPasswordEndTimeAndUser() {
    assertEquals("pw\0002027-01-01\000bob", new KeyMaterialBuilder().buildKeyMaterial("2027-01-01", "bob", "pw"));
  }
}
