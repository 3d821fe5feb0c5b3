/*
 * Provides the setup and type mapping shared by CRM operations. commonSetup builds the output item
 * from the input item, sets up connection, authentication and default precision, picks the v4 or
 * 2011 type table, loads the case-sensitive table names, and restores paging state from a
 * rows@next input. Subclasses must call commonSetup before convertMSCRMType or getTableName,
 * because both read fields that it fills. The static helpers translate between labels and stored
 * values for lookup and option-set columns. They use a newline-separated list of valid values
 * whose option entries are tab-separated.
 */
package belvomex.dynamicscrmadoops;

import LanveZa.ArrayUtils;
import LanveZa.StringUtils;
import LanveZa.ConnectionContext;
import LanveZa.QueryException;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBLanguageService;

public class Core {

  //////////////////////////////////////////////////////////////////////////////
  // PUBLIC
  //////////////////////////////////////////////////////////////////////////////
  public static String commaSeparator = ",";
  public static String pipeSeparator = "|";


  //////////////////////////////////////////////////////////////////////////////
  // PROTECTED MEMBERS
  //////////////////////////////////////////////////////////////////////////////
  protected RSBItem outputItem = null;
  /**
   * Chooses the v4 table in convertMSCRMType instead of the 2011 table.
   */
  protected boolean useV4Types = false;
  /**
   * Holds the trimmed entries of the CaseSensitiveTableNames attribute and stays null until
   * commonSetup runs.
   */
  protected String[] caseSensitiveTableNames = null;


  //////////////////////////////////////////////////////////////////////////////
  // PROTECTED
  //////////////////////////////////////////////////////////////////////////////
  protected void commonSetup(RSBContext context, boolean isInternal) throws RSBException {
    outputItem = context.createItem();
    // The input attributes are copied first, so the setup steps below and
    // processCaseSensitiveTableNames can read caller-supplied values from outputItem.
    StringUtils.copyAttributes(context.getInputItem(), outputItem, false);
    // =====================================
    // setup crm connection and authentication
    // =====================================
    RSBLanguageService languageService = (RSBLanguageService)context.getService("language.service");
    RSBItem connection = languageService.getItem("_connection");
    // This version string drives connection and authentication setup and the type-table choice
    // below.
    String crmVersion = belvomex.mscrmv2ops.Core.getCRMVersion(connection);
    Connection.setupConnection(context, outputItem, crmVersion, isInternal);
    if(!isInternal){
      Connection.setupAuthentication(context, outputItem, connection, crmVersion);
    }
    String connectionObjectKey = connection.getAttr(ConnectionContext.connectionObjectKey);
    // The key is copied only when non-empty, so a missing connection value never overwrites one
    // copied from the input item.
    if(!StringUtils.isEmpty(connectionObjectKey)) {
      outputItem.setAttr(ConnectionContext.connectionObjectKey, connectionObjectKey);
    }
    // =====================================
    // setup default precision
    // =====================================
    Connection.setupDefaultPrecision(context, outputItem, connection);
    // v4 types apply to any version not in this list of online, 2011 and 2013 variants; for
    // example, an unlisted on-premise version yields true.
    useV4Types = !crmVersion.equals(Connection.CRM_VERSION_ONLINE) && !crmVersion.equals(Connection.CRM_VERSION_ONLINE_WLID) && !crmVersion.equals(Connection.CRM_VERSION_ONLINE_OFFICE365) && !crmVersion.equals(Connection.CRM_VERSION_2011_IFD)  &&
                   !crmVersion.equals(Connection.CRM_VERSION_2011)         && !crmVersion.equals(Connection.CRM_VERSION_2013) && !crmVersion.equals(Connection.CRM_VERSION_2013_IFD);
    // Plain 2011 can still opt into v4 types when the usev4services attribute parses as true; a
    // missing or unparsable value counts as false.
    if(crmVersion.equals(Connection.CRM_VERSION_2011)) {
      if(StringUtils.parseBooleanOr(outputItem.getAttr("usev4services"), false)) {
        useV4Types=true;
      }
    }
    // This must come after the attribute copy, because it reads CaseSensitiveTableNames from
    // outputItem.
    processCaseSensitiveTableNames();

    // A non-empty rows@next carries paging state from an earlier page, as lines split on CR/LF:
    // rows retrieved, page count, and an optional cookie.
    if(!StringUtils.isEmpty(context.getInput("rows@next"))) {
      RSBItem queryConfiguration = languageService.getItem("_query");
      // -1 marks an unset value, and the trim below needs both values to be positive.
      int pageSize = -1;
      int limit = -1;
      if(!StringUtils.isEmpty(connection.getAttr("pagesize"))) {
        pageSize = StringUtils.parseInteger(connection.getAttr("pagesize"));
      }
      if(!StringUtils.isEmpty(queryConfiguration.getAttr("limit"))) {
        limit = StringUtils.parseInteger(queryConfiguration.getAttr("limit"));
      }
      String[] cookiestring = StringUtils.splitTrimmed(context.getInput("rows@next"), "\r\n");
      int rowsRetrieved = StringUtils.parseInteger(cookiestring[0]);
      // Shrinks the last page so the limit is not exceeded: with limit 250, pagesize 100 and 200
      // rows retrieved, 50 remain, so pagesize becomes 50. With 100 retrieved, 150 remain and
      // pagesize stays as it is.
      if(limit > 0 && pageSize > 0) {
        int remainingRows = limit - rowsRetrieved;
        if(remainingRows > 0 && remainingRows < pageSize) {
          outputItem.setAttr("pagesize", "" + remainingRows);
        }
      }
      outputItem.setAttr("resultsreturned", "" + rowsRetrieved);
      // rows@next must hold at least two lines, because the second is read unconditionally.
      outputItem.setAttr("pagecount", "" + cookiestring[1]);
      // When no third line is present, the cookie is set to an empty string.
      outputItem.setAttr("cookiestring", cookiestring.length > 2 ? "" + cookiestring[2] : "");
    }
  }

