package LanveZa;

import java.util.ArrayList;
import java.util.List;

/** X.509 Certificate { tbsCertificate, signatureAlgorithm, signatureValue }. */
class Certificate2 extends BaseSerializer {
  TbsCertificate tbsCertificate = new TbsCertificate();
  BaseSerializer signatureAlgorithm = new BaseSerializer();
  BaseSerializer signatureValue = new BaseSerializer();

  public Certificate2() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    Asn1Input buffer = new Asn1Input();
    tbsCertificate.encode(buffer);
    signatureAlgorithm.encode(buffer);
    signatureValue.encode(buffer);
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    tbsCertificate.decode(buffer);
    signatureAlgorithm.decode(buffer);
    signatureValue.decode(buffer);
    buffer.endDefiniteLength();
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
      Asn1Input buffer = new Asn1Input();
      if (version.present) version.encode(buffer);
      for (BaseSerializer f : new BaseSerializer[] {serial, signature, issuer, validity, subject, subjectPublicKeyInfo}) f.encode(buffer);
      for (BaseSerializer f : trailing) f.encode(buffer);
      buffer.wrapWithTag(tag);
      out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
    }

    @Override
    public void decode(Asn1Input in) throws Asn1Exception {
      Asn1Input buffer = in.readDefiniteLength();
      checkTag(buffer);
      version.present = buffer.readTag() == 160;
      if (version.present) version.decode(buffer);
      for (BaseSerializer f : new BaseSerializer[] {serial, signature, issuer, validity, subject, subjectPublicKeyInfo}) f.decode(buffer);
      trailing.clear();
      while (buffer.readTag() != -1) {
        BaseSerializer f = new BaseSerializer();
        f.decode(buffer);
        trailing.add(f);
      }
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
