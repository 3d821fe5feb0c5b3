/*
 * Serves one OData-style request against script-backed tables. exec reads the output format,
 * container name and request path, then routes the request. A "$metadata" path lists column
 * metadata, an empty path lists the tables, and any other path names one entity. For an entity,
 * exec loads the script's column metadata into metaInfo and columnAliases, then dispatches on the
 * HTTP method to doSelect, doInsert, doUpdate or doDelete. Those write a SQL statement and
 * numbered "@pN" parameters into the shared options bag and run the script through
 * doExecuteScript. The helpers read fields that exec sets first, so they only work after exec has
 * filled context, webContext, odataOptions and metaInfo.
 */
package belvomex.dynamicscrm.rsbops;

import LanveZa.ByteUtil;
import LanveZa.ColumnInfo;
import LanveZa.ConnectorContext;
import LanveZa.ContextHolder;
import LanveZa.CountResult;
import LanveZa.CallbackItemHandler;
import LanveZa.DirectoryListing;
import LanveZa.RsbRequest;
import LanveZa.SchemaInfo;
import LanveZa.ServiceFrame;
import LanveZa.PropertyBag;
import LanveZa.Asn1Exception;
import LanveZa.StringUtils;
import LanveZa.WebRequest;
import LanveZa.XmlUtil;

import java.util.Enumeration;
import java.util.Vector;

import belvomex.dynamicscrm.RSBCallback;
import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;

public class DataServices implements RSBOperation
{
	/**
	 * Taken in exec from the top service frame's descriptor name; falls back to "RelayDB" when
	 * empty, and is published as odata:container.
	 */
	private String containerName = null;
	/**
	 * Replaced in exec by the frame's default file; getTableList passes its file name as the path
	 * to list when no ds:operation inputs are given.
	 */
	private String defaultFile = "db.rsd";
	/**
	 * Always the container name plus "Schema", e.g. "RelayDBSchema", published as odata:schema.
	 */
	private String schemaName = null;
	/**
	 * Entity name to script path. Filled from ds:name/ds:operation pairs, from a directory listing
	 * that replaces the whole table, or by exec for the single requested entity. doExecuteScript
	 * refuses any name that is not a key here.
	 */
	private java.util.Hashtable tableScripts = new java.util.Hashtable();
	/**
	 * Both key and value are lowercased in exec; an alias lookup therefore means scanning the keys
	 * for a matching value.
	 */
	private java.util.Hashtable columnAliases = new java.util.Hashtable(); // key=name, value=alias
	/**
	 * Filled by the rsbGetInfo call in exec for the requested script; insert, update, select and
	 * order-by validation all match client column names against it.
	 */
	private SchemaInfo metaInfo = new SchemaInfo();
	private RSBContext context;
	private RsbRequest webContext;
	/**
	 * Read from ds:usealiases (default false) only on entity requests; when false, aliases in
	 * client input are translated back to real column names.
	 */
	private boolean useAliases = false;
	/**
	 * The request parameter bag; it receives the $-options and is handed to every script run.
	 */
	private PropertyBag odataOptions = null;

	@Override
	public String info()
	{
		// The '#' suffix marks inputs that may repeat; getTableList and getScriptPath read
		// ds:operation and ds:name by index.
		return "<rsb:info desc='Sets the data model for the entities as EDM enabling ADO.NET data services operations (ODATA).'><ns prefix='rsb' name='http://www.belvomex.com/ns?RsbOps/v2/'/>"
		+ "<input name=odata:path desc='The request path info which is available from the Relay engine automatically when used within a web-server. e.g. db.rsd/Customers(&apos;John&apos;). It is used to interpret the operation requested.' default=''/>"
		+ "<input name=odata:query desc='The request query info which is available from the Relay engine when used within a web-server.' default=''/>"
		+ "<input name=odata:postdata desc='The request postdata info which is available from the Relay engine when used within a web-server.' default=''/>"
		+ "<input name=odata:select desc='The OData select parameter.' />"
		+ "<input name=odata:filter desc='The OData filter parameter.'/>"
		+ "<input name=odata:top desc='The OData top parameter.' />"
		+ "<input name=odata:skip desc='The OData skip parameter.' />"
		+ "<input name=ds:query desc='The query text.' />"
		+ "<input name=ds:cacheoptions desc='The cache options.' />"
		+ "<input name=ds:operation# desc='The name of a script or operation that should be modelled as a table.  If no operations are specified, all the scripts in the current folder will be exposed as tables.' default='' />"
		+ "<input name=ds:name# desc='The name given to the table modelled by the operation specfified in operation. The names are required if operation is specified.' default='' />"
		+ "<input name=ds:connection desc='The connection string.'/>"
		+ "<input name=ds:usealiases desc='Whether to use table alias and column alias to combine sql statement.' values='true,false'/>"
		+ "<input name=ds:serverpagingsize desc='The number of results to return per page of data retrieved from OData server.' default='0'/>"
		+ "</rsb:info>";
	}

