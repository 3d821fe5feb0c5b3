package belvomex.dynamicscrm.formatters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import LanveZa.QueryException;
import LanveZa.StringUtils;
import belvomex.dynamicscrm.RSBException;

class ExprFormattersTest {
    private static String expr(String expression) throws RSBException {
        return new expr().format("", new String[] {expression});
    }

    @Test
    void exprEvaluatesItsExpression() throws RSBException {
        assertEquals("-78.2", expr("1+((2-3)*4/5%(6+7)-8)*9"));
        assertEquals("512", expr("2**3**2*1"));
        assertEquals("-2", expr("!!!!true+~~~~~2"));
        assertEquals("false", expr("true & 1 > 2 || 1 != 1"));
    }

    @Test
    void syntaxErrorShowsACaretUnderTheFailingCharacter() {
        QueryException e = assertThrows(QueryException.class, () -> expr("1 + abc"));
        String nl = StringUtils.LINE_SEPARATOR;
        assertEquals("Invalid expression syntax." + nl + "1 + abc" + nl + "    ^", e.getMessage());
    }

    @Test
    void expr2BindsTheRemainingSqlArgumentsToDollarNames() throws RSBException {
        assertEquals("9", new expr2().format(new String[] {"$1 * 2 + $2", "4"}, new String[] {"1"}));
        RSBException e = assertThrows(RSBException.class, () -> new expr2().format(new String[] {"$2 + 1", "4"}, new String[0]));
        assertEquals("Missing argument $2.", e.getMessage());
    }
}
