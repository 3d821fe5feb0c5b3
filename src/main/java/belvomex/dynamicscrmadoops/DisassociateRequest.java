/*
 * Builds and sends a request that removes links between one target record and one or more related
 * records. exec checks the paired relatedentityid/relatedentitylogicalname inputs. It then fills
 * outputItem with numbered ParamName/ParamType/ParamValue attributes, in the 4.0 layout or the
 * 2011 layout depending on useV4Types. The request goes out through context.call to
 * mscrmv2ExecuteRequest with this object as the callback. fireItem collects each returned record
 * into results, and exec then copies every collected record into the context's output item and
 * pushes it as a row.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.QueryException;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class DisassociateRequest extends Core implements RSBCallback, RSBOperation {


    @Override
    public String info () {
        StringBuffer sb = new StringBuffer();
        sb.append("<rsb:info                            desc='Executes a disassociate request.'>");
        sb.append("<input name='relationshipname'       desc='Name of the relationship to be used for the disassociation.'        required='true' />");
        sb.append("<input name='targetid'               desc='Id of the target to remove associations from.'                      required='true'/>");
        sb.append("<input name='targetlogicalname'      desc='The logical name of the target to remove associations from.'        required='true' />");
        sb.append("<input name='relatedentityid#'              desc='Id of an entity to disassociate from the target.'            required='true' />");
        sb.append("<input name='relatedentitylogicalname#'     desc='Logical name of the entity to disassociate from the target.' required='true' />");
        sb.append("<input name='*'                      desc='Inputs may vary for various operations.' />");
        sb.append("<output name='id'                    desc='Id of the returned entity.' />");
        sb.append("<output name='*'                     desc='Entities may be returned with many values.' />");
        sb.append("</rsb:info>");
        return sb.toString();
    }

    /**
     * Filled by fireItem while context.call runs in exec, then read by exec's final loop to
     * produce output rows.
     */
    private Vector results = new Vector();

    public void exec(RSBContext context ) throws RSBException {
        RSBLanguageService LS = (RSBLanguageService) context.getService("language.service");
        LS.getItem("_connection");

        // Runs before any attribute here is written; outputItem and useV4Types used below are not
        // declared in this class and come from Core.
        commonSetup(context, false);

        // Ids and logical names are paired by index, so their counts must be equal and non-zero:
        // two ids with one logical name, or no ids at all, fail here before any request is built.
        if (context.getInputCount("relatedentityid") != context.getInputCount("relatedentitylogicalname") || context.getInputCount("relatedentityid") == 0) {
            throw new QueryException("The number of inputs for RelatedEntityId and RelatedEntityLogicalName must match and must be greater than 0.");
        }

        String targetid = "";
        String logicalname = "";
        String relatedid = "";

        // The 4.0 layout accepts exactly one related entity and sends both ends as raw-XML
        // monikers; the 2011 layout sends a Lookup target plus a collection holding any number of
        // references.
        if(useV4Types) {
            if(context.getInputCount("relatedentityid") > 1) {
                throw new QueryException("Only one entity may be related at a time in the CRM 4.0 SDK.");
            }

            outputItem.setAttr("requestname","DisassociateEntitiesRequest");
            outputItem.setAttr("crmsdk","CRM 4.0");

            targetid = context.getInput("targetid");
            // Strips one pair of surrounding braces, so "{1234}" becomes "1234"; an id with a
            // brace on only one side is left as it is.
            if(targetid.startsWith("{") && targetid.endsWith("}")) {
                targetid = targetid.substring(1,targetid.length() -1);
            }

            outputItem.setAttr("ParamName#1","Moniker1");
            outputItem.setAttr("ParamType#1","Rawxml");

            // Values are XML-escaped because they are spliced directly into the raw XML that is
            // passed as the parameter value.
            String paramXml = "\r\n" + "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(targetid) + "</Id>\r\n" + "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(context.getInput("targetlogicalname")) + "</Name>\r\n";
            outputItem.setAttr("ParamValue#1",paramXml);

            relatedid = context.getInput("relatedentityid");
            if(relatedid.startsWith("{") && relatedid.endsWith("}")) {
                relatedid = relatedid.substring(1,relatedid.length() -1);
            }

            outputItem.setAttr("ParamName#2","Moniker2");
            outputItem.setAttr("ParamType#2","Rawxml");
            // Only index 0 is read; the count check above guarantees this is the sole related
            // entity in this branch.
            paramXml = "\r\n" + "          <Id xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(relatedid) + "</Id>\r\n" + "          <Name xmlns=\"http://schemas.microsoft.com/crm/2006/CoreTypes\">" + StringUtils.escapeXml(context.getInput("relatedentitylogicalname",0)) + "</Name>\r\n";
            outputItem.setAttr("ParamValue#2",paramXml);

            outputItem.setAttr("ParamName#3","RelationshipName");
            outputItem.setAttr("ParamType#3","Relationship");
            outputItem.setAttr("ParamValue#3",context.getInput("relationshipname"));

            // EntityPath is set separately in each branch because the response element holding the
            // result differs between the two formats.
            outputItem.setAttr("EntityPath","/Envelope/Body/ExecuteResponse/Response");
        } else {
            outputItem.setAttr("requestname","DisassociateRequest");
            outputItem.setAttr("crmsdk","CRM 2011");

            targetid = context.getInput("targetid");
            if(targetid.startsWith("{") && targetid.endsWith("}")) {
                targetid = targetid.substring(1,targetid.length() - 1);
            }



            outputItem.setAttr("ParamName#1","Target");
            outputItem.setAttr("ParamType#1","Lookup");
            outputItem.setAttr("ParamValue#1",targetid);
            outputItem.setAttr("ParamLogicalName#1",context.getInput("targetlogicalname"));

            outputItem.setAttr("ParamName#2","Relationship");
            outputItem.setAttr("ParamType#2","Relationship");
            outputItem.setAttr("ParamValue#2",context.getInput("relationshipname"));

            // Opens the EntityReferenceCollection. Each loop pass appends one EntityReference with
            // an Id, a lowercased LogicalName and a nil Name, and the closing tag is added after
            // the loop.
            String parameterDetail = "            <c:value i:type=\"b:EntityReferenceCollection\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:b=\"http://schemas.microsoft.com/xrm/2011/Contracts\" xmlns:c=\"http://schemas.datacontract.org/2004/07/System.Collections.Generic\">\r\n";

            for(int i=0; i<context.getInputCount("relatedentityid"); i++) {
                // Logical names are lowercased in this branch only; the 4.0 branch passes them as
                // given.
                logicalname = context.getInput("relatedentitylogicalname",i).toLowerCase();
                parameterDetail += "              <b:EntityReference>\r\n";
                relatedid = context.getInput("relatedentityid",i);
                if(relatedid.startsWith("{") && relatedid.endsWith("}")) {
                    relatedid = relatedid.substring(1,relatedid.length() - 1);
                }
                parameterDetail += "                <b:Id>" + StringUtils.escapeXml(relatedid) + "</b:Id>\r\n";
                parameterDetail += "                <b:LogicalName>" + StringUtils.escapeXml(logicalname) + "</b:LogicalName>\r\n";
                parameterDetail += "                <b:Name i:nil=\"true\"/>\r\n";
                parameterDetail += "              </b:EntityReference>\r\n";
            }

            parameterDetail += "            </c:value>\r\n";


            outputItem.setAttr("ParamName#3","RelatedEntities");
            outputItem.setAttr("ParamType#3","Rawxml");
            outputItem.setAttr("ParamValue#3",parameterDetail);

            outputItem.setAttr("EntityPath","/Envelope/Body/ExecuteResponse/ExecuteResult");
        }

        // The loop below reads results, which fireItem fills with each item passed back to this
        // callback.
        context.call("mscrmv2ExecuteRequest", outputItem, this);

        // Each collected record is copied into the current output item, keeping its prefixes and
        // attributes, and then pushed as one result row.
        for(int i=0; i<results.size(); i++) {
            PropertyBag record = (PropertyBag) results.get(i);
            PropertyBag output = ((ItemWrapper) context.getOutputItem()).getPropertyBag();
            output.setDefaultPrefixes(record.getPrefixes());
            output.setAttributes(record.getAttributes());
            context.pushItem();
        }
    }

    /**
     * Callback for context.call: stores each item's property bag so exec can emit it afterwards.
     */
    public void fireItem(RSBItem item) throws RSBException {
        PropertyBag record = ((ItemWrapper) item).getPropertyBag();
        results.add(record);
    }
}