  /**
   * Both tables lowercase the name before matching and throw QueryException for any name they do
   * not list.
   */
  protected String convertMSCRMType(String type) throws RSBException{
    if(useV4Types) {
      return convertMSCRMV4Type(type);
    }
    return convertMSCRM2011Type(type);
  }

  /**
   * Returns the configured entry when ArrayUtils.equalsIgnoreCase matches it against originalName,
   * so the configured casing is kept. Otherwise it returns originalName lowercased; originalName
   * must not be null.
   */
  protected String getTableName(String originalName){
    if(caseSensitiveTableNames != null) {
      for(int i = 0; i < caseSensitiveTableNames.length; ++i) {
        if(ArrayUtils.equalsIgnoreCase(caseSensitiveTableNames[i], originalName)){
          return caseSensitiveTableNames[i];
        }
      }
    }
    return originalName.toLowerCase();
  }

  //////////////////////////////////////////////////////////////////////////////
  // PRIVATE
  //////////////////////////////////////////////////////////////////////////////
  private void processCaseSensitiveTableNames() throws RSBException {
    // Trimming lets a setting such as "A, B" yield the entries "A" and "B".
    caseSensitiveTableNames = ArrayUtils.split(outputItem.getAttr("CaseSensitiveTableNames"), ",", false);
    for(int i = 0; i < caseSensitiveTableNames.length; ++i) {
      caseSensitiveTableNames[i] = caseSensitiveTableNames[i].trim();
    }
  }

  /**
   * Maps v4 type names to driver types: boolean to bool, integer to int, float to double, money
   * and decimal to decimal, datetime to datetime, and every other listed name to string.
   */
  private String convertMSCRMV4Type(String type) throws RSBException{
    String columnType = type;
    columnType = columnType.toLowerCase();
    if(columnType.equals("boolean")){
      return "bool";
    }else if(columnType.equals("calendarrules")){
      return "string";
    }else if(columnType.equals("customer")){
      return "string";
    }else if(columnType.equals("datetime")){
      return "datetime";
    }else if(columnType.equals("decimal")){
      return "decimal";
    }else if(columnType.equals("float")){
      return "double";
    }else if(columnType.equals("integer")){
      return "int";
    }else if(columnType.equals("internal")){
      return "string";
    }else if(columnType.equals("lookup")){
      return "string";
    }else if(columnType.equals("memo")){
      return "string";
    }else if(columnType.equals("money")){
      return "decimal";
    }else if(columnType.equals("owner")){
      return "string";
    }else if(columnType.equals("partylist")){
      return "string";
    }else if(columnType.equals("picklist")){
      return "string";
    }else if(columnType.equals("primarykey")){
      return "string";
    }else if(columnType.equals("state")){
      return "string";
    }else if(columnType.equals("status")){
      return "string";
    }else if(columnType.equals("string")){
      return "string";
    }else if(columnType.equals("uniqueidentifier")){
      return "string";
    }else if(columnType.equals("virtual")){
      return "string";
    }else{
      // The message repeats the type in its original casing.
      throw new QueryException("Unable to resolve the type '" + type + "'.");
    }
  }

