package LanveZa;

public class NameQuoter 
{
	public static final NameQuoter DEFAULT = new NameQuoter("[%s]", "@", true, false, true, false, false);

    private String format;
    private String separator;
    private boolean upperCase;
    private boolean lowerCase;	
	private boolean quoteAll;
	private boolean trimmed;
	private boolean splitOnDot;
	private boolean enabled;
	
	public NameQuoter( String fmt, String sep,
			boolean bUpper, 
			boolean bLower,
			boolean bQuoteAll, boolean bTrimmed, boolean bDot, boolean enable )
	{
		format = fmt;
		separator = sep;
		trimmed = bTrimmed;
		splitOnDot = bDot;
		
		upperCase = bUpper;
		lowerCase = bLower;
		quoteAll = bQuoteAll;
		enabled = enable;
	}
	
	public NameQuoter( String fmt, String sep,
			boolean bUpper, 
			boolean bLower,
			boolean bQuoteAll, boolean bTrimmed, boolean bDot )
	{
		this(fmt, sep, bUpper, bLower, bQuoteAll, bTrimmed, bDot, true );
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

	public boolean isQuoteAll() 
	{
		return quoteAll;
	}

	public void setQuoteAll(boolean quoteAll) 
	{
		this.quoteAll = quoteAll;
	}

	public boolean isTrimmed() 
	{
		return trimmed;
	}

	public void setTrimmed(boolean trimmed) 
	{
		this.trimmed = trimmed;
	}
	
	public boolean isSplitOnDot() 
	{
		return splitOnDot;
	}

	public void setSplitOnDot(boolean split) 
	{
		this.splitOnDot = split;
	}
	
	public boolean isEnabled() 
	{
		return enabled;
	}

	public void setEnabled(boolean enable) 
	{
		this.enabled = enable;
	}	
	
	public String quote( String name )
	{
		if( name == null || name.length() == 0 ) return name;
		if( "*".equals(name) ) return name;

		if( isTrimmed() ) name = name.trim().toUpperCase();
		else if(isSplitOnDot()) name = name.trim().toLowerCase();

		StringBuilder sb = new StringBuilder();
	
		String[] parts = name.split("\\.");
		
		for( int i=0; i < parts.length; i++ )
		{
			if( i > 0 ) sb.append(".");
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
