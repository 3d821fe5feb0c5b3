/*
 * Quotes dotted SQL identifiers by applying a format string to each dot-separated part, with
 * optional upper- or lower-case folding first. It also carries flags describing a dialect's
 * row-limit syntax (LIMIT, TOP, LIMIT with offset), which SQL builders such as SelectParser.toSql
 * consult. DEFAULT wraps parts in square brackets, supports LIMIT and LIMIT with offset but not
 * TOP, does no case folding, and is enabled.
 */
package LanveZa;

public class NameQuoter 
{
	public static final NameQuoter DEFAULT = new NameQuoter("[%s]", "@", true, false, true, false, false);

    private String format;
    private String separator;
    private boolean limitSupported;
    private boolean topSupported;	
	private boolean limitOffsetSupported;
	private boolean upperCase;
	private boolean lowerCase;
	private boolean enabled;
	
	public NameQuoter( String fmt, String sep,
			boolean bLimit, 
			boolean bTop,
			boolean bLimitOffset, boolean bUpper, boolean bLower, boolean enable )
	{
		format = fmt;
		separator = sep;
		upperCase = bUpper;
		lowerCase = bLower;
		
		limitSupported = bLimit;
		topSupported = bTop;
		limitOffsetSupported = bLimitOffset;
		enabled = enable;
	}
	
	public NameQuoter( String fmt, String sep,
			boolean bLimit, 
			boolean bTop,
			boolean bLimitOffset, boolean bUpper, boolean bLower )
	{
		// The seven-argument form always sets enabled to true.
		this(fmt, sep, bLimit, bTop, bLimitOffset, bUpper, bLower, true );
	}
	
	public boolean isLimitSupported() 
	{
		return limitSupported;
	}

	public void setLimitSupported(boolean limitSupported) 
	{
		this.limitSupported = limitSupported;
	}

	public boolean isTopSupported() 
	{
		return topSupported;
	}

	public void setTopSupported(boolean topSupported) 
	{
		this.topSupported = topSupported;
	}

	public boolean isLimitOffsetSupported() 
	{
		return limitOffsetSupported;
	}

	public void setLimitOffsetSupported(boolean limitOffsetSupported) 
	{
		this.limitOffsetSupported = limitOffsetSupported;
	}

	public boolean isUpperCase() 
	{
		return upperCase;
	}

	public void setUpperCase(boolean upperCase) 
	{
		this.upperCase = upperCase;
	}
	
	public boolean isLowerCase() 
	{
		return lowerCase;
	}

	public void setLowerCase(boolean lowerCase) 
	{
		this.lowerCase = lowerCase;
	}
	
	public boolean isEnabled() 
	{
		return enabled;
	}

	public void setEnabled(boolean enable) 
	{
		this.enabled = enable;
	}	
	
	/**
	 * Null, empty and "*" are returned unchanged. Upper case wins when both case flags are set,
	 * and trimming happens only when one of them is set. Example: with DEFAULT, "dbo.Orders"
	 * splits into "dbo" and "Orders" and becomes "[dbo].[Orders]".
	 */
	public String quote( String name )
	{
		if( name == null || name.length() == 0 ) return name;
		if( "*".equals(name) ) return name;

		if( isUpperCase() ) name = name.trim().toUpperCase();
		else if(isLowerCase()) name = name.trim().toLowerCase();

		StringBuilder sb = new StringBuilder();
	
		// The regex split drops trailing empty parts, so "a." yields "[a]", while "a..b" keeps its
		// middle empty part and yields "[a].[].[b]".
		String[] parts = name.split("\\.");
		
		for( int i=0; i < parts.length; i++ )
		{
			if( i > 0 ) sb.append(".");
			// The format must consume exactly one argument; a second specifier makes String.format
			// throw a MissingFormatArgumentException.
			sb.append(String.format(format,parts[i]));
		}
		return sb.toString();
	}

	public String getFormat() 
	{
		return format;
	}

	public void setFormat(String format) 
	{
		this.format = format;
	}

	public String getSeparator() 
	{
		return separator;
	}

	public void setSeparator(String separator) 
	{
		this.separator = separator;
	}
	
}
