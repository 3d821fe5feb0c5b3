/*
 * Hashes the UTF-8 bytes of the attribute value with MD5 and returns the 16-byte digest encoded in
 * Base64 by StringUtils.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.security.MessageDigest;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//@Purpose: Writes the base-64-encoded MD5 hash of the value to output.
public class md5hash extends SingleValueNotNullFormatter implements RSBFormatter {
  public String info() {
    return 
      "<rsb:info title='[rss:attr | md5hash()]'" +
                 " desc='Computes the MD5 hash of the attribute value.'>" +
      "<ns prefix=Miscellaneous    name=http://www.belvomex.com/formatters/misc />" +
      "<output desc='The base-64-encoded MD5 hash.'/>" +
      "</rsb:info>"
    ;
  }

  @Override
  public String format(String val, String[] values) throws RSBException {
    // A fresh MessageDigest is obtained on every call, so no digest state carries over between
    // calls.
    try {
      return StringUtils.base64Encode(MessageDigest.getInstance("MD5").digest(val.getBytes("utf-8")));
    } catch(Exception e) {
      // Any failure, such as the algorithm or charset lookup, is rethrown as an RSBException
      // carrying the original message.
      throw new RSBException(StringUtils.getClassName(this), e.getMessage());
    }
  }
}
