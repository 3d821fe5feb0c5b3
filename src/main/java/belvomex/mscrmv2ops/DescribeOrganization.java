/*
 * Reads an organization's settings into a single output item. exec runs Core's setup, and
 * getOrganizationXML fetches the metadata in the CRM4 or CRM 2011 layout, chosen by isCrm4. Parse
 * callbacks then fill outputs named after each setting. currentName is the state shared between
 * getElementStart and getElementEnd. A start element resets it, and either a Name attribute (CRM4)
 * or a key element (2011) sets it before the matching value element closes. exec pushes the item
 * once, after parsing ends.
 */
package belvomex.mscrmv2ops;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class DescribeOrganization extends Core implements RSBOperation {
  /**
   * Name of the setting whose value is expected next; reset at each property or key-value pair
   * start so a value is not filed under the previous name.
   */
  private String currentName = "";
  
  /**
   * Paths are lower-case because both callbacks lower-case the uri before comparing.
   */
  private static String propertyPath = "/envelope/body/executeresponse/response/businessentity/properties/property";
  private static String propertyValuePath = propertyPath + "/value";
  
  private static String keyValuePairPath = "/envelope/body/retrieveresponse/retrieveresult/attributes/keyvaluepairofstringanytype";
  private static String keyPath = keyValuePairPath + "/key";
  private static String valuePath = keyValuePairPath + "/value";
  
  private RSBContext context = null;
  
  public DescribeOrganization() {
  }

  public String info() {
    StringBuffer xml = new StringBuffer();

    xml.append("<rsb:info  desc='Returns information about a specific entity and its columns in MSCRM.'>");
    xml.append(CrmNamespaceXml);
    xml.append(OnlineInputsDeclaration);
    xml.append("<input name='organizationname'       />");
    xml.append(InputNames.CommonInputs);
    xml.append(InputNames.ExtraInputs);
    xml.append(InputNames.TrailingInputs);
    xml.append(InputNames.OptionalInputs);    
    xml.append("");
    xml.append(OrganizationOutputDeclaration);
    xml.append("</rsb:info>");

    return xml.toString();
  }

  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    setupCommon(context);
    setupAuthentication(context);
    getOrganizationXML(context);
    // A single push after parsing, so every setting becomes a column of one row.
    context.pushItem();
  }

  /**
   * Any failure in either branch is rethrown as a QueryException carrying the original message.
   */
  private void getOrganizationXML(RSBContext context) throws RSBException {
    try {
      if (isCrm4)
        getOrganizationMetadataCRM4(context);
      else 
        getOrganizationMetadataCRM2011(context);
    } catch (Exception _e) {
      throw new QueryException("Parse response XML error. Error: " + StringUtils.getExceptionMessage(_e));
    }
  }
  
  @Override
  protected void getElementEnd(String uri, String name, String value) throws RSBException {
    String uriLC = uri.toLowerCase();
    if (isCrm4) {
      // In the CRM4 layout the name comes from the enclosing property's Name attribute, read in
      // getElementStart.
      if (uriLC.equals(propertyValuePath)) {  
        context.setOutput(currentName, value);
      }
    } else {
      // In the 2011 layout the key element closes before its sibling value, so currentName is set
      // just in time for the value.
      if (uriLC.equals(keyPath)) {       
        currentName = value;
      } else if (uriLC.equals(valuePath)) {
        context.setOutput(currentName, value);
      }
    }       
 }
  
  @Override
  protected void getElementStart(String uri, String name) throws RSBException {
    String uriLC = uri.toLowerCase();
    if (isCrm4) {
      // The attribute name is compared case-sensitively; if no Name attribute is present,
      // currentName stays empty and the value goes to an output with an empty name.
      if (uriLC.equals(propertyPath)) {  
        currentName = "";
        int attributecount = xmlParser.getAttributeCount();
        if (attributecount > 0) {
          for (int i = 0; i < attributecount; i++) {              
            String attrname = xmlParser.getAttributeName(i);          
            if (attrname.equals("Name"))
              currentName = xmlParser.getAttributeValue(i);
          }
        }
      }
    } else {
      // Only the reset is needed here, since the 2011 name arrives as element text handled in
      // getElementEnd.
      if (uriLC.equals(keyValuePairPath))
        currentName = "";
    }
  }
}