  /**
   * Follows the same scheme as the v4 table, and also maps bigint to long, double to double, and
   * entityname and managedproperty to string; calendarrules and internal are absent here and
   * throw.
   */
  private String convertMSCRM2011Type(String type) throws RSBException{
    String columnType = type;
    columnType = columnType.toLowerCase();
    if(columnType.equals("uniqueidentifier")){
      return "string";
    }else if(columnType.equals("picklist")){
      return "string";
    }else if(columnType.equals("primarykey")){
      return "string";
    }else if(columnType.equals("bigint")){
      return "long";
    }else if(columnType.equals("money")){
      return "decimal";
    }else if(columnType.equals("memo")){
      return "string";
    }else if(columnType.equals("virtual")){
      return "string";
    }else if(columnType.equals("decimal")){
      return "decimal";
    }else if(columnType.equals("float")){
      return "double";
    }else if(columnType.equals("boolean")){
      return "bool";
    }else if(columnType.equals("string")){
      return "string";
    }else if(columnType.equals("lookup")){
      return "string";
    }else if(columnType.equals("entityname")){
      return "string";
    }else if(columnType.equals("state")){
      return "string";
    }else if(columnType.equals("datetime")){
      return "datetime";
    }else if(columnType.equals("integer")){
      return "int";
    }else if(columnType.equals("owner")){
      return "string";
    }else if(columnType.equals("status")){
      return "string";
    }else if(columnType.equals("managedproperty")){
      return "string";
    }else if(columnType.equals("customer")){
      return "string";
    }else if(columnType.equals("partylist")){
      return "string";
    }else if(columnType.equals("double")){
      return "double";
    }else{
      throw new QueryException("Unable to resolve the type '" + type + "'.");
    }
    
  }

  /**
   * Converts a user-supplied value into the form written back to the server. It returns value
   * unchanged when the list or the value is empty, or when dataType is not one of lookup, owner,
   * customer, picklist, status or state.
   */
  public static String getPropertyCommitValue(String column, String dataType, String value, String validValuesStringList, String viewName) throws RSBException{
    String result = value;
    if(!StringUtils.isEmpty(validValuesStringList) && !StringUtils.isEmpty(value)){

    String[] values = validValuesStringList.split("\n");
    if(values != null && values.length > 0){

    dataType = dataType.toLowerCase();
    // For lookup-like types, each line is a whole allowed value; the lowercased input must equal a
    // line exactly, and that line is returned.
    if(dataType.equals("lookup") || dataType.equals("owner") || dataType.equals("customer")){
      boolean found = false;
      for(int i = 0; i < values.length; i++){
        if(value.toLowerCase().equals(values[i])){
          found = true;
          result = values[i];
          break;
        }
      }
      if(!found){
        StringBuilder sb = new StringBuilder();
        sb.append("The value of ");
        sb.append(column);
        sb.append(" should be one of the values present in the following list: " + validValuesStringList.replace('\n', ','));
        throw new QueryException(sb.toString());
      }
    }else if(dataType.equals("picklist") || dataType.equals("status") || dataType.equals("state")){
      boolean found = false;
      String allValues = "";
      for(int i = 0; i < values.length; i++){
        if(!StringUtils.isEmpty(values[i])){
        String[] pair = values[i].split("\t");
        // When viewName is null, every line takes this branch, so a three-field line matches on
        // its label alone.
        if(pair.length == 2 || viewName == null){
          // Labels are collected only to build the error message.
          allValues += pair[0] + ",";
          if(value.toLowerCase().equals(pair[0].toLowerCase())){
            found = true;
            result = pair[1];
            break;
          }
        }else if(pair.length == 3){
          allValues += pair[0] + ",";
          // With a non-null viewName, a three-field line matches only when viewName equals its
          // lowercased third field, so viewName is compared as given.
          if(value.toLowerCase().equals(pair[0].toLowerCase()) && viewName.equals(pair[2].toLowerCase())){
            found = true;
            result = pair[1];
            break;
          }
        }
      }
        
      }
      if(!found){
        StringBuilder sb = new StringBuilder();
        sb.append("The value of ");
        sb.append(column);
        // The trailing comma is removed from the collected label list.
        sb.append(" should be one of the values present in the following list: " + allValues.substring(0, allValues.length()-1));
        throw new QueryException(sb.toString());
      }
    }

    }

    }
    return result;
  }

  /**
   * Performs the reverse of getPropertyCommitValue for picklist, status and state: it compares
   * value, ignoring case, with each line's second field and returns that line's label. For
   * example, "0" becomes "Active" for the line "Active\t0". The view field is ignored, so the
   * first matching line wins; unmatched values and other types are returned unchanged.
   */
  public static String getPropertyDisplayValue(String dataType, String value, String validValuesStringList) throws RSBException{
    String result = value;
    if(!StringUtils.isEmpty(validValuesStringList)){
    String[] values = validValuesStringList.split("\n");
    if(values != null && values.length > 0){
    dataType = dataType.toLowerCase();
    if(dataType.equals("picklist") || dataType.equals("status") || dataType.equals("state")){
      for(int i = 0; i < values.length; i++){
        if(!StringUtils.isEmpty(values[i])){
        String[] pair = values[i].split("\t");
        if(pair.length == 2 || pair.length == 3){
          if(value.toLowerCase().equals(pair[1].toLowerCase())){
            result = pair[0];
            break;
          }
        }
        
      }
        
      }
    }
    }
    }
    return result;
  }


}
