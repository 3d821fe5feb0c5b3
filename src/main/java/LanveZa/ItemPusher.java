package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** Receives the items a running operation or script pushes. */
public interface ItemPusher {
  void push(RequestContext request, PropertyBag item) throws RSBException;
}
