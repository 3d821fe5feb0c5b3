package LanveZa;

import java.util.List;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBItem;
import belvomex.dynamicscrm.RSBUtils;

/** SCOPE_IDENTITY(): the key value of the row last inserted on the connection. */
class ScopeIdentityFunction extends Expression {
	private final ConnectionContext connection;

	ScopeIdentityFunction(ConnectionContext connection) {
		super("SCOPE_IDENTITY");
		this.connection = connection;
	}

	@Override
	public String format(RSBItem row, AggregateExpr call, String[] values, String[] params) throws RSBException {
		List<RSBItem> rows = this.connection.getRowSource();
		if (rows == null || rows.isEmpty()) {
			return null;
		}
		try {
			for (RSBItem col : this.connection.getColumnsByKind(this.connection.rowSourceName, 0)) {
				if (RSBUtils.getAsBool(col.getAttr("IsKey"))) {
					return rows.get(rows.size() - 1).getAttr(col.getAttr("COLUMN_NAME"));
				}
			}
		} catch (RSBException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RSBException("sql:function", ex.getMessage());
		}
		return null;
	}
}
