package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class CacheStatementTest
{
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		// flags: schemaOnly autoIndex autoTransaction autoCleanTable autoCleanData logErrors
		"CACHE [acc] WITH TRUNCATE SELECT id FROM account | acc | 010000 | CACHE [acc] WITH TRUNCATE SELECT [id] FROM [account]",
		"cache autocommit alter schema select * from account | account | 000110 | CACHE [account] AUTOCOMMIT ALTER SCHEMA SELECT * FROM [account]",
		"CACHE t SCHEMA ONLY DROP EXISTING CONTINUE ON ERROR SELECT a FROM b | t | 101001 | CACHE [t] SCHEMA ONLY DROP EXISTING CONTINUE ON ERROR SELECT [a] FROM [b]",
		"CACHE t TRANSACTION x1 SELECT a FROM b | t | 000000 | CACHE [t] TRANSACTION x1 SELECT [a] FROM [b]",
	})
	void cacheOptionsParseAndRenderBack(String sql, String table, String flags, String expected) throws Exception
	{
		QueryStatement qs = StringUtil.parse(sql).getCacheStatement();
		assertEquals(table, qs.tableName);
		boolean[] got = { qs.schemaOnly, qs.autoIndex, qs.autoTransaction, qs.autoCleanTable, qs.autoCleanData, qs.logErrors };
		for (int i = 0; i < got.length; i++)
			assertEquals(flags.charAt(i) == '1', got[i], "flag " + i);
		assertInstanceOf(SelectParser.class, qs.source);
		assertEquals(expected, qs.toSql());
		assertEquals(expected, StringUtil.parse(expected).toSql());
	}

	@Test
	void transactionRenameAndDeletedSourceForms() throws Exception
	{
		QueryStatement begin = StringUtil.parse("CACHE BEGIN TRANSACTION t1").getCacheStatement();
		assertTrue(begin.beginTransaction && begin.isTransactionControl());
		assertEquals("t1", begin.transactionId);
		assertEquals("CACHE ROLLBACK TRANSACTION t1", StringUtil.parse("cache rollback transaction t1").toSql());
		QueryStatement rename = StringUtil.parse("CACHE a RENAME TO b").getCacheStatement();
		assertTrue(rename.isRename() && rename.source == null);
		assertEquals("CACHE [a] RENAME TO [b]", rename.toSql());
		QueryStatement deleted = StringUtil.parse("CACHE GETDELETED FROM account WHERE id = 1").getCacheStatement();
		assertInstanceOf(CacheQueryTarget.class, deleted.source);
		assertEquals("account", deleted.tableName);
		assertEquals("GETDELETED FROM [account] WHERE [id] = 1", StringUtil.parse("GETDELETED FROM account WHERE id = 1").getQueryTarget().toSql());
		assertThrows(Exception.class, () -> StringUtil.parse("CACHE t WITH SELECT a FROM b"));
		assertThrows(Exception.class, () -> StringUtil.parse("CACHE t UPDATE x"));
	}

	@Test
	void constantConditionsFoldAndUpdategramsBecomeStatements() throws Exception
	{
		assertEquals(Boolean.TRUE, StringUtil.parse("SELECT a FROM t WHERE 1 = 0 OR 'b' > 'a'").getSelect().where.evaluate(null));
		Object left = StringUtil.parse("SELECT a FROM t WHERE 2 >= 2 AND name = 'x'").getSelect().where.evaluate(null);
		StringBuilder sb = new StringBuilder();
		((Criteria) left).appendTo(sb, NameQuoter.DEFAULT);
		assertEquals("[name] = 'x'", sb.toString());

		SyncBlock[] blocks = new UpdateGramParser("<ROOT xmlns:updg='urn:schemas-microsoft-com:xml-updategram'>"
			+ "<updg:sync><updg:after><Account Name='O&apos;Neil'/></updg:after></updg:sync>"
			+ "<updg:sync><updg:before><Account Id='1'/></updg:before><updg:after><Account Name='b'/></updg:after>"
			+ "<updg:before><Account Id='2'/></updg:before></updg:sync></ROOT>").getSyncBlocks();
		assertEquals(2, blocks.length);
		assertEquals("INSERT INTO [Account] ([Name]) VALUES ('O''Neil')", blocks[0].getStatement(0).toSql());
		assertEquals("UPDATE [Account] SET [Name] = 'b' WHERE [Id] = '1'", blocks[1].getStatement(0).toSql());
		assertEquals("DELETE FROM [Account] WHERE [Id] = '2'", blocks[1].getStatement(1).toSql());
	}
}
