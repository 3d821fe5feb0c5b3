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
    Asn1Input buffer = new Asn1Input();
    for (BaseSerializer item : items) item.encode(buffer);
    buffer.wrapWithTag(tag);
    out.append(buffer.getBytes(), buffer.getOffset(), buffer.getLength(), buffer.getTag());
  }

  @Override
  public void decode(Asn1Input in) throws Asn1Exception {
    Asn1Input buffer = in.readDefiniteLength();
    checkTag(buffer);
    items.clear();
    while (buffer.readTag() != -1) {
      BaseSerializer item = new BaseSerializer();
      item.decode(buffer);
      items.add(item);
    }
    buffer.endDefiniteLength();
  }
}
