package LanveZa;

/** 
 * Serializes a sequence of a header, a body and a footer part.
 */
class CompositeSerializer extends BaseSerializer 
{
	CounterEncoder headerPart = new CounterEncoder();
	IdentifierSerializer bodyPart = new IdentifierSerializer();
	OctetString footerPart = new OctetString();
	
	public CompositeSerializer(){
		super();
		tag= 0x30;
	}
	
	@Override
	public  void encode( 
			Asn1Input result)
		throws CodedException
	{
		Asn1Input inner = new Asn1Input();
		
		this.headerPart.encode(inner);
		this.bodyPart.encode(inner);
		this.footerPart.encode(inner);
		inner.wrapWithTag(this.tag);
		result.append(inner.getBytes(), inner.getOffset(), inner.getLength(),inner.getTag());

	}
	 
	@Override
	public  void decode(Asn1Input src)
	throws CodedException
	{
		Asn1Input inner = src.readDefiniteLength();
		checkTag(inner);
		this.headerPart.decode(inner);
		this.bodyPart.decode(inner);
		this.footerPart.decode(inner);
		inner.endDefiniteLength();

	}
}
