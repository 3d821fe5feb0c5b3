/*
 * Removes one entity from a campaign. exec reads the campaign and entity ids from paired
 * propertyname/propertyvalue inputs, rejects empty ones and sends a remove request. getElementEnd
 * then reports success or failure from the response.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Removes an item from a campaign.
 */
public class RemoveCampaignItem extends Core implements RSBOperation {
		
	/**
	 * Shared with getElementEnd, which writes outputs after exec has sent the request.
	 */
	private RSBContext context;
	/**
	 * Becomes true once the execute response has closed, so the envelope-end check does not also
	 * report failure.
	 */
	private boolean responded = false;
	
	/**
	 * Get information about inputs and outputs.
	 */	
	public String info()
	{
		StringBuffer info = new StringBuffer();

		info.append( "<rsb:info                    desc='Remove campaignitem in list.'>" );		
		info.append( CrmNamespaceXml );	
		info.append( OnlineInputsDeclaration );	
		info.append( "<input name='campaignid'         desc='campaignid' />");
		info.append( "<input name='entityid'       desc='entityid' />");
		info.append( InputNames.BaseInputs );
		info.append( InputNames.StandardInputs );
		info.append( InputNames.DefaultInputs );
		info.append( InputNames.ExtraInputs );
		info.append( "" );
		info.append( "</rsb:info>" );
		return info.toString();
	}
	
	/**
	 * Execute request and parse response.
	 */	
	public void exec( RSBContext context ) throws RSBException
	{
		this.context = context;
		setupCommon( context );
		setupAuthentication ( context );
		
		int c = context.getInputCount( "propertyname" );
		String campaignId = "";
		String entityId = "";
		// Names are matched ignoring case and paired with the value at the same index, and a later
		// duplicate name overwrites an earlier one. For example, names [CampaignId_Id, entityid]
		// with values [c1, e1] give campaignId c1 and entityId e1.
		for( int i=0; i < c; i++ )
		{
			if( context.getInput( "propertyname", i ).toLowerCase().equals( "campaignid_id" ) )
				campaignId = context.getInput( "propertyvalue", i );
			else if( context.getInput( "propertyname", i ).toLowerCase().equals( "entityid" ) )
				entityId = context.getInput( "propertyvalue", i );
		}
		// Both ids start empty, so a name missing from the inputs leaves its id empty and fails
		// here before any request is sent.
		if( StringUtils.isEmpty( campaignId ) )
	   		throw new QueryException( "The campaignid_id is null or empty." );	
		if( StringUtils.isEmpty( entityId ) )
	   		throw new QueryException( "The entityId_id is null or empty." );		

		executeItemCampaignRequest( context, "remove", campaignId, entityId, "" );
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
	protected void getElementEnd(String localName, String name, String text) throws RSBException 
	{
		// The whole response path is lowercased before comparison, so the casing used in the
		// response does not matter.
		if( localName.toLowerCase().equals( "/envelope/body/executeresponse" ) )
		{
			responded = true;
			context.setOutput( "success", "true" );
			context.pushItem();
		}
		else if( localName.toLowerCase().equals( EnvelopePathKey ) && !responded )
		{
			context.setOutput( "success", "false" );
		}		
	}
}
