/*
 * Adds an entity to a campaign. exec reads the campaign id, entity id and entity type from the
 * numbered propertyname/propertyvalue inputs and rejects an empty campaign or entity id. It then
 * sends an "add" campaign item request through Core. When an executeresponse element closes,
 * getElementEnd records success and pushes one item. resultReceived lets the envelope's close set
 * success false only when no response arrived first.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class AddCampaignItem extends Core implements RSBOperation {
  /**
   * Kept for getElementEnd, which has no context parameter.
   */
  private RSBContext context;
  private boolean resultReceived = false;
  
  public AddCampaignItem() {
  }

  public String info() {
    StringBuffer xml = new StringBuffer();
    xml.append("<rsb:info                    desc='Add campaignitem in list.'>");
    xml.append(CrmNamespaceXml);
    xml.append(OnlineInputsDeclaration);
    xml.append("<input name='campaignid'         desc='campaignid' />");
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
    String campaignid = "";
    String entityid = "";
    String entitytype = "";
    // Names are compared lower-cased, so "CampaignId_Id" matches campaignid_id. The loop does not
    // stop at a match, so a repeated name keeps its last value: names campaignid_id at index 0 and
    // 2 leave campaignid set to value 2.
    for (int i = 0; i < count; ++i) {
      if (context.getInput("propertyname", i).toLowerCase().equals("campaignid_id"))
        campaignid = context.getInput("propertyvalue", i);
      else if (context.getInput("propertyname", i).toLowerCase().equals("entityid"))
        entityid = context.getInput("propertyvalue", i);
      else if (context.getInput("propertyname", i).toLowerCase().equals("entitytype"))
        entitytype = context.getInput("propertyvalue", i);
    }
    // Only the campaign and entity ids are required; entitytype can still be empty when the
    // request is sent.
    if (StringUtils.isEmpty(campaignid))
      throw new QueryException("The campaignid_id is null or empty.");
    if (StringUtils.isEmpty(entityid))
      throw new QueryException("The entityid is null or empty.");
    
    executeItemCampaignRequest(context, "add", campaignid, entityid, entitytype);
  }
  
  @Override
  protected void getElementEnd(String uri, String name, String value) throws RSBException {
    // Matches the closing of executeresponse itself, so any closed response counts as success
    // without reading its content.
    if (uri.toLowerCase().equals("/envelope/body/executeresponse")) {
      resultReceived = true;
      context.setOutput("success", "true");
      context.pushItem();
    } else if (uri.toLowerCase().equals(EnvelopePathKey) && !resultReceived)
      context.setOutput("success", "false");
  }
}