	/**
	 * Steps run in order: detect the format, derive container and schema, normalize the path, copy
	 * $-options out of odata:query, parse any postdata, then route. E.g. path "Customers('John')"
	 * resolves to table "Customers" and script "Customers.rsd".
	 */
	@Override
	public void exec(RSBContext context) throws RSBException
	{
		// Starts from the Accept header and can be forced on by $format=json.
		boolean isJson = false;

		webContext = ((ConnectorContext)context).getHost();
		PropertyBag options = webContext.getParams();
		// options is the bag the do* methods later fill with connection, table, query and
		// parameter attributes.
		webContext.putBag("_odata", options);

		WebRequest request = null;
		// With no current web request, request stays null: JSON is not detected from headers and
		// the path comes only from odata:path.
		if (ContextHolder.current() != null)
		{
			request = ContextHolder.current().getRequest();

			String accept = request.getHeader("accept");
			// Substring match, so an Accept value with extra parameters after application/json
			// still counts; a missing header counts as not JSON.
			isJson = (accept == null ? false : accept.contains("application/json"));
		}

		if (isJson)
		{
			webContext.getState().format = "odata_json";
		}

		odataOptions = webContext.getRequestParams();

		this.context = context;

		// Peeks without popping; the cast requires the top of the stack to be a ServiceFrame.
		ServiceFrame frame = (ServiceFrame)webContext.getState().contextStack.peek();
		containerName = frame.getDescriptor().name;
		defaultFile = frame.getDefaultFile();

		if (containerName == null || containerName.equals(""))
		{
			containerName = "RelayDB";
		}

		schemaName = containerName + "Schema";

		// An explicit $format overrides the format chosen from the Accept header; the comparison
		// is case-insensitive and any other non-empty value throws.
		String format = odataOptions.getFirstValue("odata:format", true);
		if (!XmlUtil.isEmpty(format))
		{
			format = format.toLowerCase();
			if (format.equals("atom"))
			{
				webContext.getState().format = "odata";
			}
			else if (format.equals("json"))
			{
				isJson = true;
				webContext.getState().format = "odata_json";
			}
			else
			{
				throw new RSBException("dataservices", "Invalid $format query option - the only acceptable values are \"json\" and \"atom\".");
			}
		}

		odataOptions.setSingleValue("odata:container", containerName);
		odataOptions.setSingleValue("odata:schema", schemaName);	

		// An odata:path input takes precedence over the path already in the parameters and over
		// the request's path info.
		if (!XmlUtil.isEmpty(context.getInput("odata:path")))
		{
			odataOptions.setSingleValue("odata:path", context.getInput("odata:path"));
		}

		String path = odataOptions.getFirstValue("odata:path", true);

		if (XmlUtil.isEmpty(path))
		{
			if (request != null)
			{
				path = request.getPathInfo();
			}
		}

		// Drops the first segment that starts with "@" and has more characters, with its leading
		// slash, wherever it occurs. E.g. "Orders/@abc" becomes "Orders"; a bare "@" segment is
		// kept.
		if (!XmlUtil.isEmpty(path)) //if its an object operation it must have nested stuff, so remove it for parsing
		{
			String searchPath = path;
			String objectSegment = null;
			String[] parts = searchPath.split("/");
			for(String part : parts)
			{
				if (part.startsWith("@") && (part.length() > 1))
				{
					objectSegment = "/" + part;
					break;
				}
			}

			if (objectSegment != null)
			{
				path = path.replace(objectSegment, "");
			}
		}

		// Pairs whose name starts with '$' become odata:<name> with an encoded value, e.g.
		// "$top=5" sets odata:top to "5"; other pairs are ignored and the raw text is kept as
		// odata:query.
		if (!XmlUtil.isEmpty(context.getInput("odata:query")))
		{
			String query = context.getInput("odata:query");
			String[] parts = ByteUtil.splitString(query, "&", true, false);
			for (int i=0;i<parts.length;i++)
			{
				String[] nvp = ByteUtil.splitString(parts[i], "=", true, true);
				if ((nvp != null) && (nvp.length >= 2))
				{
					String name = nvp[0];
					String value = nvp[1];
					if (name.charAt(0) == '$')
					{
						odataOptions.setSingleValue("odata:" + name.substring(1), XmlUtil.encodeComponent(value));
					}
				}
			}
			odataOptions.setSingleValue("odata:query", query);
		}

		if (XmlUtil.isEmpty(odataOptions.getFirstValue("odata:query", true)) && (request != null))
		{
			request.clearQuery();
		}

		// The parsed body lands in the "_postdata" bag, which doInsert and doUpdate read as column
		// values.
		if (!XmlUtil.isEmpty(context.getInput("odata:postdata")))
		{
			PropertyBag postdata = webContext.getOrCreateBag("_postdata");
			String data = context.getInput("odata:postdata");
			XmlUtil.parsePostData(webContext, postdata, data, false);
		}

		// An empty path or "/" skips this block and ends in the table listing at the bottom.
		if (path != null && path.length() > 0 && !path.equals("/"))
		{
			String tableName = getTablePath(path);
			// "$metadata" anywhere in the path, in any case, answers with metadata. A first
			// segment of "$metadata" lists every table; "Customers/$metadata" lists only
			// Customers.
			if (path.toLowerCase().indexOf("$metadata") > -1)
			{
				if (tableName.equals("$metadata"))
				{
					getTableList(context);
				}
				else
				{
					tableScripts.put(tableName, getScriptPath(context, tableName));
				}

				listDBMetaData();
				return;
			}

			useAliases = StringUtils.parseBooleanOr(context.getInput("ds:usealiases"), false);
			String entityName = tableName;
			String scriptname = getScriptPath(context, tableName);

			odataOptions.setSingleValue("odata:title", tableName);

			RSBItem item = context.createItem();

			// Even an entity mapped through ds:operation must exist as a file under mapPath, or
			// the request fails as undefined.
			if (StringUtils.fileExists(context.mapPath(scriptname)))
			{
				tableScripts.put(tableName, scriptname);
			}
			else
			{
				throw new RSBException("Entity was not defined.", "The entity to be executed is not defined."); 
			}

			item.setAttr("name", scriptname);
			// rsbGetInfo fills metaInfo with the script's columns and keyName.
			context.call("rsbGetInfo", item, this.metaInfo, context.createItem());

			// When the script declares a keyName different from the requested name and aliases are
			// off, the entity is re-registered under keyName and the requested name is removed.
			if (!StringUtils.isEmpty(this.metaInfo.keyName) && !entityName.equals(this.metaInfo.keyName) && !useAliases)
			{
				entityName = this.metaInfo.keyName;
				tableScripts.put(entityName, tableScripts.get(tableName));
				tableScripts.remove(tableName);
			}

			// Returns only the bare count text. $filter wins over the odata:filter input, and its
			// parameters go into options before getCount runs.
			if (path.toLowerCase().endsWith("/$count"))
			{
				String filter = odataOptions.getFirstValue("odata:filter", true);

				if ((filter == null) || (filter.length() == 0))
				{
					filter = context.getInput("odata:filter");
				}

				getCount(entityName, buildWHERE(options, filter).toString(), options, true);
				return;
			}

			// Ends as the name, or alias, of the last column whose keyFlag is "true"; stays ""
			// when no column is a key.
			String id = "";
			//Populate column aliases:
			for (int i=0;i<metaInfo.columns.size();i++)
			{           	
				ColumnInfo column = (ColumnInfo)(metaInfo.columns.elementAt(i));
				this.columnAliases.put((column.name).toLowerCase(), (column.alias).toLowerCase());

				if (column.keyFlag.toLowerCase().equals("true"))
				{
					// With aliases on, the key is exposed and queried by its alias when one
					// exists.
					if(useAliases && !StringUtils.isEmpty(column.alias))
					{
						//Using alias to construct query key.
						odataOptions.setAttribute("odata:key", column.alias);
						id = column.alias;
					}
					else
					{
						odataOptions.setAttribute("odata:key", column.name);
						id = column.name;
					}
				}
			}

			options.setAttribute("connection", context.getInput("ds:connection"));
			options.setAttribute("table", entityName);

			// A missing method becomes "" and reaches the unsupported-method error. "merge" is
			// handled as "put", and "cache" selects like "get" without copying
			// ds:serverpagingsize.
			String method = odataOptions.getValue("data:httpmethod");
			String m = method != null ? method.toLowerCase() : "";

			if (m.equals("get"))
			{
				// doSelect and the skip handling in buildSelectQuery read this back as
				// odata:serverpagingsize.
				odataOptions.setSingleValue("odata:serverpagingsize", context.getInput("ds:serverpagingsize"));
				//select + filter
				doSelect(entityName, options, id, path);
			}
			else if (m.equals("post"))
			{
				//insert
				doInsert(entityName, options);
			}
			else if (m.equals("put") || m.equals("merge"))
			{
				//update
				doUpdate(entityName, options, id, getId(path, id));
			}
			else if (m.equals("delete"))
			{
				//delete
				doDelete(entityName, options, id, getId(path, id));
			}
			else if (m.equals("cache"))
			{
				//select
				doSelect(entityName, options, id, path);
			}
			else
			{
				throw new RSBException("dataservices", "This http method is not supported or allowed.");
			}

			return;
		}

		// Root request: gather the tables, then emit the service document.
		getTableList(context);
		listContainer(isJson);
	}

