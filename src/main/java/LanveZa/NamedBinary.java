/*
 * Holds a name with a byte payload. The constructor keeps the given array reference, setData
 * stores what Base64.copyOf returns, and clone defers to the superclass.
 */
package LanveZa;

public class NamedBinary extends ProductComponent
{
    private String name;
    private byte[] data;
    
    public NamedBinary(final String name, final byte[] data) {
        this.name = "";
        this.data = new byte[0];
        this.name = name;
        this.data = data;
    }
    
    public String getName() {
        return this.name;
    }
    
    public byte[] getData() {
        return this.data;
    }
    
    public void setData(final byte[] data) {
        this.data = Base64.copyOf(data);
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
