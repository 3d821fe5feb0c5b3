package LanveZa;

import java.util.ArrayList;
import java.util.List;

/** SET OF any element; decoded items are kept as raw BaseSerializer elements. */
class BodyCodec extends BaseSerializer {
  List<BaseSerializer> items = new ArrayList<>();

  public BodyCodec() { tag = 49; }

  public void add(BaseSerializer item) { items.add(item); }

  @Override
  public void encode(Asn1Input out) throws Asn1Exception {
    encodeFields(out, items.toArray(new BaseSerializer[0]));
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = open(in);
    readRaw(buffer, items);
    buffer.endDefiniteLength();
  }
}