	/**
	 * Fills tableScripts. With ds:operation inputs each one is stored under the ds:name at the
	 * same index, and the counts must match. With none, the table becomes the fileListDir output,
	 * replacing earlier entries.
	 */
	private void getTableList(RSBContext context) throws RSBException
	{
		int opInputs = context.getInputCount("ds:operation");
		int nameInputs = context.getInputCount("ds:name");

		if ((opInputs != 0) && (opInputs != nameInputs))
		{
			throw new RSBException("rsb:dataservice", "If you choose to select operations to be modelled as tables, you must also provide names for them.");
		}

		if (opInputs != 0)
		{
			for (int i=0;i<opInputs;i++)
			{
				tableScripts.put(context.getInput("ds:name", i), context.getInput("ds:operation", i));
			}
		}
		else
		{
			DirectoryListing listing = new DirectoryListing();
			listing.path = XmlUtil.getFileName(defaultFile);
			context.call("fileListDir", context.createItem(), listing, context.createItem(), context.createItem());
			tableScripts = listing.output;
		}
	}

	/**
	 * Keeps the first '/'-separated segment and cuts it at '(' when both parentheses are present,
	 * e.g. "Customers('John')/Orders" becomes "Customers", then component-encodes it.
	 */
	private String getTablePath(String path) throws RSBException
	{
		String[] list = ByteUtil.splitString(path, "/", true, false);
		if (list.length > 0)
		{
			path = list[0];
		}

		int idxStart = path.indexOf('(');
		int idxEnd = path.indexOf(')');

		if ((idxStart >= 0) && (idxEnd >= 0))
		{
			path = path.substring(0, idxStart);
		}

		return XmlUtil.encodeComponent(path);
	}
	
	/**
	 * Trims and wraps in brackets unless the name already starts with "[" or ends with "]":
	 * "Orders" becomes "[Orders]", while "[Orders]" and "[Orders" stay as given.
	 */
	private String getEscapedTableName(String tableName)
    {
        String table = tableName.trim();
        if (!table.startsWith("[") && !table.endsWith("]"))
        {
            return "[" + table + "]";
        }

        return table;
    }

	/**
	 * Reads the key predicate from the first segment. "Customers(CustomerId='John')" with key
	 * "CustomerId" gives "CustomerId='John'", then "'John'", then "John". A name before '=' that
	 * differs from key (ignoring case) is kept, e.g. "Other=5" stays "Other=5". Without a closing
	 * parenthesis the result is "".
	 */
	private String getId(String path, String key)
	{
		String[] list = ByteUtil.splitString(path, "/", true, false);
		if (list.length > 0)
		{
			path = list[0];
		}

		int idxStart = path.indexOf('(') + 1;
		int idxEnd = path.lastIndexOf(')');

		if ((idxStart >= 0) && (idxEnd >= 0) && (idxEnd > idxStart))
		{
			path = path.substring(idxStart, idxEnd);

			idxEnd = path.indexOf("=");
			if ((idxEnd > 0) && (path.substring(0, idxEnd).trim().equalsIgnoreCase(key)))
			{
				path = path.substring(idxEnd + 1);
			}

			// Quotes are stripped only when more than two characters remain, so an empty quoted
			// value "''" is returned as written.
			if ((path.length() > 2) && 
					((path.startsWith("'") && path.endsWith("'")) || (path.startsWith("\"") && path.endsWith("\""))))
			{
				path = path.substring(1, path.length() - 1);
			}

			return path.trim();
		}

		return "";
	}

	/**
	 * Pushes one item per table, in the hash table's enumeration order, each carrying indexed
	 * column outputs. Every table's script is queried again through rsbGetInfo, so metaInfo is not
	 * used here.
	 */
	private void listDBMetaData() throws RSBException
	{
		webContext.getState().format = "dsmetadata";

		java.util.Enumeration enum1 = tableScripts.keys();

		while (enum1.hasMoreElements())
		{
			String scriptTable = (String)enum1.nextElement();
			String scriptFile = (String)tableScripts.get(scriptTable);

			RSBItem item = context.createItem();

			item.setAttr("name", scriptFile);
			SchemaInfo schemaInfoInside = new SchemaInfo();
			context.call("rsbGetInfo", item, schemaInfoInside, context.createItem());

			context.getMetaItem().setAttr("odata:container", containerName);
			context.setOutput("odata:table", scriptTable);

			for (int j = 0; j < schemaInfoInside.columns.size(); j++)
			{
				ColumnInfo column = (ColumnInfo)schemaInfoInside.columns.elementAt(j);

				// The alias is shown in place of the column name whenever it is non-empty.
				context.setOutput("odata:cname#" , StringUtils.isEmpty(column.alias) ? column.name : column.alias);
				context.setOutput("odata:cdescription#", column.description);
				context.setOutput("odata:cdatatype#", column.dataType);
				context.setOutput("odata:iskey#" , column.keyFlag);
			}
			context.pushItem();

		}
	}

