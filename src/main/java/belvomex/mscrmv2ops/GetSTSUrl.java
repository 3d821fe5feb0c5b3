/*
 * Picks the security token service address for the configured CRM version and outputs it as one
 * item. Online and Office 365 versions use a fixed address unless getOnlineSTS requests a lookup
 * that returns one, the WLID version has its own fixed address, the 2011 and 2013 IFD versions
 * read it from the WSDL, and any other version raises a QueryException.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Returns the address of the security token service for the configured CRM version:
 * a fixed online address (optionally looked up from the online service) for Dynamics
 * CRM Online, or the address read from the WSDL for claim-based authentication.
 */

public class GetSTSUrl extends Core implements RSBOperation {
	
	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info             desc='Get the address for security token services. This operation is used in Dynamics CRM 2011 with claim-based authentication and Dynamics CRM online version.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(commonInputsDeclaration);
		buffer.append("<input name='user'    desc='Username to log in with.' source='mscrm2_user' />");
		buffer.append("<input name='getOnlineSTS' desc='Get the sts url from online service.'/>");
		buffer.append(UrlInputDeclaration);
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='stsurl'  desc='The address for security token service.' />");
		buffer.append("<output name='success' desc='Whether the operation succeeded.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}

	public void exec(RSBContext context) throws RSBException {
		// The version comes from the input item and is read before setupCommon runs.
		String crmVersion = getCRMVersion(context.getInputItem());
		String stsUrl = "";
		
		setupCommon(context);
		
		if (crmVersion.equals(CrmOnlineVersion) || crmVersion.equals(CrmOnlineOffice365Version)) {
			// getOnlineSTS counts as false when it is missing, and an empty lookup result falls
			// back to the fixed address below.
			if (StringUtils.parseBooleanOr(context.getInput("getOnlineSTS"), false))
		     	stsUrl = getSTSUrlOnline(context);
			//Fall back to the default online STS address.
			if (StringUtils.isEmpty(stsUrl))
				stsUrl = "https://login.microsoftonline.com/RST2.srf";
		}
		else if (crmVersion.equals(CrmOnlineWlidVersion))
			stsUrl = "https://login.live.com/extSTS.srf";
		else if (crmVersion.equals(Crm2011IfdVersion) || crmVersion.equals(Crm2013IfdVersion)) {
			stsUrl = getSTSUrlByWSDL(context);
		}
		else 
			throw new QueryException("The GetSTSUrl operation only works in Dynamics CRM 2011 claim-based authentication or Dynamics CRM Online.");
	
	    
		// Only the IFD lookup can still be empty here; success is then false and no stsurl output
		// is set, but an item is still pushed.
		if (StringUtils.isEmpty(stsUrl))
			context.setOutput("success", "false");
		else {
			context.setOutput("success", "true");
			context.setOutput(StsUrlSettingKey, stsUrl);
		}
		
		context.pushItem();
	}

}
