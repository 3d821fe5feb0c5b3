/*
 * Converts vCard text to and from the attributes of an RSBContext. On read, the whole stream is
 * buffered and handed to a VCardParser, which calls back parseLine for each property. Each
 * property becomes one or more output attributes suffixed with a per-name occurrence counter, plus
 * a row in an HTML table; when END arrives, that table is pushed as an item named after FN. On
 * write, input attributes are sorted into known vCard properties, custom ones and 'params:'
 * entries, and lines are written known first, then custom, with parameters attached by attribute
 * name. The callbacks declare no exceptions, so failures are parked in error and thrown once read
 * or write finishes.
 */
package LanveZa;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import belvomex.dynamicscrm.RSBContext;
import belvomex.dynamicscrm.RSBException;
import belvomex.dynamicscrm.RSBUtils;

/**
 * Acts as the ParserCallback passed to VCardParser in read(); the per-card fields below are
 * cleared by reset(), which parseLine runs at each BEGIN.
 */
class VCardHandler extends BaseWriter implements ParserCallback 
{
    /**
     * Only the two maps are created here; output and the other per-card fields are set by reset().
     */
    public VCardHandler()
    {
        entryIds = new Hashtable();
        parameters = new Hashtable();
    }

	/**
	 * Starts a fresh card: a new HTML buffer, empty counters and parameters, no pending error, and
	 * cardName back to 'unnamed' for a card that has no FN.
	 */
	@Override
    public void reset()
    {
        output = new StringBuffer();
        entryIds.clear();
        parameters.clear();
        error = null;
        currentName = "";
        cardPropertyOnly = false;
        cardName = "unnamed";
    }

	@Override
    public void write(OutputStreamWriter writer)
        throws RSBException
    {
        prepare();
        RSBContext context = getContext();
        // Read once here; when true, attributes that are neither known properties nor params are
        // dropped instead of being written under an X-CUSTOM- name.
        boolean propertiesOnly = RSBUtils.getAsBool(context.getInput("cardpropertyonly"));
        try
        {
            writer.write("BEGIN:VCARD" + lineSeparator);
            String prefix = context.getInput("prefix");
            // An empty prefix falls back to '*', which lists every input attribute.
            if(StringUtils.isEmpty(prefix))
                prefix = "*";
            String attrNames[] = context.getInputItem().listAttrs(prefix);
            Vector knownNames = new Vector();
            Vector customNames = new Vector();
            for(int i = 0; i < attrNames.length; i++)
            {
                String attr = attrNames[i];
                if(StringUtils.isEmpty(attr))
                    continue;
                String kind = "";
                String paramName = attrNames[i];
                // Only the part before the first ':' decides the kind, so for 'params:tel:type'
                // kind is 'params' and paramName is 'tel:type'.
                int j = attrNames[i].indexOf(':');
                if(j > -1)
                {
                    kind = attrNames[i].substring(0, j).toLowerCase();
                    paramName = attrNames[i].substring(j + 1);
                }
                // The known check uses the whole attribute name, so 'tel' matches TEL; because
                // BEGIN and END are in the table, inputs named begin or end are also written as
                // property lines.
                if(knownProperties.containsKey(attr.toUpperCase()))
                {
                    knownNames.add(attr);
                } else
                if(kind.equals("params"))
                {
                    // Values are read as attr#1..attr#count, one per occurrence of the property
                    // they qualify; an empty paramName still stores an empty vector.
                    int count = context.getInputCount(attr);
                    Vector values = new Vector(count);
                    if(!StringUtils.isEmpty(paramName))
                    {
                        for(int l = 0; l < count; l++)
                            values.add(context.getInput(attr + "#" + (l + 1)));

                    }
                    parameters.put(paramName, values);
                } else
                if(!propertiesOnly)
                    customNames.add(attr);
            }

            // Known properties go out before custom ones, whatever the input order.
            for(int i1 = 0; i1 < knownNames.size(); i1++)
                writeProperty(writer, (String)knownNames.get(i1), true);

            if(!propertiesOnly)
            {
                for(int j1 = 0; j1 < customNames.size(); j1++)
                    writeProperty(writer, (String)customNames.get(j1), false);

            }
            writer.write("END:VCARD" + lineSeparator);
        }
        catch(Exception exception)
        {
            // Any failure, including an IOException from the writer, is kept as an rsb:write error
            // and thrown below, so output cut short here lacks END:VCARD.
            error = new RSBException("rsb:write", exception.getMessage());
        }
        if(error != null)
            throw error;
        else
            return;
    }

