package LanveZa;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** Provider operations run by the script engine on a connection of their own. */
class ProviderOperations {
	/** Pushes one item per table and/or view ("tableorview": ALL, TABLES, VIEWS) of the connection string's data source. */
	static void listTables(KeyChecker aurm, RSBContext context, String connStr) throws RSBException {
		ConnectionContext connection = null;
		try {
			connection = RsbQueryHelper.createConnection(connStr, context);
			aurm.DoKeyCheck(connection);
			connection.open();
			String kind = context.getInput("tableorview");
			List<RSBItem> items = new ArrayList<RSBItem>();
			if (!"VIEWS".equalsIgnoreCase(kind)) {
				items.addAll(connection.getTables(null));
			}
			if (!"TABLES".equalsIgnoreCase(kind)) {
				items.addAll(connection.getViews(null));
			}
			for (RSBItem item : items) {
				for (String attr : item.listAttrs()) {
					context.setOutput(attr, item.getAttr(attr));
				}
				context.pushItem();
			}
		} catch (RSBException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RSBException("gettables", ex.getMessage());
		} finally {
			try {
				if (connection != null) {
					connection.closeConnection();
				}
			} catch (Exception ignore) {
			}
		}
	}
}