	/**
	 * Without a callback no item handler is passed, so the script's rows take the default output
	 * path.
	 */
	private void doExecuteScript(String scriptTable) throws RSBException
	{
		doExecuteScript(scriptTable, null);
	}

	/**
	 * Only scripts ending in ".rsb" or ".rsd" go through resolvePath; other registered values,
	 * such as operation names, run as stored. odataOptions goes along as the script's parameters.
	 */
	private void doExecuteScript(String scriptTable, RSBCallback callback) throws RSBException
	{
		String scriptFile = scriptTable;
		if (tableScripts.containsKey(scriptTable))
		{
			scriptFile = (String)tableScripts.get(scriptTable);
			if (scriptFile.endsWith(".rsb") || scriptFile.endsWith(".rsd"))
			{
				scriptFile = XmlUtil.resolvePath(webContext, scriptFile);
			}
		}
		else
		{
			throw new RSBException("Entity was not defined.", "The entity to be executed is not defined."); 
		}

		webContext.runScript(scriptFile, null, callback != null ? new CallbackItemHandler(callback) : null, null, odataOptions);
	}

	private String getCount(String scriptTable, String filter, PropertyBag options, boolean writeToWeb) throws RSBException
	{
		String countQuery = "SELECT COUNT(*) AS [RowCount] FROM " + this.getEscapedTableName(scriptTable);

		if (!XmlUtil.isEmpty(filter))
		{
			countQuery = countQuery + " WHERE " + filter;
		}

		options.setAttribute("select", "COUNT(*) AS [RowCount]");
		options.setAttribute("query", countQuery);
		options.setAttribute("buildquery", "false");
		options.setAttribute("connection", context.getInput("ds:connection"));

		CountResult result = new CountResult();
		doExecuteScript(scriptTable, result);

		options.setAttribute("select", odataOptions.getFirstValue("odata:select", true));
		options.setAttribute("buildquery", (String)null);

		String output = result.output;

		if (writeToWeb)
		{
			// The "null" format makes the count the whole response, written as UTF-8; nothing is
			// written when the output is empty or there is no stream.
			webContext.getState().format = "null";

			try
			{
				if ((webContext.outputStream != null) && !XmlUtil.isEmpty(output))
				{
					webContext.outputStream.write(StringUtils.getUtf8Bytes(output));
					webContext.outputStream.flush();
				}
			}
			catch(Exception ex)
			{
				throw new RSBException("rsb:dataservices", "Failed to write to the response because of the following error: " + Asn1Exception.messageOf(ex));
			}
		}

		return output;
	}

	/**
	 * A ds:query input bypasses the builder and is passed through unnormalized; otherwise
	 * buildSelectQuery produces the statement. An empty paging size is still copied, and only a
	 * null one is skipped.
	 */
	private void doSelect(String scriptTable, PropertyBag options, String id, String path) throws RSBException
	{
		String pagingSize = odataOptions.getFirstValue("odata:serverpagingsize", true);

		if (pagingSize != null)
		{
			options.setAttribute("serverpagingsize", pagingSize);
		}

		StringBuffer queryBuff = null;

		if (!StringUtils.isEmpty(context.getInput("ds:query")))
		{
			options.setAttribute("buildquery", "false");
			options.setAttribute("connection:querypassthrough", "true");
			options.setAttribute("connection:normalizequery", "false");
			queryBuff = new StringBuffer(context.getInput("ds:query"));
		}
		else
		{
			queryBuff = buildSelectQuery(scriptTable, options, id, path);
		}

		options.setAttribute("cacheoptions", context.getInput("ds:cacheoptions"));
		options.setAttribute("query", queryBuff.toString());

		doExecuteScript(scriptTable);
	}

	private void doInsert(String scriptTable, PropertyBag options) throws RSBException
	{
		PropertyBag body = webContext.getBag("_postdata");
		StringBuffer fieldsBuff = new StringBuffer(), pBuff = new StringBuffer();
		Vector names = body.findValues("*");
		String nameAndValue = "";

		for (int i=0;i<names.size();i++)
		{
			String name = ((String)names.get(i)).toLowerCase();
			if ((name.indexOf("atom:") < 0) && (name.indexOf("@") < 0))
			{
				name = (String)names.get(i);             	
				String attrName = (String)names.get(i);
				ColumnInfo ci = null;
				for (int index=0; index< metaInfo.columns.size();index++)
				{
					if(((ColumnInfo)metaInfo.columns.get(index)).name.equalsIgnoreCase(attrName) || attrName.equalsIgnoreCase(((ColumnInfo)metaInfo.columns.get(index)).alias))
					{
						ci = (ColumnInfo)metaInfo.columns.get(index);
						break;
					}
				}
				if ((ci != null) && !StringUtils.parseBooleanOr(ci.hiddenFlag, false))
				{
					if (fieldsBuff.length() > 0)
					{
						fieldsBuff.append(",");
					}
					// With aliases off, a client alias is written as its column name, e.g. body
					// field "nm" for column "name" produces "(name)".
					if(!useAliases && columnAliases.containsValue(name.toLowerCase()))
					{
						Enumeration E = columnAliases.keys();
						while (E.hasMoreElements())
						{
							String key = (String) E.nextElement();
							String alias = (String)columnAliases.get(key);
							if(name.toLowerCase().equals(alias))
							{
								fieldsBuff.append(key); //Use column name to construct query string.
								attrName = key;
								break;
							}
						}
					}
					else
					{
						fieldsBuff.append(name);
					}

					if (pBuff.length() > 0)
					{
						pBuff.append(",");
					}

					pBuff.append(getParameterName(i));

					// The value is read back with the body name in its original case.
					String value = body.getValue((String)names.get(i));
					options.setAttribute("paramname#", "p" + i);
					options.setAttribute("paramvalue#", value);
					options.setAttribute("paramtype#", StringUtils.defaultIfEmpty(ci.dataType, "string"));
				}
			}
		}

		options.setAttribute("query", "INSERT INTO " + this.getEscapedTableName(scriptTable) + " (" + fieldsBuff.toString() + ") VALUES (" + pBuff.toString() + ")");

		doExecuteScript(scriptTable);
	}

