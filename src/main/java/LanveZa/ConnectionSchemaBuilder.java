/*
 * Builds a fixed result set that describes each connection property a client can set. The rows are
 * written as one flat list of strings in groups of six, matching the six column definitions in
 * order, and passed to RsbResultSet as an array. Each group must keep all six entries for the
 * sequence to stay aligned with the columns. The rows are then sorted by category and then by name
 * before the result set is returned.
 */
package LanveZa;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

class ConnectionSchemaBuilder {
    public static ResultSet getConnectionPropertiesSchema() throws java.sql.SQLException {
        // Six text columns; the second, named TABLE_CATALOG, receives each property's description,
        // and the last holds its category.
        ColumnDefinition[] columns = new ColumnDefinition[6];

        columns[0] = new ColumnDefinition("NAME", 255, 12);
        columns[1] = new ColumnDefinition("TABLE_CATALOG", 2000, 12);
        columns[2] = new ColumnDefinition("TYPE", 255, 12);
        columns[3] = new ColumnDefinition("VALUES", 2000, 12);
        columns[4] = new ColumnDefinition("DEFAULT", 2000, 12);
        columns[5] = new ColumnDefinition("Category", 255, 12);

        // Every property below adds, in order: name, description, type, allowed values, default,
        // category.
        List lstRows = new ArrayList();
        // Allowed values are a comma-separated list with no spaces, and the default NTLM is one of
        // them.
        lstRows.add("Auth Scheme");
        lstRows.add(
            "The authentication scheme used. Accepted entries are NTLM, BASIC, DIGEST, and NONE.");
        lstRows.add("String");
        lstRows.add("NTLM,BASIC,DIGEST,NONE");
        lstRows.add("NTLM");
        lstRows.add("Authentication");
        // Boolean properties leave allowed values empty and give their default as the text false.
        lstRows.add("Auto Cache");
        lstRows.add(
            "The AutoCache property controls automatic caching of data.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("false");
        lstRows.add("Caching");
        // Missing values are empty strings rather than null, so every slot holds a string.
        lstRows.add("Cache Connection");
        lstRows.add("The connection string for the cache.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Caching");
        lstRows.add("Cache Driver");
        lstRows.add("The database driver to be used to cache data.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Caching");
        lstRows.add("Cache Location");
        lstRows.add(
            "Specifies the path and file name of the cache database.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Caching");
        lstRows.add("Cache Metadata");
        lstRows.add("Whether or not to cache the table metadata.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("false");
        lstRows.add("Caching");
        // An empty category leaves the property outside every named group, as here for Caller Id.
        lstRows.add("Caller Id");
        lstRows.add(
            "The Id of a user to impersonate when inserting or updating new records.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        // The allowed-values list repeats the choices from the description, and the default CRM
        // 2011 is one of its entries.
        lstRows.add("CRM Version");
        lstRows.add(
            "The type of Dynamics CRM server to which you are connecting. Accepted entries are CRM Online WLID, CRM Online Office 365, CRM 2011, CRM 2011 IFD, CRM 4.0, CRM 4.0 IFD, CRM 2013, and CRM 2013 IFD.");
        lstRows.add("String");
        lstRows.add(
            "CRM Online WLID,CRM Online Office 365,CRM 2011,CRM 2011 IFD,CRM 4.0,CRM 4.0 IFD,CRM 2013,CRM 2013 IFD");
        lstRows.add("CRM 2011");
        lstRows.add("Authentication");
        // Typed String; the description allows 0 to 4 or Auto, and the default is the text 2.
        lstRows.add("Default Precision");
        lstRows.add(
            "The currency precision that is used for pricing throughout the system. Valid values are 0-4 and Auto. If the value is Auto, the default value will be retrieved from the Dynamics CRM server.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("2");
        lstRows.add("");
        // The four device entries carry no allowed values, no default and no category.
        lstRows.add("Device Credential Location");
        lstRows.add(
            "The path to a file where device credentials are stored. If the file does not exist or is empty a new set of credentials will be generated and stored in that file.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Device Credential Password");
        lstRows.add(
            "The password used to encrypt or decrypt the credentials stored in the credentials file.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Device Name");
        lstRows.add(
            "The device name used to authenticate along with a Windows Live Id.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Device Password");
        lstRows.add(
            "The device password used to authenticate along with a Windows Live Id.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        // The five Firewall entries share one category, so sorting places them together.
        lstRows.add("Firewall Password");
        lstRows.add(
            "A password, if authentication is required to connect through a firewall.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Firewall");
        lstRows.add("Firewall Port");
        lstRows.add(
            "The TCP port for the firewall FirewallServer -- see the description of the FirewallServer option for details.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Firewall");
        lstRows.add("Firewall Server");
        lstRows.add(
            "Specify a firewall name or IP address to authenticate requested connections, if necessary.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Firewall");
        // Firewall Type lists its choices but leaves the default empty.
        lstRows.add("Firewall Type");
        lstRows.add("The type of firewall to connect through.");
        lstRows.add("String");
        lstRows.add("TUNNEL,SOCKS4,SOCKS5");
        lstRows.add("");
        lstRows.add("Firewall");
        lstRows.add("Firewall User");
        lstRows.add("The user name to authenticate with the firewall.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Firewall");
        // Location and Tables fall under Schema, Logfile and Verbosity under Logging.
        lstRows.add("Location");
        lstRows.add(
            "A path to the directory that contains the schema files defining tables, views, and stored procedures.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Schema");
        lstRows.add("Logfile");
        lstRows.add("A path to the log file.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Logging");
        // Offline joins the Caching group and defaults to false like the other Caching Booleans.
        lstRows.add("Offline");
        lstRows.add(
            "Use offline mode to get the data from the cache instead of the live source.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("false");
        lstRows.add("Caching");
        // Organization Name sits under Authentication with no default.
        lstRows.add("Organization Name");
        lstRows.add(
            "The name of organization. In Dynamics CRM 4.0 without IFD, the organization is specified in the URL; for example, http://website/organizationname. In Dynamics CRM 4.0 with IFD, this property must be set.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Authentication");
        lstRows.add("Other");
        lstRows.add(
            "The other parameters necessary to connect to a data source, such as user name and password, when applicable.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        // Pagesize is typed String with the default text 500 and no category.
        lstRows.add("Pagesize");
        lstRows.add("The number of rows to return per page from the data source.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("500");
        lstRows.add("");
        lstRows.add("Password");
        lstRows.add("The password used to authenticate to the Dynamics CRM site.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Authentication");
        // DEFAULT is empty here; BASIC is named only in the description text.
        lstRows.add("Proxy Auth Scheme");
        lstRows.add(
            "The proxy server authorization scheme (default: BASIC).");
        lstRows.add("String");
        lstRows.add("BASIC,DIGEST,NONE,NTLM,PROPRIETARY");
        lstRows.add("");
        lstRows.add("Proxy");
        // This default is written True with a capital T, while the other Boolean defaults use
        // false.
        lstRows.add("Proxy Auto Detect");
        lstRows.add(
            "This indicates whether to use the default system proxy settings or not. Set ProxyAutoDetect to FALSE to use custom proxy settings. This  takes precedence over other proxy settings.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("True");
        lstRows.add("Proxy");
        lstRows.add("Proxy Password");
        lstRows.add("A password, if authenticating with a proxy server.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Proxy");
        lstRows.add("Proxy Port");
        lstRows.add("The TCP port for the proxy ProxyServer (default: 80).");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Proxy");
        lstRows.add("Proxy Server");
        lstRows.add(
            "If a proxy server is given, then the HTTP request is sent to the proxy instead of the specified server.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Proxy");
        // Proxy SSL Type also names AUTO only in its description and leaves DEFAULT empty.
        lstRows.add("Proxy SSL Type");
        lstRows.add(
            "The SSL type to use when connecting to the proxy server (default: AUTO).");
        lstRows.add("String");
        lstRows.add("AUTO,ALWAYS,NEVER,TUNNEL");
        lstRows.add("");
        lstRows.add("Proxy");
        lstRows.add("Proxy User");
        lstRows.add("A user name, if authentication is to be used for the proxy.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Proxy");
        lstRows.add("Pseudo Columns");
        lstRows.add(
            "Indicates whether or not to include pseudo columns as columns to the table.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Query Cache");
        lstRows.add(
            "The time duration, in seconds, for which the in-memory cached data is reused.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Caching");
        // Query Method has both an allowed-values list and a default, FetchXML, taken from that
        // list.
        lstRows.add("Query Method");
        lstRows.add(
            "The method to use when querying data from Dynamics CRM. In most cases FetchXML will work with all tables.");
        lstRows.add("String");
        lstRows.add("FetchXML,QueryExpression");
        lstRows.add("FetchXML");
        lstRows.add("");
        // RTK, like SSL Cert and Timeout, carries only name, description and type.
        lstRows.add("RTK");
        lstRows.add("The runtime key used for licensing.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("SSL Cert");
        lstRows.add(
            "The certificate to be accepted from the server when connecting using SSL.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        // STSURL belongs to Authentication alongside Url, User and Password.
        lstRows.add("STSURL");
        lstRows.add(
            "The URL of the security token service (STS).This value only needs to be set manually for IFD instances of CRM or CRM Online with local ADFS.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Authentication");
        lstRows.add("Tables");
        lstRows.add(
            "Comma-separated list of tables to be listed. For example: Tables=TableA,TableB,TableC.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Schema");
        lstRows.add("Timeout");
        lstRows.add("A timeout for the adapter.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Url");
        lstRows.add(
            "The root URL of the organization. For example, a CRM 4.0 or CRM 2011 URL will resemble http://MySite/MyOrganization. For CRM Online, the URL will resemble https://myOrg.crm.dynamics.com/.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Authentication");
        // Use Display Names and Use Simple Names are Booleans defaulting to false with no
        // category.
        lstRows.add("Use Display Names");
        lstRows.add(
            "Boolean determining if the display names for the columns should be used instead of the API names.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("false");
        lstRows.add("");
        lstRows.add("User");
        lstRows.add(
            "The user who is authenticating to the Dynamics CRM site.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("");
        lstRows.add("Authentication");
        lstRows.add("Use Simple Names");
        lstRows.add(
            "Boolean determining if simple names should be used for tables and columns.");
        lstRows.add("Boolean");
        lstRows.add("");
        lstRows.add("false");
        lstRows.add("");
        // Verbosity is the last group of six and defaults to the text 1.
        lstRows.add("Verbosity");
        lstRows.add("The verbosity level that determines the amount of detail included in the log file.");
        lstRows.add("String");
        lstRows.add("");
        lstRows.add("1");
        lstRows.add("Logging");

        // The list becomes a String array sized to its entries; the third constructor argument is
        // null.
        RsbResultSet resultSet = new RsbResultSet(
                (String[]) lstRows.toArray(new String[lstRows.size()]), columns,
                null);
        // Order rows by category, then by name
        Collections.sort(resultSet.rows, new Comparator<RSBItem>() {
                // Orders rows by the Category attribute, then by Name, using String.compareTo.
                public int compare(RSBItem first, RSBItem second) {
                    int result = 0;

                    // If getAttr throws RSBException, result keeps the value reached so far: 0, or
                    // the category comparison when only the name lookup failed.
                    try {
                        result = first.getAttr("Category")
                                  .compareTo(second.getAttr("Category"));

                        if (result == 0) {
                            result = first.getAttr("Name")
                                     .compareTo(second.getAttr("Name"));
                        }
                    } catch (RSBException e) {
                    }

                    return result;
                }
            });

        // Returned already sorted, with the six columns defined above.
        return resultSet;
    }
}
