/*
 * File operations addressed by name strings: opening streams for reading or writing, moving,
 * deleting, creating directories, resolving a file name and reading the last-modified time. Both
 * open methods also take a prefix and a fromOverride flag, and every method may throw IOException
 * or RSBException.
 */
package belvomex.dynamicscrm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface RSBFileService {
    
    public InputStream open(String finame, String prefix, boolean fromOverride) throws IOException, RSBException;
    public OutputStream openWrite(String finame, String prefix, boolean fromOverride) throws IOException, RSBException;
    public void move(String source, String destination) throws IOException, RSBException;
    public void delete(String finame) throws IOException, RSBException;
    public void createDir(String finame) throws IOException, RSBException;
    public String getFileName(String finame) throws IOException, RSBException;
    public long getLastModified(String finame) throws IOException, RSBException;

}
