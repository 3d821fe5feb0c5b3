package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import belvomex.dynamicscrm.RSBItem;

class CacheDatabaseTest
{
	static final ColumnDefinition[] ROW = { new ColumnDefinition("Id", 10, 4), new ColumnDefinition("Name", 50, 12), new ColumnDefinition("Phone", 50, 12) };

	// The cache-table schema of "SELECT * FROM account" over these columns (the first is the key).
	static List<RSBItem> items(String table, String... columns) throws Exception
	{
		List<RSBItem> items = new ArrayList<RSBItem>();
		for (int i = 0; i < columns.length; i++)
			items.add(CacheUtils.buildColumnItem(table, columns[i], i, i == 0 ? "int" : "string", i == 0, false));
		return items;
	}

	static TableColumns schema(final String... columns) throws Exception
	{
		ConnectionContext context = new ConnectionContext() {
			@Override
			public List<RSBItem> getColumnItems(String table) throws Exception {
				return items(table, columns);
			}
		};
		return new TableColumns(StringUtil.parse("SELECT * FROM account"), context);
	}

	// Column metadata as sys_tablecolumns gives it.
	static List<RSBItem> metadata() throws Exception
	{
		List<RSBItem> metadata = new ArrayList<RSBItem>();
		for (String[] c : new String[][] { { "Id", "int", "true" }, { "Name", "string", "false" } }) {
			RSBItem item = ItemFactory.newItem();
			item.setAttr("Id", "account." + c[0]);
			item.setAttr("ColumnName", c[0]);
			item.setAttr("SystemDataType", c[1]);
			item.setAttr("Ordinal", "" + metadata.size());
			item.setAttr("IsKey", c[2]);
			metadata.add(item);
		}
		return metadata;
	}

	static ResultSet row(String... values) throws Exception
	{
		RsbResultSet rs = new RsbResultSet(values, ROW, null);
		rs.next();
		return rs;
	}

	static String rows(CacheDatabase db) throws Exception
	{
		ResultSet rs = db.query("SELECT * FROM " + db.getNativeConnection().escapeString("account") + " ORDER BY 1", 0, null);
		StringBuilder sb = new StringBuilder();
		while (rs.next()) sb.append(rs.getInt(1)).append('=').append(rs.getString(2)).append(' ');
		rs.close();
		return sb.toString().trim();
	}

	@ParameterizedTest
	@CsvSource({ // SQLite runs with journal_mode OFF (DbConnector.open), so a rollback keeps the rows
		"org.sqlite.JDBC, jdbc:sqlite::memory:, 3=c 4=d",
		"org.apache.derby.jdbc.EmbeddedDriver, jdbc:derby:memory:cachedb;create=true, 3=c" })
	void cacheTableLifecycle(String driver, String url, String afterRollback) throws Exception
	{
		CacheDatabase db = new CacheDatabase(driver, url);
		CacheOptions options = new CacheOptions();
		options.setEnforcePrimaryKeys(true);
		db.applyOptions(options);
		db.openConnection(); // holds the in-memory database open

		db.createSystemTables();
		assertTrue(db.hasSystemTables());
		db.registerTable("account", false, metadata());
		ResultSet tables = db.query("SELECT * FROM asys_tables", 0, null);
		assertTrue(tables.next());
		assertEquals("account", tables.getString(2));
		tables.close();

		TableColumns two = schema("Id", "Name");
		db.beginCache("account", two, false, false, null);
		db.apply(row("1", "a", ""));
		db.apply(row("2", "b", ""));
		db.apply(row("1", "A", ""));
		db.endCache(true);
		assertEquals("1=A 2=b", rows(db));

		db.beginCache("account", two, false, false, null);
		db.clearTable();
		db.insert(row("3", "c", ""));
		db.endCache(true);
		assertEquals("3=c", rows(db));

		db.beginCache("account", two, false, false, null);
		db.apply(row("4", "d", ""));
		db.endCache(false);
		assertEquals(afterRollback, rows(db));

		TableColumns three = schema("Id", "Name", "Phone");
		Exception ex = assertThrows(Exception.class, () -> db.beginCache("account", three, false, false, null));
		assertTrue(ex.getMessage().contains("schema has been modified"), ex.getMessage());
		db.beginCache("account", three, true, false, null);
		db.apply(row("3", "C", "555"));
		db.endCache(true);
		assertEquals(0, db.compareSchema("account", three));
		assertTrue(rows(db).startsWith("3=C"));
		db.closeConnection();
	}

	@Test
	void systemQueriesReadTheCatalogFilledFromTheMetadata() throws Exception
	{
		ConnectionContext context = new ConnectionContext() {
			@Override
			public List<RSBItem> getTables(String pattern) throws Exception {
				RSBItem table = ItemFactory.newItem();
				table.setAttr("TableName", "account");
				return List.of(table);
			}
			@Override
			public List<RSBItem> getViews(String pattern) { return List.of(); }
			@Override
			public List<RSBItem> getStoredProcedures() { return List.of(); }
			@Override
			List<RSBItem> getSchema(String table) throws Exception { return metadata(); }
		};
		context.syncDatabase = new CacheDatabase("org.sqlite.JDBC", "jdbc:sqlite::memory:");
		assertNull(StringUtil.parse("SELECT a FROM account").getSystemQuery());
		LocalQuery query = StringUtil.parse("SELECT ColumnName FROM asys_tablecolumns WHERE TableName = 'account' ORDER BY Ordinal").getSystemQuery();
		context.syncDatabase.openConnection();
		context.preloadCaches();
		ResultSet rs = context.syncDatabase.query(query.sql, 0, null);
		StringBuilder names = new StringBuilder();
		while (rs.next()) names.append(rs.getString(1)).append(' ');
		assertEquals("Id Name ", names.toString());
	}

	@Test
	void bigintColumnsAndPseudoColumnRemovalRules() throws Exception
	{
		assertEquals(java.sql.Types.BIGINT, CacheUtils.toJdbcType("bigint"));
		ItemWrapper column = new ItemWrapper(new PropertyBag());
		column.setAttr("info:name", "Col");
		assertFalse(CacheUtils.matchesRules(CacheUtils.filterRules("T=*,-Col", "T"), column));
		assertTrue(CacheUtils.matchesRules(CacheUtils.filterRules("T=*,-Other", "T"), column));
		assertFalse(CacheUtils.matchesRules(CacheUtils.filterRules("T=Other", "T"), column));
	}

	@Test
	void dbConnectorRunsAParameterisedQuery() throws Exception
	{
		DbConnector con = new DbConnector("org.sqlite.JDBC", "jdbc:sqlite::memory:");
		con.open();
		con.prepare("SELECT ? || ?, ? + 1");
		con.addParameter(DbConnector.TYPE_VARCHAR, "a");
		con.addParameter(new QueryParameter(DbConnector.TYPE_VARCHAR, "b"));
		con.addParameter(DbConnector.TYPE_INTEGER, Integer.valueOf(41));
		con.executeQuery();
		assertTrue(con.next());
		assertEquals("ab", con.getString(0));
		assertEquals(42, con.getInt(1));
		con.prepare("SELECT 1 UNION ALL SELECT 2");
		con.setRowLimit(1);
		con.executeQuery();
		assertTrue(con.next());
		assertFalse(con.next());
		con.close();
	}
}
