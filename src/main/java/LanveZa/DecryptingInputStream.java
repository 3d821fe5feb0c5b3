package LanveZa;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * AES stream decoder.
 */
public class DecryptingInputStream extends InputStream {
    /**
     * Length of the authentication code that trails the encrypted data; these bytes count toward
     * dataLimit but are never returned as data.
     */
    static final int FOOTER_SIZE = 10;

    byte[] salt = null;
    byte[] passwordVerifier = new byte[2];

    byte[] encryptionKey = null;
    byte[] macKey = null;

    InputStream source;
    AesCtrEngine cipher = null;
    IterationCount keyParams = null;

    byte[] buffer = new byte[16000];
    int bufferPos = 0;
    int bufferEnd = 0;
    boolean finished = false;

    // Total size of the encrypted data, including header and footer
    long dataLimit = 0;
    long bytesConsumed = 0;

    // Data integrity authentication code
    byte[] authCode = null;
    HmacEngine hmac = null;

    /**
     * Initialize a new instance of DecryptingInputStream
     *
     * @param stream      Source stream
     * @param password    Password to decrypt
     * @param keySize     Key size selector
     * @param dataLimit   Total size of the encrypted data
     * @param keyDeriver  Derives the keys from the password
     */
    public DecryptingInputStream(InputStream stream,
                                 byte[] password,
                                 int keySize,
                                 long dataLimit,
                                 KeyDeriver keyDeriver)
            throws IOException, CodedException {
        try {
            source = stream;
            authCode = new byte[FOOTER_SIZE];

            // Check key size
            keyParams = new IterationCount(keySize);
            // Salt length depends on the key size selector, so IterationCount must be built before
            // the salt can be read.
            salt = new byte[keyParams.getSaltLength()];

            // Read salt
            new DataInputStream(stream).readFully(salt, 0, keyParams.getSaltLength());

            // Read verifier
            new DataInputStream(stream).readFully(passwordVerifier, 0, 2);

            // Create encryption and authentication keys
            keyDeriver.deriveKeys(password, salt, keyParams);
            encryptionKey = keyDeriver.getEncryptionKey();
            macKey = keyDeriver.getMacKey();

            // Compares the derived password verifier with the verifier value
            // read from the entry to see if the password is correct.
            if (java.util.Arrays.equals(keyDeriver.getPasswordVerifier(), passwordVerifier) == false)
                throw new CodedException(105, "The password is missing or incorrect.");

            // Initialize counter mode AES
            cipher = new AesCtrEngine(encryptionKey);

            // Initialize authentication code
            hmac = new HmacEngine(macKey);
            hmac.init();
        } catch (CryptoException cryptoError) {
            // Only CryptoException is mapped to code 199; the password mismatch above propagates
            // with its own code 105.
            throw new CodedException(199, "Error creating keys.");
        }

        this.dataLimit = dataLimit;
        // Header bytes already read count as consumed; with a 16-byte salt this starts at 18.
        bytesConsumed = salt.length + 2;
    }

    /**
     * Rounds a value up to the nearest multiple of another.
     *
     * @param a Value to round
     * @param b Multiple to round to
     * @return Rounded number
     */
    private int roundUp(int a, int b) {
        // Example: roundUp(17, 16) is 32 and roundUp(32, 16) stays 32.
        return ((a + (b - 1)) / b) * b;
    }


