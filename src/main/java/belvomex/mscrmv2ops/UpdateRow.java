/*
 * Updates one CRM entity as an RSB operation. info declares the inputs, including numbered
 * propertyname#, propertyvalue# and propertytype# inputs that are matched by index. exec runs the
 * shared setup and authentication, then executeUpdateEntity sends the request. As the reply is
 * parsed, getElementEnd reports success with the input id when an update response element closes,
 * or failure when the envelope closes without one.
 */
package belvomex.mscrmv2ops;

import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class UpdateRow extends Core implements RSBOperation
{
	/**
	 * Held so that the parse callback can write outputs to the same context that exec received.
	 */
	private RSBContext context;
    /**
     * Becomes true when the update response element closes; checked when the envelope closes.
     */
    private boolean responseSeen = false;

    //returns the XML containing the operation description
	public String info()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<rsb:info                    desc='Updates a given entity in MSCRM.'>");
        sb.append(CrmNamespaceXml);
        sb.append(OnlineInputsDeclaration);
		sb.append("<input name='entityset'      desc='The entity set to add to.' required='true' />");
		sb.append("<input name='id'             desc='Id or guid of the item that is being updated.' required='true' />");
        sb.append("<input name='primarykey'     desc='The primary key name for MSCRM V4.0' />");
        sb.append("<input name='propertyname#'  desc='The name of a property to insert.' />");
        sb.append("<input name='propertyvalue#' desc='The value of the property to insert. Use the index# to match the name and data.' />");
        sb.append("<input name='propertytype#'  desc='The type of property you are inserting. For example, Edm.String.' />");
		sb.append(InputNames.CommonInputsXml);
        sb.append(InputNames.ExtraInputsXml);
        sb.append(InputNames.OptionalInputsXml);
		sb.append(InputNames.TrailingInputsXml);

		sb.append("");
		sb.append("<output name='id'            desc='Id of the entity.' />");
		sb.append("</rsb:info>");
		return sb.toString();
	}

    //implements the logic of the operation and uses the 
    //context to input, output and to write logs
	public void exec(RSBContext context) throws RSBException 
	{
		this.context = context;
		setupCommon(context);
		setupAuthentication(context);

		// Only the context is passed, so none of the inputs are checked in this method.
		executeUpdateEntity(context);
	}

    // Reads response element values from the XML here.
	@Override
	protected void getElementEnd(String elementPath, String ns, String elVal) throws RSBException {
		// The id output echoes the input id rather than a value read from the reply, and elVal is
		// not read.
		if (elementPath.toLowerCase().equals("/envelope/body/updateresponse")) {
			responseSeen = true;
			context.setOutput(IdSettingKey, context.getInput(IdSettingKey));
			context.setOutput("success", "true");
			context.pushItem();
		}
		else if ( elementPath.toLowerCase().equals(EnvelopePathKey) ) {
			// Without an update response, success is false and no item is pushed.
			if (!responseSeen) {
				context.setOutput("success", "false");
			}
		}
	}
}
