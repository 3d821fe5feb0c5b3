/*
 * Mutable holder of three strings. The shorter constructors chain to the three-argument one and
 * fill the missing values with empty strings.
 */
package LanveZa;

/**
 * Basically holds a string triplet
 */
public class StringTriple
{
	private String first;
	private String second;
	private String third;

    /**
     * Yields three empty strings, not nulls.
     */
    public StringTriple()
    {
        this( "", "" );
    }
    
    public StringTriple( String first, String second )
    {
		this( first, second, "" );
	}
	
	public StringTriple( String first, String second, String third )
    {
		// Arguments are stored as given; null is not replaced.
		this.first = first;
		this.second = second;
		this.third = third;
	}
	
	/**
	 * Returns first string.
	 */	
	public String getFirst()
    {
		return first;      
	}
	
	/**
	 * Returns Second string.
	 */	
	public String getSecond()
    {
		return second;               
	}	
	
	/**
	 * Returns third string.
	 */	
	public String getThird()
    {
		return third;               
	}
	
	public void setFirst(String s) throws EncodingException
	{   
		this.first = s;
	}
	
	public void setSecond(String s) throws EncodingException
	{   
		this.second = s;
	}
	
	public void setThird(String s) throws EncodingException
	{   
		this.third = s;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
