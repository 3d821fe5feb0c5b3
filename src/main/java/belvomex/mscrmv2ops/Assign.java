/*
 * Assigns a record to a user or team. exec stores the context, runs Core's setup, and sends the
 * assign request. getElementEnd chooses a response handler by Core's isCrm4 flag, because the two
 * CRM layouts close a different success element. The CRM4 handler expects executeresponse/response
 * and the 2011 handler expects executeresponse/executeresult. In both, that element pushes one
 * success item, and the envelope's close pushes a success false item only if resultReceived is
 * still unset.
 */
package belvomex.mscrmv2ops;

import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class Assign extends Core implements RSBOperation {
    private RSBContext context;
	/**
	 * Shared by both handlers so the envelope check knows whether a success item was already
	 * pushed.
	 */
	private boolean resultReceived = false;

	public Assign() {
	}

	/**
	 * assigneetype is declared with the accepted values User and Team, alongside the record's
	 * entity set and guid and the assignee's guid.
	 */
	public String info() {
		StringBuffer xml = new StringBuffer();

		xml.append("<rsb:info                     desc='Adds a given entity.'>");
		xml.append(CrmNamespaceXml);
		xml.append(OnlineInputsDeclaration);
		xml.append("<input name='entityset'       desc='Which entity type be assigned' required='true' />");
    xml.append("<input name='Id'              desc='Guid of the item that is being assigned.' required='true' />");
    xml.append("<input name='assigneeId'      desc='Guid of the assignee.' required='true' />");
    xml.append("<input name='assigneetype'    desc='Type of assignee.  Accepted types are: [user, Team]'  value='User, Team' required='true'/>");
    xml.append(InputNames.CommonInputs);
    xml.append(InputNames.ExtraInputs);
    xml.append(InputNames.TrailingInputs);
    xml.append("");
    xml.append("<output name='success'  desc='Whether or not the entity was deleted.' />");    
		xml.append("</rsb:info>");

		return xml.toString();
	}

	public void exec(RSBContext context) throws RSBException {
	  // Stored before the request is sent, since the handlers read this.context rather than take
	  // it as an argument.
	  this.context = context;
	  setupCommon(context);
	  setupAuthentication(context);
	  executeAssign(context);	  
	}

  @Override
  protected void getElementEnd(String uri, String name, String value) throws RSBException {
    // isCrm4 comes from Core and is read at each closing element, so it must be set before parsing
    // begins.
    if (isCrm4)
      getElementEndCRMV4(uri, name, value);
    else 
      getElementEndCRM2011(uri, name, value);
  }
  
  private void getElementEndCRMV4(String uri, String name, String value) throws RSBException {
    // The path is compared lower-cased, so element case in the response does not matter.
    if (uri.toLowerCase().equals("/envelope/body/executeresponse/response")) {
      resultReceived = true;
      context.setOutput("success", "true");
                
      context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey)) {
      if (!resultReceived) {
        context.setOutput("success", "false");
        context.pushItem();
      }
    }
  }
  
  private void getElementEndCRM2011(String uri, String name, String value) throws RSBException {
    // CRM 2011 reports the result one level below executeresponse in executeresult rather than in
    // response.
    if (uri.toLowerCase().equals("/envelope/body/executeresponse/executeresult")) {
      resultReceived = true;
      context.setOutput("success", "true");
                
      context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey)) {
      if (!resultReceived) {
        context.setOutput("success", "false");
        context.pushItem();
      }
    }
  }
}
