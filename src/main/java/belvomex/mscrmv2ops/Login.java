/*
 * Authenticates against CRM and returns the resulting session values as a single item. exec runs
 * setupCommon and then authentication, and afterwards copies the ticket, assertion id, expiry
 * time, security token and proof token fields into outputs.
 */
package belvomex.mscrmv2ops;

import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface for logging in. On a call to exec
 * a call to core.authentication is performed and the resulting tokens are
 * pushed as outputs.
 */
public class Login extends Core implements RSBOperation {
	
	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                     desc='Adds a given entity.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(wlidInputsDeclaration);
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='success'                         desc='Whether or not the entity was deleted.' />");
		buffer.append("<output name='securitydata'                    desc='securitydata' />");
		buffer.append("<output name='crmticket'                       desc='crmticket' />");
		buffer.append("<output name='crmurl'                          desc='crmurl' />");
		buffer.append("<output name='organizationname'                desc='organizationname' />");
		buffer.append("<output name='organizationid'                  desc='organizationid' />");
		buffer.append("<output name='pricingdecimalprecision'         desc='pricingdecimalprecision' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	public void exec(RSBContext context) throws RSBException {
		setupCommon(context);
		authentication(context);
		
		// Output names come from the shared key constants, so callers must read the tokens back
		// under those names.
		context.setOutput(CrmTicketKey, crmTicket);
		context.setOutput(AssertionIdKey, assertionId);
		context.setOutput(ExpiredTimeKey, expiredTime);
		context.setOutput(SecurityDataKey, securityToken);
		context.setOutput(ProofTokenKey, proofToken);
		
		
		// Exactly one item is pushed, and an exception from authentication stops the call before
		// any output is set.
		context.pushItem();
		
	}

}
