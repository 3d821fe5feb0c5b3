package LanveZa;

import java.util.List;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

public class GetDataOperation extends OperationBase {
    public String info() {
        return "<rsb:info desc='Gets the data of the table specified.'><ns prefix='ado' name='http://www.provider.example/ns?AdoOps/'/><input name='" + ConnectionContext.connectionObjectKey + "' desc='The hashcode of the connection object to use.' req='true'/>" + "<input name=query:table desc='The table whose rows to list.' req='true'/>" + "<output name='*:*' desc='The rows of the table.'/>" + "</rsb:info>";
    }

    public void exec(RSBContext context) throws RSBException {
        ConnectionContext dynamicsCrmConnection = new ConnectionContext();
        List<RSBItem> list = null;
        try {
            dynamicsCrmConnection.loadSettingsString(context.getInput(ConnectionContext.connectionObjectKey));
            DoKeyCheck(dynamicsCrmConnection);
            dynamicsCrmConnection.initialize();
            list = dynamicsCrmConnection.getRowsFor(context.getInput("query:table"));
        } catch (Exception e) {
            throw new RSBException("adoGetData", "Unable to get data. " + e.getMessage());
        } finally {
            try {
                dynamicsCrmConnection.closeSession();
            } catch (Exception e2) {
                throw new RSBException("adoGetData", e2.getMessage());
            }
        }
        for (RSBItem item : list) {
            context.getOutputItem().copyFrom(item);
            context.pushItem();
        }
    }
}
