package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CriteriaEvaluateTest {
  static Object eval(String where) throws Exception {
    return StringUtil.parse("SELECT * FROM account WHERE " + where).getSelect().where.evaluate(registry());
  }

  static FunctionRegistry registry() {
    FunctionRegistry registry = new FunctionRegistry(null);
    registry.enableExtensions();
    return registry;
  }

  static String sql(Object c) {
    StringBuilder sb = new StringBuilder();
    ((Criteria) c).appendTo(sb, NameQuoter.DEFAULT);
    return sb.toString();
  }

  @Test
  void constantsDecideAndColumnsStay() throws Exception {
    assertEquals(true, eval("1 = 1"));
    assertEquals(false, eval("2 < 1"));
    assertEquals(true, eval("UPPER('ab') = 'AB'"));
    assertEquals(false, eval("1 = 0 AND name = 'x'"));
    assertEquals(true, eval("1 = 1 OR name = 'x'"));
    assertEquals("[name] = 'x'", sql(eval("1 = 1 AND name = 'x'")));
    assertEquals("UPPER(name) = 'X'", sql(eval("UPPER(name) = 'X'")));
  }

  @Test
  void sqlFunctionNamesReachTheirSqlForms() throws Exception {
    assertEquals(true, eval("DATEADD('day', 5, '2024-02-26', 'yyyy-MM-dd') = '2024-03-02'"));
    assertEquals("ATN(1, 2) = 0", sql(eval("ATN(1, 2) = 0")));
    AggregateExpr column = (AggregateExpr) StringUtil.parse("SELECT EXPR('$1 * $2 + 1', 2, 3) FROM account").getSelect().columns.get(0);
    assertEquals("7", FunctionEvaluator.create(column, registry(), "").evaluate(null));
  }
}
