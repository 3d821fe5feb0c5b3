package LanveZa;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

/**
 *
 *  RsbQueryHelper is a set of utilities used by service wrappers
 *  to insulate the underlying Connection.
 *
 *
 */
public class RsbQueryHelper {

	//Constants
	public static final String EMPTY_STRING = "";

	//Descriptions of common data source options, to be used as-is in external descriptions
	public static final String CONNECTION_INPUT_DESC = "<input name='connection' desc='" +
			"The connection string to connect to the data source. This syntax of the connection " +
			"string is same as the SQL syntax.' req='true' source='provider_conn'/>";
	public static final String PARAM_INPUT_DESC = "<input name='param:*' desc='The parameters for the Query.'/>";

	/**
	 * Copies the attributes from the sourceItem to the targetItem.
	 * @param sourceItem - The source RSBItem
	 * @param targetItem - The target RSBItem
	 * @exception RSBException - Thrown when API call to get or set attributes fail
	 */
	static void copyAttributes(RSBItem sourceItem, RSBItem targetItem) throws RSBException{
		//Populate all the attributes in the input to the item
		String[] attrs = sourceItem.listAttrs();
		int i;
		String encoding = "";
		int index = -1;
		String key;
		for(String attr : attrs) {
			key = attr;
			// A prefix such as "param:id" is copied as "id", using the text after the first colon
			// only. A colon at index 0 keeps the whole name. Two attributes that reduce to the
			// same key leave the later value.
			if((i = attr.indexOf(":"))>0) {
				key = attr.substring(i + 1);
			}
			targetItem.setAttr(key, sourceItem.getAttr(attr));
		}
	}

	/**
	 * Gets a connection object from the current context. The connection is obtained through
	 * language.service service.
	 * @param context - The interpreter context
	 * @return - The connection object
	 * @throws RSBException
	 */
	static ConnectionContext getConnection(RSBContext context)
			throws RSBException
	{
		//Get the connection associated with the language service.
		Object svc = context.getService("language.service");
		ConnectionContext conn = null;
		String hashCode = "";
		if(svc != null && svc instanceof LanguageService) {
			LanguageService lang = (LanguageService)svc;
			RSBItem item = lang.getItem("_connection");
			if(item != null) {
				// The connection is found by the _hashcode attribute of the _connection item. A
				// missing service, item or registered connection all lead to the exception below,
				// with an empty hash code when the item was absent.
				hashCode = item.getAttr("_hashcode");
				conn = ConnectionRegistry.getInstance().getConnection(hashCode);
			}
		}

		//If we have failed, the connection was not configured correctly.
		if(conn == null) {
			throw new RSBException("providercore", "Unable to open the connection [" + hashCode + "].");
		}

		//Return the connection object.
		return conn;
	}

	/**
	 * Creates a new connection object.
	 * @param connStr - The connection string
	 * @param context - The interpreter context
	 * @return - The connection object
	 * @exception RSBException
	 */
	static ConnectionContext createConnection(String connStr, RSBContext context)
			throws RSBException
	{
		ConnectionContext conn = null;
		try {

			Hashtable props = ExpressionUtils.parseSettings(connStr);
			conn = new ConnectionContext("", (String) props.get("_approot"), (String) props.get("_appbin"));
			String key, value;
			for(Enumeration e = props.keys(); e.hasMoreElements(); ) {
				key = (String) e.nextElement();
				value = (String)props.get(key);
				// Spaces are stripped from keys, so "Normalize Query" is stored as
				// "NormalizeQuery". _approot and _appbin are also copied as ordinary properties.
				conn.setProperty(key.replace(" ", ""), value);
			}

			//normalizequery = true is the default
			String normal =  conn.getProperty("NormalizeQuery");
			// Set only when the property is missing or empty after key normalisation.
			if(StringUtils.isEmpty(normal)) {
				conn.setProperty("NormalizeQuery", "true");
			}
		}catch(Exception ex) {
			// Only the message of the original exception is carried over.
			throw new RSBException("getconnection", ex.getMessage());
		}
		return conn;
	}

