/*
 * Byte generator whose state is mixed from input bytes through CRC updates and a linear
 * congruential step. The password constructor feeds each password byte through update.
 */
package LanveZa;

class RandomPool
{
    public RandomPool()
    {
        m_randSeed = 0;
        m_randHash = 0;
        m_randCRC = 0;
    }

    public RandomPool(byte[] password)
    {
        m_randHash = 0x12345678;
        m_randSeed = 0x23456789;
        m_randCRC = 0x34567890;
        for (byte b : password)
            update(b);
    }

    /**
     * Reads only the low 16 bits of m_randCRC and changes no state, so it returns the same byte
     * until update is called again.
     */
    public byte nextByte()
    {
        int w = ( ( m_randCRC & 0xFFFF ) | 2 );
        return (byte)( ( w * ( w ^ 1 ) ) >> 8 );
    }
    
    public void update(byte b)
    {
        m_randHash = Crc.update(  m_randHash, b );
        
        m_randSeed += ( m_randHash & 0xFF );
        
        m_randSeed = m_randSeed * 0x08088405 + 1;
        
		m_randCRC = Crc.update( m_randCRC, (byte) ( m_randSeed >> 24 ) ) ;

    }
    
	private int m_randSeed;
	private int m_randHash;
	private int m_randCRC;
}
