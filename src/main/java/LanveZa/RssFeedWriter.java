/*
 * Streams an RSS 2.0 document built in a string buffer. The public writeHeader only chooses the
 * operation, so it must run before the first item for that operation's info to appear. The first
 * writeItem, writeFooter or writeError emits the real header, then items follow and the footer
 * closes channel and rss. Every public write flushes the buffer, so output goes out piece by
 * piece. The nsd map of prefix to declaration is shared with XmlWriter, so each namespace is
 * declared only once in the document.
 */
package LanveZa;

import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

public class RssFeedWriter implements JsonSink {
  private boolean headerWritten = false;
  public PropertyBag feedProps = null;
  public OutputStream out = null;
  private StringBuffer buf = new StringBuffer();
  private Operation oper = null;
  private NamespaceInfo nsm = new NamespaceInfo();
  private Hashtable nsd = new Hashtable();
  public static final int DEFAULT_ERROR_CODE = 501;
  public static final String GENERATOR_NAME = "FeedEngine - http://www.feedengine.example";
  public static final String CONTENT_TYPE = "application/xml";

  /**
   * Adds one sort entry for each value that has a prefix with a known namespace. For example
   * "dc:title" gives label "title". Values without a colon or with an unknown prefix are skipped.
   */
  private void writeListInfo(PropertyBag pi) {
    if (pi == null) return;

    buf.append("<ls:treatAs>list</ls:treatAs>\n");
    buf.append("<ls:listinfo>\n");

    Vector vs = pi.findValues("*");

    for (int i = 0; i < vs.size(); i++) {
      String col = (String) vs.elementAt(i);
      int j = col.indexOf(":");
      if (j != -1) {
        String nsp = col.substring(0, j);
        String namespace = pi.getNamespaceUri(nsp);
        if (namespace != null) {
          String cn = col.substring(j + 1);

          buf.append("<ls:sort ns=\"" + namespace + "\" label=\"" + cn + "\" CXMLElement=\"" + cn + "\"/>\n");
        }
      }
    }

    buf.append("</ls:listinfo>\n");
  }

  /**
   * Sets headerWritten itself, because writeError, writeItem and writeFooter all reach it only
   * while that flag is false.
   */
  private void writeHeader(RequestContext qr, PropertyBag pi) {
    headerWritten = true;

    buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    buf.append("<rss version=\"2.0\" ");
    buf.append("xmlns:rsb=\"http://www.belvomex.com/ns?RsbOps/v2/\" ");
    buf.append("xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005\" ");
    buf.append("xmlns:dc=\"http://purl.org/dc/elements/1.1/\" ");
    nsd.put("rsb", "xmlns:rsb=\"http://www.belvomex.com/ns?RsbOps/v2/\"");
    buf.append("xmlns:x=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\" ");
    nsd.put("x", "xmlns:x=\"http://www.belvomex.com/ns?RsbOps/v2/anonymous/\"");
    nsd.put("ls", "xmlns:ls=\"http://www.microsoft.com/schemas/rss/core/2005");
    nsd.put("dc", "xmlns:dc=\"http://purl.org/dc/elements/1.1/\"");

    if (qr != null && feedProps == null) {
      feedProps = qr.getInputItem();
    }

    if (feedProps != null) {
      feedProps.trySetAttribute("rss:generator", RsbUtils.xmlEscape(GENERATOR_NAME));

      Hashtable ns = feedProps.getNamespaces();
      Enumeration e = ns.keys();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String val = (String) ns.get(key);
        nsm.addNamespace(key, val);

        // Only feed namespaces whose prefix is not yet in nsd are declared, using the declaration
        // nsm holds right after the pair is added.
        if (nsd.get(key) == null) {
          nsd.put(key, nsm.declaration);
          buf.append(" " + nsm.declaration);
        }
      }

      buf.append(RsbUtils.declareNamespaces(feedProps, nsd, false));
    }

    if (pi != null) {
      buf.append(RsbUtils.declareNamespaces(pi, nsd, false));
    }

    buf.append(">");
    buf.append("<channel>\n");

