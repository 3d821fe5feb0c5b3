package LanveZa;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBUtils;

public class ConnectionTester {
    public static void testConnection(KeyChecker aurm, RSBContext context, String sKey) throws RSBException {
        boolean failWithError = false;
        String resultString = "false";
        ConnectionContext connection = null;
        boolean localContext = false;
        Exception closeException = null;
        try {
            failWithError = RSBUtils.getAsBool(context.getInput("failwitherror"));
            if ((sKey == null) || (sKey.length() <= 0)) {
                connection = RsbQueryHelper.getConnection(context);
            } else {
                connection = RsbQueryHelper.createConnection(sKey, context);
                aurm.DoKeyCheck(connection);
                connection.open();
                localContext = true;
            }
            connection.testConnection();
            resultString = "true";
        } catch (Exception e) {
            if (failWithError) {
                throw new RSBException("testconnection", e.getMessage());
            }
        } finally {
            context.setOutput("result", resultString);
            try {
                if (localContext && (connection != null))
                    connection.closeConnection();
            } catch (Exception e) {
                // only reported below when no other exception is already propagating
                closeException = e;
            }
        }
        if (closeException != null) {
            throw new RSBException("testconnection",
                    closeException.getMessage());
        }
    }
}