	private void doUpdate(String scriptTable, PropertyBag options, String col, String id) throws RSBException
	{
		PropertyBag body = webContext.getBag("_postdata");
		StringBuffer fieldsBuff = new StringBuffer();
		Vector names = body.findValues("*");
		String nameAndValue = "";

		for (int i=0;i<names.size();i++)
		{
			String name = ((String)names.get(i)).toLowerCase();
			if ((name.indexOf("atom:") < 0) && (name.indexOf("@") < 0) && !name.equals(col.toLowerCase()))
			{
				name = (String)names.get(i);
				ColumnInfo ci = null;
				for (int index=0; index< metaInfo.columns.size();index++)
				{
					if(((ColumnInfo)metaInfo.columns.get(index)).name.equalsIgnoreCase(name) || name.equalsIgnoreCase(((ColumnInfo)metaInfo.columns.get(index)).alias))
					{
						ci = (ColumnInfo)metaInfo.columns.get(index);
						break;
					}
				}
				if ((ci != null) && !StringUtils.parseBooleanOr(ci.hiddenFlag, false))
				{
					if (fieldsBuff.length() > 0)
					{
						fieldsBuff.append(",");
					}
					
					if(!useAliases && columnAliases.containsValue(name.toLowerCase()))
					{
						Enumeration E = columnAliases.keys();
						while (E.hasMoreElements())
						{
							String key = (String) E.nextElement();
							String alias = (String)columnAliases.get(key);
							if(name.toLowerCase().equals(alias.toLowerCase()))
							{
								fieldsBuff.append(key + "=" + getParameterName(i));
								break;
							}
						}						
					}
					else
					{
						fieldsBuff.append(name + "=" + getParameterName(i));
					}

					// Reads with the original-case body name; this name was reassigned from the
					// lowercased copy used in the filter test.
					String value = body.getValue(name);
					options.setAttribute("paramname#", "p" + i);
					options.setAttribute("paramvalue#", value);
					options.setAttribute("paramtype#", StringUtils.defaultIfEmpty(ci.dataType, "string"));
				}
			}
		}

		options.setAttribute("paramname#", "id");
		options.setAttribute("paramvalue#", id);
		options.setAttribute("paramtype#", "string");

		options.setAttribute("query", "UPDATE " + this.getEscapedTableName(scriptTable) + " SET " + fieldsBuff.toString() + " WHERE " + col + "=" + getParameterName("id"));

		doExecuteScript(scriptTable);
	}

	private void doDelete(String scriptTable, PropertyBag options, String col, String id) throws RSBException
	{
		options.setAttribute("paramname#", "id");
		options.setAttribute("paramvalue#", id);
		options.setAttribute("paramtype#", "string");

		options.setAttribute("query", "DELETE FROM " + this.getEscapedTableName(scriptTable) + " WHERE " + col + "=" + getParameterName("id"));

		doExecuteScript(scriptTable);
	}

	/**
	 * In "rss" format each table's script file adds its outputs; any other format becomes
	 * dsdefault or dsdefault_json with one item per table. pushItem failures are rethrown under
	 * the dataservices code.
	 */
	private void listContainer(boolean isJson) throws RSBException
	{
		if (webContext.getState().format != null && webContext.getState().format.equals("rss"))
		{
			java.util.Enumeration enum1 = tableScripts.keys();
			while (enum1.hasMoreElements())
			{
				String scriptTable = (String)enum1.nextElement();
				String scriptFile = (String)tableScripts.get(scriptTable);

				XmlUtil.setOutputsForFile(XmlUtil.resolvePath(webContext, scriptFile), context, true);
			}
		}
		else
		{
			webContext.getState().format = isJson ? "dsdefault_json" : "dsdefault";

			java.util.Enumeration enum1 = tableScripts.keys();
			while (enum1.hasMoreElements())
			{
				String scriptTable = (String)enum1.nextElement();
				String scriptFile = (String)tableScripts.get(scriptTable);

				try
				{
					context.pushItem(scriptTable, scriptFile);
				}
				catch (RSBException ex)
				{
					throw new RSBException("rsb:dataservices", ex.getMessage());
				}
			}
		}
	}

