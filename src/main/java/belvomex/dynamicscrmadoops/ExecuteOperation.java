/*
 * Fills the inherited outputItem with request attributes for one Dynamics CRM operation and then
 * invokes that operation by name through the context. For mscrmv2MultipleAdd and
 * mscrmv2MultipleUpdate, each table:<suffix> input becomes a numbered request, with its columns
 * checked against the dynamicscrmadoGetTableColumns feed. Other table operations get an entityset
 * attribute. On the listmember and campaignitem tables, delete and add are renamed to member-list
 * or campaign-item operations, and indexed primary-key properties are added. Five operations skip
 * all table handling and go straight to the final call.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.QueryException;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class ExecuteOperation extends Core implements RSBOperation
{
  /**
   *  Executes a stored procedure.
   */
  public void exec(RSBContext context) throws RSBException
  {
    // The connection item is read here only for its usedisplaynames setting, which the listmember
    // add branch needs.
    RSBLanguageService languageService = (RSBLanguageService)context.getService("language.service");
    RSBItem connection = languageService.getItem("_connection");
    
    boolean generateDeviceCredential = false;
    String operation = context.getInput("operation");
    // The operation input is dereferenced with no null check, so a call without it fails here.
    if (operation.equals("mscrmv2GenerateDeviceCredential"))
    {
      generateDeviceCredential = true;
    }
      
    // commonSetup runs before any outputItem attribute is written below. It receives a flag saying
    // whether the device-credential operation is being run.
    commonSetup(context, generateDeviceCredential);
    
    // Device-credential generation, entity listing, fetch execution, STS URL lookup and
    // organization description need no table, so they fall through to the call at the end
    // unchanged.
    if ((!generateDeviceCredential) && (!operation.equals("mscrmv2ListEntities")) &&
      (!operation.equals("mscrmv2ExecuteFetch")) && (!operation.equals("mscrmv2GetSTSUrl"))&&(!operation.equals("mscrmv2DescribeOrganization")))
    {
      if ((operation.equals("mscrmv2MultipleAdd")) || (operation.equals("mscrmv2MultipleUpdate")))
      {
        // Each matching input name carries a suffix that links its companion inputs. For example,
        // table:2 gives suffix "2", which reads id:2, columnName:2 and columnValue:2.
        String[] tableInputs = context.getInputItem().listAttrs("table:*");
        if (tableInputs.length == 0) {
          throw new QueryException("No table found in this operation.");
        }
        for (int tableIndex = 0; tableIndex < tableInputs.length; tableIndex++)
        {
          String suffix = tableInputs[tableIndex].replace("table:", "");
          String tableName = context.getInput(tableInputs[tableIndex]);
          String entityId = context.getInput("id:" + suffix);
          
          // Names and values pair by position after splitting, so their counts must be equal or
          // the request is rejected.
          String[] columnNames = StringUtils.splitTrimmed(context.getInput("columnName:" + suffix), ",");
          String[] columnValues = StringUtils.splitTrimmed(context.getInput("columnValue:" + suffix), ",");
          if (columnNames.length != columnValues.length) {
            throw new QueryException("The values do not match to the columns.");
          }
          String[] columnTypes = new String[columnNames.length];
          

          // query:table is overwritten on every table iteration so that the column feed below
          // describes the current table.
          outputItem.setAttr("query:table", tableName);
          
          RSBItem[] tableColumns = context.getFeed("dynamicscrmadoGetTableColumns", outputItem);
          if (tableColumns.length == 0) {
            throw new QueryException("Cannot find the columns in the table " + tableName + ".");
          }
          // Requests are numbered from 1. The second table yields multiplerequestname#2=request2
          // and entityset:request2, and the same number is reused in every per-request attribute.
          outputItem.setAttr("multiplerequestname#" + (tableIndex + 1), "request" + (tableIndex + 1));
          outputItem.setAttr("entityset:request" + (tableIndex + 1), tableName);
          if (!StringUtils.isEmpty(entityId)) {
            outputItem.setAttr("entityid:request" + (tableIndex + 1), entityId);
          }
          for (int columnIndex = 0; columnIndex < columnNames.length; columnIndex++)
          {
            boolean found = false;
            boolean isKey = false;
            
            // Matching against the feed's columnname ignores case. On a match, the caller's name
            // is replaced by the feed's originalname, and that is the name written out below.
            for (int feedIndex = 0; feedIndex < tableColumns.length; feedIndex++) {
              if (tableColumns[feedIndex].getAttr("columnname").equalsIgnoreCase(columnNames[columnIndex]))
              {
                isKey = StringUtils.parseBooleanOr(tableColumns[feedIndex].getAttr("iskey"), false);
                columnNames[columnIndex] = tableColumns[feedIndex].getAttr("originalname");
                columnTypes[columnIndex] = tableColumns[feedIndex].getAttr("systemdatatype");
                found = true;
                break;
              }
            }
            if (!found) {
              // An unknown column aborts the whole operation, even if earlier tables were already
              // written to outputItem.
              throw new QueryException("Cannot find the column " + columnNames[columnIndex] + 
                " in the table " + tableName + ".");
            }
            // A key column becomes newid:requestN instead of a property. Property indexes keep
            // columnIndex+1, so with columns id,name where id is the key, the output is
            // newid:request1 and propertyname:request1#2, leaving #1 unused.
            if (isKey)
            {
              outputItem.setAttr("newid:request" + (tableIndex + 1), columnValues[columnIndex]);
            }
            else
            {
              outputItem.setAttr("propertyname:request" + (tableIndex + 1) + "#" + (columnIndex + 1), columnNames[columnIndex]);
              outputItem.setAttr("propertyvalue:request" + (tableIndex + 1) + "#" + (columnIndex + 1), columnValues[columnIndex]);
              outputItem.setAttr("propertytype:request" + (tableIndex + 1) + "#" + (columnIndex + 1), columnTypes[columnIndex]);
            }
          }
        }
      }
      else
      {
        String table = context.getInput("table");
        
        if (StringUtils.isEmpty(table)) {
          throw new QueryException("Please specify the table name.");
        }
        // The table name is lowercased before comparing, so ListMember and LISTMEMBER take this
        // branch too.
        if (table.toLowerCase().equals("listmember"))
        {
          // Operations other than delete and add on listmember keep their name but still receive
          // the primary-key properties.
          if (operation.equals("mscrmv2DeleteRow")) {
            operation = "mscrmv2RemoveMemberList";
          } else if (operation.equals("mscrmv2Add")) {
            operation = "mscrmv2AddMemberList";
            
            // usedisplaynames defaults to true when unset, selecting the display-named inputs.
            // When it is false, the _id-suffixed inputs are read instead.
            if (StringUtils.parseBooleanOr(connection.getAttr("usedisplaynames"), true))
            {
              outputItem.setAttr("entityid", context.getInput("new:entity"));
              outputItem.setAttr("listid", context.getInput("new:marketing_list"));
            }
            else
            {
              outputItem.setAttr("entityid", context.getInput("new:entityid_id"));
              outputItem.setAttr("listid", context.getInput("new:listid_id"));
            }
          }
          setMultiplePrimaryKey(context, outputItem);
        }
        else if (table.toLowerCase().equals("campaignitem"))
        {

          if (operation.equals("mscrmv2DeleteRow")) {
            operation = "mscrmv2RemoveCampaignItem";
          } else if (operation.equals("mscrmv2Add")) {
            operation = "mscrmv2AddCampaignItem";
            
            outputItem.setAttr("entityid", context.getInput("new:entityid_id"));
            outputItem.setAttr("campaignid", context.getInput("new:campaignid_id"));
          }
          setMultiplePrimaryKey(context, outputItem);
        }
        // Every single-table operation, including the renamed listmember and campaignitem ones,
        // gets entityset from getTableName of the raw table input.
        outputItem.setAttr("entityset", getTableName(table));
      }
    }
    


    // The call uses the possibly renamed operation and passes no callback, so results are not
    // collected by this class.
    context.call(operation, outputItem);
  }
  
  public String info()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<rsb:info                     desc='Executes a stored procedure.'>");
    buffer.append("<input name='operation'       desc='The name of the operation being executed.' required='true' />");
    buffer.append("<input name='callerid'        desc='Caller Id.' />");
    buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    buffer.append("<output name='id'             desc='Id of the returned entity.' />");
    buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
    buffer.append("</rsb:info>");
    return buffer.toString();
  }
  





  /**
   * Splits primarykey on commaSeparator and id on pipeSeparator, and pairs them by position as
   * indexed propertyname/propertyvalue. Two keys and two ids fill indexes 0 and 1. Nothing is set
   * when id is empty, and unequal counts throw.
   */
  private void setMultiplePrimaryKey(RSBContext context, RSBItem item)
    throws RSBException
  {
    String primaryKeyInput = context.getInput("primarykey");
    String idInput = context.getInput("id");
    if (!StringUtils.isEmpty(idInput)) {
      String[] keys = StringUtils.splitTrimmed(primaryKeyInput, commaSeparator);
      String[] ids = StringUtils.splitTrimmed(idInput, pipeSeparator);
      if (keys.length != ids.length) {
        throw new QueryException("The number of inputs for Id and PrimaryKey must match.");
      }
      for (int i = 0; i < keys.length; i++) {
        item.setAttr("propertyname", keys[i], i);
        item.setAttr("propertyvalue", ids[i], i);
      }
    }
  }
}
