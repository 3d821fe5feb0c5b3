/*
 * Formatter that returns the attribute value URL-encoded by StringUtils.urlEncode; it takes no
 * arguments and ignores any that are passed.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class urlencode extends SingleValueNotNullFormatter implements RSBFormatter 
{
	public urlencode() {
	}
	
	public String info()
	{
		return 
			"<rsb:info title='[rss:attr | urlencode()]' desc='Converts the attribute value to a URL-encoded string.'>"
				+ "<ns prefix=HTML             name=http://www.vendor.example/formatters/html />"
				+ "<output desc='The result of URL encoding.'/>"
			+ "</rsb:info>";
	}

	@Override
	public String format(String value, String[] args) throws RSBException
	{
	    // The library helper does all the encoding, and the args array is never read.
	    return StringUtils.urlEncode(value);
	}
}