    /**
     * Reads AES-encoded data block
     *
     * @param maxRead Maximum number of bytes to read
     * @return Bytes read, -1 indicates for end of data
     * @throws IOException I/O error
     */
    private int fillBuffer(int maxRead) throws IOException {
        // Reset the buffer once it has been fully consumed.
        if (bufferPos == buffer.length) {
            // Space is reclaimed only once every byte up to the end has been handed out; until
            // then new data is appended after bufferEnd.
            bufferPos = 0;
            bufferEnd = 0;
        }
        // Buffer start offset
        int frameStart = bufferEnd;

        // Bytes in the buffer not yet consumed
        int unprocessed = bufferEnd - bufferPos;

        // If the buffer holds enough data read already and nothing else to do.
        if (unprocessed >= maxRead) {
            return maxRead;
        }
        // End of block reached
        if (finished) {
            // Return what is in the buffer
            if (unprocessed > 0) {
                return unprocessed;
            }
            // -1 is returned only after the footer has been checked and every decrypted byte has
            // been handed out.
            return -1;
        }
        boolean finalBlock = false;
        int bytesToRead = 0;
        // Read more data, if there is enough space in the buffer.
        if (bufferEnd < buffer.length) {
            // The default bytes to read.
            bytesToRead = 1024;

            // If we requested more than this, start with the requested amount rounded up
            // to the nearest block boundary.
            if (maxRead > (bytesToRead + unprocessed)) {
                bytesToRead = (maxRead - unprocessed);
                // Example: with 100 bytes pending and a request for 2000, 1900 rounds up to 1904
                // for a 16-byte block.
                bytesToRead = roundUp(bytesToRead, cipher.getBlockSize());
            }

            // Ensure there is sufficient buffer space...
            if (bytesToRead > (buffer.length - bufferEnd)) {
                bytesToRead = (buffer.length - bufferEnd);
            }

            // Adjust to the data limit
            if (bytesConsumed + unprocessed + FOOTER_SIZE + bytesToRead >= dataLimit) {
                // Stop just before the footer. Example: dataLimit 1000, 18 bytes consumed, none
                // pending: read 972 bytes, leaving 10 for the code.
                bytesToRead = (int) (dataLimit - unprocessed - FOOTER_SIZE - bytesConsumed);
                finalBlock = true;
            }
        }
        // Read more data from the underlying stream
        int bytesRead;
        // InputStream.read may return fewer bytes than asked, so keep reading; end of stream here
        // means the data is truncated.
        while (bytesToRead > 0) {
            bytesRead = source.read(buffer, bufferEnd, bytesToRead);

            if (bytesRead == -1) {
                throw new IOException("Unexpected EOF; AES footer not found.");
            }

            bytesToRead -= bytesRead;
            bufferEnd += bytesRead;
        }
        int bytesDecrypt = (bufferEnd - frameStart);

        if (finalBlock) {
            // The last chunk may end mid-block; it is decrypted as whole blocks, but only bytes up
            // to bufferEnd are ever returned.
            finished = true;

            // Block boundary
            bytesDecrypt = roundUp(bytesDecrypt, cipher.getBlockSize());

            int read;
            for (int i = 0; i < FOOTER_SIZE; i++) {
                read = source.read();
                if (read == -1)
                    throw new IOException("Unexpected end of AES data: could not read footer.");
                authCode[i] = (byte) read;
            }
        }
        // Authenticate the encrypted data
        try {
            // The code is computed over the bytes as read, so this must run before cipher.process
            // rewrites the same region.
            hmac.process(buffer, frameStart, bufferEnd - frameStart, buffer, frameStart);

            if (finalBlock) {
                hmac.finalUpdate(Base64.EMPTY, 0, 0);
                byte[] computedAuth = hmac.getMac();

                // Only the first FOOTER_SIZE bytes of the computed code are compared.
                for (int i = 0; i < authCode.length; i++)
                    if (authCode[i] != computedAuth[i])
                        throw new IOException("Authentication code mismatch in AES block.");
            }
        } catch (Exception ce) {
            // Any failure, including the mismatch above, is rewrapped as a new IOException
            // carrying its message.
            throw new IOException(CodedException.messageOf(ce));
        }
        cipher.process(buffer, frameStart, bytesDecrypt);

        unprocessed = bufferEnd - bufferPos;

        if (unprocessed >= maxRead)
            return maxRead;

        // Return the amount available, less than the amount requested.
        return unprocessed;
    }

    /*
     * Reads a single byte of decrypted data.
     * -1 for EOF, or a byte (0-255) for a valid byte of data.
     */
    @Override
    public int read() throws IOException {
        // Fill the buffer
        if (fillBuffer(1) == -1)
            return -1;

        // Check bounds
        if (bytesConsumed + FOOTER_SIZE == dataLimit)
            return -1;

        // Together with the check above, reading stops once only the FOOTER_SIZE code bytes of
        // dataLimit remain.
        bytesConsumed += 1;
        return buffer[bufferPos++] & 0xFF;
    }

    /**
     * Reads a collection of bytes from the stream. If the count is 0, nothing happens.
     *
     * @param buf   Byte array to fill
     * @param start Write start offset
     * @param count Maximum amount of data to read
     * @return -1 for end of data, or the number of bytes read
     */
    @Override
    public int read(byte[] buf, int start, int count) throws IOException {
        // If the caller actually requested 0 bytes, do nothing.
        if (count == 0)
            return 0;

        // Read the data into the buffer.
        int bytesRead = fillBuffer(count);

        if (bytesRead == -1)
            return -1;

        // Copy the data from the buffer to the caller's memory.
        System.arraycopy(buffer, bufferPos, buf, start, bytesRead);
        bufferPos += bytesRead;

        bytesConsumed += bytesRead;
        return bytesRead;
    }
}
