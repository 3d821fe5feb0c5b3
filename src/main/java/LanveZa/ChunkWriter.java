package LanveZa;

interface ChunkWriter {
    void writeChunk(byte[] data, int length);
}
