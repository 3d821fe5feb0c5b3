package LanveZa;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;

/** A SOAP 1.1 envelope whose body holds the items (as RSS-style item elements), or a soap:Fault on error. */
class SoapResponseWriter extends TextFeedWriter {
  private static final String RSB = "http://www.belvomex.com/ns?RsbOps/v2/", X = RSB + "anonymous/";
  private Hashtable namespaces = new Hashtable();
  private RSBException fault;

  public void writeHeader(RequestContext request) throws RSBException {
    namespaces.put("rsb", "xmlns:rsb=\"" + RSB + "\"");
    namespaces.put("x", "xmlns:x=\"" + X + "\"");
  }

  public void writeItem(RequestContext request, PropertyBag item) throws RSBException {
    buffer.append(new XmlWriter(namespaces, false, item).toXml());
  }

  public void writeError(RequestContext request, RSBException error) throws RSBException {
    fault = error;
  }

  public void writeFooter(RequestContext request) throws RSBException {
    String items = buffer.toString();
    buffer.setLength(0);
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
    if (fault != null) {
      buffer.append("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>").append(RsbUtils.xmlEscape("" + fault.getMessage()))
          .append("</faultstring><detail><rsb:ecode xmlns:rsb=\"").append(RSB).append("\">").append(RsbUtils.xmlEscape(fault.getCode()))
          .append("</rsb:ecode></detail></soap:Fault>");
    } else {
      buffer.append("<rsb:response xmlns:rsb=\"").append(RSB).append("\" xmlns:x=\"").append(X).append("\">").append(items).append("</rsb:response>");
    }
    buffer.append("</soap:Body></soap:Envelope>\n");
    flush(request);
  }
}
