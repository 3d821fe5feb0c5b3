package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SqlDialectTest
{
	// The dialect the driver class picks: create a table with its quoting and types, rename it, read the schema back.
	@ParameterizedTest
	@CsvSource({
		"org.sqlite.JDBC, jdbc:sqlite::memory:, Clients, Id",
		"org.apache.derby.jdbc.EmbeddedDriver, jdbc:derby:memory:dialect;create=true, CLIENTS, ID",
	})
	void createsRenamesAndReadsTheSchema(String driver, String url, String table, String key) throws Exception
	{
		SqlRenderer d = SqlRenderer.getDialect(driver);
		NameQuoter q = d.getSettings();
		try (Connection c = d.connect(url); Statement s = c.createStatement())
		{
			s.execute("CREATE TABLE " + q.quote("Accounts") + " (" + q.quote("Id") + " " + d.getVarcharTypeName(40) + ", "
			          + q.quote("Amount") + " " + d.getDecimalType(50, 60) + ", " + q.quote("Active") + " "
			          + d.getBooleanTypeName() + ", PRIMARY KEY (" + q.quote("Id") + "))");
			s.execute(d.getRenameTableSql("Accounts", "Clients"));
			assertArrayEquals(new String[] { table }, SchemaUtils.getTableNames(c));
			assertArrayEquals(new String[] { key }, d.getPrimaryKeys(c, "Clients"));
			assertEquals(3, d.getColumnNames(c, "clients").length);
		}
	}

	// Server dialects (no server needed): name case and quoting, column types, RENAME.
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '~', value = {
		"MySQL      | `Acc`.`Id` | varchar(10)  | longtext      | decimal(65, 30) | RENAME TABLE `a` TO `b`",
		"PostgreSQL | \"acc\".\"id\" | varchar(10) | text    | decimal(90, 60) | ALTER TABLE \"a\" RENAME TO \"b\"",
		"SQLServer  | [Acc].[Id] | nvarchar(10) | nvarchar(max) | decimal(38, 38) | EXEC sp_rename 'a', 'b'",
		"Derby      | \"ACC\".\"ID\" | varchar(10) | clob     | decimal(31, 31) | RENAME TABLE \"A\" TO \"B\"",
	})
	void serverDialectsRenderNamesTypesAndRename(DatabaseType type, String name, String varchar, String longText,
	                                             String decimal, String rename) throws Exception
	{
		SqlRenderer d = SqlRenderer.forEngine(type);
		assertEquals(name, d.getSettings().quote("Acc.Id"));
		assertEquals(varchar, d.getVarcharTypeName(10));
		assertEquals(longText, d.getVarcharTypeName(20000000));
		assertEquals(decimal, d.getDecimalType(90, 60));
		assertEquals(rename, d.getRenameTableSql("a", "b"));
	}

	// A driver of no known kind takes the generic dialect and loads the driver it names.
	@Test
	void unknownDriverUsesTheGivenClass() throws Exception
	{
		assertNull(SqlRenderer.getDialect("com.example.Driver"));
		SqlRenderer d = SqlRenderer.forEngine(DatabaseType.Generic);
		d.setDriverName("org.sqlite.JDBC");
		try (Connection c = d.connect("jdbc:sqlite::memory:"))
		{
			assertFalse(c.isClosed());
		}
		d.setDriverName("com.example.Driver");
		SQLException e = assertThrows(SQLException.class, () -> d.connect("jdbc:x"));
		assertTrue(e.getMessage().startsWith("Unable to load the appropriate driver: [com.example.Driver]"));
	}
}
