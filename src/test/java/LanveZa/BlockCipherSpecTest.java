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
  void tagSizeIsTheOfbAndCfbFeedback() throws Exception {
    byte[] key = new byte[16], iv = new byte[8], msg = "thirteen byte".getBytes();
    for (String[] m : new String[][] {{"3", "OFB8"}, {"4", "CFB8"}}) {
      BlockCipherSpec spec = new BlockCipherSpec();
      spec.mode = Integer.parseInt(m[0]);
      spec.setTagSize(8);
      spec.setKey(key);
      spec.setIV(iv);
      javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance("IDEA/" + m[1] + "/NoPadding", new org.bouncycastle.jce.provider.BouncyCastleProvider());
      jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "IDEA"), new javax.crypto.spec.IvParameterSpec(iv));
      byte[] ct = spec.createEncryptor().doFinal(msg, 0, msg.length);
      assertArrayEquals(jce.doFinal(msg), ct, m[1]);
      assertArrayEquals(msg, spec.createDecryptor().doFinal(ct, 0, ct.length), m[1]);
      spec.setTagSize(12);
      assertThrows(CryptoException.class, spec::createEncryptor);
    }
  }

  @Test
  void keyMaterialJoinsPasswordEndTimeAndUser() {
    assertEquals("pw\0002027-01-01\000bob", new KeyMaterialBuilder().buildKeyMaterial("2027-01-01", "bob", "pw"));
  }
}
