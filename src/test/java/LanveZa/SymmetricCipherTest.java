package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HexFormat;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

class SymmetricCipherTest {
  static final HexFormat HEX = HexFormat.of();

  static byte[] run(SymmetricCipher c, boolean encrypt, String key, byte[] iv, int mode, int padding, byte[] data) throws Exception {
    c.mode = mode;
    c.padding = padding;
    CryptoHelper.setKey(c, HEX.parseHex(key));
    c.setIV(iv);
    CryptoTransform t = encrypt ? c.createEncryptor() : c.createDecryptor();
    return t.doFinal(data, 0, data.length);
  }

  static String ecb(String algorithm, String key, String plain) throws Exception {
    byte[] ct = run(CryptoHelper.createSymmetricCipher(algorithm), true, key, new byte[0], 2, 3, HEX.parseHex(plain));
    assertEquals(plain, HEX.formatHex(run(CryptoHelper.createSymmetricCipher(algorithm), false, key, new byte[0], 2, 3, ct)));
    return HEX.formatHex(ct);
  }

  @Test
  void knownAnswersPerFamily() throws Exception {
    assertEquals("69c4e0d86a7b0430d8cdb78070b4c55a", ecb("aes128", "000102030405060708090a0b0c0d0e0f", "00112233445566778899aabbccddeeff"));
    assertEquals("dda97ca4864cdfe06eaf70a0ec0d7191", ecb("aes192", "000102030405060708090a0b0c0d0e0f1011121314151617", "00112233445566778899aabbccddeeff"));
    assertEquals("8ea2b7ca516745bfeafc49904b496089", ecb("aes256-ecb", "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f", "00112233445566778899aabbccddeeff"));
    assertEquals("85e813540f0ab405", ecb("des", "133457799bbcdff1", "0123456789abcdef"));
    assertEquals("4ef997456198dd78", ecb("blowfish", "0000000000000000", "0000000000000000"));
    assertEquals("51866fd5b85ecb8a", ecb("blowfish", "ffffffffffffffff", "ffffffffffffffff"));
    assertEquals("238b4fe5847e44b2", ecb("cast5", "0123456712345678234567893456789a", "0123456789abcdef"));
    assertEquals("7ac816d16e9b302e", ecb("cast128", "0123456712", "0123456789abcdef"));
    assertEquals("11fbed2b01986de5", ecb("idea", "00010002000300040005000600070008", "0000000100020003"));
    assertEquals("41ea3a0a94baa940", ecb("tea", "00000000000000000000000000000000", "0000000000000000"));
    assertEquals("9f589f5cf6122c32b6bfec2f2ae8c35a", ecb("twofish", "00000000000000000000000000000000", "00000000000000000000000000000000"));
    assertEquals("bbf316e8d940af0ad3", ecb("arcfour", HEX.formatHex("Key".getBytes()), HEX.formatHex("Plaintext".getBytes())));
    // triple DES (2 and 3 keys) against the JDK's DESede
    for (String key : new String[] {"0123456789abcdef23456789abcdef01", "0123456789abcdef23456789abcdef01456789abcdef0123"}) {
      byte[] k24 = HEX.parseHex(key.length() == 32 ? key + key.substring(0, 16) : key);
      javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
      jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
      assertEquals(HEX.formatHex(jce.doFinal(HEX.parseHex("4e6f772069732074"))), ecb("3des", key, "4e6f772069732074"));
    }
    assertEquals("dee9d4d8f7131ed9", ecb("xtea", "00000000000000000000000000000000", "0000000000000000"));
    byte[] block = new byte[8]; // the second TEA copy, which no spec uses
    XteaCipher2.encipher(block, new int[4], 32);
    assertEquals("41ea3a0a94baa940", HEX.formatHex(block));
  }

