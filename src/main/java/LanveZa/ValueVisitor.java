package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** The action of a script element, run against the request. */
public interface ValueVisitor {
  void apply(RequestContext request) throws RSBException;
  default String describe() { return ""; }
}
