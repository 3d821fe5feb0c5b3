package LanveZa;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;

/** Provider operations run by the script engine on the current connection, or on one of their own. */
class ProviderOperations {
	/**
	 * Pushes the sys_tables/sys_views script item (tablename, internaltablename...) of each table and/or view
	 * ("tableorview": ALL, TABLES, VIEWS) of the current connection, or of the connection string's data source, which
	 * is opened (after the licence check) and closed here.
	 */
	static void listTables(KeyChecker aurm, RSBContext context, String connStr) throws RSBException {
		ConnectionContext connection = null;
		boolean localContext = false;
		try {
			if (StringUtils.isEmpty(connStr)) {
				connection = RsbQueryHelper.getConnection(context);
			} else {
				connection = RsbQueryHelper.createConnection(connStr, context);
				aurm.DoKeyCheck(connection);
				connection.open();
				localContext = true;
			}
			String kind = context.getInput("tableorview");
			List<RSBItem> items = new ArrayList<RSBItem>();
			if (!"VIEWS".equalsIgnoreCase(kind)) {
				items.addAll(connection.getTableSchema(TableType.ST_TABLE, null, true, false));
			}
			if (!"TABLES".equalsIgnoreCase(kind)) {
				items.addAll(connection.getTableSchema(TableType.ST_VIEW, null, true, false));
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
				if (localContext && connection != null) {
					connection.closeConnection();
				}
			} catch (Exception ignore) {
			}
		}
	}
}