    // List info is written when there is no rss:treatas value, or only when its first value is
    // exactly "list". The value is then cleared before the channel properties are serialized
    // below. With a null pi, as from writeFooter, no list block appears.
    if (feedProps == null || feedProps.findValues("rss:treatas", false) == null) {
      writeListInfo(pi);
    } else {
      String to = feedProps.getFirstValue("rss:treatas", false);
      if (to.equals("list")) {
        writeListInfo(pi);
      }
      feedProps.setSingleValue("rss:treatas", (String) null);
    }

    if (oper != null) {
      buf.append(oper.getInfoXml());
    }

    if (feedProps != null) {
      XmlWriter he = new XmlWriter(nsd, true, feedProps);
      he.declareNamespaces = false;
      buf.append(he.toXml());
    } else {
      buf.append("<generator>" + RsbUtils.xmlEscape(GENERATOR_NAME) + "</generator>");
    }
  }

  /**
   * On the first call this item's properties become the source for the header's list info.
   */
  public void writeItem(RequestContext qr, PropertyBag pi) throws RSBException {
    if (!headerWritten) {
      writeHeader(qr, pi);
      headerWritten = true;
    }

    XmlWriter he = new XmlWriter(nsd, false, pi);
    if (qr != null && !qr.state.declareItemNamespaces) he.declareNamespaces = false;
    buf.append(he.toXml());
    flush(qr);
  }

  public void writeFooter(RequestContext qr) throws RSBException {
    if (!headerWritten) {
      writeHeader(qr, null);
      headerWritten = true;
    }

    buf.append("</channel>\n");
    buf.append("</rss>\n");
    flush(qr);
  }

  /**
   * Output goes to out, or else to the request's output stream. The buffer is reset even when
   * neither exists, so that text is dropped. Any write failure is wrapped in an RSBException.
   */
  private void flush(RequestContext qr) throws RSBException {
    try {
      OutputStream rout = out;
      byte[] rsb = Base64.toBytes(buf.toString());

      if (rout == null && qr != null && qr.outputStream != null) {
        rout = qr.outputStream;
      }

      if (rout != null) {
        rout.write(rsb);
        rout.flush();
      }

      buf = new StringBuffer();
    } catch (Exception rout) {
      throw new RSBException("rsb:rss_repsonse", "Unable to write RSS to the response."
          + "The write failed because of the following error." + CodedException.messageOf(rout));
    }
  }

  public void writeError(RequestContext qr, RSBException arq) throws RSBException {
    // Concatenation turns a null message into the text "null".
    String msg = "" + arq.getMessage();

    if (!headerWritten) {
      boolean err = false;
      ServiceContext ctx = ContextHolder.current();
      if (ctx != null && err) {
        try {
          ctx.getResponse().sendError(DEFAULT_ERROR_CODE, msg);
        } catch (Exception ignore) {
        }
      }

      if (qr != null && feedProps == null) {
        feedProps = qr.getInputItem();
      }

      // Before any header exists, the error is put in the channel title and description, so it
      // appears even if no item was written.
      if (feedProps != null) {
        feedProps.setAttribute("rss:title", "Error: " + msg);
        feedProps.setAttribute("rss:description", "Error Code: " + arq.getCode() + " -- Error Description: " + msg);
      }
      writeHeader(qr, null);
      headerWritten = true;
    }

    buf.append("<rsb:ecode>" + RsbUtils.xmlEscape(arq.getCode()) + "</rsb:ecode>");
    buf.append("<rsb:emessage>" + RsbUtils.xmlEscape(msg) + "</rsb:emessage>");
    flush(qr);
  }

  /**
   * Requires a non-null request. It takes the operation from the top ScriptNode on the scope
   * stack, or else from the "_opname" value. A null stack top leaves oper unchanged.
   */
  public void writeHeader(RequestContext qr) throws RSBException {
    if (feedProps == null) {
      feedProps = qr.getInputItem();
    }

    if (qr.scope.stack.size() > 0) {
      ScriptNode dispatcher = (ScriptNode) qr.scope.stack.peek();
      if (dispatcher != null) {
        this.oper = dispatcher.getOperation();
      }
    } else {
      String opName = feedProps.getFirstValue("_opname", false);
      if (opName != null) {
        this.oper = (Operation) qr.settings.operations.get(opName);
      }
    }
  }

}
