/*
 * Turns an attribute value into a SQL expression. Runs of plain characters become quoted literals.
 * Tab, line feed, carriage return, single quote and semicolon are each emitted as a separate
 * character expression. The pieces are joined with "+" for the SQL dialect or "||" for SQLite.
 * escapeChar writes CHAR(n) in the first dialect and a one-byte hex blob literal in the second.
 */
package belvomex.dynamicscrm.formatters;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

public class sqlescape extends SingleValueNotNullFormatter implements RSBFormatter {

    /**
     * Selects both the join operator and the escape form used by escapeChar.
     */
    private static final int SQL_DIALECT    = 0;
    private static final int SQLITE_DIALECT = 1;
    
    public String info() {
        return "<rsb:info title='[rss:attr | sqlescape()]' desc='Converts the attribute value to a SQL-escaped, single-line string.'>"+
               "<ns prefix=String         name=http://www.belvomex.com/formatters/string />"+
               "<input name='dbtype' desc='The database type to encode.' default='SQL' values='SQL,SQLite' />"+
               "<output desc='A SQL-escaped version of the attribute value.'/>"+
               "</rsb:info>";
    }

    @Override
    public String format(String input, String[] parameters) throws RSBException {
        
        // Only a first parameter equal to "sqlite", ignoring case, picks SQLite. Anything else, or
        // no parameter, means SQL.
        int dialect = (parameters != null && parameters.length > 0 && parameters[0].toLowerCase().equals("sqlite"))
            ? SQLITE_DIALECT : SQL_DIALECT;
        
        boolean quote = true;
        
        // A second parameter of "false", ignoring case, leaves the plain runs unquoted. Quoting is
        // on by default.
        if (parameters != null && parameters.length > 1 && parameters[1].toLowerCase().equals("false"))
            quote = false;

        // Empty input still gives an empty literal '' when quoting, so the result stays a valid
        // expression.
        if (input.length() == 0)
            return quote ? "''" : "";

        String concat = "";
        
        // The join operator placed between adjacent pieces.
        switch (dialect) {
            case SQL_DIALECT:
                concat = "+";
                break;
            case SQLITE_DIALECT:
                concat = "||";
                break;
            default:
                break;
        }
        
        String result = "";
        
        // True while appending a run of plain characters (opened with a
        // single quote when quoting). False after an escaped character
        // (as in CHAR(9) or x'09').
        boolean inString = false;
        
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            
            switch (ch) {
                // Each of these characters is written as its own escaped piece. For "it's" in the
                // SQL dialect the result is 'it' + CHAR(39) + 's'. In SQLite it is 'it' || x'27'
                // || 's'.
                case 0x09: case 0x0a: case 0x0d:
                case 0x27: // single quote
                case 0x3B: // semicolon
                    // Closes the open literal before the escaped piece. The space keeps the join
                    // operator apart from it.
                    if (inString) {
                        result += quote ? "' " : " ";
                        inString = false;
                    }
                    
                    // Only a piece that follows another one gets the join operator, so the result
                    // never starts with one.
                    if (result.length() > 0) result += concat+" ";
                    
                    result += this.escapeChar(ch, dialect)+" ";
                    
                    break;
                default:
                    // Opens a new literal on the first plain character and after each escaped
                    // piece.
                    if (!inString) {
                        if (result.length() > 0) result += concat+" ";
                        
                        if (quote) result += "'";
                        
                        inString = true;
                    }
                    
                    result += ch;
                    
                    break;
            }
        }
        
        // Closes the final literal. When the input ends with an escaped character, the result ends
        // with that piece and its trailing space instead.
        if (inString && quote) result += "'";
        
        return result;
    }

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Returns the escape for one character in the chosen dialect. For SQL it is the decimal code,
     * so a tab becomes CHAR(9). For SQLite it is the two hex digits of the character's low byte,
     * so a quote becomes x'27'.
     */
    private String escapeChar(char ch, int dialect) {
        switch (dialect) {
            case SQL_DIALECT:
                return "CHAR("+(int)ch+")";
            case SQLITE_DIALECT:
                // The cast keeps the low eight bits. The masks then select the high and low nibble
                // from HEX_DIGITS.
                byte bt = (byte)ch;
                return "x'"+HEX_DIGITS[(bt >> 4) & 0x0F]+HEX_DIGITS[bt & 0x0F]+"'";
            default:
                return "";
        }
    }

}