    /**
     * A property with several values is written as one line per value, indexes 0..count-1; with
     * zero or one value, a single line for index 0 is written.
     */
    private void writeProperty(OutputStreamWriter writer, String attr, boolean known)
        throws IOException, RSBException
    {
        int count = getContext().getInputCount(attr);
        if(count > 1)
        {
            for(int j = 0; j < count; j++)
                writeValue(writer, attr, j, known);

        } else
        {
            writeValue(writer, attr, 0, known);
        }
    }

    private void writeValue(OutputStreamWriter writer, String attr, int index, boolean known)
        throws IOException, RSBException
    {
        RSBContext context = getContext();
        String inputName = attr;
        String propertyName = attr.toUpperCase();
        // For an attribute with a colon, only the part after the first colon is kept as the vCard
        // property name.
        int j = propertyName.indexOf(':');
        if(j > -1)
            propertyName = propertyName.substring(j + 1);
        // The #n suffix is 1-based and used only when the input holds several values; a single
        // value is read under the bare name.
        if(index > 0 || context.getInputCount(attr) > 1)
            inputName = inputName + "#" + (index + 1);
        // The X- test is case-sensitive on the original attribute name, so 'x-foo' becomes
        // X-CUSTOM-X-FOO while 'X-foo' stays X-FOO.
        if(!known && !attr.startsWith("X-"))
            propertyName = "X-CUSTOM-" + propertyName;
        Vector params = new Vector();
        collectParams(attr, index, params);
        String inputValue = context.getInput(inputName);
        writer.write(propertyName);
        if(params.size() > 0)
        {
            for(int k = 0; k < params.size(); k++)
            {
                NameValuePair entry = (NameValuePair)params.get(k);
                writer.write(";");
                writer.write(entry.name);
                writer.write("=");
                writer.write(entry.value);
            }

        }
        // Backslashes are doubled first so that the backslashes added for line breaks are not
        // doubled again; 'a\b', a CRLF, then 'c' becomes the literal characters a\\b\nc.
        writer.write(":" + inputValue.replace("\\", "\\\\").replaceAll("\r\n?|\n", "\\\\n") + lineSeparator);
    }

    /**
     * Matches parameter keys by prefix: with attr 'tel' and key 'tel:type', the name is TYPE (the
     * character right after attr is skipped) and the value is the index-th entry. A key therefore
     * needs at least one character beyond that separator, and enough values for this index.
     */
    private void collectParams(String attr, int index, Vector found)
    {
        for(Enumeration enumeration = parameters.keys(); enumeration.hasMoreElements();)
        {
            String key = (String)enumeration.nextElement();
            if(key.startsWith(attr))
            {
                Vector values = (Vector)parameters.get(key);
                if(index < values.size() && attr.length() + 1 < key.length())
                {
                    NameValuePair entry = new NameValuePair();
                    entry.name = key.substring(attr.length() + 1).toUpperCase();
                    entry.value = (String)values.get(index);
                    found.add(entry);
                }
            }
        }

    }

	@Override
    public void read(InputStreamReader reader)
        throws RSBException
    {
        prepare();
        cardPropertyOnly = RSBUtils.getAsBool(getContext().getInput("cardpropertyonly"));
        VCardParser parser = new VCardParser(this);
        
        char chars[] = new char[1024];
        StringBuffer stringBuffer = new StringBuffer();
        int count = 0;
		try
        {
            // The whole stream is buffered in 1024-char chunks before parsing, so the parser sees
            // complete text; a read failure is reported with a fixed message instead of its cause.
            while((count = reader.read(chars, 0, chars.length)) > 0)
                stringBuffer.append(chars, 0, count);

        }
        catch(Exception exception)
        {
			throw new RSBException("rsb:read", "Unable to read from the file.");
        }
		// Parsing runs parseLine for each property; any error it records is thrown only after the
		// whole text is processed.
		parser.parse(stringBuffer.toString());
        if(error != null)
            throw error;
        else
            return;
    }

