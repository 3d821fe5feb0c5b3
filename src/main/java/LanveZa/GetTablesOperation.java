/*
 * Exposes table listing as an RSB operation: info returns the XML descriptor of its inputs and
 * output, and exec passes the context and its connection input to ProviderOperations.listTables.
 */
package LanveZa;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBOperation;

public class GetTablesOperation extends OperationBase implements RSBOperation {
    public String info() {
        // Connection is required, and tableorview is optional with default ALL.
        return "<rsb:info desc='Gets the tables available in the provider.'><input name='connection' desc='The connection string to connect to the data source. This syntax of the connection string is same as the SQL syntax.' req='true' source='provider_conn'/><input name='tableorview' desc='The types (tables or views) that should be listed.' def='ALL' values='ALL, TABLES, VIEWS'/><output name='*:*' desc='The table listing.'/></rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        ProviderOperations.listTables(this, context, context.getInput("connection"));
    }
}
