/*
 * Intercepts the SSLStartMode connection property. With the flag set it returns the current mode
 * as text; otherwise it stores the given value and returns an empty string. Other properties go to
 * the superclass.
 */
package LanveZa;

/**
 * A connection object that handles the SSLStartMode property
 */
public class SslAwareConnection extends SqlConnectionBase
{
	/* Constructors */
	public SslAwareConnection(Object connVars, Object netResources)
	{
		super(connVars, netResources);
	}
	
	@Override
	protected String formatProperty(ConnectionProperty connProp) throws ProtocolException
	{
		if (connProp.matchesName("SSLStartMode"))
		{
			if (connProp.getFlag())
				return "" + getSSLStartMode();
			else
				setSSLStartMode(connProp.getValue());
		}
		else
			return super.formatProperty(connProp);

		return "";
	}
}
