/*
 * Relates one or more entities to a target by filling a request item and handing it to the
 * mscrmv2ExecuteRequest call. exec first calls commonSetup, then reads the inherited useV4Types
 * flag and fills the inherited outputItem. The flag picks one of two request shapes. The first has
 * a Lookup target, a Relationship and a raw-XML collection of related references. The V4 shape has
 * two raw-XML monikers and a relationship name. Items produced by the call arrive in fireItem and
 * are buffered in results; exec then copies each one onto the context's output item and pushes it,
 * in arrival order.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.QueryException;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class AssociateRequest extends Core implements RSBCallback, RSBOperation {
	/**
	 * Filled by fireItem while context.call runs; exec reads it only after the call returns.
	 */
	private Vector results = new Vector();
 
    public void exec(RSBContext context) throws RSBException {
        RSBItem item = ((RSBLanguageService) context.getService("language.service")).getItem("_connection");
		commonSetup(context, false);

		// Each relatedentityid at index i is paired with the relatedentitylogicalname at the same
		// index, so both counts must be equal and non-zero. For example, two ids with one name are
		// rejected, and so are zero ids with zero names.
		if (context.getInputCount("relatedentityid") != context.getInputCount("relatedentitylogicalname") || context.getInputCount("relatedentityid") == 0) {
 		  throw new QueryException("The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.");
		}
		
		if (!useV4Types) {
		    outputItem.setAttr("requestname", "AssociateRequest");
			outputItem.setAttr("crmsdk", "CRM 2011");
			String first = context.getInput("targetid");
			// One pair of surrounding braces is stripped, so {abc-123} becomes abc-123, while a
			// value with only one brace is kept as is. targetid must be present, because
			// startsWith is called on it directly.
			if (first.startsWith("{") && first.endsWith("}"))
          		first = first.substring(1, first.length() - 1);
			outputItem.setAttr("ParamName#1", "Target");
			outputItem.setAttr("ParamType#1", "Lookup");
			outputItem.setAttr("ParamValue#1", first);
			outputItem.setAttr("ParamLogicalName#1", context.getInput("targetlogicalname"));
			outputItem.setAttr("ParamName#2", "Relationship");
			outputItem.setAttr("ParamType#2", "Relationship");
			outputItem.setAttr("ParamValue#2", context.getInput("relationshipname"));

		    // Builds the RelatedEntities value as an XML EntityReferenceCollection with one
		    // EntityReference per id/name pair. Ids and names are XML-escaped, names are
		    // lowercased, and Name is always sent as nil.
		    String xml = "            <c:value i:type=\"b:EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";
			for (int i = 0; i < context.getInputCount("relatedentityid"); i++) {
               String targetId = context.getInput("relatedentityid", i);
               if (targetId.startsWith("{") && targetId.endsWith("}"))
          		targetId = targetId.substring(1, targetId.length() - 1);
               String logicalName = context.getInput("relatedentitylogicalname", i).toLowerCase();
               xml += "              <b:EntityReference>\r\n";
               xml += "                <b:Id>" + StringUtils.escapeXml(targetId) + "</b:Id>\r\n";
               xml += "                <b:LogicalName>" + StringUtils.escapeXml(logicalName) + "</b:LogicalName>\r\n";
               xml += "                <b:Name i:nil=\"true\"/>\r\n";
               xml += "              </b:EntityReference>\r\n";
			}
		    xml += "            </c:value>\r\n";
			// Parameters are numbered triples (ParamName, ParamType, ParamValue #1 to #3).
			// EntityPath names the response element and differs between the two branches.
			outputItem.setAttr("ParamName#3", "RelatedEntities");
			outputItem.setAttr("ParamType#3", "Rawxml");
			outputItem.setAttr("ParamValue#3", xml);
			outputItem.setAttr("EntityPath", "/Envelope/Body/ExecuteResponse/ExecuteResult");
		} else {
            
            // V4 implementation

			 if (context.getInputCount("relatedentityid") > 1) {
			   throw new QueryException("Only one entity may be related at a time in the CRM 4.0 SDK.");
			 }
		     outputItem.setAttr("requestname", "AssociateEntitiesRequest");
			 outputItem.setAttr("crmsdk", "CRM 4.0");

			String first = context.getInput("targetid");
			if (first.startsWith("{") && first.endsWith("}"))
          	  first = first.substring(1, first.length() - 1);

			outputItem.setAttr("ParamName#1", "Moniker1");
			outputItem.setAttr("ParamType#1", "Rawxml");
			String val = "";
			val += "\r\n";
			// Each moniker is an Id and Name element pair in the CoreTypes namespace, preceded by
			// a CRLF. Values are XML-escaped but, unlike the other branch, the logical name is not
			// lowercased.
			val += "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"  + StringUtils.escapeXml(first) + "</Id>\r\n";
			val += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"  + StringUtils.escapeXml(context.getInput("targetlogicalname")) + "</Name>\r\n";
			outputItem.setAttr("ParamValue#1", val);

			String second = context.getInput("relatedentityid");
			// Braces are stripped here in the same way as for the target id.
			if (second.startsWith("{") && second.endsWith("}"))
          	  second = second.substring(1, second.length() - 1);

			outputItem.setAttr("ParamName#2", "Moniker2");
			outputItem.setAttr("ParamType#2", "Rawxml");
			val = "";
			val += "\r\n";
			val += "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"  + StringUtils.escapeXml(second) + "</Id>\r\n";
			val += "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">"  + StringUtils.escapeXml(context.getInput("relatedentitylogicalname", 0)) + "</Name>\r\n";
			outputItem.setAttr("ParamValue#2", val);
			
			outputItem.setAttr("ParamName#3", "RelationshipName");
			outputItem.setAttr("ParamType#3", "Relationship");
			outputItem.setAttr("ParamValue#3", context.getInput("relationshipname"));
			outputItem.setAttr("EntityPath", "/Envelope/Body/ExecuteResponse/Response");
		}

		// this is passed as the callback, so response items are buffered in results through
		// fireItem. Once the call returns, each buffered item's prefixes and attributes are copied
		// onto the context's output item, which is then pushed, giving one output per response
		// item.
		context.call("mscrmv2ExecuteRequest", outputItem, this);
        for (int i = 0; i < results.size(); i++) {
            PropertyBag sourceItem = ((PropertyBag) (results.get(i)));
            PropertyBag destItem = ((ItemWrapper) context.getOutputItem()).getItem();
            destItem.setDefaultPrefixes(sourceItem.getPrefixes());
            destItem.setAttributes(sourceItem.getAttributes());
            context.pushItem();
        }
    }
	
	public String info() {
		StringBuffer info = new StringBuffer();
		
		info.append("<rsb:info                     desc='Executes an associate request.'>");
		info.append("<input name='relationshipname'       desc='Name of the relationship to be used for the association.'   required='true' />");
		info.append("<input name='targetid'               desc='Id of the target to add associations to.'                   required='true'/>");
		info.append("<input name='targetlogicalname'      desc='The logical name of the target to add associations to.'     required='true' />");
		// The trailing # marks the repeated inputs that exec reads by index.
		info.append("<input name='relatedentityid#'              desc='Id of an entity to relate to the target.'            required='true' />");
		info.append("<input name='relatedentitylogicalname#'     desc='Logical name of the entity to relate to the target.' required='true' />");
		info.append("<input name='*'               desc='Inputs may vary for various operations.' />");
		info.append("<output name='id'             desc='Id of the returned entity.' />");
		info.append("<output name='*'              desc='Entities may be returned with many values.' />");
		info.append("</rsb:info>");
		
		return info.toString();
	}
    /**
     * Keeps only the PropertyBag behind the callback item, which is expected to be an ItemWrapper;
     * pushing to the caller happens later in exec.
     */
    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag sourceItem = ((ItemWrapper) item).getItem();
        results.add(sourceItem);
    }

}
