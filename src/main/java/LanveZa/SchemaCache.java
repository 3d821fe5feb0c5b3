package LanveZa;

import java.util.Hashtable;
import java.util.List;

import belvomex.dynamicscrm.RSBItem;

/** Metadata of one connection key (tables, views, columns), kept for SchemaCacheDuration seconds. */
class SchemaCache {
	final long created = System.currentTimeMillis();
	final Hashtable<String, RSBItem> tables = new Hashtable<String, RSBItem>();
	final Hashtable<String, RSBItem> views = new Hashtable<String, RSBItem>();
	final Hashtable<String, RSBItem> scriptTables = new Hashtable<String, RSBItem>();
	final Hashtable<String, RSBItem> scriptViews = new Hashtable<String, RSBItem>();
	final Hashtable<String, List<RSBItem>> tableColumns = new Hashtable<String, List<RSBItem>>();
	final Hashtable<String, List<RSBItem>> scriptColumns = new Hashtable<String, List<RSBItem>>();

	boolean isExpired(int seconds) {
		return System.currentTimeMillis() - this.created > seconds * 1000L;
	}
}
