/*
 * Describes the columns of one CRM table. exec runs the shared setup and reads naming options from
 * the connection. It then makes two calls with outputItem as input: dynamicscrmadoGetTables
 * resolves the table's internal entity set name, and mscrmv2DescribeEntity lists its attributes.
 * Both calls deliver rows through fireItem into the shared entityItems vector, which is cleared
 * before each call. Each attribute becomes an EntityColumn with a unique name, mapped type and
 * size, and the columns are sorted with the key first. A combined key is prepended for listmember
 * and campaignitem, then every column is pushed as an output row, followed by two pseudo columns
 * when these are enabled.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.StringUtils;
import LanveZa.EntityColumn;

import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class DescribeEntity extends Core implements RSBCallback, RSBOperation {

  RSBContext context;
  /**
   * Filled by fireItem during each context.call and reused for both calls, which is why it is
   * cleared before each one.
   */
  protected Vector entityItems = new Vector<>();
  private boolean useDisplayNames = false;
  private boolean useSimpleNames = false;
  private boolean getLookupFields = true;

  public String info() {
    StringBuffer sb = new StringBuffer();
    sb.append("<rsb:info                     desc='Executes a stored procedure.'>");
    sb.append("<input name='table'           desc='The name of the table.' required='true' />");
    sb.append("<output name='*'              desc='Entities may be returned with many values.' />");
    sb.append("</rsb:info>");
    return sb.toString();
  }
  
  public void exec(RSBContext context) throws RSBException {
    this.context = context;
    commonSetup(context, false);
    RSBLanguageService languageService = (RSBLanguageService)this.context.getService("language.service");
    RSBItem connection = languageService.getItem("_connection");
    // The options come from the connection item: getlookupfields defaults to true, and the two
    // naming options default to false.
    useDisplayNames = StringUtils.parseBooleanOr(connection.getAttr("usedisplaynames"), false);
    useSimpleNames = StringUtils.parseBooleanOr(connection.getAttr("usesimplenames"), false);    
    getLookupFields = StringUtils.parseBooleanOr(connection.getAttr("getlookupfields"), true);

    entityItems.clear();
    // The requested table is passed as tablename, so the table-listing call receives it through
    // outputItem.
    outputItem.setAttr("tablename", context.getInput("Table"));
    context.call("dynamicscrmadoGetTables", outputItem, this);
    for(int i = 0; i < entityItems.size(); ++i) {
      RSBItem current = (RSBItem)entityItems.get(i);
      // The display table name is matched ignoring case, and the first match supplies the internal
      // name; getTableName then applies any case-sensitive spelling.
      if(current.getAttr("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
        outputItem.setAttr("entityset", getTableName(current.getAttr("internaltablename")));
        break;
      }
    }
    // If no listed table matched, the requested name itself is passed through getTableName and
    // used as the entity set.
    if(StringUtils.isEmpty(outputItem.getAttr("entityset"))) {
      outputItem.setAttr("entityset", getTableName(context.getInput("table")));
    }
    // "listmember" and "campaignitem" entities get a combined primary key column
    boolean isListMember = outputItem.getAttr("entityset").equals("listmember");
    boolean isCampaignItem = outputItem.getAttr("entityset").equals("campaignitem");

    entityItems.clear();
    context.call("mscrmv2DescribeEntity", outputItem, this);
    Vector columnItems = new Vector<>();
    Hashtable columnNamesHash = new Hashtable<>();
    for(int i = 0; i < entityItems.size(); ++i){
      EntityColumn column = new EntityColumn();

      RSBItem item = (RSBItem)entityItems.elementAt(i);

      String dataType = item.getAttr("type");

      // When getlookupfields is false, lookup, owner and customer attributes whose schema name
      // ends in _Name are left out.
      if(!getLookupFields && (dataType.equalsIgnoreCase("lookup") || dataType.equalsIgnoreCase("owner") || dataType.equalsIgnoreCase("customer")) && item.getAttr("schemaname").endsWith("_Name")) {
        continue;
      }

      column.isKey = "false";
      String columnName = item.getAttr("displayname");

      // The schema name is used unless display names are enabled and the attribute has one.
      if(StringUtils.isEmpty(columnName) || !useDisplayNames)
        columnName = item.getAttr("schemaname");

      // A key attribute is renamed Id and made writable, except for listmember and campaignitem.
      // There the attribute keeps its name and is not flagged as key, because a combined Id column
      // is added after sorting. Status and State columns are always writable.
      if (item.getAttr("key").toLowerCase().equals("true") && !(isListMember) && !(isCampaignItem)) {
        columnName = "Id";
        column.isKey = "true";
        column.isReadOnly = "false";
      } else
        column.isReadOnly = dataType.equals("Status")||dataType.equals("State") ? "false" : item.getAttr("readonly");
      // Names are counted ignoring case: the first "Name" stores a count of 1, and a later "name"
      // becomes "name2" with the count raised to 2; a third one becomes "name3".
      if(columnNamesHash.containsKey(columnName.toLowerCase())){
        String oldName = columnName;
        int lastCount = (Integer)columnNamesHash.get(oldName.toLowerCase());
        lastCount++;
        columnName += lastCount;
        columnNamesHash.remove(oldName.toLowerCase());
        columnNamesHash.put(oldName.toLowerCase(), lastCount);
      }else{
        columnNamesHash.put(columnName.toLowerCase(), 1);
      }
      if(useSimpleNames) {
        column.columnName = StringUtils.toIdentifier(columnName);
      }else{
        column.columnName = StringUtils.stripBrackets(columnName);
      }
      column.internalName = item.getAttr("schemaname");
      column.originalName = item.getAttr("logicalname");
      // An unknown attribute type throws here and aborts the whole describe.
      column.systemDataType = convertMSCRMType(dataType);
      column.dataSourceType = dataType;
      column.description = item.getAttr("description");
      column.values = item.getAttr("values");
      column.scale = item.getAttr("scale");

      // These type checks are case-sensitive, unlike convertMSCRMType. Numeric columns take
      // precision as their size, and scale defaults to 2 when it is empty.
      if(dataType.equals("Money") || dataType.equals("Decimal") || dataType.equals("Float") || dataType.equals("Integer") || dataType.equals("Double") || dataType.equals("BigInt")) {
        column.columnSize = item.getAttr("precision");
        if(StringUtils.isEmpty(column.scale))
          column.scale = "2";
      }else if(!dataType.equals("Picklist") && !dataType.equals("Status") && !dataType.equals("State") && !StringUtils.isEmpty(item.getAttr("size"))) {
        column.columnSize = item.getAttr("size");
      }

      columnItems.addElement(column);
    }
    columnItems = sortEntities(columnItems);
    // Inserted entity to the first position, if it was an "listmember" describe,
    if (isListMember) {
      EntityColumn column = new EntityColumn();
      column.isKey = "true";
      column.columnName = "Id";
      // The internal and original names join both parts with commaSeparator, while the description
      // shows values joined by a pipe.
      column.originalName = "listid_id" + commaSeparator + "entityid_id";
      column.systemDataType = "string";
      column.dataSourceType = "Lookup" + commaSeparator + "Lookup";
      column.internalName = "listid_id" + commaSeparator + "entityid_id";
      column.description = "This is the combined primary key. The format is listid_id|entityid_id. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";
      column.isReadOnly = "true";
      column.columnSize = "76";
      // Inserting after sorting places the combined key ahead of all sorted columns.
      columnItems.insertElementAt(column, 0);
    }
    // Inserted entity to the first position, if it was an "campaignitem" describe,
    if (isCampaignItem) {
      EntityColumn column = new EntityColumn();
      column.isKey = "true";
      column.columnName = "Id";
      column.originalName = "campaignid_id" + commaSeparator + "entityid";
      column.systemDataType = "string";
      column.dataSourceType = "Lookup" + commaSeparator + "string";
      column.internalName = "campaignid_id" + commaSeparator + "entityid";
      column.description = "This is the combined primary key. The format is campaignid_id|entityid. For instance, \"A6BFB396-25C8-E211-B712-000C29CEC65F|0C5BA23B-EDDE-E211-9C53-000C29CE15AD\"";
      column.isReadOnly = "true";
      column.columnSize = "76";
      columnItems.insertElementAt(column, 0);
    }
    // Each column becomes one output row, with null fields emitted as empty strings.
    for(int i = 0; i < columnItems.size(); ++i){
      EntityColumn column = (EntityColumn)columnItems.elementAt(i);
      this.context.setOutput("ColumnName", column.columnName == null ? "" : column.columnName);
      this.context.setOutput("InternalColumnName", column.internalName == null ? "" : column.internalName);
      this.context.setOutput("OriginalName", column.originalName == null ? "" : column.originalName);
      this.context.setOutput("SystemDataType", column.systemDataType == null ? "" : column.systemDataType);
      this.context.setOutput("DataSourceDataType", column.dataSourceType == null ? "" : column.dataSourceType);
      this.context.setOutput("Description", column.description == null ? "" : column.description);
      this.context.setOutput("IsReadOnly", column.isReadOnly == null ? "" : column.isReadOnly);
      this.context.setOutput("Values", column.values == null ? "" : column.values);
      this.context.setOutput("Scale", column.scale == null ? "" : column.scale);
      this.context.setOutput("ColumnSize", column.columnSize == null ? "" : column.columnSize);
      this.context.setOutput("IsKey", column.isKey == null ? "" : column.isKey);
      this.context.pushItem();
    }
    
    String pseudoColumns = connection.getAttr("pseudocolumns");
    // The FetchXML and CallerId pseudo columns are added only when pseudocolumns is exactly "*=*".
    if(pseudoColumns != null && pseudoColumns.equals("*=*")){
      this.context.setOutput("ColumnName", "FetchXML");
      this.context.setOutput("InternalColumnName", "FetchXML");
      this.context.setOutput("OriginalName", "FetchXML");
      this.context.setOutput("IsKey", "false");
      this.context.setOutput("SystemDataType", "String");
      this.context.setOutput("DataSourceDataType", "String");
      this.context.setOutput("IsReadOnly", "false");
      this.context.setOutput("Description", "The full value for the FetchXML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored.");
      this.context.pushItem("FetchXML", "FetchXML");

      this.context.setOutput("ColumnName", "CallerId");
      this.context.setOutput("InternalColumnName", "CallerId");
      this.context.setOutput("OriginalName", "CallerId");
      this.context.setOutput("IsKey", "false");
      this.context.setOutput("SystemDataType", "String");
      this.context.setOutput("DataSourceDataType", "String");
      this.context.setOutput("IsReadOnly", "false");
      this.context.setOutput("Description", "Set the Caller Id to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request.");
      this.context.pushItem("CallerId", "CallerId");

    }
  }

  /**
   * Insertion-sorts the non-key columns by String.compareTo on columnName, so uppercase sorts
   * before lowercase; equal names keep their input order because a column is inserted only before
   * a strictly greater name. If several columns are flagged as key, only the last one seen is
   * returned, at index 0. Every column must have a non-null isKey and columnName.
   */
  private Vector sortEntities(Vector entities){
    Vector result = new Vector();
    EntityColumn key = null;
    for(int i = 0; i < entities.size(); i++){
      EntityColumn current = (EntityColumn)entities.elementAt(i);
      if(!current.isKey.equals("true")){
      boolean added = false;
      for(int j = 0; j < result.size(); j++){
        EntityColumn compare = (EntityColumn)result.elementAt(j);
        if(current.columnName.compareTo(compare.columnName) < 0){
          result.insertElementAt(current, j);
          added = true;
          break;
        }
      }
      if(!added)
        result.add(current);
      }else{
        key = current;
      }
    }
    if(key != null){
      result.insertElementAt(key, 0);
    }
    return result;
  }

  /**
   * Rows whose key attribute is "true" in any case are put at the front, so a key row precedes the
   * other rows in entityItems; a later key row goes ahead of an earlier one.
   */
  public void fireItem(RSBItem item)throws RSBException {
    if(item.getAttr("key") != null && item.getAttr("key").toLowerCase().equals("true")) {
      entityItems.insertElementAt(item, 0);
    }else {
      entityItems.add(item);
    }
  }
}
