/*
 * Encodes two DefaultTag values in sequence inside one element tagged 48, and decodes them in the
 * same order, each stage starting at the offset the previous one returned.
 */
package LanveZa;

class TwoStageCodec extends Asn1Value {
  DefaultTag firstStage = new DefaultTag();
  DefaultTag secondStage = new DefaultTag();

  public TwoStageCodec() {
    tag = 48;
  }

  @Override
  public void encode(ByteWriter ibw) {
    ByteWriter bw = new ByteWriter();
    firstStage.encode(bw);
    secondStage.encode(bw);
    bw.setTag(tag);
    ibw.write(bw.toByteArray());
  }

  // Stops at the first stage that does not finish parsing.
  @Override
  protected int decodeContent(byte[] data, int offset) {
    int r = firstStage.decode(data, offset);
    if (!firstStage.decoded) return r;
    r = secondStage.decode(data, r);
    if (!secondStage.decoded) return r;
    return finishDecode(data, r);
  }


}
