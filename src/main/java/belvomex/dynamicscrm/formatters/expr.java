/*
 * Evaluates the expression given as the first argument and ignores the attribute value: it
 * compiles the text with CompiledExpression and evaluates it with no argument array. An
 * ExpressionException becomes a QueryException whose message echoes the expression with a caret
 * under the reported position. main runs a fixed set of expressions through the same
 * compile-and-evaluate path and prints whether each result string matches the expected text.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.CompiledExpression;
import LanveZa.ExpressionException;
import LanveZa.QueryException;
import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class expr extends SingleValueFormatter implements RSBFormatter {
    public expr() {
    }

    public String info() {
        return "<rsb:info title='[rss:attr | expr(expression)]' desc='Evaluates the mathematical expression.'>" + "<ns prefix=String         name=http://www.belvomex.com/formatters/string />" + "<input name='expression' desc='The expression'/>" + "<output desc='The value of the expression.'/>" + "</rsb:info>";
    }

    @Override
    public String format(String value, String[] args) throws RSBException {
        if (args.length < 1) {
            throw new RSBException(StringUtils.getClassName(this), "You must set one parameter.");
        } else {
            String expression = args[0];
            // An empty expression is returned as it is, without compiling.
            if (!StringUtils.isEmpty(expression)) {
                try {
                    CompiledExpression compiledExpression = CompiledExpression.compile(expression);
                    // null is passed as the argument array because this form supplies no extra
                    // values to the expression.
                    return compiledExpression.evaluate(null);
                } catch (ExpressionException e) {
                    String message = "Invalid expression syntax.";
                    // The expression and caret lines are added only when the reported position is
                    // above zero; otherwise the message is the bare syntax notice.
                    if (e.getPosition() > 0) {
                        // Show the expression with a caret under the failing position
                        message = message + StringUtils.LINE_SEPARATOR + expression + StringUtils.LINE_SEPARATOR;

                        // Position 3 adds two spaces, so the caret sits under the third character
                        // of the echoed expression on the line above.
                        for(int i = 0; i < e.getPosition() - 1; ++i) {
                            message = message + " ";
                        }

                        message = message + "^";
                    }

                    throw new QueryException(message);
                }
            } else {
                return expression;
            }
        }
    }

    /**
     * Results are compared as exact strings, so number formatting matters; for example, the fifth
     * case expects full double precision, 0.6600000000000001, not a rounded value.
     */
    public static void main(String[] args) {
        check("12+34+56+78+90", "270");
        check("-15*2+3*(1+2)", "-21");
        check("1+((2-3)*4/5%(6+7)-8)*9", "-78.2");
        check("-1--1", "0");
        check("1.1+2.2-3.3*4.4/5.5%6.6", "0.6600000000000001");
        check("~1|2&3^4", "-2");
        check("true || true && false", "true");
        check("1>=2 || 3!=4 && 5<=5", "true");
        check("1+2-3* 4/5 >=6<=7", "true");
        check("1+2-3* 4/5 >=6<=7>8 <9&&10||11& 12|13**14%15^(16+17)", "true");
        check("!!!!true+~~~~~2", "-2");
        check("3**3*2", "54");
    }

    /**
     * Mismatches and compile errors are printed rather than thrown, so one failing case does not
     * stop the remaining checks.
     */
    private static void check(String expression, String expected) {
        try {
            CompiledExpression compiledExpression = CompiledExpression.compile(expression);
            String calculatedValue = compiledExpression.evaluate(null);
            if (calculatedValue.equals(expected)) {
                System.out.println("Passed...");
            } else {
                System.out.println("Failed:[calc:" + expression + ", expected:" + expected + ", result:" + calculatedValue + "]...");
            }
        } catch (ExpressionException e) {
            System.out.println("Failed:" + StringUtils.getExceptionMessage(e));
        }

    }
}
