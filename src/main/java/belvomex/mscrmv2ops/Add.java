/*
 * Creates a record in a CRM entity set. exec stores the context, runs Core's common and
 * authentication setup, then sends the create request. getElementEnd is then called as response
 * elements close. When a createresult element closes, it pushes one item with success true and the
 * new id. If the envelope closes with no result, it pushes one item with success false. The
 * resultReceived flag carries that state between the two callbacks.
 */
package belvomex.mscrmv2ops;

import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class Add extends Core implements RSBOperation {
  /**
   * Saved by exec because getElementEnd gets no context argument but must set outputs and push
   * items.
   */
  private RSBContext context;
  /**
   * Set when a create result closes and read when the envelope closes, so at most one of the two
   * items is pushed.
   */
  private boolean resultReceived = false;

  public Add() {
  }

  /**
   * The numbered propertyname#, propertyvalue# and propertytype# inputs are matched by index, so
   * propertyname1 pairs with propertyvalue1 and propertytype1.
   */
  public String info() {
    StringBuffer xml = new StringBuffer();

    xml.append("<rsb:info                     desc='Adds a given entity.'>");
    xml.append(CrmNamespaceXml);
    xml.append(OnlineInputsDeclaration);
    xml.append("<input name='entityset'       desc='The entity set to add to.' required='true' />");
    xml.append("<input name='newid'           desc='The new key id of record.' />");
    xml.append("<input name='propertyname#'   desc='The name of a property to insert.' />");
    xml.append("<input name='propertyvalue#'  desc='The value of the property to insert. Use the index# to match the name and data.' />");
    xml.append("<input name='propertytype#'   desc='The type of property you are inserting. For example, Edm.String.' />");
    xml.append(InputNames.CommonInputs);
    xml.append(InputNames.ExtraInputs);
    xml.append(InputNames.TrailingInputs);
    xml.append("");
    xml.append("<output name='success'  desc='Whether or not the entity was deleted.' />");    
    xml.append("<output name='id'       desc='Id of the new entity.' />");
    xml.append("</rsb:info>");

    return xml.toString();
  }

  public void exec(RSBContext context) throws RSBException {
    // Stored before the request is sent, since getElementEnd reads this.context.
    this.context = context;
    setupCommon(context);
    setupAuthentication(context);
    executeCreateEntity(context);
  }

  @Override
  protected void getElementEnd(String uri, String localName, String value) throws RSBException {
    // The uri is lower-cased before comparing, so a createresult path in any case matches; value
    // holds that element's text, output as the new id.
    if (uri.toLowerCase().equals("/envelope/body/createresponse/createresult")) {
      
        resultReceived = true;
        context.setOutput("success", "true");
        context.setOutput(IdSettingKey, value);
        context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey)) {
      if (!resultReceived) {
        context.setOutput("success", "false");
        context.pushItem();
      }
    }
  }
}
