package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class azurelink extends SingleValueFormatter implements RSBFormatter {
	public String info() {
		return 
				"<rsb:info title='[ rss:attr | azurelink(sharedkey, account, container, blob) ]' " +
				"desc='Retrieves the link required for Azure.'>" +
				"<ns prefix=Miscellaneous    name=http://www.belvomex.com/formatters/misc />" +
				"<input name=sharedkey   desc='The shared key used to access Azure.' required=true />" +
				"<input name=account     desc='The account used to access Azure.' required=true />" +
				"<input name=container   desc='The name of the container.' required=true />" +
				"<input name=blob        desc='The name of the blob.' required=true />" +
				"<input name=contenttype desc='The optional content type of the file.' />" +
				"<output desc='The link required for Azure.'/>" + 
				"</rsb:info>";
	}
	
	@Override
	public String format(String value, String params[]) throws RSBException {
		// The four leading parameters are all required. With fewer, the indexing below would go
		// out of bounds, so the call fails early with a missingparameters error.
		if (params.length < 4) {
			throw new RSBException("missingparameters", "You must provide at least a shared key, account, container, and blob name in order to retrieve a link.");
		}
		String sharedKey = params[0]; // params[0] is the shared key.
		String account = params[1]; // params[1] is the account name.
		String container = params[2]; // params[2] is the container.
		String blob = params[3]; // params[3] is the blob name.
		String retval = "mscs://" + account + ".blob.core.windows.net/" + container + "/" + blob + "?SharedKey=" + StringUtils.urlEncode(sharedKey);
		// A fifth parameter appends a contentType query argument after the key, and any further
		// parameters are ignored.
		if (params.length>4) {
			String contentType = params[4]; // params[4] is the content type (optional).
			retval += "&contentType=" + StringUtils.urlEncode(contentType);
		}
		return retval;
	}			
}
