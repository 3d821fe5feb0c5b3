package LanveZa;

/**
 * <p>Represents a MEMORYQUERY command.</p>
 * 
 */
public class MemoryQueryCommand extends CacheTableDef 
{
    /**
     * <p>Specifies a value of the command.</p>
     */
	public String value;
    
    public MemoryQueryCommand()
    {
	}
    
    public MemoryQueryCommand( String value )
    {
		this.prefix = "";
		this.value = value;
	}
    
    public MemoryQueryCommand( String prefix, String value )
    {
		this.table = new ConstantValue( prefix, false, ValueType.Identifier );
		this.prefix = prefix;
		this.value = value;
	}
    
    public MemoryQueryCommand( TokenStream ts ) throws Exception
    {
        // Syntax: MEMORYQUERY PREFIX VALUE
        this.table = ts.readValue();
		this.prefix = this.table.text;
		this.value = ts.readString();
        parseRemainder( ts );
	}
    
	@Override
	public String toSql( NameQuoter quoter )
    {
		String _prefix = TokenStream.quoteValue( new ConstantValue( prefix, ValueType.Identifier ), quoter );
		String _value = TokenStream.quoteValue( new ConstantValue( value, ValueType.Str ), quoter );
		String s = "MEMORYQUERY "; // syntax: MEMORYQUERY <prefix> <value>
        return s + _prefix + " " + _value;
	}

	@Override
	protected CacheTableDef newInstance()
	{
		MemoryQueryCommand cmd = new MemoryQueryCommand( prefix, value );
		return cmd;
	}    

};
