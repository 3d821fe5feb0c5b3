package LanveZa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CompiledExpressionTest {
    private static String eval(String expression, String... args) {
        return CompiledExpression.compile(expression).evaluate(args.length == 0 ? null : args);
    }

    @Test
    void precedenceTypesAndArguments() {
        assertEquals("-78.2", eval("1+((2-3)*4/5%(6+7)-8)*9"));
        assertEquals("512", eval("2**3**2*1"));
        assertEquals("-2", eval("!!!!true+~~~~~2"));
        assertEquals("false", eval("true & 1 > 2 || !$2", "7", "true"));
        assertEquals("22", eval("$1*3+$1", " 5.5 "));
    }

    @Test
    void errorsCarryThePosition() {
        assertEquals(5, assertThrows(ExpressionException.class, () -> eval("(1+2")).getPosition());
        assertEquals(5, assertThrows(ExpressionException.class, () -> eval("1 + abc")).getPosition());
        assertEquals(3, assertThrows(ExpressionException.class, () -> eval("1+$2", "1")).getPosition());
    }
}
