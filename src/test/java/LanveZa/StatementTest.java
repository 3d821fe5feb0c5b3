package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import belvomex.dynamicscrm.RSBException;

class StatementTest
{
	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
		// kind: 0 select, 1 insert, 2 update, 3 delete, 4 exec, 5 create, 6 drop
		"0 | /* c */ SELECT name FROM account WHERE id = 1 | SELECT [name] FROM [account] WHERE [id] = 1",
		"1 | INSERT INTO account (name, n) VALUES ('x', ?) | INSERT INTO [account] ([name], [n]) VALUES ('x', @1)",
		"2 | UPDATE account SET name = 'y', n = ?, m = -2 WHERE id = @id AND x IS NULL | UPDATE [account] SET [name] = 'y', [n] = @1, [m] = -2 WHERE [id] = @id AND [x] IS NULL",
		"2 | update account set name = NULL | UPDATE [account] SET [name] = NULL",
		"2 | UPDATE t (id, name) SELECT id, name FROM [t#TEMP] | UPDATE [t] ([id], [name]) SELECT [id], [name] FROM [t#TEMP]",
		"3 | DELETE account WHERE id = 5 | DELETE FROM [account] WHERE [id] = 5",
		"3 | DELETE FROM t WHERE EXISTS SELECT id FROM t#TEMP | DELETE FROM [t] WHERE EXISTS SELECT [id] FROM [t#TEMP]",
		"4 | EXEC Assign @a='x', 1, ? | EXEC [Assign] @a = 'x', 1, @1",
		"4 | EXECUTE GetSTSUrl | EXEC [GetSTSUrl]",
		"5 | CREATE TABLE IF NOT EXISTS t (id INT PRIMARY KEY NOT NULL, name VARCHAR(50) DEFAULT 'n', d DECIMAL(10, 2)) | CREATE TABLE IF NOT EXISTS [t] ([id] INT PRIMARY KEY NOT NULL, [name] VARCHAR(50) DEFAULT 'n', [d] DECIMAL(10, 2))",
		"6 | DROP TABLE IF EXISTS t | DROP TABLE IF EXISTS [t]",
	})
	void eachStatementParsesIntoItsKindAndRendersBack(int kind, String sql, String expected) throws Exception
	{
		StringUtil su = StringUtil.parse(sql);
		List<SelectBuilder> got = Arrays.asList(su.getSelect(), su.getInsert(), su.getUpdate(), su.getDelete(),
			su.getProcedure(), su.getCreateTable(), su.getDropTable());
		for (int i = 0; i < got.size(); i++)
			assertEquals(i == kind ? su.statement : null, got.get(i), "getter " + i);
		assertEquals(expected, su.toSql());
		assertEquals(expected, StringUtil.parse(expected).toSql());
		assertEquals(sql, su.getText());
	}

	@Test
	void statementParts() throws Exception
	{
		UpdateStatement up = StringUtil.parse("UPDATE account SET name = 'y' WHERE id = 3").getUpdate();
		assertEquals("y", up.columns.get(0).value.text);
		assertEquals("id", ((ComparisonCriteria) up.where).left.text);
		StringUtil batch = StringUtil.parse("UPDATE t (id) SELECT id FROM t#TEMP WHERE x = 1");
		assertSame(batch.getUpdate().getSelectJob(), batch.getInnerSelect());
		assertEquals("t#TEMP", batch.getInnerSelect().prefix);
		assertNull(StringUtil.parse("DELETE FROM t WHERE a = 1").getInnerSelect());

		SelectColumn id = (SelectColumn) StringUtil.parse("CREATE TABLE t (id BIGINT IDENTITY, n NVARCHAR(9) NULL)").getCreateTable().columns.get(0);
		assertEquals("long", id.getRsbDataType());
		assertTrue(id.autoIncrement && id.isNullable && !id.isKey);

		assertNotNull(StringUtil.parse("<sync><after/></sync>").getUpdategram());
		assertNotNull(StringUtil.parse("MEMORYQUERY p 'v'").getNoOpStatement());
		StringUtil proc = StringUtil.parseQuery("SetState");
		assertNull(proc.statement);
		assertEquals("SetState", proc.getTableName());
		assertEquals("", StringUtil.parseQuery("SELECT 1 FROM t").getTableName());
		assertTrue(StringUtil.isSelect("/* c */ select 1"));
		assertEquals("SELECT [a] FROM [t]", StringUtil.fromStatement(StringUtil.parse("INSERT INTO t (a) VALUES (1)").statement.toSelect()).getText());
	}

	@Test
	void parametersAreFoundByName() throws Exception
	{
		ExecStatement ex = StringUtil.parse("EXEC Proc @a='x', 1, ?").getProcedure();
		assertEquals("Proc", ex.prefix);
		assertEquals(Arrays.asList("@a", "2", "3"), Arrays.asList(ex.parameters.get(0).name, ex.parameters.get(1).name, ex.parameters.get(2).name));
		assertEquals("x", ex.parameters.get(0).value.text);
		assertTrue(ex.parameters.get(2).value.isParameter());

		List<OptionEntry> params = Arrays.asList(new OptionEntry("@a", "x"), new OptionEntry("1", 5));
		assertEquals("x", ExpressionUtils.findByName(params, "A").value);
		assertEquals(5, ExpressionUtils.findByName(params, ex.parameters.get(2).value.text).value);
		assertNull(ExpressionUtils.findByName(params, "@b"));

		SelectParser q = StringUtil.parse("SELECT * FROM sys_tablecolumns WHERE x > 1 AND TableName = 'account'").getSelect();
		assertEquals("account", ExpressionUtils.findConstant(q.where, "tablename").text);
		assertNull(ExpressionUtils.findConstant(q.where, "x"));
	}

	@Test
	void connectionStringParsesIntoSettings()
	{
		Hashtable<String, String> s = ExpressionUtils.parseSettings("User=a;Password=b;Url=http://h");
		assertEquals(3, s.size());
		assertEquals("a", s.get("User"));
		assertEquals("b", s.get("Password"));
		assertEquals("http://h", s.get("Url"));
		s = ExpressionUtils.parseSettings(" Other = 'x=1;y=''2''' ; Url=http://h/?a=b;;junk; Empty=");
		assertEquals("x=1;y='2'", s.get("Other"));
		assertEquals("http://h/?a=b", s.get("Url"));
		assertEquals("", s.get("Empty"));
		assertEquals(3, s.size());
		assertEquals(Boolean.TRUE, ExpressionUtils.convert("", boolean.class, "yes"));
		assertEquals(Long.TYPE, ExpressionUtils.convert("System.Int64", Class.class, ""));
		assertNull(ExpressionUtils.convert(null, Class.class, ""));
	}

	@Test
	void unknownOrBrokenStatementRaisesTheDriversError()
	{
		RSBException e = assertThrows(RSBException.class, () -> StringUtil.parse("MERGE INTO t USING u"));
		assertEquals("400", e.getCode());
		assertTrue(e.getMessage().contains("MERGE"));
		assertSame(e, ErrorFactory.wrap(e));
		assertEquals("500", ErrorFactory.wrap(new IllegalStateException("boom")).getCode());
		assertEquals("405", ErrorFactory.create(405).getCode());
		for (String bad : new String[] { "UPDATE t SET", "UPDATE t SET a = 1 b", "DELETE FROM", "EXEC", "EXEC p (1)",
			"CREATE TABLE t (a INT", "DROP TABLE t u", "UPDATE t (a, b) SELECT a FROM u" })
			assertThrows(Exception.class, () -> StringUtil.parse(bad), bad);
	}
}
