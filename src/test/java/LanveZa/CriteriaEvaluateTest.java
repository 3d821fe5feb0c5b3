package LanveZa;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CriteriaEvaluateTest {
  static Object eval(String where) throws Exception {
    FunctionRegistry registry = new FunctionRegistry(null);
    registry.enableExtensions();
    return StringUtil.parse("SELECT * FROM account WHERE " + where).getSelect().where.evaluate(registry);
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
}
