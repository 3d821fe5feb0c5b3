/*
 * Declares an output sink for numbered messages and warnings, named fields and attributes, flag
 * arrays, records, items, counts, binary blobs, labels, end markers and ten-value rows. How and
 * where each is written is left to implementers.
 */
package LanveZa;

public interface MessageWriter
{
    void writeMessage(int p0, String p1);
    
    void writeNamedMessage(String p0, int p1, String p2);
    
    void writeWarning(int p0, String p1);
    
    void writeField(String p0, String p1);
    
    void writeFlags(String p0, boolean[] p1);
    
    void writeRecord(String p0, String p1, String p2, String p3, String p4, boolean p5);
    
    void writeItem(String p0, int p1, String p2);
    
    void writeCount(int p0);
    
    void writeBlob(int p0, long p1, int p2, byte[] p3);
    
    void writeEnd(int p0);
    
    void writeLabel(int p0, String p1);
    
    void writeAttribute(String p0, String p1);
    
    void writeRow(int p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9);
}
