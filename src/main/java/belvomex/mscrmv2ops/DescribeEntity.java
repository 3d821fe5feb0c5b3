/*
 * Describes one CRM entity and its columns by sending a describe request through Core and walking
 * the XML response, with one parse path for each response layout. exec() emits one output row per
 * column. getMetadataFromHashTable() runs the same path but only collects a column-to-type map.
 * Both routes set defaultScale from the pricing precision input before parsing. The parsers queue
 * columns in outputAttributes through pushItems, fold AttributeOf columns from pendingAttributes
 * into them, and then send each entry through pushItem. metadataMode chooses between emitting rows
 * and filling metadataValues.
 */
package belvomex.mscrmv2ops;

import LanveZa.XmlParserFacade;
import LanveZa.QueryException;
import LanveZa.StringUtils;
import LanveZa.InputNames;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class DescribeEntity extends Core implements RSBOperation {
  /**
   * Root of the 2011-style response: a list of KeyValuePairOfstringanyType children, one of which
   * is keyed "EntityMetadata".
   */
  private static String resultsPath = "/Envelope/Body/ExecuteResponse/ExecuteResult/Results";
  /**
   * Root of the v4-style response; PrimaryKey and Attributes sit directly beneath it.
   */
  private static String metadataPath = "/Envelope/Body/ExecuteResponse/Response/EntityMetadata";

  /**
   * Size reported for GUID-valued columns and for the id column that pushItems adds for each
   * lookup-style attribute.
   */
  private static int guidLength = 38;
  /**
   * In the v4 path, replaces the size of a returnedtypecode column on userquery or savedquery,
   * which is also retyped as String.
   */
  private static int returnedTypeCodeLength = 60;
  /**
   * Size of the logical-name column that pushItems generates for Owner, Lookup and Customer
   * attributes.
   */
  private static int lookupLength = 120;
  /**
   * Size for Status columns in both parse paths.
   */
  private static int statusLength = 1;
  /**
   * State column size in the v4 path; the 2011 path uses stateLengthCrm2011 instead.
   */
  private static int stateLength = 20;
  private static int stateLengthCrm2011 = 1;
  /**
   * Parsed from the PricingDecimalPrecision input on each call; getScale returns it when a Money
   * attribute's PrecisionSource is "1".
   */
  private int defaultScale = 0;

  /**
   * Filled only in metadataMode, mapping each output column's logical name to its type string;
   * getMetadataFromHashTable returns this same table.
   */
  private Hashtable metadataValues = new Hashtable();
  /**
   * Columns waiting to be emitted, keyed by output logical name (including generated suffixes). A
   * later put with the same key replaces the earlier entry. Emission follows Hashtable key order,
   * not document order.
   */
  private Hashtable outputAttributes = new Hashtable();
  /**
   * Attributes readable but carrying an AttributeOf value; they are never emitted themselves and
   * are only used to adjust sizes of matching "_name" entries in outputAttributes.
   */
  private Hashtable pendingAttributes = new Hashtable();
  /**
   * Read only by pushItem; false makes rows go to the context, true makes them go into
   * metadataValues.
   */
  private boolean metadataMode = false;

  /**
   * Builds the operation's declaration as an XML string from shared namespace, input and output
   * fragments plus an entityset input.
   */
  public String info() {
    StringBuffer string = new StringBuffer();
    string.append("<rsb:info                    desc='Returns information about a specific entity and its columns in MSCRM.'>");
    string.append(CrmNamespaceXml);
    string.append(OnlineInputsDeclaration);
    string.append("<input name='entityset'       />");
    string.append(InputNames.entityInput);
    string.append(InputNames.columnInput);
    string.append(InputNames.schemaInput);
    string.append(InputNames.optionInput);
    string.append("");
    string.append(EntityOutputsDeclaration);
    string.append("</rsb:info>");

    return string.toString();
  }

  /**
   * Entry point for a normal describe. Authentication and common setup run before the request is
   * built, and any missing pricing precision input aborts the call before any request is sent.
   */
  public void exec(RSBContext context) throws RSBException {
    setupCommon(context);
    setupAuthentication(context);
    // Reset explicitly so a prior getMetadataFromHashTable call on this instance does not divert
    // rows into metadataValues.
    metadataMode = false;

    String pricingDecimalPrecision = context.getInput(PricingDecimalPrecisionSettingKey);
    if(StringUtils.isEmpty(pricingDecimalPrecision)) {
      throw new QueryException("The PricingDecimalPrecision attribute is null or empty.");
    }
    // Must be set before parsing, because getScale reads it for every Money attribute.
    defaultScale = StringUtils.parseInteger(pricingDecimalPrecision);
    // executeDescribeEntity comes from Core and yields the raw response XML that getMetadate
    // parses.
    String result = executeDescribeEntity(context);
    getMetadate(context, result);
  }

  /**
   * Same request and parse as exec but with metadataMode on, so nothing is pushed to the context.
   * It skips setupCommon and setupAuthentication, so the caller must already have run them on this
   * context.
   */
  protected Hashtable getMetadataFromHashTable(RSBContext context) throws RSBException {
    // Set before parsing; pushItem checks it once per emitted column.
    metadataMode = true;

    String pricingDecimalPrecision = context.getInput(PricingDecimalPrecisionSettingKey);
    if(StringUtils.isEmpty(pricingDecimalPrecision)) {
      throw new QueryException("The PricingDecimalPrecision attribute is null or empty.");
    }
    defaultScale = StringUtils.parseInteger(pricingDecimalPrecision);
    String result = executeDescribeEntity(context);
    getMetadate(context, result);

    // Returns the instance field itself, keyed by logical name with the type as value.
    return metadataValues;
  }

  /**
   * Loads the response string into a fresh parser and dispatches on isCrm4, which Core supplies.
   */
  private void getMetadate(RSBContext context, String result) throws RSBException {
    try {
      XmlParserFacade xml = new XmlParserFacade();
      xml.input(result);

      if(isCrm4)
        parseCRMV4(context, xml);
      else
        parseCRM2011(context, xml);
    }
    catch(RSBException e) {
      // Parse failures of type RSBException are rethrown as a QueryException with the underlying
      // message attached.
      throw new QueryException("Parse response XML error. Error: " + StringUtils.getExceptionMessage(e));
    }
  }

  /**
   * Walks the 2011 layout: locates the EntityMetadata entry, reads each AttributeMetadata under
   * it, builds a ColumnInfo per readable attribute, then emits all queued columns.
   */
  private void parseCRM2011(RSBContext context, XmlParserFacade xml) throws RSBException {
    xml.setDocumentUri(resultsPath);
    // Counts the key/value pairs under Results; parentIndex stays 0 unless one pair's key is
    // exactly "EntityMetadata".
    int childCount = xml.getNodeCount();
    int parentIndex = 0;
    // XPath-style indices here are 1-based, so the loop runs from 1 to childCount inclusive; the
    // first matching pair wins.
    for(int i = 1; i <= childCount; i++) {
      xml.setDocumentUri(resultsPath + "/KeyValuePairOfstringanyType[" + i + "]/key");
      if(xml.getSourceName().equals("EntityMetadata")) {
        parentIndex = i;
        break;
      }
    }

    // If no pair matched, no attribute path can be built, so the call fails.
    if(parentIndex == 0) {
      throw new QueryException("Cannot find any attribute in the entityset.");
    }

    // Every per-attribute lookup below is relative to this path, indexed as AttributeMetadata[i].
    String firstAttributePath = resultsPath + "/KeyValuePairOfstringanyType[" + parentIndex + "]/value/Attributes";
    xml.setDocumentUri(firstAttributePath);
    int attributeCount = xml.getNodeCount();

    // The primary key name is passed on to pushItems, which marks the column whose logical name
    // matches it, ignoring case.
    xml.setDocumentUri(resultsPath + "/KeyValuePairOfstringanyType[" + parentIndex + "]/value/PrimaryIdAttribute");
    String primaryKey = xml.getSourceName();

    for(int i = 1; i <= attributeCount; i++) {
      String dropDescription = "", readOnly = "", entityLogicalName = "";
      String logicalName = "", schemaName = "", type = "", validForCreate = "", validForRead = "", validForUpdate = "";
      String description = "", displayName = "", attributeOf = "", targetsDescription = "", values = "";
      // The value -1 means "not applicable", and pushItem then skips that output. size starts at 0
      // here, so a size output is always emitted in this path, as 0 for types that set no size.
      int precision = -1, scale = -1, size = 0;

      // Entity name
      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/EntityLogicalName");
      entityLogicalName = xml.getSourceName();

      // Attribute LogicName
      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/LogicalName");
      logicalName = xml.getSourceName();

      // The schema name is used only when it equals the logical name ignoring case, so only its
      // casing is taken. For example, SchemaName "AccountId" with LogicalName "accountid" gives
      // "AccountId", while any real mismatch falls back to the logical name.
      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/SchemaName");
      if(logicalName.toLowerCase().equals(xml.getSourceName().toLowerCase()))
        schemaName = xml.getSourceName();
      else
        schemaName = logicalName;

      // Attribute Type
      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/AttributeType");
      type = xml.getSourceName();

      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/IsValidForCreate");
      validForCreate = xml.getSourceName();

      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/IsValidForRead");
      validForRead = xml.getSourceName();

      xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/IsValidForUpdate");
      validForUpdate = xml.getSourceName();

      // A column is read-only only when both flags are exactly "false". A missing or other value
      // counts as writable.
      if(validForCreate.equals("false") && validForUpdate.equals("false"))
        readOnly = "true";
      else
        readOnly = "false";

      // Labels are optional; a failed lookup leaves an empty description instead of failing the
      // whole describe.
      try {
        xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/Description/UserLocalizedLabel/Label");
        description = xml.getSourceName();
      }
      catch(Exception ex) {
        description = "";
      }

      try {
        xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/DisplayName/UserLocalizedLabel/Label");
        displayName = xml.getSourceName();
      }
      catch(Exception ex) {
        displayName = "";
      }

      // Only these numeric types get a scale. Unlike the label lookups, any failure here aborts
      // the whole describe with the column name in the message.
      if(type.equals("Money") || type.equals("Decimal") || type.equals("Double")) {
        try {
          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/Precision");
          int precisionValue = StringUtils.parseInteger(xml.getSourceName());

          // Non-Money types keep "0", which falls through getScale to the attribute's own
          // Precision value.
          String precisionSource = "0";
          if(type.equals("Money")) {
            xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/PrecisionSource");
            precisionSource = xml.getSourceName();
          }

          // For a Money attribute with Precision 2 and PrecisionSource "1", the scale becomes
          // defaultScale; with "2" it becomes 4; any other source gives 2.
          scale = getScale(precisionValue, defaultScale, precisionSource);
        }
        catch(Exception ex) {
          throw new QueryException("Get " + logicalName + " type's precision error. ERROR: " + StringUtils.getExceptionMessage(ex));
        }
      }

      // Precision is the digit count of the wider bound plus the scale. Missing bounds are
      // replaced by type defaults so getPrecision never sees two empty strings.
      if(type.equals("BigInt") || type.equals("Double") || type.equals("Money") || type.equals("Decimal") || type.equals("Integer")) {
        try {
          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/MaxValue");
          String maxValue = xml.getSourceName();

          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/MinValue");
          String minValue = xml.getSourceName();
          // BigInt defaults to the full 64-bit long range and Integer to the 32-bit int range, so
          // either gives 19 or 10 digits respectively.
          if(type.equals("BigInt")) {
            if(StringUtils.isEmpty(maxValue))
              maxValue = "9223372036854775807";
            if(StringUtils.isEmpty(minValue))
              minValue = "-9223372036854775808";
          } else if(type.equals("Double") || type.equals("Money") || type.equals("Decimal")) {
            if(StringUtils.isEmpty(maxValue))
              maxValue = "1000000000";
            if(StringUtils.isEmpty(minValue))
              minValue = "0";
          } else if(type.equals("Integer")) {
            if(StringUtils.isEmpty(maxValue))
              maxValue = "2147483647";
            if(StringUtils.isEmpty(minValue))
              minValue = "-2147483648";
          }

          // With Money defaults "1000000000" and "0" and scale 2, the result is 10 + 2 = 12. For
          // Integer the scale is still -1, so nothing is added and the result is 10.
          precision = getPrecision(maxValue, minValue, scale);
        }
        catch(Exception ex) {
          throw new QueryException("Get " + logicalName + "  type's scale error. ERROR: " + StringUtils.getExceptionMessage(ex));
        }
      }

      // A missing or unparsable MaxLength is ignored and size stays 0.
      if(type.equals("Memo") || type.equals("String")) {
        try {
          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/MaxLength");
          size = StringUtils.parseInteger(xml.getSourceName());
        }
        catch(Exception ex) {
        }
      }
      // Fixed sizes for these types are applied after MaxLength; the type names are matched
      // exactly as spelled in this path.
      if(type.equals("Uniqueidentifier")) {
        size = guidLength;
      }
      else if(type.equals("Status")) {
        size = statusLength;
      }
      else if(type.equals("State")) {
        size = stateLengthCrm2011;
      }

      String targetsTypeAttribute = "";
      // An empty attributeOf is what later sends the column to pushItems instead of
      // pendingAttributes.
      try {
        xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/AttributeOf");
        attributeOf = xml.getSourceName();
      }
      catch(Exception ex) {
        attributeOf = "";
      }

      // Joins the target entity names into a comma-separated list for the description, and also
      // one per line into values. A failure blanks the description but keeps any values already
      // appended.
      if(type.equals("Owner") || type.equals("Lookup") || type.equals("Customer")) {
        try {
          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/Targets");
          int oCount = xml.getNodeCount();
          String targets = "";
          for(int j = 1; j <= oCount; j++) {
            if(j != 1)
              targets += ", ";
            xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/Targets/string[" + j + "]");
            targets += xml.getSourceName();
            values += xml.getSourceName() + "\n";
          }

          // For targets "account" and "contact" this reads "The X_LogicalName value should be in
          // value [account, contact]." where X is the schema name.
          targetsDescription = String.format("The %1$s value should be in value [%2$s].", schemaName + "_LogicalName", targets);
        }
        catch(Exception ex) {
          targetsDescription = "";
        }
      }
      else if(type.equals("Picklist") || type.equals("Status") || type.equals("State")) {
        // Builds a comma list of option labels for the description and a values block with one
        // line per option: label, tab, numeric value, plus a tab and the state for Status.
        try {
          xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/OptionSet/Options");
          int oCount = xml.getNodeCount();
          String options = "";
          for(int j = 1; j <= oCount; j++) {
            if(j != 1)
              options += ", ";
            xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/OptionSet/Options/OptionMetadata[" + j + "]/Label/UserLocalizedLabel/Label");
            options += xml.getSourceName();

            values += xml.getSourceName() + "\t";

            xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/OptionSet/Options/OptionMetadata[" + j + "]/Value");
            values += xml.getSourceName();

            if(type.equals("Status")) {
              xml.setDocumentUri(firstAttributePath + "/AttributeMetadata[" + i + "]/OptionSet/Options/OptionMetadata[" + j + "]/State");
              values += "\t" + xml.getSourceName();
            }

            values += "\n";
          }

          // Appended only after every option is read; if any lookup throws, the catch leaves
          // description unchanged, though values may already hold earlier lines.
          description += " " + String.format("The %1$s value should be in value [%2$s].", schemaName, options);
        }
        catch(Exception ex) {
        }
      }

      // Attributes not valid for read are dropped entirely.
      if(validForRead.equals("true")) {
        // Plain attributes are expanded by pushItems. Attributes tied to another through
        // AttributeOf are held aside and only used in the size merge below.
        if(StringUtils.isEmpty(attributeOf)) {
          pushItems(context, entityLogicalName, readOnly, logicalName, schemaName, type, description, displayName, precision, scale, size, values,
          targetsDescription, primaryKey);
        }
        else {
          // The primary-key flag is fixed to "false" for pending entries, since they are never
          // emitted.
          ColumnInfo info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName, schemaName, type, description, displayName, precision, scale,
          size, values);

          info.attributeOf = attributeOf;
          pendingAttributes.put(logicalName, info);
        }
      }

    }

    // For each pending key ending in "name", finds the queued entry keyed by its AttributeOf
    // target plus "_name" and raises that entry's size to the pending one's when larger.
    Enumeration eNum = pendingAttributes.keys();
    while(eNum.hasMoreElements()) {
      String key = (String)eNum.nextElement();
      if(key.endsWith("name")) {
        ColumnInfo info = (ColumnInfo)pendingAttributes.get(key);
        if(outputAttributes.containsKey(info.attributeOf + "_name")) {
          ColumnInfo tempInfo = (ColumnInfo)outputAttributes.get(info.attributeOf + "_name");
          if(info.size > tempInfo.size)
            tempInfo.size = info.size;
        }
      }
    }

    // Emission happens only after every attribute is parsed, so size adjustments above are
    // reflected in the output.
    eNum = outputAttributes.keys();
    while(eNum.hasMoreElements()) {
      String key = (String)eNum.nextElement();
      ColumnInfo info = (ColumnInfo)outputAttributes.get(key);
      pushItem(context, info.entityLogicalName, info.readOnly, info.primaryKey, info.logicalName, info.schemaName, info.type, info.description,
      info.displayName, info.precision, info.scale, info.size, info.values);
    }
  }

  /**
   * Walks the v4 layout. It follows the same steps as parseCRM2011, except that numeric precision
   * is read only when the Attribute element carries a type attribute, missing bounds get no
   * defaults, and userquery or savedquery returnedtypecode columns are retyped.
   */
  private void parseCRMV4(RSBContext context, XmlParserFacade xml) throws RSBException {
    xml.setDocumentUri(metadataPath + "/PrimaryKey");
    String primaryKey = xml.getSourceName();

    xml.setDocumentUri(metadataPath + "/Attributes");
    int attributeCount = xml.getNodeCount();
    for(int i = 1; i <= attributeCount; i++) {
      String dropDescription = "", readOnly = "", entityLogicalName = "";
      String logicalName = "", schemaName = "", type = "", validForCreate = "", validForRead = "", validForUpdate = "";
      String description = "", displayName = "", attributeOf = "", targetsDescription = "", values = "";
      // Here size also starts at -1, so pushItem omits the size output for types that never set
      // it.
      int precision = -1, scale = -1, size = -1;

      // Scans the Attribute element's own XML attributes for one named "type" in any case; without
      // it the precision and scale steps are skipped.
      boolean hasTypeElement = false;
      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]");
      int attributesCount = xml.getAttributeCount();
      for(int j = 0; j < attributesCount; j++)
        if(xml.getAttributeName(j).toLowerCase().equals("type"))
          hasTypeElement = true;

      // Entity name
      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/EntityLogicalName");
      entityLogicalName = xml.getSourceName();

      // Attribute LogicName
      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/LogicalName");
      logicalName = xml.getSourceName();

      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/SchemaName");
      if(logicalName.toLowerCase().equals(xml.getSourceName().toLowerCase()))
        schemaName = xml.getSourceName();
      else
        schemaName = logicalName;

      // In this layout the type name sits in a nested Value element.
      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/AttributeType/Value");
      type = xml.getSourceName();

      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/ValidForCreate");
      validForCreate = xml.getSourceName();

      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/ValidForRead");
      validForRead = xml.getSourceName();

      xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/ValidForUpdate");
      validForUpdate = xml.getSourceName();

      if(validForCreate.equals("false") && validForUpdate.equals("false"))
        readOnly = "true";
      else
        readOnly = "false";

      try {
        xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Description/UserLocLabel/Label");
        description = xml.getSourceName();
      }
      catch(Exception ex) {
        description = "";
      }

      try {
        xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/DisplayName/UserLocLabel/Label");
        displayName = xml.getSourceName();
      }
      catch(Exception ex) {
        displayName = "";
      }

      // Because bounds are not defaulted in this path, an attribute with both MaxValue and
      // MinValue empty makes getPrecision throw, which aborts the describe with a scale error.
      if(hasTypeElement) {
        if(type.equals("Money") || type.equals("Decimal") || type.equals("Float")) {
          try {
            xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Precision");
            int precisionValue = StringUtils.parseInteger(xml.getSourceName());

            String precisionSource = "0";
            if(type.equals("Money")) {
              xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/PrecisionSource");
              precisionSource = xml.getSourceName();
            }

            scale = getScale(precisionValue, defaultScale, precisionSource);
          }
          catch(Exception ex) {
            throw new QueryException("Get " + logicalName + " type's precision error. ERROR: " + StringUtils.getExceptionMessage(ex));
          }
        }

        if(type.equals("Money") || type.equals("Decimal") || type.equals("Float") || type.equals("Integer")) {
          try {

            xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/MaxValue");
            String maxValue = xml.getSourceName();

            xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/MinValue");
            String minValue = xml.getSourceName();

            // Uses the scale set just above; for Integer it is still -1, so precision is only the
            // digit count.
            precision = getPrecision(maxValue, minValue, scale);
          }
          catch(Exception ex) {
            throw new QueryException("Get " + logicalName + "  type's scale error. ERROR: " + StringUtils.getExceptionMessage(ex));
          }
        }
      }

      // Unlike the 2011 path, these size rules form one chain, and PrimaryKey-typed columns also
      // get the GUID size.
      if(type.equals("Memo") || type.equals("String")) {
        try {
          xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/MaxLength");
          size = StringUtils.parseInteger(xml.getSourceName());
        }
        catch(Exception ex) {
        }
      }
      else if(type.equals("UniqueIdentifier") || type.equals("PrimaryKey")) {
        size = guidLength;
      }
      else if(type.equals("Status")) {
        size = statusLength;
      }
      else if(type.equals("State")) {
        size = stateLength;
      }

      if(type.equals("Owner") || type.equals("Lookup") || type.equals("Customer")) {
        try {
          xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Targets");
          int oCount = xml.getNodeCount();
          String targets = "";
          for(int j = 1; j <= oCount; j++) {
            if(j != 1)
              targets += ", ";
            xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Targets/Target[" + j + "]");
            targets += xml.getSourceName();
            values += xml.getSourceName() + "\n";
          }

          targetsDescription = String.format("The %1$s value should be in value [%2$s].", schemaName + "_LogicalName", targets);
        }
        catch(Exception ex) {
          targetsDescription = "";
        }
      }
      else if(type.equals("Picklist") || type.equals("Status") || type.equals("State")) {
        try {
          // Option element names differ by type: Option for Picklist, StatusOption for Status and
          // StateOption for State.
          xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Options");
          int oCount = xml.getNodeCount();
          String options = "";
          String optioElementName = "Option";
          if(type.equals("Status"))
            optioElementName = "StatusOption";
          else if(type.equals("State"))
            optioElementName = "StateOption";
          for(int j = 1; j <= oCount; j++) {
            if(j != 1)
              options += ", ";


            xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/Options/" + optioElementName + "[" + j + "]"
            + "/Label/UserLocLabel/Label");

            options += xml.getSourceName();

             values += xml.getSourceName() + "\t";

            xml.setDocumentUri(
              metadataPath + "/Attributes" + "/Attribute[" + i + "]/Options/" + optioElementName + "[" + j + "]/Value");
            values += xml.getSourceName();

            if(type.equals("Status")) {
              xml.setDocumentUri(
              metadataPath + "/Attributes" + "/Attribute[" + i + "]/Options/" + optioElementName + "[" + j + "]/State");
              values += "\t" + xml.getSourceName();
            }

            values += "\n";
          }

          description += " " + String.format("The %1$s value should be in value [%2$s].", schemaName, options);
        }
        catch(Exception ex) {
        }
      }

      String targetsTypeAttribute = "";
      try {
        xml.setDocumentUri(metadataPath + "/Attributes" + "/Attribute[" + i + "]/AttributeOf");
        attributeOf = xml.getSourceName();
      }
      catch(Exception ex) {
        attributeOf = "";
      }

      if(validForRead.equals("true")) {
        // A userquery (any case) or savedquery (exact case) column whose display name is
        // returnedtypecode is reported as a String of returnedTypeCodeLength. This runs before
        // pushItems so the override is what gets queued.
        if((entityLogicalName.toLowerCase().equals("userquery") || entityLogicalName.equals("savedquery")) &&
          displayName.toLowerCase().equals("returnedtypecode")) {
          type = "String";
          size = returnedTypeCodeLength;
        }

        if(StringUtils.isEmpty(attributeOf)) {
          pushItems(context, entityLogicalName, readOnly, logicalName, schemaName, type, description, displayName, precision, scale, size, values,
          targetsDescription, primaryKey);
        }
        else {
          ColumnInfo info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName, schemaName, type, description, displayName, precision, scale,
          size, values);

          info.attributeOf = attributeOf;
          pendingAttributes.put(logicalName, info);
        }
      }
    }

    Enumeration eNum = pendingAttributes.keys();
    while(eNum.hasMoreElements()) {
      String key = (String)eNum.nextElement();
      // Unlike the 2011 merge, the pending size replaces the queued one even when smaller. The
      // condition parses as (not userquery and not savedquery) or display name not
      // returnedtypecode, so only a returnedtypecode entry on those entities keeps its size.
      if(key.endsWith("name")) {
        ColumnInfo info = (ColumnInfo)pendingAttributes.get(key);
        if(outputAttributes.containsKey(info.attributeOf + "_name")) {
          ColumnInfo tempInfo = (ColumnInfo)outputAttributes.get(info.attributeOf + "_name");
          if(!tempInfo.entityLogicalName.toLowerCase().equals("userquery") && !tempInfo.entityLogicalName.equals("savedquery") ||
            !tempInfo.displayName.toLowerCase().equals("returnedtypecode"))
          {
            tempInfo.size = info.size;
          }
        }
      }
    }

    // Entries go out in Hashtable key order, one pushItem per queued column.
    eNum = outputAttributes.keys();
    while(eNum.hasMoreElements()) {
      String key = (String)eNum.nextElement();
      ColumnInfo info = (ColumnInfo)outputAttributes.get(key);
      pushItem(context, info.entityLogicalName, info.readOnly, info.primaryKey, info.logicalName, info.schemaName, info.type, info.description,
      info.displayName, info.precision, info.scale, info.size, info.values);
    }
  }

  /**
   * Emits one column: in metadataMode it only records logicalName to type; otherwise it sets every
   * output and pushes a row.
   */
  private void pushItem(RSBContext context, String entityLogicalName, String readOnly, String primaryKey, String logicalName, String schemaName, String type,
                        String description, String displayName, int precision, int scale, int size, String values) throws RSBException {
  if(metadataMode) {
    metadataValues.put(logicalName, type);
    }
    else {
      context.setOutput(EntitySetSettingKey, entityLogicalName);
      context.setOutput(ReadOnlySettingKey, readOnly);
      context.setOutput(KeySettingKey, primaryKey);
      context.setOutput(LogicalNameSettingKey, logicalName);
      context.setOutput(SchemaNameSettingKey, schemaName);
      context.setOutput(TypeSettingKey, type);
      context.setOutput(DescriptionSettingKey, description);
      context.setOutput(DisplayNameOutputKey, displayName);
      // A value of -1 for precision, scale or size, and an empty values string, leave that output
      // unset for the row.
      if (precision != -1)
        context.setOutput(PrecisionSettingKey, "" + precision);
      if (scale != -1)
        context.setOutput(ScaleSettingKey, "" + scale);
      if (size != -1)
        context.setOutput(SizeSettingKey, "" + size);
      if (!StringUtils.isEmpty(values))
        context.setOutput(ValuesSettingKey, values);

      // Commits the outputs set above as one row; the next column's outputs then start a new row.
      context.pushItem();
    }
  }

  /**
   * Expands one readable attribute into queued columns. Lookup-style and PartyList types become
   * three columns each with suffixed names, and everything else becomes one column.
   */
  private void pushItems(RSBContext context, String entityLogicalName, String readOnly, String logicalName, String schemaName, String type,
                         String description, String displayName, int precision, int scale, int size, String values, String targetsDescription,
                         String primaryKey) throws RSBException {
  // For Owner, Lookup and Customer the id column gets the GUID size and the original description.
  // The logical-name column gets lookupLength, the targets description and the target list as
  // values. The name column keeps the attribute's own size.
  if(type.equals("Owner") || type.equals("Lookup") || type.equals("Customer")) {
      ColumnInfo info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + idSuffix, schemaName + idSuffixUpper, type, description, displayName, -1, -1, guidLength, "");
      outputAttributes.put(logicalName + idSuffix, info);
      info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + logicalNameSuffix, schemaName + logicalNameSuffixUpper, type, targetsDescription, "", -1, -1, lookupLength, values);
      outputAttributes.put(logicalName + logicalNameSuffix, info);
      // This "name" entry is the kind the AttributeOf merge in the parse methods resizes.
      info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + nameSuffix, schemaName + nameSuffixUpper, type, "", "", -1, -1, size, "");
      outputAttributes.put(logicalName + nameSuffix, info);
    }
    else if(type.equals("PartyList")) {
      // PartyList columns get no precision, scale or size, so those outputs are omitted; only the
      // logical-names column carries values.
      ColumnInfo info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + idsSuffix, schemaName + idsSuffixUpper, type, description, displayName, -1, -1, -1, "");
      outputAttributes.put(logicalName + idsSuffix, info);
      info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + logicalNamesSuffix, schemaName + logicalNamesSuffixUpper, type, "", "", -1, -1, -1, values);
      outputAttributes.put(logicalName + logicalNamesSuffix, info);
      info = new ColumnInfo(entityLogicalName, readOnly, "false", logicalName + namesSuffix, schemaName + namesSuffixUpper, type, "", "", -1, -1, -1, "");
      outputAttributes.put(logicalName + namesSuffix, info);
    }
    else {
      // Only here is the primary-key flag computed, comparing names ignoring case; generated
      // lookup and party columns always carry "false".
      ColumnInfo info = new ColumnInfo(entityLogicalName, readOnly, logicalName.toLowerCase().equals(primaryKey.toLowerCase()) ? "true" : "false", logicalName, schemaName, type, description, displayName, precision, scale, size, values);
      outputAttributes.put(logicalName, info);
    }
  }

  /**
   * Chooses the scale from the PrecisionSource code: "1" gives the second argument (callers pass
   * defaultScale), "2" gives 4, and anything else gives the first argument (the attribute's
   * Precision).
   */
  private int getScale(int pricingDecimalPrecision, int policyPrice, String precisionSource) throws RSBException {
    if(precisionSource.equals("1"))
      return policyPrice;
    else if(precisionSource.equals("2"))
      return 4;
    else
      return pricingDecimalPrecision;
  }

  /**
   * Counts characters of each bound minus a leading minus sign, keeps the larger, and adds the
   * scale when positive. For example, "-2147483648" and "2147483647" give 10, plus 2 for scale 2
   * gives 12. Decimal points or exponents in a bound are counted as characters too.
   */
  private int getPrecision(String maxValue, String minValue, int scale) throws RSBException {
    int searchIndex = 0;
    int precision;

    // The sign is excluded so negative and positive bounds compare by digit count.
    if(maxValue.startsWith("-"))
      precision = maxValue.length() - 1;
    else
      precision = maxValue.length();

    if(minValue.startsWith("-")) {
      if((minValue.length() - 1) > precision)
        precision = minValue.length() - 1;
    }
    else {
      if(minValue.length() > precision)
        precision = minValue.length();
    }

    // Zero means both bounds were empty strings; this is reported as an error instead of returning
    // 0.
    if(precision > 0) {
      if(scale > 0) {
        precision += scale;
      }
    }
    else {
      throw new QueryException("Invalid type's scale.");
    }

    return precision;
  }
}
