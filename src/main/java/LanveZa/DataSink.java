package LanveZa;

/**
 * Receives data written in byte ranges.
 */
interface DataSink
{
/** 
 * Receives a range of bytes.
 */
void consume( byte[] data, int off, int len);
}
