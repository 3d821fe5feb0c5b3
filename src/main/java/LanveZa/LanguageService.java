package LanveZa;

import java.io.IOException;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;

/** "language.service": the request's items and formatters as operations see them. */
public class LanguageService implements RSBLanguageService {
  private final RequestContext req;

  public LanguageService(RequestContext req) {
    this.req = req;
  }

  public void write(String text) throws IOException {
    if (req.getOutputStream() != null && text != null) {
      req.getOutputStream().write(text.getBytes("UTF-8"));
    }
  }

  public void rsbImport(String prefix, String name, String type) throws RSBException {
    req.getFormatterLoader().loadFormatter(name, req);
  }

  public String format(String name, String[] value, String[] args) throws RSBException {
    RSBFormatter f = req.getFormatterLoader().loadFormatter(name, req);
    return f.format(value, args);
  }

  public String format(String name, RSBItem value, String[] args) throws RSBException {
    return req.getFormatterLoader().loadItemFormatter(name, req).formatItem(value, args);
  }

  public String format(String name, String value, String[] args) throws RSBException {
    return format(name, new String[] { value }, args);
  }

  public RSBItem getItem(String name) throws RSBException {
    PropertyBag bag = req.findItem(name);
    if (bag == null) {
      return null;
    }
    ItemWrapper item = new ItemWrapper(bag, req.getMediator(name));
    item.setWritable(true); // ops keep sign-in tokens and settings on _connection
    return item;
  }

  public void setItem(String name, RSBItem item) throws RSBException {
    req.putItem(name, ((ItemWrapper) item).getItem());
  }
}
