/*
 * Hashes the attribute value with SHA-1 over its UTF-8 bytes and returns the digest encoded as
 * base-64.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import java.security.MessageDigest;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sha1hash extends SingleValueNotNullFormatter implements RSBFormatter
{
	
	public String info()
	{
		return  "<rsb:info title='[rss:attr | sha1hash()]' " +
		        "desc='Computes the SHA1 hash of the attribute value.'>" +
		        "<ns prefix=Miscellaneous    name=http://www.belvomex.com/formatters/misc />" +
		        "<output desc='The base-64-encoded SHA1 hash.'/>" +
		        "</rsb:info>"; 
	}

	
	@Override
	public String format(String value, String[] args) throws RSBException
	{
		try
		{
			// A new MessageDigest is obtained on each call, so no digest state carries over
			// between calls.
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			return StringUtils.base64Encode(sha1.digest(value.getBytes("utf-8")));
		}catch(Exception e)
		{
			// Any failure while getting the algorithm or encoding the text is rethrown as an
			// RSBException carrying the original message.
			throw new RSBException(StringUtils.getClassName(this), e.getMessage());
		}
	}
}