    public void parseLine(String name, String value)
    {
        // Undoes vCard escapes: a backslash followed by n or N becomes a newline, and one followed
        // by a backslash, comma or semicolon becomes that character, so 'a\,b' becomes 'a,b'.
        // quoteReplacement is needed because a bare backslash is special in a replacement string.
        value = escapedChar.matcher(value).replaceAll(m -> m.group(1).equalsIgnoreCase("n") ? "\n" : Matcher.quoteReplacement(m.group(1)));
        currentName = name.toLowerCase();
        name = name.toUpperCase();
        PropertyCounter counter;
        // Occurrences are counted per lowercase name, and the counter drives the #n suffix that
        // keeps repeated properties such as two EMAIL lines apart; the counter changes even when
        // no context is set.
        if(!entryIds.containsKey(currentName))
        {
            counter = new PropertyCounter();
            entryIds.put(currentName, counter);
        } else
        {
            counter = (PropertyCounter)entryIds.get(currentName);
            counter.increment();
        }
        RSBContext context = getContext();
        Tokenizer tokenizer = new Tokenizer();
        if(context == null)
            return;
        try
        {
            if(name.equals("BEGIN"))
            {
                // reset() also empties entryIds, so counters start over for each card; it clears
                // cardPropertyOnly as well, hence the flag is read again.
                reset();
                cardPropertyOnly = RSBUtils.getAsBool(context.getInput("cardpropertyonly"));
                output.append("<table>");
                // Clears output attributes left by a previous card.
                context.getOutputItem().clearAttrs("*");
            } else
            if(name.equals("END"))
            {
                output.append("</table>");
				// The HTML table is pushed under the FN value, or under 'unnamed' if the card had
				// none.
				context.pushItem(cardName, output.toString());
            } else
            if(name.equals("SOURCE") || name.equals("KIND") || name.equals("BDAY") || name.equals("ANNIVERSARY") || name.equals("PRODID") || name.equals("REV") || name.equals("UID") || name.equals("VERSION") || name.equals("TITLE") || name.equals("ROLE") || name.equals("LANG") || name.equals("TZ") || name.equals("EMAIL") || name.equals("XML") || name.equals("NICKNAME") || name.equals("ORG") || name.equals("MEMBER") || name.equals("RELATED") || name.equals("CATEGORIES") || name.equals("NOTE") || name.equals("URL") || name.equals("FBURL") || name.equals("CALADRURI") || name.equals("CALURI"))
            {
                // These properties are passed through unchanged under name#count.
                emit(context, currentName + "#" + counter.count, value);
            } else
            if(name.equals("FN"))
            {
                cardName = value;
                emit(context, currentName + "#" + counter.count, value);
            } else
            if(name.equals("N"))
            {
                // The structured name is split on ';' into up to five parts. The fields carry no
                // counter suffix, so a second N line overwrites the first, and missing trailing
                // parts emit nothing.
                Vector parts = new Vector(5);
                tokenizer.setDelimiter(';');
                tokenizer.setInput(value);
                while(tokenizer.hasNext()) 
                    parts.add(tokenizer.next());
                int i = parts.size();
                if(i > 0)
                {
                    emit(context, "familyname", StringUtils.toText(parts.get(0)));
                    if(i > 1)
                    {
                        emit(context, "givenname", StringUtils.toText(parts.get(1)));
                        if(i > 2)
                        {
                            emit(context, "additionalnames", StringUtils.toText(parts.get(2)));
                            if(i > 3)
                            {
                                emit(context, "honorificprefixes", StringUtils.toText(parts.get(3)));
                                if(i > 4)
                                    emit(context, "honorificsuffixes", StringUtils.toText(parts.get(4)));
                            }
                        }
                    }
                }
            } else
            if(name.equals("PHOTO") || name.equals("LOGO") || name.equals("SOUND") || name.equals("KEY"))
            {
                // A value split on ':' whose first part is 'data', such as
                // 'data:image/png;base64,AAAA', yields the type (image/png), the encoding (base64,
                // only when a comma follows) and the rest as the value. Any other value is
                // recorded with type URI and the full text.
                tokenizer.setDelimiter(':');
                tokenizer.setInput(value);
                if(tokenizer.hasNext() && tokenizer.next().toLowerCase().equals("data"))
                {
                    tokenizer.setDelimiter(';');
                    if(tokenizer.hasNext())
                        emit(context, currentName + "_type#" + counter.count, tokenizer.next());
                    if(tokenizer.remainder().indexOf(",") > -1)
                    {
                        tokenizer.setDelimiter(',');
                        if(tokenizer.hasNext())
                            emit(context, currentName + "_encoding#" + counter.count, tokenizer.next());
                    }
                    emit(context, currentName + "#" + counter.count, tokenizer.remainder());
                } else
                {
                    emit(context, currentName + "_type#" + counter.count, "URI");
                    emit(context, currentName + "#" + counter.count, value);
                }
            } else
            if(name.equals("GENDER"))
            {
                // Only the first character counts, case-insensitively: F, M, N and O map to
                // female, male, none and other, while U, any other character or an empty value
                // give unknown. The result is emitted without a counter.
                String gender = "unknown";
                if(!StringUtils.isEmpty(value))
                    switch(value.toUpperCase().charAt(0))
                    {
                    default:
                        gender = "unknown";
                        break;

                    case 70: // 'F'
                        gender = "female";
                        break;

                    case 77: // 'M'
                        gender = "male";
                        break;

                    case 78: // 'N'
                        gender = "none";
                        break;

                    case 79: // 'O'
                        gender = "other";
                        break;

                    case 85: // 'U'
                        gender = "unknown";
                        break;
                    }
                emit(context, "gender", gender);
            } else
            if(name.equals("ADR"))
            {
                Vector parts = new Vector(5);
                tokenizer.setDelimiter(';');
                tokenizer.setInput(value);
                // The seven ADR components map in order to pobox, ext, street, locality, region,
                // code and country; j counts how many are present, so a short value stops early.
                for(; tokenizer.hasNext(); parts.add(tokenizer.next()));
                int j = 0;
                if(j < parts.size())
                {
                    emit(context, "adr_pobox#" + counter.count, StringUtils.toText(parts.get(0)));
                    if(++j < parts.size())
                    {
                        emit(context, "adr_ext#" + counter.count, StringUtils.toText(parts.get(1)));
                        if(++j < parts.size())
                        {
                            emit(context, "adr_street#" + counter.count, StringUtils.toText(parts.get(2)));
                            if(++j < parts.size())
                            {
                                emit(context, "adr_locality#" + counter.count, StringUtils.toText(parts.get(3)));
                                if(++j < parts.size())
                                {
                                    emit(context, "adr_region#" + counter.count, StringUtils.toText(parts.get(4)));
                                    if(++j < parts.size())
                                    {
                                        emit(context, "adr_code#" + counter.count, StringUtils.toText(parts.get(5)));
                                        if(++j < parts.size())
                                            emit(context, "adr_country#" + counter.count, StringUtils.toText(parts.get(6)));
                                    }
                                }
                            }
                        }
                    }
                }
            } else
            if(name.equals("TEL"))
            {
                // The first ':'-token is skipped and the rest is taken as the number. If that
                // contains 'ext', the number is cut at ';' and the text after '=' is emitted as
                // ext, so 'tel:+1-555-0100;ext=42' gives tel +1-555-0100 and ext 42.
                tokenizer.setInput(value);
                tokenizer.setDelimiter(':');
                tokenizer.next();
                String number = StringUtils.toText(tokenizer.remainder());
                if(number.indexOf("ext") > -1)
                {
                    tokenizer.setDelimiter(';');
                    number = tokenizer.next();
                    tokenizer.setDelimiter('=');
                    tokenizer.next();
                    emit(context, "ext#" + counter.count, StringUtils.toText(tokenizer.remainder()));
                }
                emit(context, "tel#" + counter.count, number);
            } else
            if(name.equals("IMPP"))
            {
                tokenizer.setDelimiter(':');
                tokenizer.setInput(value);
                // The first two ':'-tokens become protocol and handle, so 'sip:user' gives sip and
                // user.
                emit(context, "impp_protocol#" + counter.count, StringUtils.toText(tokenizer.next()));
                emit(context, "impp#" + counter.count, StringUtils.toText(tokenizer.next()));
            } else
            if(name.equals("GEO"))
            {
                String geo = StringUtils.toText(value);
                // Keeps what follows the first colon, so 'geo:1.5,2.5' gives '1.5,2.5'; without a
                // colon, indexOf returns -1 and the whole value is kept.
                emit(context, "geo#" + counter.count, geo.substring(geo.indexOf(':') + 1));
            } else
            if(name.equals("CLIENTPIDMAP"))
            {
                tokenizer.setDelimiter(';');
                tokenizer.setInput(value);
                // The first ';'-token becomes part of the attribute name, so '1;urn:x' sets
                // clientpidmap_1 to urn:x.
                emit(context, currentName + "_" + StringUtils.toText(tokenizer.next()), StringUtils.toText(tokenizer.next()));
            } else
            if(!cardPropertyOnly)
                emit(context, name + "#" + counter.count, value);
        }
        catch(RSBException rsbException)
        {
			// Only the latest failure is kept; read() throws it after parsing.
			error = rsbException;
        }
    }

