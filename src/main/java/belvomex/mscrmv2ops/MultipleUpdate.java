/*
 * Describes and runs a multiple-entity update and turns the SOAP response into output rows. exec
 * stores the context, runs common setup, rejects V4 targets, sets up authentication and sends the
 * request. The response parser then calls getElementEnd for each closing element. getElementEnd
 * pushes one success row per response item, and through the shared responded flag pushes a single
 * failure row only when the envelope closes with no item.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Update given entities
 */
public class MultipleUpdate extends Core implements RSBOperation {

	// operation context.
	RSBContext context;

	// Whether a response item has been received.
	private boolean responded = false;
	
	/**
	 * Get information about inputs and outputs.
	 */	
	public String info()
	{
		StringBuffer info = new StringBuffer();
		info.append("<rsb:info                         desc='Update given entities.'>");
		info.append( CrmNamespaceXml );
		info.append( OnlineInputsDeclaration );
		info.append( "<input name='multiplerequestname#' desc='The name of each request in a multiple request.' required='true' />");
		info.append( "<input name='entityset:*'          desc='The entity set to update, the attribute value must match to requestname,' required='true' />" );
		info.append( "<input name='entityid:*'           desc='The entity id to update, the attribute value must match to requestname,' required='true' />" );
		info.append( "<input name='propertyname:*'       desc='The name of a property to update, the attribute value must match to requestname.' />" );
		info.append( "<input name='propertyvalue:*'      desc='The value of the property to update. Use the index# to match the name and data, the attribute value must match to requestname.' />" );
		info.append( "<input name='propertytype:*'       desc='The type of property you are updating. For example, Edm.String, the attribute value must match to requestname.' />" );
		info.append( InputNames.BaseInputs );
		info.append( InputNames.StandardInputs );
		info.append( InputNames.DefaultInputs );
		info.append( "" );
		info.append( "<output name='success'             desc='Whether or not the entity was updated.' />");
		info.append( "<output name='id'                  desc='Id of the entity.' />");
		info.append( "</rsb:info>" );
		return info.toString();
	}

	/**
	 * Execute DynamicsCRM request and parse response.
	 */	
	public void exec( RSBContext context ) throws RSBException 
	{
		// Kept in a field because getElementEnd, called later while the response is parsed, has no
		// context parameter and writes its outputs through this one.
		this.context = context;
		setupCommon( context );
		
		if( isCrm4 )
		{			
			// V4 targets are rejected before authentication is set up, so no request is built or
			// sent for them.
			throw new QueryException( "Multiple update doesn't support V4 version." );
		}
		
		// Create an authentication context
		setupAuthentication( context );

		// Execute the request
		executeMultipleUpdateEntity( context );
	}
	
	/**
	 * Invoked at the end of each element.
	 * 
	 *@param localName Element path.
	 *@param name Element name.
	 *@param text Contained text
	 *@throws RSBException
	 */
	@Override
	protected void getElementEnd(String localName, String name, String text)
		throws RSBException 
	{
		// Each ResponseName closing inside an ExecuteMultipleResponseItem yields one row, so a
		// response with three items pushes three success rows. The path is compared ignoring case.
		if( localName.equalsIgnoreCase("/envelope/body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType/value/ExecuteMultipleResponseItem/Response/ResponseName") )
		{
			// Set before pushing so that the envelope-end branch below is skipped once any item
			// has responded.
			responded = true;
			context.setOutput( "success", "true" );
			context.pushItem();
		}
		else if( localName.equalsIgnoreCase( EnvelopePathKey ) && !responded )
		{
			// Reached only when the envelope closes without any response item, which gives a
			// single failure row.
			context.setOutput( "success", "false" );
			context.pushItem();
		}
	}
}
