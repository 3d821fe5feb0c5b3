package LanveZa;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import belvomex.dynamicscrm.RSBException;

/** Reads application/x-www-form-urlencoded post data into an item (repeated names give several values). */
public class FormPostParser {
  public void parse(PropertyBag bag, String content) throws RSBException {
    String[] pairs = content.split("&");
    try {
      for (int i = 0; i < pairs.length; i++) {
        if (pairs[i].length() == 0) {
          continue;
        }
        int eq = pairs[i].indexOf('=');
        String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
        bag.addValue(name, eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
      }
    } catch (UnsupportedEncodingException | IllegalArgumentException ex) {
      throw new RSBException("rsb:post", "Invalid form data: " + ex.getMessage());
    }
  }
}
