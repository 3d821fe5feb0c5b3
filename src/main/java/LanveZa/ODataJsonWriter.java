/*
 * Formats result rows as an OData JSON response that is built in a shared buffer. begin derives
 * the entity type name and base URI from the settings. writeStart opens the wrapper and an
 * optional JSONP callback, writeRow appends one object per row with a __metadata block, and
 * writeEnd closes the wrapper, adding __next and __count in the 2.0 layout. The buffer is flushed
 * after every 151 pending rows and at the end, so output streams in chunks.
 */
package LanveZa;

import java.util.Enumeration;
import java.util.Vector;

import belvomex.dynamicscrm.RSBException;

// ODataJsonWriter formats entities as JSON OData style objects
class ODataJsonWriter extends DataServiceWriter {
    public static String metadataTag = "__metadata";
    public static String uriTag = "uri";
    public static String typeTag = "type";

    private String version;
    /**
     * Counts the rows written so far. From the second row on, this count puts a comma before each
     * object in the results array.
     */
    private int itemCount;
    private String schemaName = null;
    private String entityUri = null;

    public ODataJsonWriter() {
        itemCount = 0;
        version = "2.0";
    }

    @Override
    public void begin(RequestContext request) throws RSBException {
        request.output.writer = null;
        super.begin(request);

        // With a container of "Crm" and a title of "Accounts", the type name becomes
        // "InternalCrmSchema.Accounts".
        String namespace = settings.getFirstValue("odata:container", true);
        String entitySet = settings.getFirstValue("odata:title", true);

        schemaName = "Internal" + namespace + "Schema" + "." + entitySet;
        entityUri = baseUrl + resourcePath;
    }

    // Overrides

    @Override
    protected void writeFault(RequestContext request, RSBException ex) {
        // Emits {"error": {"code": ..., "message": {"lang": "en-US", "value": ...}}}, with the
        // three closing braces ending the message, the error and the outer object.
        String jsonCode = ex.getCode();
        String jsonDescription = ex.getMessage();

        buffer.append("{\r\n");
        buffer.append("\"error\": {\r\n");

        // CODE
        writeProperty("code", stringType, jsonCode);
        writeSeparator();

        // MESSAGE
        buffer.append("\"message\": {\r\n");
        writeProperty("lang", stringType, "en-US");
        writeSeparator();
        writeProperty("value", stringType, jsonDescription);
        buffer.append("\r\n}");

        buffer.append("\r\n}");
        buffer.append("\r\n}");
    }

    @Override
    protected void writeStart(RequestContext request, PropertyBag columns) throws RSBException {
		// The callback setting is accepted only if isCallbackName approves it. writeEnd checks the
		// same setting again, so the opening "name(" and the closing ");" are written as a pair.
		String callbackFunction = settings.getFirstValue("odata:callback", true);    	//$NON-NLS-1$
		if (isCallbackName(callbackFunction))
			buffer.append(callbackFunction).append("(");
			
		// The 1.0 layout writes {"d" : [ and the 2.0 layout writes {"d" : {"results": [. writeEnd
		// closes each layout with its matching braces.
		if (version.equals("1.0"))
		{
            buffer.append("{\r\n");
            buffer.append("\"d\" : ");    	    
		}
		else
		{
            buffer.append("{\r\n");
            buffer.append("\"d\" : {\r\n");            
		    buffer.append("\"results\": ");
		}

        buffer.append("[");
    }

