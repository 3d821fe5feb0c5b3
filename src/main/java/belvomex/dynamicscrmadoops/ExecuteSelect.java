/*
 * Reads rows from a Dynamics CRM table and emits one output row per result. It resolves the entity
 * set with dynamicscrmadoGetTables, falling back to the table input, and loads column metadata
 * with dynamicscrmadoGetTableColumns into columns and cache: type hints. It then runs one of three
 * queries: generated FetchXML (optionally with a link-entity join), a query-expression search, or
 * caller-supplied FetchXML that must name the same entity. Result items arrive through fireItem
 * into results. Each row is then copied, with joined names re-prefixed, picklist display values
 * and a composite key added, and pushed.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.EntityColumn;
import LanveZa.ItemWrapper;
import LanveZa.PropertyBag;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;
import belvomex.dynamicscrm.RSBOperation;

public class ExecuteSelect extends Core implements RSBCallback, RSBOperation
{
  /**
   * Refilled by fireItem during each nested call and cleared before the next one.
   */
  Vector results = new Vector();
  /**
   * EntityColumn entries whose values are written to the output of every row after the query.
   */
  Vector columns = new Vector();

  public ExecuteSelect() {}
  
  public void exec(RSBContext context) throws RSBException
  {
    RSBLanguageService languageService = (RSBLanguageService)context.getService("language.service");
    RSBItem connection = languageService.getItem("_connection");
    RSBItem query = languageService.getItem("_query");
    
    // Both flags default to false when the connection leaves them unset.
    Boolean useDisplayNames = Boolean.valueOf(StringUtils.parseBooleanOr(connection.getAttr("usedisplaynames"), false));
    Boolean useSimpleNames = Boolean.valueOf(StringUtils.parseBooleanOr(connection.getAttr("usesimplenames"), false));
    
    commonSetup(context, false);
    
    results.clear();
    outputItem.setAttr("tablename", context.getInput("Table"));
    context.call("dynamicscrmadoGetTables", outputItem, this);
    
    for (int i = 0; i < results.size(); i++) {
      PropertyBag row = (PropertyBag)results.get(i);
      if (row.getValue("tablename").toLowerCase().equals(context.getInput("Table").toLowerCase())) {
        outputItem.setAttr("entityset", getTableName(row.getValue("internaltablename")));
        outputItem.setAttr("query:table", getTableName(row.getValue("internaltablename")));
        break;
      }
    }
    // When no returned table matched Table, the entity set is derived from the raw table input
    // instead.
    if (StringUtils.isEmpty(outputItem.getAttr("entityset"))) {
      outputItem.setAttr("entityset", getTableName(context.getInput("table")));
      outputItem.setAttr("query:table", getTableName(context.getInput("table")));
    }
    
    // Picklist display names are used unless UseNameForPickListValue is set false on the
    // connection.
    boolean usePickListNames = StringUtils.parseBooleanOr(connection.getAttr("UseNameForPickListValue"), true);
    String keyColumn = "";
    String keyColumnName = "";
    results.clear();
    context.call("dynamicscrmadoGetTableColumns", outputItem, this);
    for (int i = 0; i < results.size(); i++) {
      PropertyBag row = (PropertyBag)results.get(i);
      EntityColumn column = new EntityColumn();
      column.dataSourceType = row.getValue("datasourcedatatype").toLowerCase();
      column.internalName = row.getValue("internalcolumnname").toLowerCase();
      column.columnName = row.getValue("columnname").toLowerCase();
      column.values = row.getValue("values");
      // With display names off, or when the internal and display names are equal, a column is kept
      // only if it has picklist values or is the key. Otherwise it is always kept, so its display
      // name gets a value.
      if ((!useDisplayNames.booleanValue()) || (column.internalName.equals(column.columnName))) {
        if ((!StringUtils.isEmpty(column.values)) || (row.getValue("iskey").equals("true")))
        {
          columns.add(column);
        }
      } else {
        columns.add(column);
      }
      String internalName = row.getValue("internalcolumnname");
      // Internal names containing commaSeparator get no cache entry. For Lookup, Owner and
      // Customer columns, a trailing _id is cut, so ownerid_id is cached as cache:ownerid.
      if (!internalName.contains(commaSeparator)) {
        if (((row.getValue("datasourcedatatype").equals("Lookup")) || (row.getValue("datasourcedatatype").equals("Owner")) || 
          (row.getValue("datasourcedatatype").equals("Customer"))) && 
        
          (internalName.toLowerCase().endsWith("_id"))) {
          internalName = internalName.substring(0, internalName.length() - 3);
        }
        
        outputItem.setAttr("cache:" + internalName, row.getValue("datasourcedatatype"));
      }
      // If several rows are marked as keys, the last one wins. keyColumn holds the lowercased
      // internal name.
      if (row.getValue("iskey").equals("true")) {
        keyColumn = column.internalName;
        keyColumnName = column.columnName;
      }
    }
    // Both page size and limit default to 5000. A connection pagesize or a query limit overrides
    // them, and a limit is also passed on as top.
    int pageSize = 5000;
    if (!StringUtils.isEmpty(connection.getAttr("pagesize")))
    {
      pageSize = StringUtils.parseInteger(connection.getAttr("pagesize"));
    }
    int limit = 5000;
    if (!StringUtils.isEmpty(query.getAttr("limit"))) {
      limit = StringUtils.parseInteger(query.getAttr("limit"));
      outputItem.setAttr("top", query.getAttr("limit"));
    }
    




    // Page size is lowered only when no pagecount is set and the limit is positive and below it.
    // For example, limit 100 with page size 5000 sets pagesize 100, while limit 0 leaves it unset.
    if (StringUtils.isEmpty(outputItem.getAttr("pagecount"))) {
      if ((limit > 0) && (limit < pageSize)) {
        outputItem.setAttr("pagesize", "" + limit);
      }
    }
    
    // FetchXML is used unless QueryMethod equals queryexpression, ignoring case.
    boolean useFetchXml = true;
    if ((!StringUtils.isEmpty(connection.getAttr("QueryMethod"))) && 
      (connection.getAttr("QueryMethod").toLowerCase().equals("queryexpression"))) {
      useFetchXml = false;
    }
    
    String joinColumn = "";
    
    // A caller-supplied fetchxml input takes precedence over both generated query paths.
    if (StringUtils.isEmpty(context.getInput("fetchxml")))
    {
      if (useFetchXml) {
        String linkEntity = "";
        if (StringUtils.parseBooleanOr(query.getAttr("isJoin"), false)) {
          String entitySet = outputItem.getAttr("entityset").toLowerCase();
          String joinTable = query.getAttr("JoinTable").toLowerCase();
          String joinLeft = query.getAttr("JOIN_CRITERIA_LEFT").toLowerCase();
          String joinRight = query.getAttr("JOIN_CRITERIA_RIGHT").toLowerCase();
          String joinType = query.getAttr("JoinType").toLowerCase();
          
          String linkColumn = "";
          // Join criteria are table.column strings matched by prefix. With entity set account,
          // JoinTable contact, left account.accountid and right contact.parentcustomerid,
          // joinColumn is accountid and linkColumn is parentcustomerid.
          if ((joinLeft.startsWith(entitySet)) && (joinRight.startsWith(joinTable))) {
            joinColumn = joinLeft.replace(entitySet + ".", "");
            linkColumn = joinRight.replace(joinTable + ".", "");
          } else if ((joinLeft.startsWith(joinTable)) && (joinRight.startsWith(entitySet))) {
            linkColumn = joinLeft.replace(joinTable + ".", "");
            joinColumn = joinRight.replace(entitySet + ".", "");
          } else {
            throw new QueryException("The table specified in the JOIN criteria does not match the tables in the JOIN.");
          }
          String link = "    <link-entity from='" + linkColumn + "' intersect='true' name='" + joinTable + "' to='" + joinColumn + "' visible='true' ";
          // Inner and natural joins produce a plain link-entity and left joins produce an outer
          // link. Any other join type throws.
          if ((joinType.equalsIgnoreCase("inner")) || (joinType.equalsIgnoreCase("natural"))) {
            link = link + ">\r\n";
          } else if (joinType.equalsIgnoreCase("left")) {
            link = link + "link-type='outer'>\r\n";
          } else {
            throw new QueryException(joinType.toUpperCase() + " JOIN is not supported in the current version.");
          }
          link = link + query.getAttr("JOIN_QUERY");
          linkEntity = link + "    </link-entity>\r\n";
          
          if (usePickListNames) {
            outputItem.setAttr("usepicklistvalue", "true");
          }
        }
        // The AGGREGATE text is placed inside the fetch tag, and the FetchXML body and any
        // link-entity go inside the entity element.
        String fetchXml = "<fetch version=\"1.0\" output-format=\"xml-platform\" mapping=\"logical\" distinct=\"false\" " + query.getAttr("AGGREGATE") + " >\r\n" + 
        
          "  <entity name=\"" + outputItem.getAttr("entityset") + "\">\r\n" + 
          query.getAttr("FetchXML") + 
          linkEntity + 
          "  </entity>\r\n" + 
          "</fetch>";
        
        outputItem.setAttr("fetchxml", fetchXml);
        this.results.clear();
        // useV4Types selects mscrmv2ExecuteFetch. Otherwise FetchXML is sent through
        // mscrmv2Search.
        if (useV4Types) {
          context.call("mscrmv2ExecuteFetch", outputItem, this);
        } else {
          context.call("mscrmv2Search", outputItem, this);
        }
      } else {
        // The query-expression path passes the select, filter and order-by parts instead of
        // FetchXML.
        outputItem.setAttr("select", query.getAttr("MSCRMSelect"));
        outputItem.setAttr("query", query.getAttr("MSCRMQuery"));
        outputItem.setAttr("orderby", query.getAttr("MSCRMOrderBy"));
        
        this.results.clear();
        context.call("mscrmv2Search", outputItem, this);
      }
    } else {
      String fetchXml = context.getInput("fetchxml");
      
      // The lowercased FetchXML must contain an entity tag naming entityset exactly, in double or
      // single quotes with no extra spacing, or the request is rejected.
      if ((fetchXml.toLowerCase().indexOf("<entity name=\"" + outputItem.getAttr("entityset") + "\">") < 0) && 
        (fetchXml.toLowerCase().indexOf("<entity name='" + outputItem.getAttr("entityset") + "'>") < 0)) {
        throw new QueryException("The FetchXML specified does not correspond to the " + context.getInput("table") + " table selected. Please select data from the same table as the FetchXML is designed to return data from.");
      }
      


      outputItem.setAttr("fetchxml", fetchXml);
      
      this.results.clear();
      if (useV4Types) {
        context.call("mscrmv2ExecuteFetch", outputItem, this);
      } else {
        context.call("mscrmv2Search", outputItem, this);
      }
    }
    
    for (int i = 0; i < results.size(); i++) {
      PropertyBag row = (PropertyBag)results.elementAt(i);
      // The same context output item is reused for every row and emitted by pushItem at the end of
      // the loop.
      PropertyBag output = ((ItemWrapper)context.getOutputItem()).getPropertyBag();
      output.setName(row.getName());
      if (StringUtils.parseBooleanOr(query.getAttr("isJoin"), false)) {
        String entitySet = outputItem.getAttr("entityset");
        String joinTable = query.getAttr("JoinTable").toLowerCase();
        
        // Joined attributes are prefixed with the name of the table they belong to.
        Hashtable attributes = row.getAttributes();
        Enumeration keys = attributes.keys();
        while (keys.hasMoreElements()) {
          String key = (String)keys.nextElement();
          Vector values = (Vector)attributes.get(key);
          String name = StringUtils.replaceAllLiteral(key, "crm:", "");
          
          // In the joined branch, only the first value of each attribute is kept. Under V4, names
          // starting with joinColumn_ (other than joinColumn_id) are re-prefixed with joinTable_.
          // Otherwise, names starting with joinTable_ are. Everything else gets an entitySet_
          // prefix. A name equal to the table name plus id becomes id, so accountid becomes
          // account_id.
          if ((name.startsWith(joinColumn + "_")) && (!name.equalsIgnoreCase(joinColumn + "_id")) && (useV4Types)) {
            String joinedName = StringUtils.replaceAllLiteral(name, joinColumn + "_", "");
            if (joinedName.equalsIgnoreCase(joinTable + "id")) {
              joinedName = "id";
            }
            output.setAttribute(joinTable + "_" + joinedName, values.get(0).toString());
          } else if ((name.startsWith(joinTable + "_")) && (!useV4Types)) {
            String joinedName = StringUtils.replaceAllLiteral(name, joinTable + "_", "");
            if (joinedName.equalsIgnoreCase(joinTable + "id")) {
              joinedName = "id";
            }
            output.setAttribute(joinTable + "_" + joinedName, values.get(0).toString());
          } else {
            if (name.equalsIgnoreCase(entitySet + "id")) {
              name = "id";
            }
            output.setAttribute(entitySet+ "_" + name, values.get(0).toString());
          }
        }
      } else {
        // Without a join, prefixes and attributes are copied from the result row wholesale.
        output.setDefaultPrefixes(row.getPrefixes());
        output.setAttributes(row.getAttributes());
      }
      // Column values are written only when crm:<internalName> is non-empty. Picklist columns use
      // their display value when usePickListNames is on.
      for (int j = 0; j < columns.size(); j++) {
        EntityColumn column = (EntityColumn)columns.elementAt(j);
        
        if (!StringUtils.isEmpty(row.getValue("crm:" + column.internalName)))
        {
          if ((usePickListNames) && (!StringUtils.isEmpty(column.values))) {
            context.setOutput(column.columnName, Core.getPropertyDisplayValue(column.dataSourceType, row.getValue(column.internalName), column.values));
          }
          else context.setOutput(column.columnName, row.getValue(column.internalName));
        }
      }
      
      // A composite key is returned as a single joined value.
      if (keyColumn.contains(commaSeparator)) {
        // The key parts are read from the row in order and joined with pipeSeparator into one
        // value under the key's column name.
        String[] keyParts = StringUtils.splitTrimmed(keyColumn, commaSeparator);
        String compositeKey = "";
        for (int k = 0; k < keyParts.length; k++) {
          if (k != 0) compositeKey = compositeKey + pipeSeparator;
          compositeKey = compositeKey + row.getValue(keyParts[k]);
        }
        context.setOutput(keyColumnName, compositeKey);
      }
      

      // rows@next is copied onto every emitted row.
      context.setOutput("rows@next", row.getValue("rows@next"));
      
      context.pushItem();
    }
  }
  
  public String info() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("<rsb:info                     desc='Executes a stored procedure.'>");
    buffer.append("<input name='callerid'        desc='Caller Id.' />");
    buffer.append("<input name='*'               desc='Inputs may vary for various operations.' />");
    buffer.append("<output name='id'             desc='Id of the returned entity.' />");
    buffer.append("<output name='*'              desc='Entities may be returned with many values.' />");
    buffer.append("</rsb:info>");
    return buffer.toString();
  }
  


  /**
   * Appends each returned item's PropertyBag to results. The item must be an ItemWrapper.
   */
  public void fireItem(RSBItem item)
    throws RSBException
  {
    PropertyBag bag = ((ItemWrapper)item).getPropertyBag();
    results.add(bag);
  }
}
