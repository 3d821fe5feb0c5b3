/*
 * Holds three strings, key, value and extra, each empty by default and replaceable through its
 * setter.
 */
package LanveZa;

public class KeyValueTriple implements Cloneable
{

    public KeyValueTriple()
    {
        this("", "", "");
    }

    public KeyValueTriple(String s, String s1)
    {
        this(s, s1, "");
    }

    public KeyValueTriple(String s, String s1, String s2)
    {
        key = s;
        value = s1;
        extra = s2;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public String getExtra()
    {
        return extra;
    }

    public void setKey(String s)
        throws ProtocolException
    {
        key = s;
    }

    public void setValue(String s)
        throws ProtocolException
    {
        value = s;
    }

    public void setExtra(String s)
        throws ProtocolException
    {
        extra = s;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // The copy shares the three String references; since strings are immutable and the setters
        // only reassign, changing one object leaves the other as it was.
        return super.clone();
    }

    private String key;
    private String value;
    private String extra;
}
