/*
 * Serves named script texts per provider. A static initializer fills one table of scripts under a
 * single provider key. forProvider, or getDefault, which asks for that key, wraps the matching
 * table in a new instance, and getScript, hasScript and getScriptNames read from it. Script names
 * are stored upper-cased with their .RSD or .RSB suffix, and lookups upper-case the requested
 * name, so callers may use any case. Instances hold the shared table itself, not a copy. A
 * provider name with no table gets an instance whose script set is empty.
 */
package LanveZa;

import java.util.Enumeration;
import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;

public class MetadataProvider {

	/**
	 * Maps an upper-cased provider name to its table of upper-cased script name to script text;
	 * the static initializer holds the only put calls on it.
	 */
	private static Hashtable<String, Hashtable<String, String>> scriptsByProvider = new Hashtable<String, Hashtable<String, String>>();
	/**
	 * Scripts seen through this instance. It starts as an empty table so an unknown provider still
	 * answers lookups with null instead of failing. forProvider replaces it with the shared table
	 * when the provider is known.
	 */
	private Hashtable<String, String> scripts = new Hashtable<String, String>();

	/**
	 * Private, so instances come only from forProvider and getDefault, which set scripts up.
	 */
	private MetadataProvider() {
	}

	/**
	 * Returns the script text for name, matched without regard to case, or null when name is null,
	 * empty or not stored; e.g. "sys_tables.rsd" becomes "SYS_TABLES.RSD" and finds that script
	 * for the default provider.
	 */
	public String getScript(String name) {
		String script = null;
		// Null and empty names return null before toUpperCase, which would throw on null.
		if ((name != null) && (name.length() > 0))
		{
			// Stored keys are all upper case, so the lookup must be upper-cased too; the suffix is
			// part of the key, so "SYS_TABLES" alone finds nothing.
			String key = name.toUpperCase();
			if (scripts.containsKey(key))
			{
				script = scripts.get(key);
			}
			return script;
		}
		else
		{
			return script;
		}
	}

	/**
	 * True exactly when getScript finds text; Hashtable rejects null values, so a present key
	 * always yields non-null.
	 */
	public boolean hasScript(String name) {
		return getScript(name) != null;
	}

	/**
	 * Lists the stored keys in upper case with their suffix, in Hashtable enumeration order, which
	 * is not sorted; an unknown provider gives an empty array.
	 */
	public String[] getScriptNames() {
		Enumeration keys = scripts.keys();
		// The array is sized from the current count and filled in one pass over the keys, so each
		// slot gets one name.
		String[] names = new String[scripts.size()];
		int i = 0;
		while (keys.hasMoreElements()) {
			// The cast holds because every key put in the static initializer is a String.
			names[i++] = (String)keys.nextElement();
		}
		return (names);
	}
	
	/**
	 * Shortcut for the one provider the static initializer registers; forProvider upper-cases this
	 * name the same way, so it matches the stored key.
	 */
	public static MetadataProvider getDefault() throws RSBException {
		return forProvider("DynamicsCRM");
	}

	/**
	 * Builds a fresh instance on each call. Upper-casing makes the provider match ignore case, and
	 * a null providerName throws NullPointerException from toUpperCase.
	 */
	public static MetadataProvider forProvider(String providerName) throws RSBException {
		String key = providerName.toUpperCase();
		MetadataProvider provider = new MetadataProvider();

		// For a known provider the instance takes the shared table itself, so every instance for
		// that provider sees the same entries; otherwise the empty table from the field
		// initializer stays.
		if (scriptsByProvider.containsKey(key))
			provider.scripts = scriptsByProvider.get(key);
			
		return provider;
	}

