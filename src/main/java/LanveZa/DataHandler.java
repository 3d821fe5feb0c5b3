/*
 * Callback receiving numeric codes and byte payloads tagged with an id and extension.
 */
package LanveZa;

public interface DataHandler
{
    void handleCode( int code );
    
    void handleData( int id, String ext, byte[] data );
};