    @Override
    protected void writeRow(RequestContext request, PropertyBag columns) throws RSBException {
        rowCount++;
        // prepare runs first because both the notification and the metadata URI read currentKey.
        prepare(columns);
        notifyItem(request, currentKey.toString());

        if (itemCount > 0)
            buffer.append(", ");

        buffer.append("\r\n{");


        writeMetadata(entityUri, schemaName);

        // Every known column that the select list allows, or every known column when the list is
        // empty, gets an empty value if the row lacks it. writeProperty then renders that empty
        // value as null.
        for (Enumeration names = columnTypes.keys(); names.hasMoreElements();) {
            String column = (String) names.nextElement();

            if (!(selectedColumns.size() > 0 && !selectedColumns.containsKey(column)))
                if (columns.countValues(column) == 0)
                    columns.setAttribute(column, "");
        }


        // Properties are written in the row's own value order. Columns that are excluded or have
        // no known type are left out.
        Vector<String> ordinals = columns.findValues("*");
        for (int i = 0; i < ordinals.size(); i++) {
            String ordinal = ordinals.get(i);

            if (!isIncluded(ordinal))
                continue;

            String columnSchemaName = getColumnType(ordinal);
            if (columnSchemaName.length() <= 0)
                continue;

            String value = columns.getValue(ordinal);

            writeSeparator();
            writeProperty(getPropertyName(ordinal), columnSchemaName, value);
        }

        buffer.append("\r\n}");

        pendingCount++;

        // Once more than 150 rows are waiting, the buffer is sent out and the counter restarts.
        if (pendingCount > 150) {
            flush(request);
            pendingCount = 0;
        }

        itemCount++;
    }

    @Override
    protected void writeEnd(RequestContext request) throws RSBException {
        buffer.append("\r\n]");

		if (version.equals("1.0"))
		{
            buffer.append("}");
		}
		else
		{
			String nextLink = settings.getFirstValue("odata:nexturl", true);    //$NON-NLS-1$
			if (nextLink != null)
			    buffer.append(", \"__next\": " + "\"" + nextLink + "\"" + "\r\n");

			// The count is written as a quoted string. A line break is written only when there is
			// no count.
			String recordCount = settings.getFirstValue("odata:count", true);    //$NON-NLS-1$
			if (!RsbUtils.isEmpty(recordCount))
			    buffer.append(", \"__count\": " + "\"" + recordCount + "\"" + "\r\n");
			else
			{
			    buffer.append("\r\n");    	
			}
	        buffer.append("}\r\n");
	  		buffer.append("}");
		}

		String callbackFunction = settings.getFirstValue("odata:callback", true);    	//$NON-NLS-1$
		if (isCallbackName(callbackFunction))
			buffer.append(");");

        flush(request);
    }

    /**
     * The uri is the entity base URI followed by the current key. A comma separates it from the
     * type only when both are present.
     */
    private void writeMetadata(String entityUri, String typeName) {
        buffer.append("\r\n\"").append(metadataTag).append("\": {\r\n");

        if (entityUri != null) {
            buffer.append("\"").append(uriTag).append("\": ").append("\"").append(entityUri).append(currentKey.toString()).append("\"");
        }

        if (typeName != null) {
            if (entityUri != null)
                writeSeparator();

            buffer.append("\"").append(typeTag).append("\": " + "\"").append(typeName).append("\"").append("\r\n");
        }

        buffer.append("}");
    }

    private void writeSeparator() {
        buffer.append(", ");
    }

    /**
     * Accepts names made of letters, digits, '_', '$' and '.' that start with neither a digit nor
     * a dot. For example, "jQuery_1.cb" passes, while "1cb", ".cb" and "a-b" fail.
     */
    private static boolean isCallbackName(String name) {
        if (RsbUtils.isEmpty(name) || Character.isDigit(name.charAt(0)) || name.charAt(0) == '.')
            return false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$' && c != '.')
                return false;
        }
        return true;
    }

    private void writeProperty(String propertyName, String dataType, String value) {
        if (propertyName == null || dataType == null)
            return;

        buffer.append("\"").append(propertyName).append("\": ");

        // An empty value is written as null. String and text values are escaped and quoted, dates
        // are formatted and quoted, numbers are written raw, and booleans go through
        // formatBoolean.
        if (RsbUtils.isEmpty(value))
            buffer.append("null");
        else if (dataType.equals(stringType) || dataType.equals(textType))
            buffer.append("\"").append(JsonEncoder.escape(value)).append("\" ");
        else if (dataType.equals(dateType))
            buffer.append("\"").append(JsonEncoder.formatDateTime(value)).append("\"");
        else if (dataType.equals(numberType))
            buffer.append(value);
        else if (dataType.equals(booleanType))
            buffer.append(JsonEncoder.formatBoolean(value));
    }
}
