package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** Writes the items' values as they are, no markup (iqy, infoxml, wsdl, phoneinfo, ...: content the script made). */
class PassThroughWriter extends TextFeedWriter {
  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    java.util.Vector keys = item.matchKeys(null, false);
    for (int i = 0; i < keys.size(); i++) {
      java.util.Vector values = item.findValues((String) keys.get(i), false);
      for (int j = 0; j < values.size(); j++) buffer.append((String) values.get(j));
    }
    flush(request);
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    buffer.append(error.getCode()).append(": ").append(error.getMessage());
    flush(request);
  }
}
