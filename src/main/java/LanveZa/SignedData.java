package LanveZa;

import java.util.ArrayList;
import java.util.List;

/**
 * PKCS#7 SignedData { version, digestAlgorithms SET, contentInfo, certificates [0] / crls [1] OPTIONAL, signerInfos SET }.
 * Certificates and CRLs read are skipped; the signer infos are SignerInfo values, passed through their DER.
 */
class SignedData extends BaseSerializer {
  CounterEncoder version = new CounterEncoder();
  BodyCodec digestAlgorithms = new BodyCodec();
  ContentInfo contentInfo = new ContentInfo();
  ContentInfo.Content certificates = new ContentInfo.Content();
  List<SignerInfo> signerInfos = new ArrayList<>();

  public SignedData() { tag = 48; }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    Asn1Input buffer = new Asn1Input();
    version.encode(buffer);
    digestAlgorithms.encode(buffer);
    contentInfo.encode(buffer);
    certificates.encode(buffer);
    Asn1Input signers = new Asn1Input();
    for (SignerInfo signer : signerInfos) {
      ByteWriter w = new ByteWriter();
      signer.encode(w);
      byte[] der = w.toByteArray();
      signers.append(der, 0, der.length, der[0] & 0xff);
    }
    signers.wrapWithTag(49);
    buffer.append(signers.getBytes(), signers.getOffset(), signers.getLength(), 49);
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    version.decode(buffer);
    digestAlgorithms.decode(buffer);
    for (int i = 0; i < digestAlgorithms.items.size(); i++) {
      IdentifierSerializer algorithm = new IdentifierSerializer();
      algorithm.decode(digestAlgorithms.items.get(i).getValue());
      digestAlgorithms.items.set(i, algorithm);
    }
    contentInfo.decode(buffer);
    while (buffer.readTag() == 0xA0 || buffer.readTag() == 0xA1) buffer.skip();
    Asn1Input signers = buffer.readDefiniteLength();
    if (signers.getTag() != 49) throw new Asn1Exception(222, "SET of signer infos expected.");
    signerInfos.clear();
    while (signers.readTag() != -1) {
      BaseSerializer raw = new BaseSerializer();
      raw.decode(signers);
      SignerInfo signer = new SignerInfo();
      signer.decode(raw.getValue(), 0);
      if (!signer.decoded) throw new Asn1Exception(221, "Incomplete signer info.");
      signerInfos.add(signer);
    }
    buffer.endDefiniteLength();
  }
}
