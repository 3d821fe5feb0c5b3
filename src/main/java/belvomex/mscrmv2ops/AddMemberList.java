/*
 * Adds an entity to a marketing list. exec scans the numbered propertyname/propertyvalue inputs
 * for listid_id and entityid_id, rejects either one when empty, and sends an "add" member list
 * request through Core. As response elements close, getElementEnd marks success and pushes one
 * item on executeresponse. If the envelope closes first without a response, it sets success false.
 * resultReceived links the two cases.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class AddMemberList extends Core implements RSBOperation {
  /**
   * Set by exec for use in getElementEnd.
   */
  private RSBContext context;
  private boolean resultReceived = false;
  
  public AddMemberList() {
  }

  public String info() {
    StringBuffer xml = new StringBuffer();
    xml.append("<rsb:info                    desc='Add memberlist in list.'>");
    xml.append(CrmNamespaceXml);
    xml.append(OnlineInputsDeclaration);
    xml.append("<input name='listid'         desc='listid' />");
    xml.append("<input name='entityid'       desc='entityid' />");
    xml.append(InputNames.CommonInputs);
    xml.append(InputNames.ExtraInputs);
    xml.append(InputNames.TrailingInputs);
    xml.append(InputNames.OptionalInputs);
    xml.append("");
    xml.append("</rsb:info>");

    return xml.toString();
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    setupCommon(context);
    setupAuthentication(context);

    int count = context.getInputCount("propertyname");
    String listid = "";
    String entityid = "";
    // Names are lower-cased before matching, and a later duplicate overwrites an earlier one. For
    // example, propertyname0=ListId_Id with propertyvalue0=42 sets listid to "42".
    for (int i = 0; i < count; ++i) {
      if (context.getInput("propertyname", i).toLowerCase().equals("listid_id"))
        listid = context.getInput("propertyvalue", i);      
      else if (context.getInput("propertyname", i).toLowerCase().equals("entityid_id"))
        entityid = context.getInput("propertyvalue", i);
    }

    // Both ids must be non-empty before any request is sent, so bad input fails here with a
    // QueryException.
    if (StringUtils.isEmpty(listid))
      throw new QueryException("The listid_id is null or empty.");
    if (StringUtils.isEmpty(entityid))
      throw new QueryException("The entityId is null or empty.");
    
    executeMemberListRequest(context, "add", listid, entityid);      
  }
  
  @Override
  protected void getElementEnd(String uri, String name, String value) throws RSBException {
    // Any executeresponse close counts as success; its content is not inspected.
    if (uri.toLowerCase().equals("/envelope/body/executeresponse")) {
      resultReceived = true;
      context.setOutput("success", "true");
      context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey) && !resultReceived)
      context.setOutput("success", "false");
  }
}
