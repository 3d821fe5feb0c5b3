package LanveZa;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class StatementOperation extends OperationBase {
    public String info() {
        return "<rsb:info desc='Executes the SQL statement specified.'><ns prefix='ado' name='http://www.provider.example/ns?AdoOps/'/><input name='" + ConnectionContext.connectionObjectKey + "' desc='The hashcode of the connection object to use.' req='true'/>" + "<input name=query desc='The SQL statement to execute.' req='true'/>" + "<output name='*:*' desc='The rows the statement returns, or the affected row count.'/>" + "</rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        ConnectionContext dynamicsCrmConnection = new ConnectionContext();
        ResultSetBase result = null;
        try {
            dynamicsCrmConnection.loadSettingsString(context.getInput(ConnectionContext.connectionObjectKey));
            DoKeyCheck(dynamicsCrmConnection);
            dynamicsCrmConnection.initialize();
            CacheQueryExecutor executor = new CacheQueryExecutor(dynamicsCrmConnection);
            executor.cacheState = new CacheStatus();
            executor.cacheState.setConnection(dynamicsCrmConnection);
            result = executor.executeQuery(StringUtil.parse(context.getInput("query")));
        } catch (Exception e) {
            throw new RSBException("adoExecuteStatement", "Unable to execute the statement. " + e.getMessage());
        } finally {
            try {
                dynamicsCrmConnection.closeSession();
            } catch (Exception e2) {
                throw new RSBException("adoExecuteStatement", e2.getMessage());
            }
        }
        if (result == null || result.rows == null) {
            context.setOutput("affectedrows", "" + dynamicsCrmConnection.getRowLimit());
            context.pushItem();
            return;
        }
        for (RSBItem item : result.rows) {
            context.getOutputItem().copyFrom(item);
            context.pushItem();
        }
    }
}
