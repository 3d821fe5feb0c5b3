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
    BodyCodec signers = new BodyCodec();
    for (SignerInfo signer : signerInfos) {
      ByteWriter w = new ByteWriter();
      signer.encode(w);
      BaseSerializer der = new BaseSerializer();
      der.raw = w.toByteArray();
      signers.add(der);
    }
    encodeFields(out, version, digestAlgorithms, contentInfo, certificates, signers);
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = open(in);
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
    List<BaseSerializer> raws = new ArrayList<>();
    readRaw(signers, raws);
    signerInfos.clear();
    for (BaseSerializer raw : raws) {
      SignerInfo signer = new SignerInfo();
      signer.decode(raw.getValue(), 0);
      if (!signer.decoded) throw new Asn1Exception(221, "Incomplete signer info.");
      signerInfos.add(signer);
    }
    buffer.endDefiniteLength();
  }
}
