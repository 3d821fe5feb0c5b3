package LanveZa;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** X.509 Certificate { tbsCertificate, signatureAlgorithm, signatureValue }. */
class Certificate2 extends BaseSerializer {
  TbsCertificate tbsCertificate = new TbsCertificate();
  BaseSerializer signatureAlgorithm = new BaseSerializer();
  BaseSerializer signatureValue = new BaseSerializer();

  public Certificate2() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    encodeFields(out, tbsCertificate, signatureAlgorithm, signatureValue);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    decodeFields(in, tbsCertificate, signatureAlgorithm, signatureValue);
  }

  /** TBSCertificate; names, validity and the optional trailing fields stay raw DER. */
  static class TbsCertificate extends BaseSerializer {
    BaseSerializer version = new BaseSerializer();
    OctetString serial = new OctetString();
    BaseSerializer signature = new BaseSerializer();
    BaseSerializer issuer = new BaseSerializer();
    BaseSerializer validity = new BaseSerializer();
    BaseSerializer subject = new BaseSerializer();
    KeyField subjectPublicKeyInfo = new KeyField();
    List<BaseSerializer> trailing = new ArrayList<>();

    TbsCertificate() {
      tag = 48;
      version.present = false;
      serial.tag = 2;
    }

    @Override
    public void encode(Asn1Input out) throws Asn1Exception {
      List<BaseSerializer> all = new ArrayList<>(Arrays.asList(version, serial, signature, issuer, validity, subject, subjectPublicKeyInfo));
      all.addAll(trailing);
      encodeFields(out, all.toArray(new BaseSerializer[0]));
    }

    @Override
    public void decode(Asn1Input in) throws Asn1Exception {
      Asn1Input buffer = open(in);
      version.present = buffer.readTag() == 160;
      if (version.present) version.decode(buffer);
      for (BaseSerializer f : new BaseSerializer[] {serial, signature, issuer, validity, subject, subjectPublicKeyInfo}) f.decode(buffer);
      readRaw(buffer, trailing);
      buffer.endDefiniteLength();
    }
  }

  /** SubjectPublicKeyInfo slot; the key itself is a PublicKeyInfo. */
  static class KeyField extends BaseSerializer {
    BaseSerializer key = new PublicKeyInfo();

    @Override
    public void encode(Asn1Input out) throws Asn1Exception { key.encode(out); }

    @Override
    public void decode(Asn1Input in) throws Asn1Exception { key.decode(in); }
  }
}
