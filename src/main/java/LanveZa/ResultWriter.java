/*
 * Declares an output sink for headers, footers, named entries, counts, labels, attributes, flag
 * arrays, records, items, blobs and end markers, with the format left to implementers.
 */
package LanveZa;

public interface ResultWriter
{
    void writeHeader(int p0, String p1);
    
    void writeNamed(String p0, int p1, String p2);
    
    void writeFooter(int p0, String p1);
    
    void writeCount(int p0);
    
    void writeLabel(int p0, String p1);
    
    void writeAttribute(String p0, String p1);
    
    void writeFlags(String p0, boolean[] p1);
    
    void writeRecord(String p0, String p1, String p2, String p3, String p4, boolean p5);
    
    void writeItem(String p0, int p1, String p2);
    
    void writeEnd(int p0);
    
    void writeBlob(int p0, long p1, int p2, byte[] p3);
}
