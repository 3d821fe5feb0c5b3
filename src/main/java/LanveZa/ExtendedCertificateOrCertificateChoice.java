/*
 * Holds a choice between a certificate and a generic serializer, writes whichever is set and
 * decodes by the next tag.
 */
package LanveZa;

class ExtendedCertificateOrCertificateChoice extends BaseSerializer {

  public static final int NO_CHOICE_CODE = 226;

  Certificate2 certificate = null;
  BaseSerializer wrapper = null;
  
  public ExtendedCertificateOrCertificateChoice() { }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    if (certificate == null && wrapper == null) {
      throw new Asn1Exception(NO_CHOICE_CODE, "None of the choices were specified in ExtendedCertificateOrCertificate.");
    }
    // When both are set, only the certificate is written.
    if (certificate != null) {
      certificate.encode(out);
    } else if (wrapper != null) {
      wrapper.encode(out);
    }
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    // Both are cleared first, so an unrecognized tag leaves neither choice set from an earlier
    // decode.
    certificate = null;
    wrapper = null;

    // Tag 160 selects the wrapper and 48 the certificate. Any other tag throws code 222.
    if (in.readTag() == 160) {
      wrapper = new BaseSerializer();
      wrapper.decode(in);
    } else if (in.readTag() == 48) {
      certificate = new Certificate2();
      certificate.decode(in);
    } else {
      throw new Asn1Exception(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
    }
  }
}