	/**
	 * Assembles the column list, WHERE, ORDER BY and LIMIT clauses and records each raw option on
	 * options. $select is preferred over the odata:select input.
	 */
	private StringBuffer buildSelectQuery(String scriptTable, PropertyBag options, String id, String path) throws RSBException
	{
		StringBuffer queryBuff = new StringBuffer();
		queryBuff.append("SELECT ");
		
		String select = odataOptions.getFirstValue("odata:select", true);
		if ((select == null) || (select.length() == 0))
		{
			select = context.getInput("odata:select");
		}

		options.setAttribute("select", select);

		if ((select != null) && (select.length() > 0) && (!select.trim().equals("*")))
		{
			// Validates the select text. In the comma state one field is consumed: a quoted name,
			// where '' escapes a quote, or a bare run up to ',' or a quote. The field state then
			// expects a comma. Bare runs include spaces, so "Name City" passes as one field, while
			// "Name,,City" fails at the second comma.
			int state_field = 0;
			int state_comma = 1;
			int state = state_comma;
			for(int i = 0; i < select.length(); i++)
			{
				char ch = select.charAt(i);
				if ((ch == '\'') && (state == state_comma))
				{
					for(int j = i+1; j < select.length(); j++)
					{
						if(select.charAt(j) == '\'')
						{
							char nextCh = ' ';
							if(j < select.length()-1)
							{
								nextCh = select.charAt(j+1);
							}

							if(nextCh != '\'')
							{
								i = j; //next i will be j+1
								break;
							}

							j++; //skip this one and start search from next
						}
						else if (j == select.length() - 1)
						{
							throw new RSBException("rsb:dataservices", "Unbalanced quotes at the index " + i);
						}
					}
					state = state_field;
				}
				else if(((ch != ' ') && (ch != ',')) && (state == state_comma))
				{
					for(int j = i + 1; j < select.length(); j++)
					{
						char innerCh = select.charAt(j);

						if((innerCh == ',') || (innerCh == '\''))
						{
							break;
						}

						i = j; //next i will be j+1
					}
					state = state_field;
				}
				else if (ch == ',' && state == state_field)
				{
					state = state_comma;
				}
				else if (ch != ' ')
				{
					throw new RSBException("rsb:dataservices", "Syntax error '" + ch + "' at position " + i + ".");
				}
			}

			boolean hasKey = false;
			// Items are lowercased. With aliases off an alias becomes "name AS alias", e.g. "nm"
			// gives "name AS nm"; any other item must be a known column or alias.
			String[] cols = StringUtils.splitTrimmed(select.toLowerCase(), true, ",");
			for(int c = 0; c < cols.length; c++)
			{
				String col = cols[c];
				if (c != 0)
				{
					queryBuff.append(",");
				}

				if(!useAliases && columnAliases.containsValue(col.toLowerCase()))
				{
					Enumeration E = columnAliases.keys();
					while (E.hasMoreElements())
					{
						String key = (String) E.nextElement();
						String alias = (String)columnAliases.get(key);
						if(col.toLowerCase().equals(alias))
						{
							queryBuff.append(key).append(" AS ").append(alias); //Use column name + alias to construct query string.
							break;
						}
					}
				}
				else
				{
					if (!isKnownColumn(col))
					{
						throw new RSBException("rsb:dataservices", "Unknown column in select: " + col);
					}
					queryBuff.append(col);
				}

				// isMatchKey compares the key with the raw select item, not with the translated
				// "name AS alias" text.
				if(isMatchKey(id.toLowerCase(), col))
				{
					hasKey = true;
				}
			}
			
			// E.g. "$select=City" with key "CustomerId" yields "SELECT city,CustomerId".
			if(!hasKey) //always select the key column
			{
				 queryBuff.append(",").append(id);
			}
		}
		else
		{
			// No select or "*" lists every column from columnAliases in enumeration order: "name
			// AS alias" for aliased columns, only the alias when useAliases is on, and the bare
			// name otherwise.
			odataOptions.removeAttribute("odata:select");

			Enumeration E = columnAliases.keys();
			while (E.hasMoreElements())
			{
				String key = (String) E.nextElement();
				String alias = (String)columnAliases.get(key);

				if(!StringUtils.isEmpty(alias))
				{
					if(useAliases)
					{
						queryBuff.append(alias); //Use column alias to construct query string.
					}
					else
					{
						queryBuff.append(key).append(" AS ").append(alias); //Use column name + alias to construct query string.
					}
				}
				else
				{
					queryBuff.append(key);
				}

				if(E.hasMoreElements())
				{
					queryBuff.append(",");
				}
			}
		}

		queryBuff.append(" FROM " + this.getEscapedTableName(scriptTable));

		// A key predicate in the path wins over $filter. "Customers('John')" yields "WHERE
		// CustomerId=@id" with id bound to "John", and ordering, paging and inline count are not
		// applied.
		String idValue = getId(path, id);

		if (idValue.length() > 0)
		{
			String filter = id + " eq '" + idValue + "'";
			options.setAttribute("filter", filter);
			options.setAttribute("paramname#", "id");
			options.setAttribute("paramvalue#", idValue);
			options.setAttribute("paramtype#", "string");

			queryBuff.append(" WHERE " + id + "=" + getParameterName("id"));
		}
		else
		{
			String filter = odataOptions.getFirstValue("odata:filter", true);

			if ((filter == null) || (filter.length() == 0))
			{
				filter = context.getInput("odata:filter");
			}

			options.setAttribute("filter", filter);

			// buildWHERE adds its @pN parameters to options as it translates.
			StringBuffer whereBuff = buildWHERE(options, filter);

			if (whereBuff.length() > 0)
			{
				queryBuff.append(" WHERE " + whereBuff.toString());
			}
			
			// "allpages" runs a count with the same WHERE text before the main query and stores it
			// as odata:count; "none" does nothing, and any other value throws.
			String inlineCount = odataOptions.getFirstValue("odata:inlinecount", true);
			options.setAttribute("inlinecount", inlineCount);
			
			if(inlineCount != null)
			{
				if(inlineCount.equals("allpages"))
				{
					String rowCount = this.getCount(scriptTable, whereBuff.toString(), options, false);
					
					odataOptions.setSingleValue("odata:count", rowCount);
				}
				else if(!inlineCount.equals("none"))
				{
					throw new RSBException("rsb:dataservices", "Unknown $inlinecount option, only \"allpages\" and \"none\" are supported");
				}
			}

			String orderby = odataOptions.getFirstValue("odata:orderby", true);
			if (XmlUtil.isEmpty(orderby))
			{
				orderby = context.getInput("odata:orderby");
			}
			// The key is used as the default ordering only when aliases are on.
			if (XmlUtil.isEmpty(orderby) && useAliases) //Default order by the key.
			{
				orderby = id;
			}
			options.setAttribute("orderby", orderby);

			if (!XmlUtil.isEmpty(orderby))
			{
				// Each comma-separated part must be a known column, optionally followed by asc or
				// desc; anything else throws.
				String[] orderParts = StringUtils.splitTrimmed(orderby, true, ",");
				for (int k = 0; k < orderParts.length; k++)
				{
					String[] p = StringUtils.splitTrimmed(orderParts[k], true, " ");
					if ((p.length == 0) || (p.length > 2) || !isKnownColumn(p[0])
							|| ((p.length == 2) && !p[1].equalsIgnoreCase("asc") && !p[1].equalsIgnoreCase("desc")))
					{
						throw new RSBException("rsb:dataservices", "Invalid $orderby query option.");
					}
				}
				// Only the first space-separated word is checked for an alias. E.g. "nm desc"
				// becomes " ORDER BY name desc", with the remaining words appended in lowercase.
				String[] o = StringUtils.splitTrimmed(orderby.toLowerCase(), true, " ");
				String orderBy1 = o[0];

				if(!useAliases && columnAliases.containsValue(orderBy1.toLowerCase()))
				{
					Enumeration E = columnAliases.keys();
					while (E.hasMoreElements())
					{
						String key = (String) E.nextElement();
						String alias = (String)columnAliases.get(key);
						if(orderBy1.toLowerCase().equals(alias))
						{
							queryBuff.append(" ORDER BY " + key); //Use column name to construct query string.
							for (int i=1; i<o.length;i++)
							{
								queryBuff.append(" ").append(o[i]);
							}

							break;
						}
					}

				}
				else
				{
					queryBuff.append(" ORDER BY " + orderby);
				}
			}

			String top = odataOptions.getFirstValue("odata:top", true);
			if ((top == null) || (top.length() == 0))
			{
				top = context.getInput("odata:top");
			}

			options.setAttribute("top", top);

			String skip = odataOptions.getFirstValue("odata:skip", true);
			if ((skip == null) || (skip.length() == 0))
			{
				skip = context.getInput("odata:skip");
			}

			options.setAttribute("skip", skip);

			// Non-numeric top or skip throws from parseInt. "$top=10&$skip=20" gives " LIMIT 20,
			// 10".
			if ((top != null) && (top.length() > 0))
			{
				//Top specified
				int topN = Integer.parseInt(top);

				if ((skip != null) && (skip.length() > 0))
				{
					//Skip specified
					int skipN = Integer.parseInt(skip);

					queryBuff.append(" LIMIT " + skipN + ", " + topN);
				}
				else
				{
					queryBuff.append(" LIMIT " + topN);
				}
			}
			else if ((skip != null) && (skip.length() > 0))
			{
				//Skip specified
				int pagingSize = StringUtils.parseIntOr(odataOptions.getFirstValue("odata:serverpagingsize", true), 0);

				// Skip without top: a paging size of 50 with "$skip=20" gives " LIMIT 20, 50".
				if(pagingSize > 0)
				{
					//Server paging size is set:
					int skipN = Integer.parseInt(skip);
					queryBuff.append(" LIMIT " + skipN + ", " + pagingSize);
				}
				else //Get unspecified top (rownumber) from DB.
				{
					// With no paging size, an unfiltered row count sets the page length, e.g. 100
					// rows and skip 30 give " LIMIT 30, 70".
					String rowCount = this.getCount(scriptTable, null, options, false);

					if(!XmlUtil.isEmpty(rowCount))
					{
						int skipN = Integer.parseInt(skip);
						int topN = Integer.parseInt(rowCount) - skipN;

						queryBuff.append(" LIMIT " + skipN + ", " + topN);
					}
				}
			}
		}

		return queryBuff;
	}

