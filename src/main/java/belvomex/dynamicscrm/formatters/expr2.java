/*
 * Evaluates the expression in the first argument and passes any remaining arguments to it as the
 * values for $1, $2 and so on. Compiled expressions are cached per instance by their exact text,
 * so repeated calls with the same expression compile only once. Compile and evaluation failures
 * are both reported as RSBException carrying the underlying message.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.CompiledExpression;
import LanveZa.ExpressionException;
import LanveZa.StringUtils;

import java.util.Hashtable;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class expr2 extends function implements RSBFormatter {
    /**
     * Entries are never removed, so the cache holds one compiled form for each distinct expression
     * text seen by this instance. The containsKey check and the put are separate calls, so two
     * threads may both compile the same text, and the later put replaces the earlier entry.
     */
    private Hashtable<String, CompiledExpression> compiledCache = new Hashtable<>();

    public expr2() {
    }

    public String info() {
        return "<rsb:info title='EXPR ( expression )' desc='Evaluates the expression.'>" + "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />" + "<input name='expression' desc='The expression. Operators allowed are +, -, *, /, ==, !=, >, <, >=, and <=.' required='true' />" + "<input name='*' desc='The values of $1, $2, ... in the expression.' />" + "<output desc='The value of the expression.' xs:type='string'/>" + "</rsb:info>";
    }

    @Override
    public String format(String[] args) throws RSBException {
        if (args.length < 1) {
            throw new RSBException("EXPR", "You must set one parameter.");
        } else {
            String expression = args[0];
            CompiledExpression compiledExpression = null;
            if (compiledCache.containsKey(expression)) {
                compiledExpression = compiledCache.get(expression);
            } else {
                try {
                    // Only successful compiles are stored, so a text that fails to compile is
                    // compiled again on each call.
                    compiledExpression = CompiledExpression.compile(expression);
                    compiledCache.put(expression, compiledExpression);
                } catch (Exception e) {
                    throw new RSBException("EXPR", StringUtils.getExceptionMessage(e));
                }
            }

            // Remaining arguments are passed to the expression
            String[] exprArgs = new String[args.length - 1];
            // For example, args {"$1+$2", "3", "4"} give exprArgs {"3", "4"}, while a single
            // argument gives an empty array rather than null.
            System.arraycopy(args, 1, exprArgs, 0, args.length - 1);

            try {
                return compiledExpression.evaluate(exprArgs);
            } catch (ExpressionException e) {
                throw new RSBException("EXPR", StringUtils.getExceptionMessage(e));
            }
        }
    }
}
