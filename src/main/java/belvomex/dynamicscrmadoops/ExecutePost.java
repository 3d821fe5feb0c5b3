/*
 * Inserts one row into a Dynamics CRM table and returns the new Id. Supplied attributes are copied
 * under a new: prefix, and the table's internal name is resolved through dynamicscrmadoGetTables.
 * The dynamicscrmadoGetTableColumns feed then turns each supplied value into indexed property
 * entries. dynamicscrmadoExecuteOperation is finally called with operation mscrmv2Add. Each nested
 * call reports items through fireItem into results, which is cleared before each call so every
 * loop sees only that call's items.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;
import LanveZa.StringUtils;

import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

public class ExecutePost extends Core implements RSBCallback, RSBOperation
{
  /**
   * Shared buffer of PropertyBags appended by fireItem and read after each nested call.
   */
  Vector results = new Vector();
  /**
   *  Executes the post method.
   */
  public String info()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<rsb:info       desc='Executes the post method.'>");
    buffer.append("<input name='*' desc='Inputs may vary for various operations.' />");
    buffer.append("</rsb:info>");
    return buffer.toString();
  }

  public void exec(RSBContext context) throws RSBException
  {
    commonSetup(context, false);
    


    String[] attrNames = outputItem.listAttrs();
    
    // Each outputItem attribute is duplicated as new:<name>, so the column loop can look up a
    // supplied value by column name. Attributes whose value equals one of the listed words,
    // ignoring case, are not copied.
    for (int i = 0; i < attrNames.length; i++) {
      boolean include = true;
      String value = outputItem.getAttr(attrNames[i]);
      if ((value.equalsIgnoreCase("table")) || (value.equalsIgnoreCase("@x-http-method")) || 
      
        (value.equalsIgnoreCase("querylocator")) || (value.equalsIgnoreCase("externalidcolumn")) || 
        (value.equalsIgnoreCase("callerid"))) {
        include = false;
      }
      if (include) {
        outputItem.setAttr("new:" + attrNames[i], value);
      }
    }
    


    results.clear();
    outputItem.setAttr("tablename", context.getInput("Table"));
    context.call("dynamicscrmadoGetTables", outputItem, this);
    
    // The first returned table whose tablename matches the Table input, ignoring case, supplies
    // internaltablename. With no match, that attribute stays empty and table is not replaced
    // below.
    for (int i = 0; i < results.size(); i++) {
      PropertyBag table = (PropertyBag)results.get(i);
      if (table.getValue("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
        outputItem.setAttr("internaltablename", getTableName(table.getValue("internaltablename")));
        outputItem.setAttr("query:table", getTableName(table.getValue("internaltablename")));
        
        break;
      }
    }
    
    results.clear();
    int propertyIndex = 0;
    context.call("dynamicscrmadoGetTableColumns", outputItem, this);
    for (int i = 0; i < results.size(); i++) {
      PropertyBag column = (PropertyBag)results.get(i);
      String newValue = outputItem.getAttr("new:" + column.getValue("ColumnName"));
      
      // Only columns with a non-empty new: value are written. propertyIndex advances only for
      // written non-key columns, so the entries stay contiguous from 0.
      if (!StringUtils.isEmpty(newValue)) {
        if (column.getValue("IsKey").toLowerCase().equals("true")) {
          // With useV4Types, a supplied key value is rejected. Otherwise it is passed as newid
          // rather than as a property.
          if (useV4Types) {
            throw new RSBException("MustNotContainsId", "The Id cannot be specified when inserting an entity in Dynamics CRM.");
          }
          
          outputItem.setAttr("newid", newValue);
        } else {
          if (column.getValue("IsReadOnly").toLowerCase().equals("true")) {
            throw new RSBException("UpdateReadonlyValue", "Could not update the read-only column " + column.getValue("ColumnName") + ".");
          }
          if (column.getValue("internalcolumnname").toLowerCase().equals("statuscode")) {
            throw new RSBException("CouldNotInsertWithStatusCode", "Could not insert the data with StatusCode. Please update the StatusCode after the insert.");
          }
          if (column.getValue("internalcolumnname").toLowerCase().equals("statecode")) {
            throw new RSBException("CouldNotInsertWithStateCode", "Could not insert the data with StateCode. Please update the StateCode after the insert.");
          }
          
          outputItem.setAttr("propertytype", column.getValue("DataSourceDataType"), propertyIndex);
          outputItem.setAttr("propertyname", column.getValue("OriginalName"), propertyIndex);
          
          // Picklist values are converted through getPropertyCommitValue unless
          // UseNameForPickListValue is exactly "false" in any case.
          if ((!StringUtils.isEmpty(column.getValue("Values"))) && (!outputItem.getAttr("UseNameForPickListValue").toLowerCase().equals("false"))) {
            outputItem.setAttr("propertyvalue", getPropertyCommitValue(column.getValue("OriginalName"), column.getValue("DataSourceDataType"), newValue, column.getValue("Values"), null), propertyIndex);
          }
          else {
            outputItem.setAttr("propertyvalue", newValue, propertyIndex);
          }
          propertyIndex++;
        }
      }
    }
    
    if (!StringUtils.isEmpty(outputItem.getAttr("internaltablename"))) {
      outputItem.setAttr("table", outputItem.getAttr("internaltablename"));
    }
    
    results.clear();
    outputItem.setAttr("operation", "mscrmv2Add");
    context.call("dynamicscrmadoExecuteOperation", outputItem, this);
    
    // Each item returned by the insert yields one output row whose Id comes from crm:Id.
    for (int i = 0; i < results.size(); i++) {
      context.setOutput("Id", ((PropertyBag)results.get(i)).getValue("crm:Id"));
      
      context.pushItem();
    }
  }
  
  /**
   * Callback for nested calls. The item must be an ItemWrapper, otherwise the cast throws.
   */
  public void fireItem(RSBItem item) throws RSBException {
    PropertyBag bag = ((ItemWrapper)item).getPropertyBag();
    results.add(bag);
  }
}
