package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/**
 * Uses the instructions and information provided to generate a link for S3.
 * 
 * <br /><br />Sample usage:
 * <br />[rss:attr | s3link( sharedkey, accesskey, bucket, path )]
 * <br />replaces the value of this attribute with the created link.
 * 
 */

public class s3link extends SingleValueFormatter implements RSBFormatter
{
	public String info()
	{
		return  "<rsb:info title='[ rss:attr | s3link(sharedkey, accesskey, bucket, path) ]' " + 
                "desc='Retrieves the link required for S3.'>" +
                "<ns prefix=Miscellaneous    name=http://www.belvomex.com/formatters/misc />" +
                "<input name=sharedkey   desc='The shared key used to access Amazon.' required=true />" +
                "<input name=accesskey   desc='The access key used to access Amazon.' required=true />" +
                "<input name=bucket      desc='The bucket used to access Amazon.' required=true />" +
                "<input name=path        desc='The path within the bucket for your Amazon account.' required=true />" +
                "<output desc='The link required for S3.'/>" +
                "</rsb:info>";
    }

	/**
	 * The attribute value is ignored. Only the first four parameters are read, and any extra ones
	 * are dropped.
	 */
	@Override
	public String format(String value, String[] params) throws RSBException
    {		
		//value isn't required
        if ( params.length < 4 )
        	throw new RSBException("missingparameters", "You must provide at least a sharedkey, accesskey, bucket, and path in order to retrieve a link");
        
        String sharedkey = params[0];
        String accesskey = params[1];
        String bucket = params[2];
        String path = params[3];
        return "s3://" + bucket + ".s3.amazonaws.com/" + path + "?SharedKey=" + sharedkey + "&AccessKey=" + accesskey;
    }
}