  @Test
  void modesAndPaddingMatchJce() throws Exception {
    String[][] algs = {{"aes", "AES", "2b7e151628aed2a6abf7158809cf4f3c"}, {"blowfish", "Blowfish", "0123456789abcdeff0e1d2c3b4a59687"},
        {"des", "DES", "133457799bbcdff1"}, {"3des", "DESede", "0123456789abcdef23456789abcdef01456789abcdef0123"}, {"cast5", "CAST5", "0123456712345678234567893456789a"},
        {"idea", "IDEA", "00010002000300040005000600070008"}, {"tea", "TEA", "000102030405060708090a0b0c0d0e0f"}, {"twofish", "Twofish", "000102030405060708090a0b0c0d0e0f"},
        {"xtea", "XTEA", "000102030405060708090a0b0c0d0e0f"}};
    String[][] modes = {{"1", "1", "CBC/PKCS5Padding"}, {"2", "1", "ECB/PKCS5Padding"}, {"3", "3", "OFB/NoPadding"}, {"4", "3", "CFB/NoPadding"}};
    byte[] data = "forty-one bytes of text, not block-sized!".getBytes();
    for (String[] a : algs)
      for (String[] m : modes) {
        int mode = Integer.parseInt(m[0]), padding = Integer.parseInt(m[1]);
        SymmetricCipher spec = CryptoHelper.createSymmetricCipher(a[0]);
        byte[] iv = java.util.Arrays.copyOf(HEX.parseHex("000102030405060708090a0b0c0d0e0f"), spec.blockSize / 8);
        javax.crypto.Cipher jce = javax.crypto.Cipher.getInstance(a[1] + "/" + m[2], new org.bouncycastle.jce.provider.BouncyCastleProvider());
        jce.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(HEX.parseHex(a[2]), a[1]), mode == 2 ? null : new IvParameterSpec(iv));
        byte[] ct = run(spec, true, a[2], iv, mode, padding, data);
        assertArrayEquals(jce.doFinal(data), ct, a[0] + " " + m[2]);
        assertArrayEquals(data, run(CryptoHelper.createSymmetricCipher(a[0]), false, a[2], iv, mode, padding, ct), a[0] + " " + m[2]);
      }
  }

  @Test
  void everyFamilyRoundTripsInEveryModeAndPadding() throws Exception {
    String[][] specs = {{"3des", "0123456789abcdef23456789abcdef01"}, {"des", "133457799bbcdff1"}, {"blowfish", "00112233445566"},
        {"cast5", "0123456712345678"}, {"idea", "00010002000300040005000600070008"}, {"tea", "000102030405060708090a0b0c0d0e0f"},
        {"xxtea", "000102030405060708090a0b0c0d0e0f"}, {"rc2", "0011223344"}, {"twofish", "000102030405060708090a0b0c0d0e0f"},
        {"aes", "000102030405060708090a0b0c0d0e0f"}};
    byte[] data = "seventeen bytes!!".getBytes();
    for (String[] s : specs) {
      int bs = CryptoHelper.createSymmetricCipher(s[0]).blockSize / 8;
      byte[] iv = CryptoHelper.randomBytes(bs);
      for (int mode = 1; mode <= 4; mode++)
        for (int padding = 1; padding <= 5; padding++) {
          if (padding == 3 && mode <= 2) continue;
          byte[] ct = run(CryptoHelper.createSymmetricCipher(s[0]), true, s[1], iv, mode, padding, data);
          byte[] pt = run(CryptoHelper.createSymmetricCipher(s[0]), false, s[1], iv, mode, padding, ct);
          String what = s[0] + " mode " + mode + " padding " + padding;
          assertFalse(new String(ct).contains("seventeen"), what);
          if (padding == 2 && mode <= 2) // zeros are not stripped
            assertEquals(new String(data) + "\0".repeat(ct.length - data.length), new String(pt), what);
          else
            assertArrayEquals(data, pt, what);
        }
    }
  }

  @Test
  void paddingAndEncoding() throws Exception {
    String key = "000102030405060708090a0b0c0d0e0f";
    byte[] iv = new byte[16], five = "12345".getBytes();
    assertEquals("0b0b0b0b0b0b0b0b0b0b0b", HEX.formatHex(run(new AesEngineSpec(), false, key, iv, 2, 3, run(new AesEngineSpec(), true, key, iv, 2, 1, five))).substring(10));
    assertEquals("000000000000000000000b", HEX.formatHex(run(new AesEngineSpec(), false, key, iv, 2, 3, run(new AesEngineSpec(), true, key, iv, 2, 4, five))).substring(10));
    assertEquals(32, run(new AesEngineSpec(), true, key, iv, 1, 1, new byte[16]).length); // a full block gets a block of padding
  }

  @Test
  void errorPaths() throws Exception {
    String key = "000102030405060708090a0b0c0d0e0f";
    byte[] ct = run(new AesEngineSpec(), true, key, new byte[16], 1, 1, "secret".getBytes());
    CryptoException e = assertThrows(CryptoException.class, () -> run(new AesEngineSpec(), false, "ff" + key.substring(2), new byte[16], 1, 1, ct));
    assertEquals("Padding is invalid and cannot be removed.", e.getMessage());
    assertThrows(CryptoException.class, () -> run(new AesEngineSpec(), false, key, new byte[16], 1, 1, new byte[15]));
    assertThrows(CryptoException.class, () -> run(new AesEngineSpec(), true, key, new byte[16], 1, 3, new byte[15]));
    assertThrows(CryptoException.class, () -> run(new AesEngineSpec(), true, key, new byte[8], 1, 1, new byte[15]));
    e = assertThrows(CryptoException.class, () -> CryptoHelper.setKey(new AesEngineSpec(), new byte[10]));
    assertEquals("Invalid key size: must be a multiple of 8 bits between 128 and 256.", e.getMessage());
    assertThrows(CryptoException.class, () -> CryptoHelper.setKey(new KeySizedCipher(), new byte[8]));
    assertThrows(CryptoException.class, () -> CryptoHelper.createSymmetricCipher("serpent"));
  }

  @Test
  void keysIvsDigestsAndRandom() throws Exception {
    SymmetricCipher c = CryptoHelper.createSymmetricCipher("3des");
    CryptoHelper.setKey(c, HEX.parseHex("0000000000000000ffffffffffffffff"));
    assertEquals("0101010101010101fefefefefefefefe", HEX.formatHex(c.keyValue)); // DES parity
    SymmetricCipher aes = new AesEngineSpec();
    byte[] ct = aes.createEncryptor().doFinal(new byte[3], 0, 3); // generated key and IV
    assertEquals(32, aes.keyValue.length);
    CryptoTransform dec = aes.createDecryptor();
    assertArrayEquals(new byte[3], dec.doFinal(ct, 0, ct.length));
    assertArrayEquals(new byte[3], dec.doFinal(ct, 0, ct.length)); // reusable after the final block
    assertEquals(16, CryptoHelper.randomBytes(16).length);
    String[][] digests = {{"sha1", "a9993e364706816aba3e25717850c26c9cd0d89d"}, {"md4", "a448017aaf21d8525fc10ae87aa6729d"},
        {"ripemd160", "8eb208f7e05d987a9b044a8e98c6b087f15a0bfc"}, {"md5sha1", "900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d"},
        {"sha3-256", "3a985da74fe225b2045c172d6bd390bd855f086e3e9d525b46bfe24511431532"}};
    for (String[] d : digests) {
      Digest md = CryptoHelper.createDigest(d[0]);
      md.update("abc".getBytes(), 0, 3);
      assertEquals(d[1].length() / 2, CryptoHelper.getDigestSize(md));
      assertEquals(d[1], HEX.formatHex(CryptoHelper.getDigestBytes(md)), d[0]);
    }
    assertThrows(CryptoException.class, () -> CryptoHelper.createDigest("whirlpool9"));
  }
}
