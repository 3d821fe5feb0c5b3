/*
 * Lists MSCRM entities by reading the SOAP response of the list-entities request. exec stores the
 * context, sets up common options and authentication, then calls executeListEntities; the
 * overridden getElementStart and getElementEnd callbacks receive element paths and values from the
 * response. getElementEnd dispatches on isCrm4 to a CRM 4 or a 2011 path matcher. Both matchers
 * collect schema and logical names into instance fields and push one item per supported entity
 * when its metadata element closes. A parse error recorded while parsing is raised as a
 * QueryException after executeListEntities returns.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface for listing the entities in MSCRM.
 * On a call to exec a call to core.executeListEntities is performed and every
 * supported entity in the response is pushed as an item.
 */
public class ListEntities extends Core implements RSBOperation {
	
	/**
	 * All paths are lowercase because incoming paths are lowercased before comparison; these
	 * describe the 2011 response layout.
	 */
	private static String keyValuePairPath =  "/envelope/body/executeresponse/executeresult/results/keyvaluepairofstringanytype";
	private static String keyPath = keyValuePairPath +"/key";
	private static String entityMetadataPath = keyValuePairPath +"/value/entitymetadata";
	private static String schemaNamePath = entityMetadataPath + "/schemaname";
	private static String logicalNamePath = entityMetadataPath + "/logicalname";
	private static String entityDisplayNamePath = entityMetadataPath + "/displayname/userlocalizedlabel/label";
	
	/**
	 * The CRM 4 response layout, matched only by getElementEndMSCRMV4.
	 */
	private static String crmMetadataPath = "/envelope/body/executeresponse/response/crmmetadata/crmmetadata";
	private static String crmSchemaNamePath = crmMetadataPath + "/schemaname";
	private static String crmLogicalNamePath = crmMetadataPath + "/logicalname";
	
	private static String displayNamePath = crmMetadataPath + "/displayname/loclabels/loclabel/label";
	
	private RSBContext context;
	private String schemaName = "", logicalName = "";
	/**
	 * Set once any key-value pair element opens; if the envelope closes while this is still false,
	 * the 2011 response held no results.
	 */
	boolean inResults = false;
	boolean inEntityMetadata = false;
	
	/**
	 * Entities excluded for both versions, compared case-insensitively in checkEntityIsSupport.
	 */
	private static String[] unsupportedEntities = {"authorizationserver",
													"businessprocessflowinstance", 
													"calendarrule", 
													"complexcontrol",
													"imagedescriptor",
													"integrationstatus",
													"multientitysearch", 
													"multientitysearchentities", 
													"partnerapplication",
													"postregarding", 
													"postrole",
													"sqlencryptionaudit",
													"systemapplicationmetadata",
                                                    "traceassociation", 
													"traceregarding",
													"userapplicationmetadata"};
													
	/**
	 * Entities excluded only when the server is not CRM 4.
	 */
	private static String[] unsupportedEntitiesNotV4 = {"lookupmapping", 
													"organizationui", 
													"principalattributeaccessmap", 
													"principalentitymap",
													"principalobjectaccessreadsnapshot",
													"recordcountsnapshot", 
													"subscription",
													"subscriptionclients", 
													"subscriptionmanuallytrackedobject",
													"subscriptionsyncinfo", 
													"subscriptiontrackingdeletedobject",
													"teamtemplate",
													"workflowwaitsubscription"};

	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                    desc='Returns the names of all entities in MSCRM.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(onlineInputsDeclaration);
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append(InputNames.queryOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name=entityset        desc='The entity set that contains the entity.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	public void exec(RSBContext context) throws RSBException {
		// Kept in a field so the parse callbacks can set outputs and push items on it.
		this.context = context;
		setupCommon(context);
		
		setupAuthentication(context);
		executeListEntities(context);
        // Only getElementEndMSCRM2011 sets this message, when the envelope closes without any
        // results.
        if (!StringUtils.isEmpty(parseErrorMessage)) {
			throw new QueryException(parseErrorMessage);
		}
	}
	
	@Override
	protected void getElementEnd(String path, String pathName, String value) throws RSBException {
		if (this.isCrm4)
			getElementEndMSCRMV4(path, pathName, value);
		else 
			getElementEndMSCRM2011(path, pathName, value);
	}

	private void getElementEndMSCRMV4(String path, String pathName, String value) throws RSBException {
		path = path.toLowerCase();
		if (path.equals(crmSchemaNamePath)) 
			this.schemaName = value;
		else if (path.equals(crmLogicalNamePath)) 
			this.logicalName = value;
		else if(path.equals(displayNamePath)){
			// The display name is written to the current output row before the closing metadata
			// element pushes it.
			this.context.setOutput(DisplayNameSettingKey, value);
		}
		else if (path.equals(crmMetadataPath) && checkEntityIsSupport(this.logicalName)) {
			// Schema name "Account" and logical name "account" match ignoring case, so "Account"
			// is output; if they differ, the logical name is used.
			if (this.schemaName.toLowerCase().equals(this.logicalName.toLowerCase()))
				this.context.setOutput(EntitySetSettingKey, this.schemaName);
			else 
				this.context.setOutput(EntitySetSettingKey, this.logicalName);
		
			this.context.pushItem();
			// Cleared so the next entity does not inherit this entity's names.
			this.schemaName = "";
			this.logicalName = "";
		}
	}
	
	private void getElementEndMSCRM2011(String path, String pathName, String value) throws RSBException {
		path = path.toLowerCase();
		// A key of exactly "EntityMetadata" marks the pair's value as entity metadata; closing the
		// pair clears the flag so fields of other pairs are ignored.
		if (path.equals(keyPath) && value.equals("EntityMetadata")) 
			this.inEntityMetadata = true;
		else if (path.equals(keyValuePairPath)) 
			this.inEntityMetadata = false;
		else if (this.inEntityMetadata) {
			if (path.equals(schemaNamePath)) 
				this.schemaName = value;
			else if (path.equals(logicalNamePath)) 
				this.logicalName = value;
			else if(path.equals(entityDisplayNamePath)){
				this.context.setOutput(DisplayNameSettingKey, value);
			}
			else if (path.equals(entityMetadataPath) && checkEntityIsSupport(this.logicalName)) {
				if (this.schemaName.toLowerCase().equals(this.logicalName.toLowerCase()))
					this.context.setOutput(EntitySetSettingKey, this.schemaName);
				else 
					this.context.setOutput(EntitySetSettingKey, this.logicalName);
			
				this.context.pushItem();
				this.schemaName = "";
				this.logicalName = "";
			}
		}
		
		// Checked on every element end, but the message is set only once the envelope closes.
		if (path.equals(EnvelopePathKey) && !inResults) 
			parseErrorMessage = "Parse XML failed.";
	}
	
	@Override
	protected void getElementStart(String path, String pathName) throws RSBException {
		// Lowercased to match the lowercase constant paths.
		if (path.toLowerCase().equals(keyValuePairPath))
			inResults = true;
    }
	
	/**
	 * Returns false when the name appears in either exclusion list that applies; an empty name
	 * matches no entry and returns true.
	 */
	private boolean checkEntityIsSupport(String entityName) {
		for (int i = 0; i < unsupportedEntities.length; i++) {
			if (entityName.equalsIgnoreCase(unsupportedEntities[i]))
				return false;
		}
		
		if (!this.isCrm4) {
			for (int i = 0; i < unsupportedEntitiesNotV4.length; i++) {
				if (entityName.equalsIgnoreCase(unsupportedEntitiesNotV4[i]))
					return false;
			}
		}
		
		return true;
	}
}