    /**
     * Each value that StringUtils.isEmpty accepts becomes both an HTML row, with key and value
     * encoded, and an output attribute; rejected values produce neither.
     */
    private void emit(RSBContext context, String key, String val)
    {
        try
        {
            if(!StringUtils.isEmpty(val))
            {
                output.append("<tr><td>");
                output.append(htmlEncode(key));
                output.append("</td><td>");
                output.append(htmlEncode(val));
                output.append("</td></tr>");
                context.setOutput(key, val);
            }
        }
        catch(RSBException rsbException)
        {
			error = rsbException;
        }
    }

    /**
     * Escapes the five HTML-special characters, so a<b becomes a&lt;b; null yields an empty
     * string.
     */
    private static String htmlEncode(String s)
    {
        if(s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch(c)
            {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c); break;
            }
        }
        return sb.toString();
    }


	/**
	 * Stores an extra attribute, named currentName_suffix#count, for the property parseLine saw
	 * last. It relies on a counter already registered for currentName and does nothing without a
	 * context.
	 */
	public void setOutputValue(String suffix, String val)
	{
		RSBContext context = getContext();
		if(context != null)
		{
			PropertyCounter counter = (PropertyCounter)entryIds.get(currentName);
			try
			{
	        	context.setOutput(currentName + "_" + suffix + "#" + counter.count, val);
	    	}
			catch(RSBException rsbException)
			{
				error = rsbException;
			}
		}
	}

    /**
     * HTML table for the current card, built by emit and pushed at END.
     */
    private StringBuffer output;
    /**
     * Deferred failure from a callback or from write, thrown at the end of read or write.
     */
    private RSBException error;
    /**
     * Lowercase name of the property last passed to parseLine.
     */
    private String currentName;
    /**
     * Maps lowercase property names to their PropertyCounter; cleared for each card.
     */
    private Hashtable entryIds;
    /**
     * Maps a parameter name such as 'tel:type' to its values by occurrence; filled by write and
     * read by collectParams.
     */
    private Hashtable parameters;
    private boolean cardPropertyOnly;
    private String cardName;
    private static String lineSeparator = "\r\n";
    /**
     * Matches a backslash followed by a backslash, n, N, comma or semicolon.
     */
    private static Pattern escapedChar = Pattern.compile("\\\\([\\\\nN,;])");
    /**
     * Used as a set of uppercase property names: only the keys matter, and each maps to the same
     * sentinel.
     */
    private static Hashtable knownProperties;
    private static Object sentinel;

    static 
    {
        knownProperties = new Hashtable();
        sentinel = new Object();
        knownProperties.put("BEGIN", sentinel);
        knownProperties.put("END", sentinel);
        knownProperties.put("SOURCE", sentinel);
        knownProperties.put("KIND", sentinel);
        knownProperties.put("BDAY", sentinel);
        knownProperties.put("ANNIVERSARY", sentinel);
        knownProperties.put("PRODID", sentinel);
        knownProperties.put("REV", sentinel);
        knownProperties.put("UID", sentinel);
        knownProperties.put("VERSION", sentinel);
        knownProperties.put("TITLE", sentinel);
        knownProperties.put("ROLE", sentinel);
        knownProperties.put("LANG", sentinel);
        knownProperties.put("TZ", sentinel);
        knownProperties.put("EMAIL", sentinel);
        knownProperties.put("XML", sentinel);
        knownProperties.put("NICKNAME", sentinel);
        knownProperties.put("ORG", sentinel);
        knownProperties.put("MEMBER", sentinel);
        knownProperties.put("RELATED", sentinel);
        knownProperties.put("CATEGORIES", sentinel);
        knownProperties.put("NOTE", sentinel);
        knownProperties.put("URL", sentinel);
        knownProperties.put("FBURL", sentinel);
        knownProperties.put("CALADRURI", sentinel);
        knownProperties.put("CALURI", sentinel);
        knownProperties.put("FN", sentinel);
        knownProperties.put("N", sentinel);
        knownProperties.put("PHOTO", sentinel);
        knownProperties.put("LOGO", sentinel);
        knownProperties.put("SOUND", sentinel);
        knownProperties.put("KEY", sentinel);
        knownProperties.put("GENDER", sentinel);
        knownProperties.put("ADR", sentinel);
        knownProperties.put("TEL", sentinel);
        knownProperties.put("IMPP", sentinel);
        knownProperties.put("GEO", sentinel);
        knownProperties.put("CLIENTPIDMAP", sentinel);
    }
}
