/*
 * Implements STUFF on four arguments. It parses a one-based start and a length, removes that many
 * characters at the start position and puts the replacement text there. A null source, a start
 * outside the string or a negative length gives null. A start or length that is not an integer
 * throws.
 */
package belvomex.dynamicscrm.formatters;

import LanveZa.StringUtils;

import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBFormatter;

//Insert one string into another string.
//The STUFF function inserts a string into another string.
//It deletes a specified length of characters in the first string at the start position and then inserts the second string into the first string at the start position.
public class stuff extends function implements RSBFormatter {
	public String info() {
		return "<rsb:info title='STUFF(character_expression , start , length , replaceWith_expression)' desc='The STUFF function inserts a string into another string. It deletes the specified length of characters in the first string at the start position and then inserts the second string into the first string at the start position.'>"+
		"<ns prefix=SqlString         name=http://www.belvomex.com/formatters/string />"+
		"<input name='character_expression' desc='The string expression.' req='true' />" +
		"<input name='start' desc='The integer value that specifies the location to start deletion and insertion. If start or length is negative, null is returned. If start is longer than the string to be modified, character_expression, null is returned.' req='true' />" +
		"<input name='length' desc='The integer that specifies the number of characters to delete. If length is longer than character_expression, deletion occurs up to the last character in replaceWith_expression.' req='true' />" +
		"<input name='replaceWith_expression' desc='The expression of character data that will replace length characters of character_expression beginning at the start value.' req='true' />" +
		"<output desc='The new string.'/>" +
		"</rsb:info>";
	}


	@Override
	public String format(final String[] parameters) throws RSBException
	{
        // Exactly four arguments are required.
        if (parameters == null || parameters.length != 4)
            throw new RSBException(StringUtils.getClassName(this), "You must set four parameters.");

        // A null source yields null, before the other arguments are parsed.
        if (parameters[0] == null)
            return null;

        String source = parameters[0];
        // The replacement is concatenated as is. A null replacement therefore appears as the text
        // "null".
        String replace = parameters[3];

        int offset = -1;
        try {
            // Start is one-based, so it is shifted to a zero-based offset. A start of 0 becomes -1
            // and is rejected below.
            offset = Integer.parseInt(parameters[1]) - 1;
        } catch(Exception e)
        {
            throw new RSBException(StringUtils.getClassName(this), "You must specify an integer for the start position.");
        }
        
        int len = -1;
        try {
            len = Integer.parseInt(parameters[2]);
        } catch(Exception e)
        {
            throw new RSBException(StringUtils.getClassName(this), "You must specify an integer for the length.");
        }
        
        // Start must name an existing character. For "abc", starts 1 to 3 are valid and 4 gives
        // null. A zero length only inserts.
        if (offset < 0 || offset >= source.length() || len < 0)
            return null;

        // Deletion is capped at the end of the source. For example, STUFF("abcdef", 2, 3,
        // "ijklmn") keeps "a", inserts "ijklmn" and resumes at "ef", giving "aijklmnef".
        return source.substring(0, offset) + replace + source.substring(Math.min(source.length(), offset + len));
    }
}
