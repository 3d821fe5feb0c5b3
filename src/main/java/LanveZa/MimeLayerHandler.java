package LanveZa;

/** Receives the content of each S/MIME layer once unwrapped. */
interface MimeLayerHandler {
    void decryptChunk(byte[] buffer, int offset, int size);

    void decompressChunk(byte[] buffer, int offset, int size);

    void verifyChunk(byte[] buffer, int offset, int size);

    void writeOutput(byte[] buffer, int offset, int size);
}
