package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Asn1SerializerTest {

  static byte[] hex(String s) { return new BigInteger("01" + s.replace(" ", ""), 16).toByteArray(); }

  static byte[] tail(byte[] b) { return Arrays.copyOfRange(b, 1, b.length); }

  @Test
  void codecsEncodeDerAndDecodeBack() {
    HeaderBodyCodec attr = new HeaderBodyCodec();
    attr.headerCodec.value = "1.2.840.113549.1.9.4";
    attr.bodyCodec.add(new OctetString(new byte[] {1, 2, 3}));
    ObjectId oid = new ObjectId();
    oid.value = "2.999.1";
    attr.bodyCodec.add(oid);
    byte[] der = attr.encode();
    assertArrayEquals(tail(hex("30 17 06 09 2A 86 48 86 F7 0D 01 09 04 31 0A 04 03 01 02 03 06 03 88 37 01")), der);
    HeaderBodyCodec back = new HeaderBodyCodec();
    back.decode(der);
    assertEquals("1.2.840.113549.1.9.4", back.headerCodec.value);
    OctetString first = new OctetString();
    first.decode(back.bodyCodec.items.get(0).getValue());
    assertArrayEquals(new byte[] {1, 2, 3}, first.value);
    ObjectId second = new ObjectId();
    second.decode(back.bodyCodec.items.get(1).getValue());
    assertEquals("2.999.1", second.value);
    assertArrayEquals(der, back.encode());

    CounterChecksumCodec cc = new CounterChecksumCodec();
    cc.counterCodec.value = -300;
    cc.checksumCodec.value = new byte[] {9, 8};
    assertArrayEquals(tail(hex("30 08 02 02 FE D4 04 02 09 08")), cc.encode());
    CounterChecksumCodec cc2 = new CounterChecksumCodec();
    cc2.decode(cc.encode());
    assertEquals(-300, cc2.counterCodec.value);
    assertArrayEquals(new byte[] {9, 8}, cc2.checksumCodec.value);
  }

  @Test
  void elementSerializerOptionalFieldAndLongLengths() {
    SerializerAdapter in = new SerializerAdapter();
    in.handler.nameWriter.payload = "Grüße".getBytes(StandardCharsets.UTF_8);
    in.handler.valueWriter.value = new byte[300];
    in.handler.optionalWriter.value = 7;
    byte[] der = in.encode();
    assertArrayEquals(tail(hex("30 82 01 3C 0C 07")), Arrays.copyOf(der, 6));
    SerializerAdapter out = new SerializerAdapter();
    out.decode(der);
    assertEquals("Grüße", new String(out.handler.nameWriter.payload, StandardCharsets.UTF_8));
    assertEquals(300, out.handler.valueWriter.value.length);
    assertTrue(out.handler.optionalWriter.present);
    assertEquals(7, out.handler.optionalWriter.value);

    in.handler.optionalWriter.present = false;
    out.decode(in.encode());
    assertFalse(out.handler.optionalWriter.present);
  }

  @Test
  void pkcs8KeyFromKeyPairGenerator() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    g.initialize(1024);
    byte[] pkcs8 = g.generateKeyPair().getPrivate().getEncoded();
    CompositeSerializer cs = new CompositeSerializer();
    cs.decode(pkcs8);
    assertEquals(0, cs.headerPart.value);
    assertEquals("1.2.840.113549.1.1.1", cs.bodyPart.algorithm.value);
    assertEquals(0x30, cs.footerPart.value[0]);
    assertArrayEquals(pkcs8, cs.encode());
    TripleSequence ts = new TripleSequence();
    ts.decode(pkcs8);
    assertArrayEquals(cs.footerPart.value, ts.third.value);
    assertArrayEquals(pkcs8, ts.encode());
  }

  @Test
  void keytoolCertificateThroughTheChoice(@TempDir Path dir) throws Exception {
    String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
    String ks = dir.resolve("ks.p12").toString(), file = dir.resolve("c.der").toString();
    run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "t", "-dname", "CN=Asn1 Test, O=Belvomex",
        "-validity", "30", "-keystore", ks, "-storepass", "changeit", "-keypass", "changeit");
    run(keytool, "-exportcert", "-alias", "t", "-keystore", ks, "-storepass", "changeit", "-file", file);
    byte[] der = Files.readAllBytes(Path.of(file));
    X509Certificate x = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

    ExtendedCertificateOrCertificateChoice choice = new ExtendedCertificateOrCertificateChoice();
    choice.decode(der);
    Certificate2.TbsCertificate tbs = choice.certificate.tbsCertificate;
    assertEquals(x.getSerialNumber(), new BigInteger(tbs.serial.value));
    assertArrayEquals(x.getIssuerX500Principal().getEncoded(), tbs.issuer.getValue());
    PublicKeyInfo key = (PublicKeyInfo) tbs.subjectPublicKeyInfo.key;
    assertEquals("1.2.840.113549.1.1.1", key.algorithm.value);
    assertArrayEquals(x.getPublicKey().getEncoded(), key.encode());
    assertArrayEquals(der, choice.encode());

    byte[] tagged = tail(hex("A0 03 02 01 05"));
    choice.decode(tagged);
    assertNull(choice.certificate);
    assertArrayEquals(tagged, choice.encode());
    assertEquals(222, assertThrows(Asn1Exception.class, () -> choice.decode(new byte[] {4, 0})).getCode());
    assertEquals(226, assertThrows(Asn1Exception.class, () -> new ExtendedCertificateOrCertificateChoice().encode()).getCode());
    assertThrows(Asn1Exception.class, () -> new Certificate2().decode(Arrays.copyOf(der, der.length - 10)));
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    byte[] out = p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor(), new String(out));
  }

  @Test
  void malformedInputRaisesAsn1Exception() {
    CounterChecksumCodec cc = new CounterChecksumCodec();
    assertEquals(221, assertThrows(Asn1Exception.class, () -> cc.decode(tail(hex("30 08 02 02 FE D4 04 02 09")))).getCode());
    assertEquals(222, assertThrows(Asn1Exception.class, () -> cc.decode(tail(hex("31 03 02 01 05")))).getCode());
    assertEquals(224, assertThrows(Asn1Exception.class, () -> cc.decode(tail(hex("30 08 02 01 05 04 00 05 01 00")))).getCode());
    assertEquals(223, assertThrows(Asn1Exception.class, () -> cc.decode(tail(hex("30 80 02 01 05 04 00 00 00")))).getCode());
    assertEquals(222, assertThrows(Asn1Exception.class, () -> new BinaryField().decode(new byte[] {4, 0})).getCode());
  }

  @Test
  void dsaPublicKeyFromKeyPairGenerator() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(1024);
    java.security.PublicKey pub = g.generateKeyPair().getPublic();
    DsaKeyDecoder key = new DsaKeyDecoder(pub.getEncoded(), null);
    assertEquals(pub, key.getPublicKey());
    byte[] cut = Arrays.copyOf(pub.getEncoded(), 60);
    assertEquals(280, assertThrows(Asn1Exception.class, () -> new DsaKeyDecoder(cut, null)).getCode());
  }

  @Test
  void dsaPublicKeyDecodesWithAPasswordGiven() throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    g.initialize(1024);
    java.security.PublicKey pub = g.generateKeyPair().getPublic();
    assertEquals(pub, new DsaKeyDecoder(pub.getEncoded(), "secret").getPublicKey());
  }
}
