package LanveZa;

import belvomex.dynamicscrm.RSBException;

/** The JSON feed wrapped in a call of the function named by the request's callback parameter. */
class JsonpResponseWriter extends JsonResponseWriter {
  public void writeHeader(RequestContext request) throws RSBException {
    String callback = request.getParameters().getFirstValue("callback", true);
    if (!RsbUtils.isEmpty(callback) && !callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) callback = "callback";
    buffer.append(RsbUtils.isEmpty(callback) ? "callback" : callback).append("(");
    super.writeHeader(request);
  }

  public void writeFooter(RequestContext request) throws RSBException {
    super.writeFooter(request);
    buffer.append(");");
    flushOutput(request);
  }
}
