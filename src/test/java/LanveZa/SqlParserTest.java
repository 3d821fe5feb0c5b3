package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SqlParserTest
{
	private static SelectParser select(String sql) throws Exception
	{
		return new SelectParser(new TokenStream(sql));
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', quoteCharacter = '"', value = {
		// columns, aliases, *, constants, quoted names, comments
		"SELECT * FROM account | SELECT * FROM [account]",
		"SELECT name AS n, a.id, 'x' AS c, 5 FROM account a | SELECT [name] AS [n], [a].[id] AS [id], 'x' AS [c], 5 AS [Column3] FROM [account] AS [a]",
		"SELECT [my col], `other` FROM [my table] -- note | SELECT [my col], [other] FROM [my table]",
		// WHERE: AND/OR/NOT, parentheses, comparison operators, LIKE, IN, BETWEEN, IS NULL, parameters
		"SELECT id FROM t WHERE a = 1 AND (b <> 'it''s' OR c < 2) AND NOT d >= -3 | SELECT [id] FROM [t] WHERE [a] = 1 AND ([b] <> 'it''s' OR [c] < 2) AND [d] < -3",
		"SELECT id FROM t WHERE NOT (x = 1 OR y IS NULL) | SELECT [id] FROM [t] WHERE [x] != 1 AND [y] IS NOT NULL",
		"SELECT id FROM t WHERE n LIKE 'A%' AND m NOT LIKE '%x' AND id IN (1, 'b', @p) AND x BETWEEN 1 AND 5 | SELECT [id] FROM [t] WHERE [n] LIKE 'A%' AND [m] NOT LIKE '%x' AND [id] IN (1, 'b', @p) AND [x] BETWEEN 1 AND 5",
		"SELECT id FROM t WHERE a = ? AND b = @name OR c > ? | SELECT [id] FROM [t] WHERE ([a] = @1 AND [b] = @name) OR [c] > @2",
		"SELECT id FROM t WHERE id IN (SELECT [p id] FROM u WHERE v = 'it''s') | SELECT [id] FROM [t] WHERE [id] IN (SELECT [p id] FROM u WHERE v = 'it''s')",
		"SELECT UPPER(name) FROM t WHERE UPPER(name) = 'X' | SELECT UPPER(name) AS [UPPER_name] FROM [t] WHERE UPPER(name) = 'X'",
		"SELECT a FROM t WHERE a = UPPER(b) | SELECT [a] FROM [t] WHERE [a] = UPPER(b)",
		// joins
		"SELECT a.name, c.name FROM account a INNER JOIN contact c ON a.id = c.pid | SELECT [a].[name] AS [name], [c].[name] AS [name1] FROM [account] AS [a] INNER JOIN [contact] AS [c] ON [a].[id] = [c].[pid]",
		"SELECT a.name FROM account a LEFT JOIN contact c ON a.id = c.pid WHERE c.x = 1 | SELECT [a].[name] AS [name] FROM [account] AS [a] LEFT JOIN [contact] AS [c] ON [a].[id] = [c].[pid] WHERE [c].[x] = 1",
		// GROUP BY with aggregates, HAVING, ORDER BY, LIMIT offset, count
		"SELECT city, COUNT(*), SUM(revenue) AS total FROM account GROUP BY city ORDER BY city ASC, total DESC LIMIT 5, 10 | SELECT [city], COUNT(*) AS [COUNT], SUM(revenue) AS [total] FROM [account] GROUP BY [city] ORDER BY [city] ASC, [total] DESC LIMIT 5,10",
		"SELECT city, COUNT(*) FROM account GROUP BY city HAVING COUNT(*) > 1 LIMIT 3 | SELECT [city], COUNT(*) AS [COUNT] FROM [account] GROUP BY [city] HAVING COUNT(*) > 1 LIMIT 3",
	})
	void selectParsesAndRendersBack(String sql, String expected) throws Exception
	{
		SelectParser sel = select(sql);
		assertEquals(expected, sel.toSql());
		assertEquals(expected, sel.copy().toSql());
	}

	@Test
	void tokenizerAndQuoters() throws Exception
	{
		TokenStream ts = new TokenStream("SELECT [a b].c, \"d\", @p, ?, N'x''y', -1.5e3, TRUE, NULL /* c */ FROM t WHERE a<=b;");
		StringBuilder sb = new StringBuilder();
		for (GroupByItem t = ts.current(); !t.isEnd(); t = ts.next())
			sb.append(t.type).append(t.quoted ? "'" : "").append(':').append(t.text).append(' ');
		assertEquals("Identifier:SELECT Identifier':a b.c Operator:, Identifier':d Operator:, Identifier:@p Operator:, Operator:? Operator:, "
			+ "Str':x'y Operator:, Number:-1.5e3 Operator:, Bool:TRUE Operator:, Null:NULL Comment:c Identifier:FROM Identifier:t "
			+ "Identifier:WHERE Identifier:a Operator:<= Identifier:b ", sb.toString());
		assertEquals(";", ts.current().text);

		SelectParser sel = select("SELECT TOP 5 name FROM account WHERE id = 1");
		assertEquals("SELECT [name] FROM [account] WHERE [id] = 1 LIMIT 5", sel.toSql());
		assertEquals("SELECT  TOP 5 \"name\" FROM \"account\" WHERE \"id\" = 1", sel.toSql(new NameQuoter("\"%s\"", "@", false, true, false, false, false)));
	}

	@Test
	void parsedSelectExposesItsParts() throws Exception
	{
		SelectParser sel = select("SELECT * FROM (SELECT a, COUNT(b) FROM t WHERE x = 1) WHERE y = ?");
		assertEquals("SELECT [a], COUNT(b) AS [COUNT_b] FROM [t] WHERE [x] = 1", sel.subquery.toSql());
		assertEquals("y", ((ComparisonCriteria) sel.where).left.text);
		assertTrue(((ComparisonCriteria) sel.where).right.isParameter());
		AggregateExpr count = (AggregateExpr) sel.subquery.columns.get(1);
		assertEquals("b", count.getChildren().get(0).name);

		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), () -> assertThrows(Exception.class, () -> select("SELECT a FROM (t1 WHERE x = 1)")));

		sel = select("SELECT a FROM t WHERE a = 'k' AND b = 2 ORDER BY a DESC");
		assertEquals(SortOrder.Desc, sel.orderBy.get(0).order);
		assertEquals(2, sel.getConstantTokens().size());
	}

	@Test
	void insertAndMemoryQueryStatements() throws Exception
	{
		InsertStatement ins = new InsertStatement(new TokenStream("INSERT INTO t (a, b) VALUES ('x', ?)"));
		assertEquals("INSERT INTO [t] ([a], [b]) VALUES ('x', @1)", ins.toSql(NameQuoter.DEFAULT));
		assertEquals("SELECT [a], [b] FROM [t]", ins.toSelect().toSql());
		ins = new InsertStatement(new TokenStream("INSERT INTO t (a, b) SELECT c, d FROM u WHERE e = 1"));
		assertEquals("INSERT INTO [t] ([a], [b]) SELECT [c] AS [a], [d] AS [b] FROM [u] WHERE [e] = 1", ins.toSql(NameQuoter.DEFAULT));
		assertEquals("u", ins.getSelectQuery().prefix);
		assertEquals("INSERT INTO [t] DEFAULT VALUES", new InsertStatement(new TokenStream("INSERT INTO t DEFAULT VALUES")).toSql(NameQuoter.DEFAULT));
		assertEquals("LOADMEMORYQUERY 'it''s'", new LoadMemoryQuery(new TokenStream("LOADMEMORYQUERY 'it''s'")).toSql());
		assertEquals("MEMORYQUERY [pre] 'val'", new MemoryQueryCommand(new TokenStream("MEMORYQUERY pre 'val'")).copy().toSql());
	}

	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"SELECT * FROM t WHERE (a = 1 | Found '(' with no matching ')'.",
		"SELECT * FROM t ORDER BY a b | Expected column name or ',', found 'b' instead.",
		"SELECT a FROM t x y | Syntax error near: y",
		"SELECT * FROM t WHERE a = 'x | Unterminated quoted text: '",
		"SELECT * FROM t WHERE a LIKE 'x' AND NOT b LIKE 'y' | Unable to negate the operator LIKE",
		"SELECT * FROM t WHERE x BETWEEN 1 | Expected 'AND' but found: end of statement",
		"INSERT INTO t (a, b) VALUES (1) | VALUES clause has fewer values than the column list.",
		"INSERT INTO t (a) VALUES (1) x | Syntax error near: x",
		"INSERT INTO t (a, b) SELECT c FROM u | SQL column count does not match.",
	})
	void syntaxErrorsRaiseTheParsersMessage(String sql, String message)
	{
		Exception e = assertThrows(Exception.class, () -> {
			TokenStream ts = new TokenStream(sql);
			if (sql.startsWith("INSERT")) new InsertStatement(ts); else new SelectParser(ts);
		});
		assertEquals(message, e.getMessage());
	}
}
