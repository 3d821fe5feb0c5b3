package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class DigestAndDsaTest {
  static final HexFormat HEX = HexFormat.of();

  @Test
  void combinedAndKeccakDigests() throws Exception {
    byte[] abc = "abc".getBytes();
    CombinedDigest md5sha1 = new CombinedDigest();
    md5sha1.transformBlock(abc, 0, 1, null, 0);
    md5sha1.transformFinalBlock(abc, 1, 2);
    assertEquals("900150983cd24fb0d6963f7d28e17f72a9993e364706816aba3e25717850c26c9cd0d89d", HEX.formatHex(md5sha1.hashValue));
    byte[] longer = new byte[300]; // more than one 104-byte block
    DefaultParameters sha3 = new DefaultParameters();
    sha3.update(longer, 0, 150);
    DefaultParameters copy = (DefaultParameters) sha3.clone();
    sha3.update(longer, 150, 150);
    assertArrayEquals(MessageDigest.getInstance("SHA3-384").digest(longer), sha3.doFinal());
    copy.update(abc, 0, 3);
    MessageDigest jdk = MessageDigest.getInstance("SHA3-384");
    jdk.update(longer, 0, 150);
    assertArrayEquals(jdk.digest(abc), copy.doFinal());
  }

  @Test
  void dsaSignsAndVerifiesInteroperablyWithTheJdk() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
    kpg.initialize(1024);
    KeyPair kp = kpg.generateKeyPair();
    DSAPrivateKey priv = (DSAPrivateKey) kp.getPrivate();
    DsaParameters params = new DsaParameters();
    params.p = CryptoHelper.toUnsignedBytes(priv.getParams().getP());
    params.q = CryptoHelper.toUnsignedBytes(priv.getParams().getQ());
    params.g = CryptoHelper.toUnsignedBytes(priv.getParams().getG());
    params.x = CryptoHelper.toUnsignedBytes(priv.getX());
    params.y = CryptoHelper.toUnsignedBytes(((DSAPublicKey) kp.getPublic()).getY());
    DsaSignature dsa = new DsaSignature(true);
    dsa.importParameters(params);
    byte[] data = "signed text".getBytes();
    for (int i = 0; i < 20; i++) { // r and s keep 20 bytes each even with leading zeros
      byte[] sig = dsa.signData(data);
      assertEquals(40, sig.length);
      assertTrue(dsa.verifyData(data, sig));
      Signature jdk = Signature.getInstance("SHA1withDSA");
      jdk.initVerify(kp.getPublic());
      jdk.update(data);
      assertTrue(jdk.verify(der(sig)));
    }
    Signature jdk = Signature.getInstance("SHA1withDSA");
    jdk.initSign(kp.getPrivate());
    jdk.update(data);
    byte[] jdkSig = jdk.sign();
    assertTrue(dsa.verifyData(data, raw(jdkSig)));
    assertFalse(dsa.verifyData("other text".getBytes(), raw(jdkSig)));
    assertThrows(CryptographicException.class, () -> dsa.signWithAlgorithm(new byte[32], "SHA256"));
    assertThrows(CryptographicException.class, () -> new DsaSignature().signData(data));
    params.x = null;
    params.y = null;
    assertThrows(CryptographicException.class, () -> new DsaSignature().importParameters(params));
  }

  @Test
  void dsaGeneratesFips186Parameters() throws Exception {
    DsaSignature dsa = new DsaSignature();
    dsa.keySize = 512;
    DsaParameters p = dsa.exportParameters(true);
    BigInteger prime = new BigInteger(1, p.p), q = new BigInteger(1, p.q), g = new BigInteger(1, p.g);
    assertEquals(512, prime.bitLength());
    assertEquals(160, q.bitLength());
    assertEquals(BigInteger.ZERO, prime.subtract(BigInteger.ONE).mod(q));
    assertEquals(BigInteger.ONE, g.modPow(q, prime));
    assertEquals(new BigInteger(1, p.y), g.modPow(new BigInteger(1, p.x), prime));
    assertTrue(dsa.verifyData("x".getBytes(), dsa.signData("x".getBytes())));
    assertNull(dsa.exportParameters(false).x);
  }

  static byte[] der(byte[] rs) {
    byte[] r = new BigInteger(1, java.util.Arrays.copyOf(rs, 20)).toByteArray(), s = new BigInteger(1, java.util.Arrays.copyOfRange(rs, 20, 40)).toByteArray();
    byte[] out = new byte[6 + r.length + s.length];
    out[0] = 0x30; out[1] = (byte) (4 + r.length + s.length); out[2] = 2; out[3] = (byte) r.length;
    System.arraycopy(r, 0, out, 4, r.length);
    out[4 + r.length] = 2; out[5 + r.length] = (byte) s.length;
    System.arraycopy(s, 0, out, 6 + r.length, s.length);
    return out;
  }

  static byte[] raw(byte[] der) {
    int rl = der[3];
    BigInteger r = new BigInteger(java.util.Arrays.copyOfRange(der, 4, 4 + rl)), s = new BigInteger(java.util.Arrays.copyOfRange(der, 6 + rl, der.length));
    byte[] out = new byte[40], rb = CryptoHelper.toUnsignedBytes(r), sb = CryptoHelper.toUnsignedBytes(s);
    System.arraycopy(rb, 0, out, 20 - rb.length, rb.length);
    System.arraycopy(sb, 0, out, 40 - sb.length, sb.length);
    return out;
  }
}
