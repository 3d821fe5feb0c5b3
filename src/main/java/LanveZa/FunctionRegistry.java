package LanveZa;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

/** The SQL functions of a connection: registered ones, and with extensions the formatters by name. */
class FunctionRegistry {
	final ConnectionContext connection;
	private final Hashtable<String, Expression> functions = new Hashtable<String, Expression>();
	private boolean extensions = false;

	FunctionRegistry(ConnectionContext connection) {
		this.connection = connection;
	}

	void register(String name, Expression function) {
		this.functions.put(name.toUpperCase(), function);
	}

	void enableExtensions() {
		this.extensions = true;
	}

	/** Whether the call is one of the aggregates the server computes (COUNT, SUM, AVG, MIN, MAX). */
	boolean isAggregate(AggregateExpr call) {
		for (String name : Settings.supportedAggregates) {
			if (name.equalsIgnoreCase(call.name)) {
				return true;
			}
		}
		return false;
	}

	Expression lookupFunction(AggregateExpr call) throws RSBException {
		Expression fun = this.functions.get(call.name.toUpperCase());
		if (fun == null && this.extensions) {
			try {
				Class<?> c = sqlForm(call.name);
				c = c != null ? c : Class.forName("belvomex.dynamicscrm.formatters." + call.name.toLowerCase());
				fun = new FormatterItem(call.name, (RSBFormatter)c.getDeclaredConstructor().newInstance());
			} catch (ClassNotFoundException ex) {
				return null;
			} catch (Exception ex) {
				throw new RSBException("sql:function", ex.getMessage());
			}
		}
		return fun;
	}

	/** The SQL form written beside an attribute formatter of the same name (dateadd2 for DATEADD), titled by that name. */
	private static Class<?> sqlForm(String name) throws Exception {
		try {
			Class<?> c = Class.forName("belvomex.dynamicscrm.formatters." + name.toLowerCase() + "2");
			String info = ((RSBFormatter)c.getDeclaredConstructor().newInstance()).info();
			return info.matches("(?is).*title='" + java.util.regex.Pattern.quote(name) + "\\s*\\(.*") ? c : null;
		} catch (ClassNotFoundException ex) {
			return null;
		}
	}
}
