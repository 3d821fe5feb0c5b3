/*
 * Deletes one record by entity set and id. exec stores the context, runs Core's setup, and sends
 * the delete request. getElementEnd pushes one item. When deleteresponse closes, the item has
 * success true and echoes the id. If the envelope closes without that response, the item has only
 * success false.
 */
package belvomex.mscrmv2ops;

import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class DeleteRow extends Core implements RSBOperation {
  private RSBContext context;
  /**
   * Lets the envelope's close tell whether the success item was already pushed.
   */
  private boolean resultReceived = false;

  public DeleteRow() {
  }

  public String info() {
    StringBuffer xml = new StringBuffer();

    xml.append("<rsb:info             desc='Deletes a given entity.'>");
    xml.append(CrmNamespaceXml);
    xml.append(OnlineInputsDeclaration);
    xml.append("<input name='id'      desc='Id of the item that is being deleted.' required='true' />");
    xml.append("<input name='entityset'      desc='Id of the item that is being deleted.' required='true' />");
    xml.append(InputNames.CommonInputs);
    xml.append(InputNames.ExtraInputs);
    xml.append(InputNames.TrailingInputs);
    xml.append(InputNames.OptionalInputs);
    xml.append("");
    xml.append("<output name='success'  desc='Whether or not the entity was deleted.' />");    
    xml.append("<output name='id'       desc='Id of the deleted entity.' />");
    xml.append("</rsb:info>");

    return xml.toString();
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    setupCommon(context);
    setupAuthentication(context);
    executeDeleteEntity(context);      
  }
  
  @Override
  protected void getElementEnd(String uri, String name, String value) throws RSBException {
    if (uri.toLowerCase().equals("/envelope/body/deleteresponse")) {
      resultReceived = true;
      // The id output is copied from the caller's input instead of being read from the response,
      // since only the closing of deleteresponse is checked.
      context.setOutput(IdSettingKey, context.getInput(IdSettingKey));
      context.setOutput("success", "true");
                
      context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey)) {
      // Without this check, a successful delete would push a second item with success false.
      if (!resultReceived) {
        context.setOutput("success", "false");
        context.pushItem();
      }
    }
  }
}