	private StringBuffer buildWHERE(PropertyBag options, String filter) throws RSBException
	{
		StringBuffer queryBuff = new StringBuffer();
		if ((filter != null) && (filter.length() > 0))
		{
			Vector filters = new Vector();
			for(int i = 0; i < filter.length(); i++)
			{
				char ch = filter.charAt(i);

				if (ch == '(')
				{
					filters.add("(");
				}
				else if (ch == ')')
				{
					filters.add(")");
				}
				else if (ch == ',')
				{
					filters.add(",");
				}
				else if (ch == '\'')
				{
					//string constant found:
					StringBuffer strBuff = new StringBuffer();
					strBuff.append(ch);
					for(int j = i+1; j < filter.length(); j++)
					{
						char innerCh = filter.charAt(j);
						strBuff.append(innerCh);

						if(innerCh == '\'')
						{
							char nextCh = ' ';
							if(j < filter.length()-1)
							{
								nextCh = filter.charAt(j+1);
							}

							if(nextCh != '\'')
							{
								filters.add(strBuff.toString());
								i = j; //next i will be j+1
								break;
							}

							strBuff.append(nextCh);
							j++; //skip this one and start search from next
						}
						else if (j == filter.length() - 1)
						{
							throw new RSBException("rsb:dataservices", "Unbalanced quotes at the index " + i);
						}
					}
				}
				else if (ch != ' ')
				{
					// A bare word ends before a space, parenthesis, comma or quote; i is set so
					// the next pass starts on that delimiter.
					StringBuffer strBuff = new StringBuffer();

					for(int j = i; j < filter.length(); j++)
					{
						char innerCh = filter.charAt(j);

						if((innerCh == ' ') || (innerCh == '(') || (innerCh == ')') || (innerCh == ',') || (innerCh == '\''))
						{
							filters.add(strBuff.toString());
							i = j - 1; //next i will be j+1
							break;
						}

						strBuff.append(innerCh);

						if(j == filter.length() - 1)
						{
							filters.add(strBuff.toString());
							i = j; //This is the last character.
							break;
						}
					}
				}
			}

			int paramIdx = 0;

			// The translator cycles field, operator, value. "(" or "," after an operator leads to
			// a value and otherwise to a field; ")" leads to an operator.
			int state_equality = 0;
			int state_field = 1;
			int state_value = 2;

			int state = state_field;
			// Nonzero while startswith, endswith or substringof is being read. Parentheses and
			// commas are dropped, and LIKE is emitted only at the following "eq/ne true/false".
			// E.g. "startswith(Name,'Jo') eq true" gives "Name LIKE @p0" with p0 "Jo%".
			int isSubstringFunction = 0;
			String newValueStr = "";

			int match_startsWith = 0;
			int match_endsWith = 1;
			int match_substring = 3;

			int match = match_substring;

			for(int i=0; i<filters.size(); i++)
			{
				String token = (String)filters.get(i);
				if(token.equals("(") || token.equals(")") || token.equals(","))
				{
					if(isSubstringFunction == 0)
					{
						queryBuff.append(token);
					}

					if(token.equals("(") || token.equals(","))
					{
						if(state == state_equality)
						{
							state = state_value;
						}
						else
						{
							state = state_field;
						}
					}
					else if(token.equals(")"))
					{
						state = state_equality;
					}
					continue;
				}

				if(state == state_equality)
				{
					String t = token.toLowerCase();
					String val = null;
					if (t.equals("eq"))
					{
						if ((i < filters.size() - 1))
						{
							val = ((String)filters.get(i + 1)).toLowerCase();
						}
						else
						{
							val = "";
						}

						// For these functions "eq false" produces NOT LIKE, and "ne" reverses the
						// mapping; the true/false token is skipped.
						if(isSubstringFunction != 0)
						{
							isSubstringFunction = 0;

							if(val.equals("true"))
							{
								queryBuff.append(" LIKE " + newValueStr);
							}
							else if(val.equals("false"))
							{
								queryBuff.append(" NOT LIKE " + newValueStr);
							}
							state = state_equality;
							i++; //skip the true/false operand
						}							
						else if(val.equals("null"))
						{
							queryBuff.append(" IS NULL");
							state = state_equality;
							i++; //skip null param.
						}
						else
						{
							queryBuff.append(" = ");
							state = state_value;
						}
					}
					else if (t.equals("ne"))
					{
						if ((i < filters.size() - 1))
						{
							val = ((String)filters.get(i + 1)).toLowerCase();
						}
						else
						{
							val = "";
						}

						if(isSubstringFunction != 0)
						{
							isSubstringFunction = 0;

							if(val.equals("true"))
							{
								queryBuff.append(" NOT LIKE " + newValueStr);
							}
							else if(val.equals("false"))
							{
								queryBuff.append(" LIKE " + newValueStr);
							}
							state = state_equality;
							i++; //skip the true/false operand
						}							
						else if(val.equals("null"))
						{
							queryBuff.append(" IS NOT NULL");
							state = state_equality;
							i++; //skip null param.
						}
						else
						{
							queryBuff.append(" <> ");
							state = state_value;
						}
					}
					else if (t.equals("gt"))
					{
						queryBuff.append(" > ");
						state = state_value;
					}
					else if (t.equals("ge"))
					{
						queryBuff.append(" >= ");
						state = state_value;
					}
					else if (t.equals("lt"))
					{
						queryBuff.append(" < ");
						state = state_value;
					}
					else if (t.equals("le"))
					{
						queryBuff.append(" <= ");
						state = state_value;
					}
					else if (t.equals("and"))
					{
						queryBuff.append(" AND ");
						state = state_field;
					}
					else if (t.equals("or"))
					{
						queryBuff.append(" OR ");
						state = state_field;
					}
					else
					{
						throw new RSBException("rsb:dataservices", "Unsupported operator: " + token);
					}
				}
				else if (state == state_field)
				{
					if(!useAliases && columnAliases.containsValue(token.toLowerCase()))
					{
						Enumeration E = columnAliases.keys();
						while (E.hasMoreElements())
						{
							String key = (String) E.nextElement();
							String alias = (String)columnAliases.get(key);
							if(token.toLowerCase().equals(alias))
							{
								queryBuff.append(key); //Use column name to construct query string.
								break;
							}
						}
						state = state_equality;
					}
					else if(isSubstringFunction != 0)
					{
						queryBuff.append(token);
						state = state_equality;
					}
					else if (token.equalsIgnoreCase("substringof"))
					{
						// substringof goes straight to the operator state, so its leading "("
						// moves to a value: "substringof('Jo',Name) eq true" gives "Name LIKE @p0"
						// with "%Jo%".
						isSubstringFunction = 1;
						match = match_substring;
						state = state_equality;
					}
					else if(token.equalsIgnoreCase("endswith"))
					{
						isSubstringFunction = 1;
						match = match_endsWith;
						state = state_field;
					}
					else if(token.equalsIgnoreCase("startswith"))
					{
						isSubstringFunction = 1;
						match = match_startsWith;
						state = state_field;
					}
					else
					{
						queryBuff.append(token);
						state = state_equality;
					}
				}
				else if (state == state_value)
				{
					String nextToken = "";
					if (i < filters.size() - 1)
					{
						nextToken = ((String)filters.get(i + 1));
					}

					// A bare value followed by "(" is copied as a function name, e.g. "Price gt
					// round(x)" gives "Price > round(@p0)".
					if (((!token.startsWith("'")) && (!token.endsWith("'"))) && (nextToken.equals("(")))
					{
						queryBuff.append(token);
						state = state_equality;
						continue;
					}

					if (token.startsWith("'") && token.endsWith("'"))
					{
						token = token.substring(1, token.length() - 1).replace("''", "'");
					}

					// Inside a function the value is wrapped with % according to the match kind,
					// and its placeholder is kept for the later LIKE.
					if(isSubstringFunction != 0)
					{
						newValueStr = getParameterName(paramIdx);

						if(match == match_substring)
						{
							token = "%" + token + "%";
						}
						else if(match == match_endsWith)
						{
							token = "%" + token;
						}
						else if(match == match_startsWith)
						{
							token = token + "%";
						}

						state = state_field;
					}
					else
					{
						queryBuff.append(getParameterName(paramIdx));
						state = state_equality;
					}

					options.setAttribute("paramname#", "p" + paramIdx);
					options.setAttribute("paramvalue#", token);
					options.setAttribute("paramtype#", "string");
					paramIdx++;
				}
			}
		}

		return queryBuff;
	}

