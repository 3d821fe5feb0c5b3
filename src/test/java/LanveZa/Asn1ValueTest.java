package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Asn1ValueTest {
  static X509Certificate cert;

  @BeforeAll
  static void keytoolCertificate(@TempDir Path dir) throws Exception {
    String ks = dir.resolve("ks.p12").toString();
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "t",
        "-keyalg", "EC", "-dname", "CN=Alice, O=Acme", "-validity", "2", "-keystore", ks, "-storepass", "changeit",
        "-ext", "san=dns:example.org,ip:127.0.0.1,email:a@example.org", "-ext", "eku=serverAuth,clientAuth")
        .inheritIO().start();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(ks)) { store.load(in, "changeit".toCharArray()); }
    cert = (X509Certificate) store.getCertificate("t");
  }

  static byte[] extension(String oid) {
    DefaultTag octets = new DefaultTag();
    octets.decode(cert.getExtensionValue(oid), 0);
    return octets.data;
  }

  static byte[] tlv(int tag, byte[]... parts) {
    ByteWriter w = new ByteWriter();
    for (byte[] b : parts) w.write(b);
    w.setTag(tag);
    return w.toByteArray();
  }

  static byte[] oid(String oid) {
    ByteWriter w = new ByteWriter();
    w.write(oid, 6);
    return w.toByteArray();
  }

  static byte[] encode(Asn1Value v) {
    ByteWriter w = new ByteWriter();
    v.encode(w);
    return w.toByteArray();
  }

  @Test
  void certificateExtensionsDecodeAndEncodeBack() {
    byte[] san = extension("2.5.29.17");
    DefaultTag names = new DefaultTag();
    names.decode(san, 0);
    List<String> values = new ArrayList<>();
    ByteWriter again = new ByteWriter();
    for (int p = names.contentOffset; p < san.length; ) {
      SubjectAltName n = new SubjectAltName();
      p = n.decode(san, p);
      values.add(n.value);
      n.encode(again);
    }
    assertEquals(List.of("example.org", "127.0.0.1", "a@example.org"), values);
    assertArrayEquals(names.data, again.toByteArray());

    byte[] eku = extension("2.5.29.37");
    ExtKeyUsage usage = new ExtKeyUsage();
    assertEquals(eku.length, usage.decode(eku, 0));
    assertEquals("1.3.6.1.5.5.7.3.1", ((KeyPurposeId) usage.getChild(0)).oid);
    assertEquals("1.3.6.1.5.5.7.3.2", ((KeyPurposeId) usage.getChild(1)).oid);
    assertArrayEquals(eku, encode(usage));
  }

  @Test
  void upnOtherNameReadsThroughTaggedValue() {
    byte[] upn = tlv(0xa0, oid("1.3.6.1.4.1.311.20.2.3"), tlv(0xa0, tlv(0x0c, Base64.toBytes("u@example.org"))));
    SubjectAltName n = new SubjectAltName();
    assertEquals(upn.length, n.decode(upn, 0));
    assertEquals("u@example.org", n.value);
  }

  @Test
  void distinguishedNameAndObjectIds() {
    byte[] name = cert.getSubjectX500Principal().getEncoded();
    DefaultTag seq = new DefaultTag();
    seq.decode(name, 0);
    List<String> rdns = new ArrayList<>();
    for (int p = seq.contentOffset; p < name.length; ) {
      RelativeDistinguishedName rdn = new RelativeDistinguishedName();
      int start = p;
      p = rdn.decode(name, p);
      SequenceCodec attr = (SequenceCodec) rdn.getChild(0);
      ObjectIdDecoder type = new ObjectIdDecoder();
      type.decode(name, attr.contentOffset);
      rdns.add(type.oid + "=" + new String(attr.second.data));
      assertArrayEquals(Arrays.copyOfRange(name, start, p), encode(rdn));
    }
    assertEquals(List.of("2.5.4.10=Acme", "2.5.4.3=Alice"), rdns);
  }

  @Test
  void indefiniteSetOfParsesIncrementally() {
    byte[] first = tlv(0x30, oid("2.5.4.3"), tlv(0x0c, Base64.toBytes("one")));
    byte[] second = {0x30, (byte) 0x80, 6, 3, 0x55, 4, 10, 0x0c, 3, 't', 'w', 'o', 0, 0};
    byte[] all = new byte[2 + first.length + second.length + 2];
    all[0] = 0x31; all[1] = (byte) 0x80;
    System.arraycopy(first, 0, all, 2, first.length);
    System.arraycopy(second, 0, all, 2 + first.length, second.length);

    RelativeDistinguishedName set = new RelativeDistinguishedName();
    int p = set.decode(Arrays.copyOf(all, 2 + first.length + 6), 0);
    assertFalse(set.decoded);
    assertEquals(2 + first.length + 4, p); // inside the second child, at its OID content
    assertEquals(all.length, set.decode(all, p));
    assertTrue(set.decoded);
    assertEquals(2, set.getChildCount());
    assertEquals("two", new String(((SequenceCodec) set.getChild(1)).second.data));
  }

  @Test
  void signerInfoEncodesAndDecodesBack() {
    SignerInfo si = new SignerInfo();
    si.version.value = 1;
    si.issuerAndSerial.first.decode(cert.getIssuerX500Principal().getEncoded(), 0);
    ByteWriter serial = new ByteWriter();
    serial.write(0x1234, 2);
    si.issuerAndSerial.second.decode(serial.toByteArray(), 0);
    si.digestAlgorithm.decode(tlv(0x30, oid("1.3.14.3.2.26"), new byte[] {5, 0}), 0);
    SequenceCodec attr = new SequenceCodec();
    attr.first.decode(oid("1.2.840.113549.1.9.3"), 0);
    attr.second.decode(tlv(0x31, oid("1.2.840.113549.1.7.1")), 0);
    si.authenticatedAttributes.addChild(attr);
    si.authenticatedAttributes.setPresent(true);
    si.encryptionAlgorithm.decode(tlv(0x30, oid("1.2.840.113549.1.1.1"), new byte[] {5, 0}), 0);
    si.encryptedDigest.decode(tlv(4, new byte[] {1, 2, 3}), 0);
    byte[] der = encode(si);

    SignerInfo back = new SignerInfo();
    assertEquals(der.length, back.decode(der, 0));
    assertEquals(1, back.version.value);
    assertEquals(0x1234, back.issuerAndSerial.second.value);
    assertTrue(back.authenticatedAttributes.isPresent());
    assertFalse(back.unauthenticatedAttributes.isPresent());
    assertArrayEquals(new byte[] {1, 2, 3}, back.encryptedDigest.data);
    assertArrayEquals(der, encode(back));
  }

  @Test
  void optionalFieldIsFoundByItsTag() {
    byte[] head = tlv(4, new byte[] {1}), body = tlv(4, new byte[] {2});
    DataPacketBlock with = new DataPacketBlock(), without = new DataPacketBlock();
    with.decode(tlv(0x30, head, body, tlv(2, new byte[] {7})), 0);
    byte[] block = tlv(0x30, head, body);
    without.decode(Arrays.copyOf(block, block.length + 2), 0); // followed by more data
    assertTrue(with.decoded && with.optionalSection.isPresent());
    assertEquals(7, with.optionalSection.value);
    assertTrue(without.decoded && !without.optionalSection.isPresent());
  }

  @Test
  void malformedInputRaisesTheCodecsError() {
    assertEquals(446, assertThrows(ProtocolException.class, () -> new ObjectIdDecoder().decode(new byte[] {6, 0}, 0)).getCode());
    assertEquals(446, assertThrows(ArchiveException.class,
        () -> new SubjectAltName().decode(new byte[] {(byte) 0x87, 3, 127, 0, 1}, 0)).getCode());
    assertThrows(Asn1Exception.class, () -> new VersionPacket().decode(new byte[] {4, 1, 0}, 0));
    assertThrows(Asn1Exception.class, () -> new RelativeDistinguishedName().decode(new byte[] {0x31, (byte) 0x80, 4, 0, 1, 1}, 0));
    ExtKeyUsage usage = new ExtKeyUsage();
    usage.addChild(new DefaultTag());
    assertEquals(222, assertThrows(AppException.class, () -> encode(usage)).getCode());
  }
}
