/*
 * Formatter that returns the attribute value URL-decoded by StringUtils.urlDecode; it takes no
 * arguments and ignores any that are passed.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class urldecode extends SingleValueNotNullFormatter implements RSBFormatter 
{
	public urldecode() {
	}
	
	public String info()
	{
		return 
			"<rsb:info title='[rss:attr | urldecode()]' desc='Converts the attribute value to a URL-decoded string.'>"
				+ "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
				+ "<output desc='The result of URL decoding.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws RSBException
	{
	    // The library helper does all the decoding, and the args array is never read.
	    return StringUtils.urlDecode(value);
	}

}
