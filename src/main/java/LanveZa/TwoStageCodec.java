package LanveZa;

class TwoStageCodec extends CodecElement {
  CodecStage2 firstStage = new CodecStage2();
  CodecStage2 secondStage = new CodecStage2();

  public TwoStageCodec() {
    tag = 48;
  }

  @Override
  public void encodeTo(ByteWriter ibw) {
    ByteWriter bw = new ByteWriter();
    firstStage.encodeTo(bw);
    secondStage.encodeTo(bw);
    bw.writeTag(tag);
    ibw.writeBytes(bw.toBytes());
  }

  // Stops at the first stage that does not finish parsing.
  @Override
  protected int parseFrom(byte[] data, int offset) {
    int r = firstStage.parse(data, offset);
    if (!firstStage.parsed) return r;
    r = secondStage.parse(data, r);
    if (!secondStage.parsed) return r;
    return parseRemainder(data, r);
  }


}
