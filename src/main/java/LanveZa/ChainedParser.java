package LanveZa;

import java.util.Vector;

/** 
 * A value made of children that are created and parsed one after another
 * until the value is complete.
 */
abstract class ChainedParser extends Asn1Value
{
	private int length = 0;
  Vector children = new Vector();
	 
	public ChainedParser()  
	{
		super();
		 tag = 49;
		 
	}
	/** 
	 * This is called to create a new child of this parser. 
	 */
	protected abstract Asn1Value createChild();
	 
	public void addChild(Asn1Value c){
		this.children.add(c);
	}
	public int getChildCount(){
		return this.children.size();
	}
	 
	public Asn1Value getChild(int i ){
		return (Asn1Value )this.children.get(i);
	}
	@Override
	protected   int decodeContent(byte[] data, int p) 
	{
		while(!this.decoded){
			Asn1Value c = null;
			int count = this.children.size();
			if( count > 0 && !getChild( count-1).decoded){
				c = getChild( count-1);	
			}else{
				c = createChild();
				this.children.add( c);
			}
			c.prepare(false);
			p = c.decode(data, p);
			if(c.decoded ){
				c.finish();
				p = advance(c.headerLength + c.contentLength,  data, p);				
			}
			else{
				break;
			}
		};
		return p;
	}
	/**
	 * Adds a finished child's size and decides whether this value is complete:
	 * by two zero bytes for an indefinite length, else by the declared length.
	 */
	  protected int advance( int  advance, byte[] data, int p){
	 
		this.length += advance;

		if (this.indefiniteLength)
		{
			if (data.length > p+1 && byteAt(data,p)== 0 &&  byteAt(data,p+1)==0){
				this.decoded = true;
				p+=2;
			}
		} else{
			if( this.length  >= this.contentLength){
				this.decoded = true;
			}
			 
		}
		return p;
	  }
}