	/**
	 * Gets the parameter name/values that are preceded by "param:" in the input Item.
	 * @param context - The interpreter context
	 * @return - The list of OptionEntry items
	 * @exception RSBException
	 */
	public static List<OptionEntry> getParameters(RSBContext context)
			throws RSBException
	{
		//Parameters
		List<OptionEntry> params = new ArrayList<OptionEntry>();
		String[] attrs  = context.getInputItem().listAttrs("param:*");
		// A null or empty listing yields an empty list, never null.
		if(attrs != null && attrs.length > 0) {
			for(int i=0; i<attrs.length; i++) {
				String name = attrs[i].substring("param:".length());
				String value = context.getInput(attrs[i]);
				//We will send params in as string since thats how we get them
				OptionEntry param = new OptionEntry(name, value);
				// Every parameter is typed "string" whatever its content.
				param.dataType = "string";
				params.add(param);
			}
		}

		return params;
	}


	static void populateOutput(ResultSetBase rs, RSBContext context) throws RSBException {
		populateOutputHidingKeys(rs, context, null);
	}

	/**
	 * Populates all the column data into the output Item
	 * @param rs - The result set to read
	 * @param context - The interpreter context
	 * @param keyCols - The columns to mark as hidden, or null
	 * @throws RSBException
	 */
	static void populateOutputHidingKeys(ResultSetBase rs, RSBContext context,
			Vector keyCols) throws RSBException
	{
		//Create the cols in the output
		int count = 0;
		RSBItem meta = context.getMetaItem();

		// Any other result set is ignored: no rows are pushed and no prov:count is set.
		if(rs instanceof DynamicsResultSet == false)
			return;

		try {
			DynamicsResultSet drs = ((DynamicsResultSet)rs);
			ColumnMetaData cmd = (ColumnMetaData)drs.getMetaData();
			List<String> colNames = new ArrayList<String>();
			for(int i = 1; i<=cmd.getColumnCount(); i++) {
				Hashtable colMeta = cmd.getColumnInfo(i);
				String name = colMeta.get("COLUMN_NAME").toString();
				// Names are converted to identifiers before the hidden check, so keyCols must hold
				// names in that converted form.
				name = StringUtils.toIdentifier(name);
				Object type = colMeta.get("TYPE_NAME");
				Object bTable = colMeta.get("TABLE_NAME");
				int ordinalPos = Integer.valueOf(colMeta.get("ORDINAL_POSITION").toString());
				Object tmpIsKey = colMeta.get("ISKEY");
				// The key flag is looked up as "ISKEY", then "IsKey". If neither is present, the
				// column is not a key.
				if(tmpIsKey == null) {
					tmpIsKey = colMeta.get("IsKey");
				}
				boolean isKey = (tmpIsKey == null) ? false : Boolean.valueOf(tmpIsKey.toString());
				boolean isHidden = (keyCols != null && keyCols.contains(name));

				colNames.add(name); //In the correct ordinal pos
				meta.setAttr("prov:" + name + "@type", type + "");
				meta.setAttr("prov:" + name + "@iskey", isKey + "");
				meta.setAttr("prov:" + name + "@hidden", isHidden + "");
				meta.setAttr("prov:" + name + "@ordinal", ordinalPos + "");
				meta.setAttr("prov:" + name + "@basetable", bTable + "");
			}

			//Populate the rows. If there are too many, this would result in too many
			//raises of pushItem events.
			while(drs.next()) {
				Object val;
				for(int i = 0; i<colNames.size(); i++) {
					// Values are read by position, and indices start at 1.
					val = drs.getObject(i+1);
					context.setOutput(colNames.get(i), val == null ? null :
						StringUtils.objectToString(val));
				}
				count++;
				// Emits one output item per row, after all of its columns are set.
				context.pushItem();
			}
		}catch(Exception ex) {
			throw new RSBException("provider", ex.getMessage());
		}

		//Set the count attribute.
		meta.setAttr("prov:count", count +"");
	}

