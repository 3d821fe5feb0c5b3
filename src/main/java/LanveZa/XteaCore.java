package LanveZa;

/**
 * This class holds the low-level TEA encryption primitives
 */
public class XteaCore extends BaseEncoder
{
    private static int readBigEndianInt(byte[] value, int idx)
    {
        // Each byte is masked after shifting because Java bytes are signed. For example, 0x80
        // widens to 0xFFFFFF80, and without the mask it would overwrite the higher bytes.
        return((value[idx  ] << 24) & 0xFF000000) |
              ((value[idx+1] << 16) & 0x00FF0000) |
              ((value[idx+2] <<  8) & 0x0000FF00) |
              ( value[idx+3]        & 0x000000FF);
    }
    
    private static void writeBigEndianInt(int value, byte[] output, int idx)
    {
        // >>> and the byte cast keep only the low 8 bits at each step, giving big-endian order.
        output[idx]   = (byte)(value >>> 24);
        output[idx+1] = (byte)(value >>> 16);
        output[idx+2] = (byte)(value >>>  8);
        output[idx+3] = (byte)(value);
    }

    /**
     * key needs at least 16 bytes and roundKeys at least 4 slots; shorter arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    static void loadKey(byte[] key, int[] roundKeys)
    {
        // Read in the key elements
        for (int i=0; i < 4; i++)
            roundKeys[i] = readBigEndianInt(key, i<<2);
    }
    
    /**
     * The actual TEA encryption code
     */
    static void encryptBlock(byte[] block, int[] roundKeys, int rounds)
    {
        // Works in place on the first 8 bytes of block. All additions wrap modulo 2^32, and >>>
        // keeps the shifts unsigned.
        int y, z;
        int sum = 0x00000000;
        int delta = 0x9e3779b9;
        
        // Process one block
        y = readBigEndianInt(block, 0);
        z = readBigEndianInt(block, 4);
        for(int i=0; i < rounds; i++)
        {
            sum += delta;
            y += ((z << 4) + roundKeys[0]) ^ (z + sum) ^ ((z >>> 5) + roundKeys[1]);
            z += ((y << 4) + roundKeys[2]) ^ (y + sum) ^ ((y >>> 5) + roundKeys[3]);
        }

        // Copy aside the result
        writeBigEndianInt(y, block, 0);
        writeBigEndianInt(z, block, 4);
    }
    
    /**
     * The actual TEA decryption code
     */
    static void decryptBlock(byte[] block, int[] roundKeys, int rounds)
    {
        int y, z;
        int sum;
        int delta = 0x9e3779b9;
        
        // Prepare the initial sum value (varies by round count)
        sum = (rounds == 32) ? 0xc6ef3720 : delta * rounds;
      
        // Process one block
        y = readBigEndianInt(block, 0);
        z = readBigEndianInt(block, 4);
        for(int i=0; i < rounds; i++)
        {
            // This undoes encryption in reverse order: z before y, and sum is decreased after the
            // round, where encryption increases it before.
            z -= ((y << 4) + roundKeys[2]) ^ (y + sum) ^ ((y >>> 5) + roundKeys[3]);
            y -= ((z << 4) + roundKeys[0]) ^ (z + sum) ^ ((z >>> 5) + roundKeys[1]);
            sum -= delta;
        }

        // Copy aside the result
        writeBigEndianInt(y, block, 0);
        writeBigEndianInt(z, block, 4);
    }
}
