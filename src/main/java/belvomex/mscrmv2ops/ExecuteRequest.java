/*
 * Sends a raw Execute request to CRM and flattens the response elements named by the entitypath
 * input into output items. exec checks that the crmsdk input matches the connected CRM version,
 * authenticates, calls executeRequest and raises any message left in parseErrorMessage. Meanwhile
 * the element callbacks use inResultItem to know when they are inside an entity element.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface and parses the input request to run
 * an Execute request. On exec, a call to the MSCRM's execute method is performed
 * and the results are parsed/transformed for readability. 
 */
public class ExecuteRequest extends Core implements RSBOperation {
	private RSBContext context;
	/**
	 * True between the start and end of an entitypath element; outputs are written only while it
	 * is set.
	 */
	private boolean inResultItem = false;
	private String entityPath = "";

	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                      desc='Calls the Execute method on CRM Dynamics, building the request soap based on user inputs.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(onlineInputsDeclaration);
		buffer.append("<input name='entitypath'       desc='A path to individual entities in the response. For example, using RetrieveMultiple in CRM 4.0 API, the xpath would be: /Envelope/Body/RetrieveMultipleResponse/RetrieveMultipleResult/BusinessEntities/BusinessEntity.' />"); 
		buffer.append("<input name='crmsdk'           desc='The version of crm sdk your SOAP request has been created for.' default='CRM 4.0' values='CRM 4.0, CRM 2011'/> ");
		buffer.append("<input name='soapbody'         desc='The body of the soap message.' />"); 
		buffer.append("<input name='requestname'      desc='The name of the request. For example, AssociateRequest.' />"); 
		buffer.append("<input name='paramname#'       desc='The name of an input parameter.' />"); 
		buffer.append("<input name='paramtype#'       desc='A type of the input parameter.' values='BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship' />"); 
		buffer.append("<input name='paramvalue#'      desc='The value of the parameter.' />"); 
		buffer.append("<input name='paramlogicalname#'  desc='The logical name for the entity. This is required for entity reference types such as Lookup. For instance: account, contact, lead.' />"); 
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append(InputNames.queryOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='*'             desc='Output varies depending on the type of entity.' />");
        buffer.append("</rsb:info>");
		return buffer.toString();
	}

	public void exec(RSBContext context) throws RSBException {
		this.context = context;
		setupCommon(context);

		// setupCommon must run first because the checks below read isCrm4; any crmsdk value other
		// than the two known ones passes both checks.
		String crmSdk = context.getInput("crmsdk");
		
		//Whether the CRM version matched with the request sdk version.
		if (crmSdk.equals("CRM 4.0") && !isCrm4) {
			throw new QueryException("Please use CRM 2011 requests for " + context.getInput(CrmVersionSettingKey) +
										". CRM 4.0 requests are not compatible with " + context.getInput(CrmVersionSettingKey) +
										" in this version.");
		}

		if ( crmSdk.equals("CRM 2011") && isCrm4) {
			throw new QueryException("Please use CRM 4.0 requests for " + context.getInput(CrmVersionSettingKey) +
										". CRM 2011 requests are not compatible with " + context.getInput(CrmVersionSettingKey) +
										" in this version.");
		}
		
		// Authentication happens only after both version checks, so a mismatched request fails
		// before any authentication is done.
		setupAuthentication(context);

		this.entityPath = context.getInput("entitypath");
		executeRequest(context);
		
        // A non-empty parseErrorMessage left after the request becomes a QueryException, even if
        // some items were already pushed.
        if (!StringUtils.isEmpty(parseErrorMessage)) {
			throw new QueryException(parseErrorMessage);
		}
	}

	@Override
	protected void getElementEnd(String path, String pathName, String value) throws RSBException {
		if (inResultItem) {
			if (!StringUtils.isEmpty(value)) {
				// The output name is the path relative to entitypath with slashes turned into
				// underscores and a trailing #, e.g. entitypath /A/B with element /A/B/Attr/Name
				// gives Attr_Name#; empty values are skipped.
				String outputPath = path.substring(entityPath.length() + 1);
				outputPath = outputPath.replace("/", "_");
				this.context.setOutput(outputPath+"#", value);
			}
		
			// The entity path is matched ignoring case, and its end pushes one item holding every
			// output collected since its start.
			if (path.toLowerCase().equals(entityPath.toLowerCase())) {
				this.context.pushItem();
				inResultItem = false;
			}
		}
    }	

	@Override
	protected void getElementStart(String path, String pathName) throws RSBException {
		// Only an exact case-insensitive match opens an item; elements nested under it are then
		// handled through inResultItem.
		if (entityPath.toLowerCase().equals(path.toLowerCase()))
            inResultItem = true;
    }
}
