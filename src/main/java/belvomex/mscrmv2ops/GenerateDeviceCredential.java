package belvomex.mscrmv2ops;

import LanveZa.XmlParserFacade;
import LanveZa.InputNames;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

/**
 * Implements the RSBOperation interface for generating a device credential.
 * On a call to exec the credential is generated and registered, and the
 * registration response is parsed to report whether it succeeded.
 */
public class GenerateDeviceCredential extends Core implements RSBOperation {
	
	public String info() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<rsb:info                     desc='Generate the device name and password which are used for the Windows Live ID authentication on Dynamic CRM online.'>");
		buffer.append(crmNamespaceXml);
		buffer.append(commonInputsDeclaration);

		buffer.append(DeviceCredentialLocationDeclaration);
		buffer.append(DeviceCredentialPasswordDeclaration);
		buffer.append(InputNames.baseInputsDeclaration);
		buffer.append(InputNames.sharedInputsDeclaration);
		buffer.append(InputNames.commonOptionsDeclaration);
		buffer.append("");
		buffer.append("<output name='devicename'     desc='The user-defined Windows Live Services Device ID.' />");
		buffer.append("<output name='devicepassword' desc='The user-defined Windows Live Services Device Password.' />");
		buffer.append("<output name='success'        desc='Whether or not registering is successful.' />");
		buffer.append("</rsb:info>");
		return buffer.toString();
	}
	
	// the device registers at Windows Live (the host of stsurl): the stored procedure passes no organization URL
	protected void setupCommon(RSBContext context) throws RSBException {
		if (!StringUtils.isEmpty(context.getInput("url"))) {
			super.setupCommon(context);
		}
	}

	public void exec(RSBContext context) throws RSBException {
		setupCommon(context);
		// Fills deviceName and devicePassword, which are output below whatever the registration
		// result.
		genreateDeviceCredential(context);
		String result = registerDevice(context);
		
		XmlParserFacade xmlParser = new XmlParserFacade();
                xmlParser.input(result);
                try {
			// Success only when the element text is "true" ignoring case. A missing element or any
			// read failure reports false instead of throwing.
			xmlParser.setDocumentUri("/DeviceAddResponse/success");
			if(xmlParser.getSourceName().toLowerCase().equals("true"))
				context.setOutput("success", "true");
			else
				context.setOutput("success", "false");
		}
		catch (Exception ex) {
			context.setOutput("success", "false");
		}

		context.setOutput("devicename", deviceName);
		context.setOutput("devicepassword", devicePassword);
		
		// Always exactly one item.
		context.pushItem();
		
	}

}
