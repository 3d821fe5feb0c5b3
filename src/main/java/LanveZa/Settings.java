package LanveZa;

import java.util.Hashtable;

/**
 * The provider's fixed settings, read by the parser and the execution path. The values are this driver's
 * capabilities as its code uses them (no file or connection property sets them): joins and aggregates are
 * turned into FetchXML, the SQL text is parsed, writes need the key columns in WHERE, no query processor.
 * Keys not listed read as "" / false / 0.
 */
public class Settings
{
	public static final Settings instance = new Settings(
		"ParseSql", "true", "CanProcessQuery", "true", "IsJoinSupport", "true", "UseInternalName", "false",
		"ResultsIncludeSchema", "false", "flexibleschema", "false", "AllowUpdateWithoutKey", "false",
		"AllowNonKeyColumnInWhereClause", "", "QueryProcessor", "", "UseConnectionPooling", "false",
		"HasDynamicProperty", "false", "UseOAuthForSchemaQuery", "false", "PseudoColumns", "",
		"EnforcePrimaryKeys", "", "TableNameDelimiter", "", "MaxPrimaryKeyColumnSize", "0");
	/** Aggregates the server computes itself (FetchXML aggregate="..."); others run in the local database. */
	public static String[] supportedAggregates = { "COUNT", "COUNT_DISTINCT", "SUM", "AVG", "MIN", "MAX" };
	/** Aggregates whose queries the query cache leaves to the server; null: none listed. */
	public static String[] aggregateFunctions = null;
	/** The script runtime a connection's session is created on; none beyond the session's own. */
	public static Object runtime = null;

	private final Hashtable<String, String> values = new Hashtable<String, String>();

	Settings(String... pairs)
	{
		for (int i = 0; i < pairs.length; i += 2)
			values.put(pairs[i].toLowerCase(), pairs[i + 1]);
	}

	public String getString(String key)
	{
		String v = values.get(key.toLowerCase());
		return v == null ? "" : v;
	}

	public boolean getBool(String key, boolean dflt)
	{
		String v = getString(key);
		return v.length() == 0 ? dflt : ExpressionUtils.isTrue(v);
	}

	public boolean isEnabled(String key)
	{
		return getBool(key, false);
	}

	public int getInt(String key)
	{
		String v = getString(key);
		return v.length() == 0 ? 0 : ExpressionUtils.toInt(v);
	}
}
