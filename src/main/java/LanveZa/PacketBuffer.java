package LanveZa;

public class PacketBuffer {
	protected byte[] buffer = Base64.EMPTY;
	protected int length= 0;
	protected Encoder encoder = null ;
	protected int position = 0;
    PacketBuffer(){
	this.encoder = createEncoder();   
    }
   PacketBuffer(byte[] data, int start, int length) {
		this();
		this.setRange( data,start,length);
	}
	PacketBuffer(byte[] data) {
		this(data, 0, data.length);
	}
	protected  Encoder createEncoder(){
		return new DefaultEncoder();
	}
    public  void setData(byte[] data)
    {
	this.buffer = data;
	this.length = data.length;
    }
    public void setRange(byte[] buf,int offset,int length)
    {
	if (offset == 0 && length == buf.length){
	    this.setData(buf);
	}
	else{
	    this.setData(Base64.copyRange(buf,offset,length ));
	}
    }
    public byte getByte(int pos){
	return this.buffer[pos];
    }
    public void writeShortAt(int index,long val){
	this.encoder.encode(val,this.buffer,index,2) ;
    }
    public void writeIntAt(int index,long val){
	this.encoder.encode(val,this.buffer,index,4) ;
    }
   public byte[] subBytes(int offset,int len){
	return Base64.copyRange(this.buffer, offset, len);
    }
    public int getLength(){
	return this.length ;
    }
    public int getPosition(){
	return this.position;
    }
   public byte[] toByteArray(){
		if( this.length == this.buffer.length){
		    return this.buffer;
		}
		else{
		    return Base64.copyRange(this.buffer, 0, this.length);
		}
	    }
	    public byte[] getBuffer(){
		return this.buffer;
	    }
	    protected void ensureCapacity(int length)
	    {
		length += this.position ;
		int k = length - this.buffer.length;
		if( k > 0){
		    byte[] grown = new byte[this.buffer.length+k];
		    System.arraycopy(this.buffer, 0, grown, 0, this.position);
		    this.buffer = grown;
		}
	    }
		public void  writeBytes(byte[] data)
		{
			this.writeBytesRange(data, 0, data.length);
		}
		 
		    public void writeBytesRange(byte[] data, int start, int length)
		{
			this.ensureCapacity(length );
			System.arraycopy(data, start, this.buffer, this.position, length);
			this.position += length;
			this.length += length;
		}
	 
		public void writeString(String str)
		{
			
			byte[] bytes = Base64.toBytes(str);
			int i = 0;
			// Write up to the first zero byte, then add a terminator if none was found.
			for (i = 0; i < bytes.length; i++){
				if (bytes[i] == 0)
					break;
			}
			this.writeBytesRange(bytes, 0,i);
			if (i == bytes.length){
			    this.writeUnsignedByte(0);
			}
		}
	    
	    public void writeBoolean(boolean val) {
	    	this.writeByte( (byte)(val?1:0));
	    	
		}
	    public void writeUnsignedByte(int val){
		this.writeByte( (byte)val);
	    }
		public void writeByte(byte val){
		    this.ensureCapacity(1 );
		    this.buffer[this.position] = val;
		    this.position++;
		    this.length++;
		}
		public void writeShort(int val){
		    this.ensureCapacity(2);
		    this.encoder.encode(val, this.buffer, this.position, 2);
		    this.position += 2;
		    this.length += 2;
		   
			 
		}
		
		public void writeInt(int val){
		    this.ensureCapacity(4);
		    this.encoder.encode( val, this.buffer,this.position, 4);
		    this.position += 4;
		    this.length += 4;
		   
			 
		}
		
		public void writeLong(long val) {
		    this.ensureCapacity(8);
		    this.encoder.encode( val, this.buffer,this.position, 8);
		    this.position += 8;
		    this.length += 8;
		}
		 
		public void writeLengthPrefixed(byte[] data)
		{
			this.writeLengthPrefixedRange(data, 0, data.length);
		}
		 
		public void writeLengthPrefixedRange(byte[] data, int start, int length)
		{
			this.ensureCapacity(4 + length );
			this.writeInt( length);
			this.writeBytesRange(data, start, length);
		}
		protected void checkAvailable(int length) {
			if (length < 0 || length > this.length - this.position)
				throw new EncodingException(0, "Packet too short.");
		}
		public int readBytesInto(byte[] dest, int start, int length){
			length = Math.min(this.length - this.position, length);
			System.arraycopy(this.buffer, this.position, dest, start, length);	
			this.position += length;
			return length ;
		}
	 
		public byte[] readBytes(int length)
		{
			byte[] result;
			this.checkAvailable(length);
			result = new byte[length];
			this.readBytesInto(result, 0, length);
			 
			return result;
		}
	 
		public String readString(){

			int stringEnd = this.position;
			int len2;
			while (stringEnd < this.length && this.buffer[stringEnd] != 0){
				stringEnd++;
			}
			if (stringEnd > this.length)
				throw new EncodingException(0, "Could not find null terminator for string.");
			len2 = stringEnd - this.position;
		
			String str = Base64.toText(this.buffer, this.position, len2);
				
			this.position = stringEnd + 1;
			return str;
		}
	    
	    public boolean readBoolean() {
	    	return this.readByte() != 0;   	    	
		}
		public byte readByte(){
		    this.checkAvailable(1);
		    byte b = this.buffer[this.position] ;
		    this.position++;
		    return b;
		}
		
	    public long readLittleEndian(int len){
	    	this.checkAvailable(len);
	    	long result = this.encoder.decode(this.buffer, this.position, len);
	    	this.position += len;
	    	return result;
	    }
		public short readShort(){
		    return (short)this.readLittleEndian(2);
		}
		public int readInt(){
		    return (int)this.readLittleEndian(4);
		}
	 
		public String readCountedString()
		{
			byte[] data = this.readCountedBytes();
			  
			return Base64.toText(data);
			 
		}
	 
		public byte[] readCountedBytes()
		{
			int len = this.readInt();
			 
			return this.readBytes(len);	
		}
		 
		public byte[] readBitmap()
		{
			// Reads a bit count, then the bytes that hold that many bits.
			int len = this.readInt();
			return this.readBytes( (len + 7) / 8);
		}
   
} // class PacketBuffer
