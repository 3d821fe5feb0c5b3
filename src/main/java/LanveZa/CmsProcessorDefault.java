/*
 * Passes both constructor arguments unchanged to SoapRequest.
 */
package LanveZa;

public class CmsProcessorDefault extends SoapRequest
{
	public CmsProcessorDefault(Object apiFields, Object cryptoServiceProvider)
	{
		super(apiFields, cryptoServiceProvider);
	}
}