	private static final String getParameterName(String idx)
	{
		return "@" + idx;
	}

	private static final String getParameterName(int idx)
	{
		return "@p" + idx;
	}

	/**
	 * Case-insensitive match against each column's name or alias in metaInfo.
	 */
	private boolean isKnownColumn(String name)
	{
		for (int index = 0; index < metaInfo.columns.size(); index++)
		{
			ColumnInfo column = (ColumnInfo)metaInfo.columns.get(index);
			if (name.equalsIgnoreCase(column.name) || name.equalsIgnoreCase(column.alias))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the ds:operation whose ds:name equals the table name, ignoring case; otherwise the
	 * URL-encoded name plus ".rsd", e.g. "Customers.rsd"; an empty name gives "".
	 */
	private static final String getScriptPath(RSBContext context, String tableName) throws RSBException
	{
		if(StringUtils.isEmpty(tableName))
		{
			return "";
		}

		int inputCount = context.getInputCount("ds:operation");

		for(int i=0; i < inputCount; i++)
		{
			String name = context.getInput("ds:name",i);

			if(!StringUtils.isEmpty(name) && tableName.equalsIgnoreCase(name))
			{
				return context.getInput("ds:operation",i);
			}
		}

		return StringUtils.urlEncode(tableName) + ".rsd";
	}

	/**
	 * Strips brackets and keeps the text after the last space, then compares case-sensitively.
	 * "[customerid]" matches "customerid", and "name as nm" is reduced to "nm".
	 */
	private static final boolean isMatchKey(String key, String col)
	{
		col = col.trim();
		col = col.replace("[", "");
		col = col.replace("]", "");

		int index = col.lastIndexOf(' ');
		if((index > 0) && (index < col.length()))
		{
			col = col.substring(index).trim();
		}

		return (col.equals(key));
	}
}
