/*
 * Lists a table's columns as output items for a script operation. exec builds a connection from
 * the serialized settings passed under the connection key and initializes it. It then picks one of
 * three listings from the input flags and closes the session. Only after that does it push each
 * returned item to the output. info returns the XML descriptor of the inputs and outputs the
 * operation accepts.
 */
package LanveZa;

import java.util.List;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBOperation;
import belvomex.dynamicscrm.RSBUtils;

public class GetTableColumnsOperation implements RSBOperation {
    @Override
    public String info() {
        return "<rsb:info desc='Gets the column descriptor for the table specified. Uses the internal cache if applicable.'><ns prefix='ado' name='http://www.provider.example/ns?AdoOps/'/><input name='" + ConnectionContext.connectionObjectKey + "' desc='The hashcode of the connection object to use.' req='true'/>" + "<input name=query:table desc='The table for which to list columns.' req='true'/>" + "<input name=sysresults desc='Should the listing be as exactly as it is from sys_tablecolumns scripts?' value='TRUE, FALSE' def='TRUE'/>" + "<input name=listpseudocolumns desc='Should be listing pseudo columns?' value='TRUE, FALSE' def='FALSE'/>" + "<output name='*:*' desc='The data from sys_tablecolumns.'/>" + "</rsb:info>";
    }

    @Override
    public void exec(RSBContext context) throws RSBException {
        ConnectionContext dynamicsCrmConnection = new ConnectionContext();
        List<RSBItem> list = null;
        try {
            dynamicsCrmConnection.loadSettingsString(context.getInput(ConnectionContext.connectionObjectKey));
            dynamicsCrmConnection.initialize();
            // listpseudocolumns is checked first and takes precedence over sysresults. When it is
            // false, sysresults true requests kind 1 from getColumnsByKind and sysresults false
            // requests kind 0.
            if (RSBUtils.getAsBool(context.getInput("listpseudocolumns"))) {
                list = dynamicsCrmConnection.getPseudoColumnItems(context.getInput("query:table"));
            } else if (RSBUtils.getAsBool(context.getInput("sysresults"))) {
                list = dynamicsCrmConnection.getColumnsByKind(context.getInput("query:table"), 1);
            } else {
                list = dynamicsCrmConnection.getColumnsByKind(context.getInput("query:table"), 0);
            }
        } catch (Exception e) {
            // Any failure while loading, initializing or listing is reported under the
            // adoGetTableColumns name, with the text returned by CodedException.codeOf.
            throw new RSBException("adoGetTableColumns", "Unable to get table columns. " + CodedException.codeOf(e));
        } finally {
            try {
                // The session is closed whether or not listing succeeded. A failure while closing
                // is rethrown with its own message.
                dynamicsCrmConnection.closeSession();
            } catch (Exception e2) {
                throw new RSBException("adoGetTableColumns", e2.getMessage());
            }
        }
        if (list != null) {
            for (RSBItem item : list) {
                context.getOutputItem().copyFrom(item);
                context.pushItem();
            }
        }
    }
}
