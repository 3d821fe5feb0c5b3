package LanveZa;

class SerializerAdapter extends BaseSerializer 
{
	ElementSerializer handler = new ElementSerializer();
	 
	@Override
	public  void encode( 
		Asn1Input dst)
	throws CodedException{
		this.handler.encode(dst);
	}
	@Override
	public  void decode(
			Asn1Input src
			)
			throws CodedException{
		this.handler.decode(src);
	}
}