	/**
	 * Populates the column data of a JDBC result set into the output Item.
	 * @param _rs - The result set to read
	 * @param context - The interpreter context
	 * @throws RSBException
	 */
	static void populateOutputFromResultSet(ResultSetBase _rs, RSBContext context)
			throws RSBException
	{
		//Make sure this is a ResultSet
		if(_rs instanceof ResultSet == false)
			return;

		try {
			//Create the cols in the output
			List<String> colNames = new ArrayList<String>();
			ResultSet rs = (ResultSet)_rs;
			ResultSetMetaData meta = rs.getMetaData();
			for(int i = 1; i<=meta.getColumnCount(); i++) {
				colNames.add(meta.getColumnName(i));
			}

			//Populate the rows. If there are too many, this would result in too many
			//raises of pushItem events.
			while(rs.next()) {
				Object val;
				for(int i = 0; i<colNames.size(); i++) {
					// Values are read by column name here. Under JDBC rules, a duplicated name
					// returns the first matching column.
					val = rs.getObject(colNames.get(i));
					context.setOutput(colNames.get(i), val == null ? null :
						val.toString());
				}
				context.pushItem();
			}

		}catch(Exception ex) {
			throw new RSBException("provider", ex.getMessage());
		}
	}


	/**
	 * Executes the query
	 * @param conn - The CRM connection object
	 * @param sql - The sql statement
	 * @param params - The list of parameters
	 * @param xmlType - The XML type
	 * @return - The query resultset
	 * @throws RSBException
	 */
	static ResultSetBase executeQuery(ConnectionContext conn, String sql,
			List<OptionEntry> params, int xmlType)
					throws RSBException
	{
		return executeQueryWithKeys(conn, sql, params, xmlType, null);
	}

	/**
	 * Executes the query.
	 * @param conn - The CRM connection object
	 * @param sql - The sql statement
	 * @param params - The list of parameters
	 * @param xmlType - The XML type
	 * @param hiddenKeys - The list of hidden keys
	 * @return  - The query resultset
	 * @exception RSBException
	 */
	static ResultSetBase executeQueryWithKeys(ConnectionContext conn, String sql,
			List<OptionEntry> params, int xmlType, Vector hiddenKeys)
					throws RSBException
	{
		try {
			//Execute the query
			CacheQueryExecutor executor = new CacheQueryExecutor();
			executor.cacheState = new CacheStatus();
			executor.cacheState.setConnection(conn);
			executor.context = conn;
			executor.params = params;
			executor.mode = xmlType;
			executor.queryMode = 0;
			
			StringUtil ds = null;
			// Type 1 uses parseQuery only for passthrough queries on an offline connection. Type 4
			// also switches the cache to mode 4. Any other type leaves ds null.
			if(xmlType == 1){
				if (executor.context.isQueryPassthrough() && executor.context.isOffline()){
					ds = StringUtil.parseQuery(sql);
				}else{
					ds = StringUtil.parse(sql);
				}
			} else if(xmlType == 4) {
				executor.cacheState.setMode(4);
				ds = StringUtil.parseQuery(sql);
			}

			//Add the key cols in, if there is a table name.
			if(hiddenKeys != null && !StringUtils.isEmpty(ds.getTableName())) {
				for(RSBItem colMeta : conn.getColumnItems(ds.getTableName())) {
					boolean isKey = RSBUtils.getAsBool(colMeta.getAttr("IsKey"));
					String colName = colMeta.getAttr("ColumnName");
					if(isKey) {
						//look it up in the table. If not found add it.
						boolean found = false;
						for(QueryExpr col : ds.statement.columns) {
							// Matching is case-insensitive and compares column names only, not
							// aliases.
							if(col.name.equalsIgnoreCase(colName)) {
								found = true;
								break;
							}
						}
						if(found == false) {
							hiddenKeys.add(colName);
						}
					}
				}
				//Add the hidden key columns to the query
				for(int i=0; i<hiddenKeys.size(); i++) {
					// Every hiddenKeys entry, including ones passed in, is appended to the select
					// list, aliased to its own name.
					String key = (String)hiddenKeys.get(i);
					QueryExpr keyColumn = new QueryExpr(key);
					keyColumn.alias = key;
					ds.statement.columns.add(keyColumn);
				}
			}

			//Return the resultset object to the client			
			return executor.executeQuery(ds);
		}catch(Exception ex) {
			throw new RSBException("executequery", ex.getMessage());
		}
	}
}
