/*
 * Creates several entities in one ExecuteMultiple request and reports each new id as an item. exec
 * rejects CRM 4 servers, authenticates and calls executeMultipleCreateEntity. getElementEnd then
 * pushes a success item for every id found in the response and, if none was found by the time the
 * envelope ends, a single failure item.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface for inserting several entities at once.
 * On a call to exec a call to core.executeMultipleCreateEntity is performed
 * and the results are parsed.
 */
public class MultipleAdd extends Core implements RSBOperation {

	RSBContext context;
	/**
	 * Set by the first id found; it decides whether the end of the envelope adds a failure item.
	 */
	private boolean itemFound = false;
	
	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                          desc='Adds given entities.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(onlineInputsDeclaration);
		
		buffer.append("<input name='multiplerequestname#' desc='The name of each request in a multiple request.' required='true' />");
		buffer.append("<input name='entityset:*'          desc='The entity set to add to, the attribute value must match to requestname,' required='true' />");
		buffer.append("<input name='newid:*'              desc='The new key id of record.' />");
		buffer.append("<input name='propertyname:*'       desc='The name of a property to insert, the attribute value must match to requestname.' />");
		buffer.append("<input name='propertyvalue:*'      desc='The value of the property to insert. Use the index# to match the name and data, the attribute value must match to requestname.' />");
		buffer.append("<input name='propertytype:*'       desc='The type of property you are inserting. For example, Edm.String, the attribute value must match to requestname.' />");
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='success'             desc='Whether or not the entity was added.' />");
		buffer.append("<output name='id'                  desc='Id of the new entity.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	public void exec(RSBContext context) throws RSBException {
		this.context = context;
		
		setupCommon(context);
		
		//Multiple requests are not available for CRM 4.0.
		if (isCrm4) {
			throw new QueryException("Multiple Add doesn't support V4 version.");	
		}
		
		// Authentication happens only after the version check has passed.
		setupAuthentication(context);
		this.executeMultipleCreateEntity(context);
	}
	
	@Override
	protected void getElementEnd(String path, String pathName, String value) throws RSBException {
		// The comparison ignores case, so the mixed-case constant matches however the response
		// path is cased; each matching element holds one created record's id.
		if (path.equalsIgnoreCase("/envelope/body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType/value/ExecuteMultipleResponseItem/Response/Results/KeyValuePairOfstringanyType/value")) {
			this.itemFound  = true;
			this.context.setOutput("success", "true");
			this.context.setOutput(Core.IdSettingKey, value);
			this.context.pushItem();
		}
		else if (path.equalsIgnoreCase(Core.EnvelopePathKey) && !itemFound) {
			this.context.setOutput("success", "false");
			this.context.pushItem();
		}
	}
}
