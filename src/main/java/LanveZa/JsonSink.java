package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** A response feed format FeedDispatcher writes pushed items through (rss, atom, json, odata_json). */
public interface JsonSink {
  void writeHeader(RequestContext request) throws RSBException;

  void writeItem(RequestContext request, PropertyBag item) throws RSBException;

  void writeFooter(RequestContext request) throws RSBException;

  void writeError(RequestContext request, RSBException error) throws RSBException;
}