	/**
	 * Runs once when the class initializes. Static initializers run in textual order, so
	 * scriptsByProvider is already non-null here and fully filled before any static method can use
	 * it.
	 */
	static
	{
		// Loading rsds/rsbs
		Hashtable crmScripts = new Hashtable<String, String>();
		// The table is registered before it is filled. This works because the map holds the same
		// reference, so the puts below land in the registered table. The key is the upper-cased
		// form of the getDefault name.
		scriptsByProvider.put("DynamicsCRM".toUpperCase(), crmScripts);
		// Each script is one string joined from pieces with no line breaks between them, keyed by
		// upper-cased file name. This one declares the option-set columns and copies the required
		// TableName input to _input.Table, throwing code 500 when it is absent. It then calls the
		// picklist-mapping operation with _input and pushes each result.
		crmScripts.put("OPTIONSETINFO.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"OptionSetInfo\" description=\"Gets basic information about the OptionSet values available for a given table and displays the mapping of OptionSet string values to OptionSet int values.\">"
	  +"\t    <attr name=\"TableName\"                xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The table to retrieve information about. This must be specified as an input.\"/>"
	  +"    <attr name=\"ColumnName\"               xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"The column name.\"/>"
	  +"    <attr name=\"OptionSetString\"          xs:type=\"string\"       readonly=\"true\"      key=\"true\"                description=\"A string value for the OptionSet column.\"/>"
	  +"    <attr name=\"OptionSetInt\"             xs:type=\"integer\"      readonly=\"true\"      key=\"true\"                description=\"A int value for the OptionSet column.\"/>"
	  +"    <attr name=\"APIColumnName\"            xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The internal name of the column.\"/>"
	  +"    <attr name=\"DataType\"                 xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The system data type for the column.\"/>"
	  +"    <attr name=\"DataSourceDataType\"       xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"The Dynamics CRM data type for the column before conversion to the system data type.\"/>"
	  +"    <attr name=\"Description\"              xs:type=\"string\"       readonly=\"true\"      required=\"false\"          description=\"A description for the column if available.\"/>"
	  +"    <attr name=\"IsReadOnly\"               xs:type=\"boolean\"      readonly=\"true\"      required=\"false\"          description=\"Boolean determining if the column is read-only or not.\"/>"
	  +"        <output name=\"*\" desc=\"\"/>"
	  +"   </rsb:info>"
	  +"    <rsb:check attr=\"_input.TableName\">"
	  +"    <rsb:set attr=\"_input.Table\" value=\"[_input.TableName]\"/>"
	  +"    <rsb:else>"
	  +"      <rsb:throw code=\"500\" desc=\"OptionSetInfo is a special view. The TableName column must be specified in order to retrieve data from OptionSetInfo.\"/>"
	  +"    </rsb:else>"
	  +"  </rsb:check>"
	  +"      <rsb:call op=\"dynamicscrmadoGetPicklistMapping\" in=\"_input\">"
	  +"    <rsb:push />"
	  +"  </rsb:call>"
	  +"  </rsb:script>");
		// Connection test: sets _input.prefix to crm and copies the connection's crmversion into
		// global.crmversion, lower-cased, when it is set; e.g. V9 becomes v9. It then runs the
		// list-entities operation through the generic execute-operation call, which has no push
		// element inside, unlike most scripts here.
		crmScripts.put("SYS_CONNECT.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"  <rsb:info title=\"Sys_Connect\" description=\"This is a system table that allows you to test a connection.\">"
	  +"  </rsb:info>"
	  +""
	  +"    <rsb:set attr=\"_input.prefix\" value=\"crm\"/>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:set attr=\"global.operation\" value=\"mscrmv2ListEntities\" />"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\"  in=\"global, _input\">"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Generic table access: sets global.table from the required Table input and defaults
		// global.UseNameForPickListValue to true. It switches that to false only when the
		// connection value equals false ignoring case, so FALSE gives false while no or 0 keep
		// true. Nested scripts pick the select, merge, post or delete operation by request method
		// GET, MERGE, POST or DELETE, each pushing its results.
		crmScripts.put("SYS_DATA.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"  <rsb:info title=\"sys_data\" description=\"This is a system table that provides data from the specified MSCRM. Normally you do not use this table directly. It is used when you access data from custom lists.\">"
	  +"    <attr name=\"Id\" desc=\"Name of the item being passed in.\" key=\"true\" />"
	  +"    <input name=\"*\" desc=\"Input varies depending on the table.\" />"
	  +"    <input name=\"Table\" desc=\"The name of the table.\" required=\"true\" />"
	  +"     <input name=\"query\" desc=\"The SQL query.\" />"
	  +"     <input name=\"FetchXML\" desc=\"The full value for the fetch XML. If this is specified in a SELECT query, the remainder of the WHERE clause will be ignored.\" />"
	  +"    <input name=\"CallerId\" desc=\"Set this field to impersonate another user when making calls to Dynamics CRM. The specified user must have sufficient security privileges to make the request.\" />"
	  +"  </rsb:info>"
	  +""
	  +"  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>"
	  +"  <rsb:set attr=\"global.UseNameForPickListValue\" value=\"true\" />"
	  +"  <rsb:check attr=\"_connection.UseNameForPickListValue\">"
	  +"    <rsb:equals attr=\"_connection.UseNameForPickListValue\" value=\"false\" case=\"ignore\">"
	  +"      <rsb:set attr=\"global.UseNameForPickListValue\" value=\"false\" />"
	  +"    </rsb:equals>"
	  +"  </rsb:check>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:script method=\"GET\">"
	  +"     <rsb:call op=\"dynamicscrmadoExecuteSelect\" in=\"global,_input\">"
	  +"      <rsb:push />"
	  +"    </rsb:call>"
	  +"  </rsb:script>"
	  +"  <rsb:script method=\"MERGE\">"
	  +"    <rsb:call op=\"dynamicscrmadoExecuteMerge\" in=\"global,_input\">"
	  +"      <rsb:push />"
	  +"    </rsb:call>"
	  +"  </rsb:script>"
	  +"  <rsb:script method=\"POST\">"
	  +"    <rsb:call op=\"dynamicscrmadoExecutePost\" in=\"global,_input\">"
	  +"      <rsb:push />"
	  +"    </rsb:call>"
	  +"  </rsb:script>"
	  +"  <rsb:script method=\"DELETE\">"
	  +"    <rsb:call op=\"dynamicscrmadoExecuteDelete\" in=\"global,_input\">"
	  +"      <rsb:push />"
	  +"    </rsb:call>"
	  +"  </rsb:script>"
	  +"</rsb:script>");
		// Column listing: describes the table named by the TableName input. For each returned
		// column it sets IsOwnedByDB to true when iskey equals true and to false for any other
		// iskey value, then pushes the column.
		crmScripts.put("SYS_TABLECOLUMNS.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"sys_tablecolumns\" description=\"This scripts lists the table columns.\">"
	  +"\t    <attr name=\"ColumnName\" desc=\"The name of the column.\" />"
	  +"    <attr name=\"ColumnSize\" desc=\"The size of the column.\" />"
	  +"    <attr name=\"IsKey\" desc=\"Whether or not the column is a key.\" xs:type=\"boolean\" />"
	  +"    <attr name=\"SystemDataType\" desc=\"The data type of the column.\"/>"
	  +"    <attr name=\"IsReadOnly\" desc=\"Whether or not the column is read-only.\" xs:type=\"boolean\" />"
	  +"    <attr name=\"IsOwnedByDB\" desc=\"Whether or not the column is marked as primary for Entity Framework.\" xs:type=\"boolean\" />"
	  +"    <attr name=\"Description\" desc=\"The description of the column.\" />"
	  +"        <input name=\"TableName\" desc=\"The name of the table to describe.\" />"
	  +"  </rsb:info>"
	  +"  <rsb:set attr=\"global.table\" value=\"[_input.TableName]\"/>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:call op=\"dynamicscrmadoDescribeEntity\" in=\"global\" out=column >"
	  +"    <rsb:equals attr=\"column.iskey\" value=\"true\">"
	  +"      <rsb:set attr=\"column.IsOwnedByDB\" value=\"true\" />"
	  +"      <rsb:else>"
	  +"        <rsb:set attr=\"column.IsOwnedByDB\" value=\"false\" />"
	  +"      </rsb:else>"
	  +"    </rsb:equals>"
	  +"    <rsb:push item=column />"
	  +"  </rsb:call>"
	  +"  </rsb:script>");
		// Table listing: after the crmversion copy, calls the return-tables operation with _input
		// and global and pushes each item named table.
		crmScripts.put("SYS_TABLES.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"  <rsb:info title=\"sys_tables\" description=\"Lists the available tables.\">"
	  +"    <attr name=\"TableName\" desc=\"The name of the table.\" />"
	  +"  </rsb:info>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"    <rsb:call op=\"dynamicscrmadoReturnTables\"  in=\"_input,global\" output=\"table\">"
	  +"    <rsb:push item=\"table\" />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// View listing holds only an info block declaring TableName; it makes no call and pushes
		// nothing.
		crmScripts.put("SYS_VIEWS.RSD","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"    <rsb:info title=\"sys_views\" description=\"Lists the available views (called TableName).\">"
	  +"      <attr name=\"TableName\" desc=\"The name of the table.\" />"
	  +"  </rsb:info>"
	  +"</rsb:script>");
		// Assignment: copies the four required inputs into global under lower-cased names, sets
		// the assign operation and calls with global alone, so other _input fields are not passed.
		// It maps outquery into toout with the rule * = crm:* before pushing, a step most .RSB
		// scripts here share.
		crmScripts.put("ASSIGN.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"Assign\" description=\"Assigns an item to the specified user.\">"
	  +"\t    <input name=\"Table\" description=\"The table that has the item being assigned.\" required='true'/>"
	  +"    <input name=\"Id\" description=\"The GUID of the item that is being assigned.\" required='true'/>"
	  +"    <input name=\"AssigneeType\" description=\"The type of the assignee.  Accepted types are User or Team.\"  values='User, Team' required='true'/>"
	  +"    <input name=\"AssigneeID\" description=\"The GUID of the assignee.\" required='true'/>"
	  +""
	  +"        <output name=\"Success\" desc=\"This field is true if the object was assigned to the new assignee, false otherwise.\"/>"
	  +"   </rsb:info>"
	  +"  <rsb:set attr=\"global.table\" value=\"[_input.Table]\"/>"
	  +"  <rsb:set attr=\"global.id\" value=\"[_input.Id]\"/>"
	  +"  <rsb:set attr=\"global.assigneetype\" value=\"[_input.AssigneeType]\"/>"
	  +"  <rsb:set attr=\"global.assigneeid\" value=\"[_input.AssigneeID]\"/>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:set attr=\"global.operation\" value=\"mscrmv2Assign\" />"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\" in=\"global\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"  </rsb:script>");
		// Association: passes _input straight to the associate operation and skips the crmversion
		// copy, then maps and pushes the output like the assignment script.
		crmScripts.put("ASSOCIATEREQUEST.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"    <rsb:info title=\"AssociateRequest\" description=\"Executes an associate request.\">"
	  +"    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the association.\"   required=\"true\" />"
	  +"    <input name=\"TargetId\"                      desc=\"Id of the target to add associations to.\"                   required=\"true\"/>"
	  +"    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to add associations to.\"     required=\"true\" />"
	  +"    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to relate to the target.\"                   required=\"true\" />"
	  +"    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to relate to the target.\"        required=\"true\" />"
	  +"      </rsb:info>"
	  +"    <rsb:call op=\"dynamicscrmadoAssociateRequest\" in=\"_input\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Organization description: takes no inputs. After the crmversion copy it sets the
		// describe-organization operation in global and calls with global only.
		crmScripts.put("DESCRIBEORGANIZATION.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"DescribeOrganization\" description=\"Returns information about the organization.\">"
	  +""
	  +"\t    <output name=\"*\" desc=\"Values returned depend on the organization.\"/>"
	  +"   </rsb:info>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:set attr=\"global.operation\" value=\"mscrmv2DescribeOrganization\" />"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\" in=\"global\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"  </rsb:script>");
		// Mirror of the association script using the disassociate operation, with the same inputs,
		// direct _input call and output mapping.
		crmScripts.put("DISASSOCIATEREQUEST.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"    <rsb:info title=\"DisassociateRequest\" description=\"Executes a disassociate request.\">"
	  +"    <input name=\"RelationshipName\"              desc=\"Name of the relationship to be used for the disassociation.\"   required=\"true\" />"
	  +"    <input name=\"TargetId\"                      desc=\"Id of the target to remove associations from.\"                 required=\"true\"/>"
	  +"    <input name=\"TargetLogicalName\"             desc=\"The logical name of the target to remove associations from.\"   required=\"true\" />"
	  +"    <input name=\"RelatedEntityId#\"              desc=\"Id of an entity to disassociate from the target.\"              required=\"true\" />"
	  +"    <input name=\"RelatedEntityLogicalName#\"     desc=\"Logical name of the entity to disassociate from the target.\"   required=\"true\" />"
	  +"      </rsb:info>"
	  +"    <rsb:call op=\"dynamicscrmadoDisassociateRequest\" in=\"_input\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Custom request: unlike the others it sets operation on _input rather than global and
		// routes through the stored-procedure operation. It has no crmversion copy, and CrmSdk
		// declares a default value and a fixed list of accepted values.
		crmScripts.put("EXECUTEREQUEST.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"    <rsb:info title=\"ExecuteRequest\" description=\"Executes a custom SOAP request based on user inputs.\">"
	  +"    <input name=\"CrmSdk\"              desc=\"The Dynamics CRM version.\" default=\"CRM 4.0\" values=\"CRM 4.0, CRM 2011\"/>"
	  +"    <input name=\"SoapBody\"            desc=\"The body of the SOAP request. Do not include the soap:body tags.\" />"
	  +"    <input name=\"RequestName\"         desc=\"The name of the request. For instance, AssociateRequest. Required if SoapBody is not specified.\" /> "
	  +"    <input name=\"EntityPath\"          desc=\"A path to individual entities in the response. For example, using the CanManyToManyRequest in CRM 2011 API, the xpath would be: /Envelope/Body/ExecuteResponse/ExecuteResult/Results/KeyValuePairOfstringanyType.\" />"
	  +"    <input name=\"ParamName#\"          desc=\"The name of the specified input parameter.\" /> "
	  +"    <input name=\"ParamType#\"          desc=\"A type of the specified input parameter.\"   values=\"BigInt,Boolean,CalendarRules,DateTime,Decimal,Double,EntityName,Integer,Lookup,Owner,Customer,ManagedProperty,Memo,Money,PartyList,Picklist,State,Status,String,Uniqueidentifier,Virtual,Rawxml,Relationship\"/> "
	  +"    <input name=\"ParamValue#\"         desc=\"The value of the parameter.\" /> "
	  +"    <input name=\"ParamLogicalName#\"   desc=\"The logical name for the entity. This is required for entity reference types such as Lookup. For instance, Account, Contact, and Lead.\" /> "
	  +"      </rsb:info>"
	  +"    <rsb:set attr=\"_input.operation\" value=\"mscrmv2ExecuteRequest\"/>"
	  +"    <rsb:call op=\"dynamicscrmadoExecuteStoredProcedure\" in=\"_input\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Device credential generation: sets the generate-device-credential operation in global
		// and calls with global and _input, skipping the crmversion copy.
		crmScripts.put("GENERATEDEVICECREDENTIAL.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"GenerateDeviceCredential\" description=\"Generates the device name and password, which are used for Dynamics CRM Online authentication.\">"
	  +"    <input name='DeviceCredentialLocation'       desc='The file path to store the device name and device password. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' />"
	  +"    <input name='DeviceCredentialPassword'       desc='The password to encrypt the device password. If the password is empty, the device password will not be encrypted. This attribute is used in only Windows Live Id authentication in Dynamic CRM Online.' />"
	  +"        <output name=\"DeviceName\"      desc=\"The user-defined Windows Live Services device Id. \"/>"
	  +"    <output name=\"DevicePassword\"  desc=\"The user-defined Windows Live Services device password.\"/>"
	  +"    <output name=\"Success\"         desc=\"Indicates whether the stored procedure was successful.\"/>"
	  +"   </rsb:info>"
	  +"  <rsb:set attr=\"global.operation\" value=\"mscrmv2GenerateDeviceCredential\" />"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\" in=\"global,_input\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Token-service lookup: calls with _connection only. Instead of the prefix mapping, it
		// copies just outquery.stsurl into toout.stsurl before pushing.
		crmScripts.put("GETSTSURL.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"GetSTSUrl\" description=\"Gets the address for the security token service.\">"
	  +"\t    <output name=\"STSUrl\" desc=\"The address for the security token service.\"/>"
	  +"   </rsb:info>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:call op=\"dynamicscrmadoGetSTSUrl\" in=\"_connection\" output=\"outquery\">"
	  +"    <rsb:set attr='toout.stsurl' value='[outquery.stsurl]' />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"  </rsb:script>");
		// Bulk insert: sets an unprefixed operation attribute to the multiple-add operation and
		// calls with no in list; its inputs use the :* wildcard forms for table, ColumnName and
		// ColumnValue.
		crmScripts.put("MULTIPLEINSERT.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"  <rsb:info title=\"MultipleInsert\" description=\"Insert multiple records to tables.\">"
	  +"    <input name=\"table:*\" description=\"The table name for each record.\"/>"
	  +"    <input name=\"ColumnName:*\" description=\"The names of the columns for each record.\"/>"
	  +"    <input name=\"ColumnValue:*\" description=\"The values of the columns for each record.\"/>"
	  +"    <output name=\"Success\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>"
	  +"    <output name=\"ID\" desc=\"The Id of the newly created item.\"/>"
	  +"  </rsb:info>"
	  +"  <rsb:set attr=\"operation\" value=\"mscrmv2MultipleAdd\"/>"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// Bulk update: same shape as the bulk insert script, adding the Id:* input and the
		// multiple-update operation.
		crmScripts.put("MULTIPLEUPDATE.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"  <rsb:info title=\"MultipleUpdate\" description=\"Update multiple records to tables.\">"
	  +"    <input name=\"table:*\" description=\"The table name for each record.\"/>"
	  +"    <input name=\"Id:*\" description=\"The Id of each record that will be updated.\"/>"
	  +"    <input name=\"ColumnName:*\" description=\"The names of the columns for each record.\"/>"
	  +"    <input name=\"ColumnValue:*\" description=\"The values of the columns for each record.\"/>"
	  +"    <output name=\"Success\" desc=\"Boolean value indicating whether the stored procedure was successful.\"/>"
	  +"    <output name=\"ID\" desc=\"The Id of the newly created item.\"/>"
	  +"  </rsb:info>"
	  +"  <rsb:set attr=\"operation\" value=\"mscrmv2MultipleUpdate\"/>"
	  +"  <rsb:call op=\"dynamicscrmadoExecuteOperation\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
		// State change: after the crmversion copy, calls the set-state operation with global,
		// _input and _connection together, the only script here passing all three.
		crmScripts.put("SETSTATE.RSB","<rsb:script xmlns:rsb=\"http://www.belvomex.com/ns/rsbscript/2\">"
	  +"\t  <rsb:info title=\"SetState\" description=\"Sets the state and the status of the specified item.\">"
	  +"\t    <input name=\"Table\"         desc=\"The name of the table.\" required=\"true\" /> "
	  +"    <input name=\"Id\"            desc=\"The Id of the item to change the state for.\" required=\"true\" />"
	  +"    <input name=\"StateCode\"     desc=\"The new state code for the item. Value must be a valid state code for the object in Dynamics CRM.\" />"
	  +"    <input name=\"StatusCode\"    desc=\"The new status code for the item. Value must be a valid status code for the object in Dynamics CRM.\" />"
	  +"        <output name=\"Success\" desc=\"This field is true if the object's state code and status code were updated, false otherwise.\"/>"
	  +"  </rsb:info>"
	  +"  <rsb:check attr=\"_connection.crmversion\">"
	  +"    <rsb:set attr=\"global.crmversion\" value=\"[_connection.crmversion | tolower()]\"/>"
	  +"  </rsb:check>"
	  +"  <rsb:call op=\"dynamicscrmadoSetState\" in=\"global,_input,_connection\" output=\"outquery\">"
	  +"    <rsb:map from=\"outquery\" to=\"toout\" map=\"* = crm:*\" />"
	  +"    <rsb:push item=toout />"
	  +"  </rsb:call>"
	  +"</rsb:script>");
	}
}
