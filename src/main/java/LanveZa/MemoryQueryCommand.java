/*
 * Models a statement of the form MEMORYQUERY prefix value. It can be built from strings or parsed
 * from a token stream, and toSql renders it back with the prefix quoted as an identifier and the
 * value as a string literal.
 */
package LanveZa;

/**
 * <p>Represents a MEMORYQUERY command.</p>
 * 
 */
public class MemoryQueryCommand extends SelectBuilder 
{
    /**
     * <p>Specifies a value of the command.</p>
     */
	public String value;
    
    public MemoryQueryCommand()
    {
	}
    
    /**
     * Leaves table unset, unlike the two-argument constructor.
     */
    public MemoryQueryCommand( String value )
    {
		this.prefix = "";
		this.value = value;
	}
    
    public MemoryQueryCommand( String prefix, String value )
    {
		this.table = new GroupByItem( prefix, false, TokenType.Identifier );
		this.prefix = prefix;
		this.value = value;
	}
    
    /**
     * Consumes exactly two tokens: the first becomes both table and prefix, and the second's text
     * becomes value.
     */
    public MemoryQueryCommand( TokenStream ts ) throws Exception
    {
        // Syntax: MEMORYQUERY PREFIX VALUE
        this.table = ts.next();
		this.prefix = this.table.text;
		this.value = ts.next().text;
        parseEnd( ts );
	}
    
	@Override
	public String toSql( NameQuoter quoter )
    {
		String _prefix = new GroupByItem( prefix, TokenType.Identifier ).toSql( quoter );
		String _value = new GroupByItem( value, TokenType.Str ).toSql( quoter );
		String s = "MEMORYQUERY "; // syntax: MEMORYQUERY <prefix> <value>
        return s + _prefix + " " + _value;
	}

	@Override
	protected SelectBuilder newInstance()
	{
		// The copy rebuilds table from prefix through the two-argument constructor.
		return new MemoryQueryCommand( prefix, value );
	}    

};
