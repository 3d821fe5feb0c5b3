/*
 * Declares a base for formatters that take only an argument list. Subclasses implement the
 * one-argument format. The two-argument overload joins its two arrays into one list and hands that
 * list to the subclass's format. It also holds shared namespace fragments for the SQL info
 * strings.
 */
package belvomex.dynamicscrm.formatters;

import java.util.ArrayList;
import java.util.List;

import belvomex.dynamicscrm.RSBException;

public abstract class function {
    public static final String sqlStringNamespace =
            "<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />";

    public static final String sqlDateNamespace =
            "<ns prefix=SqlDate         name=http://www.belvomex.com/formatters/string />";

    public static final String sqlMathNamespace =
            "<ns prefix=SqlMath        name=http://www.belvomex.com/formatters/string />";

    public abstract String format(String[] args) throws RSBException;

    public String format(String[] args, String[] startArgs)
            throws RSBException {
        // Order is kept: args first, then startArgs. For example, {"a"} and {"b","c"} give
        // {"a","b","c"}.
        List<String> argsList = new ArrayList<>();

        if ((args != null) && (args.length > 0)) {
            for (String arg : args)
                argsList.add(arg);
        }
        // Unlike args, startArgs may not be null, because its length is read directly.
        if (startArgs.length > 0) {
            for (String arg : startArgs)
                argsList.add(arg);
        }

        return format(argsList.toArray(new String[0]));
    }
}
