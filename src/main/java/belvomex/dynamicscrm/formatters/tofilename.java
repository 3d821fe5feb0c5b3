/*
 * Turns a string into a lower-case file name by replacing nine reserved characters with
 * underscores. A name made only of dots is handled first, and the name is cut to 255 characters.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class tofilename  extends SingleValueNotNullFormatter implements RSBFormatter
{
  public String info()
  {
    return "<rsb:info title='[rss:attr | tofilename()]' desc='Converts the attribute value to a valid file name (replaces invalid characters with _).'>" +
            "<ns prefix='Path'           name=http://www.vendor.example/formatters/path />" +
            "<output desc='A valid file name.'/>" +
            "</rsb:info>";
  }
  @Override
  public String format(String s, String[] args) throws RSBException
  {
    String name=s;
    // These are the characters replaced by an underscore. The inner loop below searches them one
    // by one for each character of the name.
    char delims[] = new char[] { '"', ':', '/', '*', '<', '>', '?', '\\', '|' };
    if (name==null) return null;
    // a name made only of dots becomes the same number of underscores
    if (name.replaceAll("\\.","").equals(""))
    {
        String res="";
        for (int i=0;i<name.length();i++)
            res+='_';
        return res;
    }
    // The cut happens before replacement, so the result is never longer than 255 characters.
    if (name.length() > 255) name = name.substring(0, 255);
    String newName = "";
    int len = name.length();
    for (int i = 0; i < len; i++)
    {
        int j = 0;
        while ((j < delims.length) && (name.charAt(i) != delims[j])) j++;
        if (j == delims.length)
          newName = newName + name.charAt(i);
        else
          newName = newName + "_";
    }
    // Lower-casing comes last, so "A:b?.TXT" gives "a_b_.txt".
    return newName.toLowerCase();
  }
}
